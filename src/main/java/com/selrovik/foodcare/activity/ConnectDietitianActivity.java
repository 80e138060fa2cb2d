package com.selrovik.foodcare.activity;

import android.os.Bundle;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.fragments.home.ConnectDietitianFragment_;

/**
 * Only hosts ConnectDietitianFragment_ in R.id.container under the dietitian title.
 */
public class ConnectDietitianActivity extends BaseActivity {
    ConnectDietitianFragment_ mConnectDietitianFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_dietitian);

        setActionbarTitle(getString(R.string.connect_dietitian_title));

        mConnectDietitianFragment = new ConnectDietitianFragment_();
        // No back-stack entry is added, so Back leaves the activity instead of removing the
        // fragment.
        // After a re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mConnectDietitianFragment)
                    .commit();
        }
    }
}
