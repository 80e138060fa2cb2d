/*
 * Base for annotated fragments. onAttach keeps the hosting BaseActivity and a dialog builder,
 * onCreateView inflates the layout the subclass names, and once AndroidAnnotations has injected
 * the views, the root view is handed to afterViewsCreated. The host must be a BaseActivity, or the
 * cast in onAttach fails.
 */
package com.selrovik.foodcare.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public abstract class BaseFragment extends Fragment {

    protected BaseActivity mActivity;
    protected View mRootView;

    protected AlertDialog.Builder mAlBuilder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (BaseActivity) activity;
        // ***
        // Create AlertDialog builder
        // ***
        mAlBuilder = new AlertDialog.Builder(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(getResourceLayoutId(), container, false);
        return mRootView;
    }

    /**
     * Get res id in case: onCreateView(...)
     */
    public abstract int getResourceLayoutId();

    @AfterViews
    public void onViewsCreated() {
        afterViewsCreated(mRootView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public abstract void afterViewsCreated(View rootView);

}
