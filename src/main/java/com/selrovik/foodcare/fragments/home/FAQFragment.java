/*
 * Reuses the about-page loader for FAQs; only getResponse changes, fetching FAQs with the stored
 * auth token. The reply must have the same [{"page_text":...}] shape.
 */
package com.selrovik.foodcare.fragments.home;

import android.view.View;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.RestService;

import net.louislam.android.L;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.client.Response;

@EFragment
public class FAQFragment extends AboutFragment{

	@ViewById(R.id.viewFCLogo)
	View mViewFCLogo;

	@Override
	public void afterViewsCreated(View rootView) {
		super.afterViewsCreated(rootView);
	}

	@Override
	public Response getResponse() {
		return RestService.getRestService().getFAQs(L.getString(mActivity, "auth_token"));
	}
}
