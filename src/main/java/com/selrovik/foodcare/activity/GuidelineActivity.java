package com.selrovik.foodcare.activity;

import android.os.Bundle;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.fragments.home.GuidelineFragment_;

/**
 * Only hosts GuidelineFragment_ in R.id.container under the guidelines title. Started as
 * GuidelineActivity.class from the drawer, so it is a plain activity like ConnectDietitianActivity.
 */
public class GuidelineActivity extends BaseActivity {
    GuidelineFragment_ mGuidelineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as the dietitian screen: it only holds the fragment container.
        setContentView(R.layout.activity_connect_dietitian);

        setActionbarTitle("Guidelines");

        mGuidelineFragment = new GuidelineFragment_();
        // After a re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mGuidelineFragment)
                    .commit();
        }
    }
}
