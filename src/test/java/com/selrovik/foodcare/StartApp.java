package com.selrovik.foodcare;

import android.app.Activity;

import com.selrovik.foodcare.activity.IntroActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): with the stand-in server started and the app pointed at it
 * (AppTest), launches the launcher activity under Robolectric, prints the visible text and saves a
 * screenshot as target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTest {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(IntroActivity_.class).setup().get();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":\n" + text(activity));
        screenshot(activity, "start");
        System.out.println("Screenshot: target/screens/start.png");
    }
}
