/*
 * Base class for the recipe detail fragments. onAttach stores the host activity in mActivity so
 * subclasses can read the edible and recipe it holds; the cast throws unless the host is a
 * DetailActivity.
 */
package com.selrovik.foodcare.fragments.recipedetail;

import android.app.Activity;

import com.selrovik.foodcare.activity.DetailActivity;
import com.selrovik.foodcare.base.BaseFragment;

import org.androidannotations.annotations.EFragment;

@EFragment
public abstract class DetailFragment extends BaseFragment{
    DetailActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (DetailActivity) activity;
    }
}
