/*
 * Shows the nomination screen: after the base setup it sets the action bar title from a string
 * resource, then inflates the nomination layout.
 */
package com.selrovik.foodcare.activity;

import android.os.Bundle;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;

public class NominateActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTitle(getString(R.string.nominate_title));
        setContentView(R.layout.activity_nominate);
    }
}
