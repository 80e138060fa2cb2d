package com.selrovik.foodcare.fragments.home;

import android.app.Activity;

import com.selrovik.foodcare.activity.MainActivity;
import com.selrovik.foodcare.base.BaseFragment;

import org.androidannotations.annotations.EFragment;

/**
 * Base of the fragments shown in MainActivity's container. The host must be a MainActivity,
 * because onAttach casts it.
 */
@EFragment
public abstract class MainFragment extends BaseFragment {

    protected MainActivity mMainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mMainActivity = (MainActivity) activity;
    }
}
