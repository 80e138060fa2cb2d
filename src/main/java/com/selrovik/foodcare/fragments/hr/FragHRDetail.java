/*
 * Shows one health resource passed in through the fragment arguments. afterViewsCreated reads it
 * back from the bundle and fills the title, owner and body views from whichever fields are set. A
 * Read More button appears only when the resource has a URL, and its click handler opens that URL
 * with an ACTION_VIEW intent.
 */
package com.selrovik.foodcare.fragments.hr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.model.HRResource;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class FragHRDetail extends FragHRBase {

	@ViewById(R.id.textViewBody)
	TextView mTxtDetail;

	@ViewById(R.id.textViewOwner)
	TextView mTxtOwner;

	@ViewById(R.id.textViewTitle)
	TextView mTxtTitle;

	@ViewById
	Button buttonReadMore;

	HRResource hrResource;

	/**
	 * Stores the resource under the RESOURCE key, so it must be Serializable; afterViewsCreated
	 * reads it back under the same key.
	 */
	public static FragHRDetail_ createInstance(HRResource resource) {
		Bundle args = new Bundle();
		args.putSerializable(RESOURCE, resource);
		FragHRDetail_ frag = new FragHRDetail_();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public int getResourceLayoutId() {
		return R.layout.frag_hr_detail;
	}

	@Override
	public void afterViewsCreated(View v) {
		hrResource = (HRResource) getArguments().get(RESOURCE);
		String title = "";
		// Owner wins over tip_provider; if both are null the title stays empty.
		if (hrResource.owner != null)
			title = hrResource.owner;
		else if (hrResource.tip_provider != null)
			title = hrResource.tip_provider;

		// Program and EducationTip items show the provider in the owner line and their own title
		// in the title view; any other type puts the provider in the title view instead.
		if (hrResource.type.equals("Program")
				|| hrResource.type.equals("EducationTip")) {
			mTxtTitle.setGravity(Gravity.LEFT);
			mTxtOwner.setVisibility(View.VISIBLE);
			mTxtOwner.setText(title);
			mTxtTitle.setText(hrResource.title);
		} else {
			mTxtTitle.setText(title);
		}

		String detail = "";
		// Description wins over details; with neither, the body is blank.
		if (hrResource.description != null) {
			detail = hrResource.description;
		} else if (hrResource.details != null) {
			detail = hrResource.details;
		}
		mTxtDetail.setText(detail);

		// A null or zero-length URL hides the button, so the click handler only runs when there is
		// something to parse.
		if (hrResource.url != null && hrResource.url.length() > 0)
			buttonReadMore.setVisibility(View.VISIBLE);
		else
			buttonReadMore.setVisibility(View.GONE);
	}

	@Click(R.id.buttonReadMore)
	void onBtReadMoreClick() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hrResource.url));
		startActivity(browserIntent);
	}
}
