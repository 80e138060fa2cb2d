/*
 * Shared base for the health-resource fragments: holds the category labels, the argument-bundle
 * keys the subclasses use, and a typed accessor for the host activity.
 */
package com.selrovik.foodcare.fragments.hr;

import com.selrovik.foodcare.activity.HeathResourceActivity;
import com.selrovik.foodcare.base.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class FragHRBase extends BaseFragment {

	protected ArrayList<String> mHRHeader = new ArrayList<String>() {
		{
			addAll(Arrays.asList("Programs", "Education Tips"));
		}
	};
	
	public static final String CATEGORY = "category";
	public static final String RESOURCE = "resource";
	public static final String TAG = "tag_id";

	/**
	 * Casts the base fragment's activity, so it throws ClassCastException if the host is not a
	 * HeathResourceActivity.
	 */
	public HeathResourceActivity getHRActivity() {
		return (HeathResourceActivity) mActivity;
	}
}
