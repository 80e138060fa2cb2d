/*
 * Shows the frag_join layout with no behaviour of its own; afterViewsCreated is empty, so the
 * screen is whatever the layout alone provides.
 */
package com.selrovik.foodcare.fragments.home;

import android.view.View;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseFragment;

import org.androidannotations.annotations.EFragment;

@EFragment
public class JoinFragment extends BaseFragment {

	@Override
	public int getResourceLayoutId() {
		return R.layout.frag_join;
	}

	@Override
	public void afterViewsCreated(View rootView) {
	}
}
