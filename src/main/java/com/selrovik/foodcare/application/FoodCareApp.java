/*
 * Runs when the process starts: it turns on debug logging, sets the Logger tag from the app name
 * with its stack-trace depth, and hands the application context to RestService.
 */
package com.selrovik.foodcare.application;

import android.app.Application;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.util.Log;
import com.orhanobut.logger.Logger;

public class FoodCareApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Turn on Debug
        Log.debug = true;

        // Set up Logger configuration.
        Logger.init(this.getString(R.string.app_name))
                .setMethodCount(4).setMethodOffset(2);

        // ***
        // Set context
        // ***
        RestService.setContext(this);

    }

}
