/*
 * Fetches the list of health-resource tags and shows them as a plain list. onCreate starts loadHRs
 * on a background thread, which calls the REST service with the stored auth token and parses the
 * health_resource_tags array into mListHR. It then hands off to showHRs on the UI thread to build
 * the adapter. Item clicks go to whatever listener the host set through setOnItemClickListener.
 */
package com.selrovik.foodcare.fragments.hr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.HRTag;

import java.util.Arrays;
import java.util.List;

import net.louislam.android.L;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment
public class FragHRHome extends FragHRBase {

	HRHomeAdapter mAdapter;

	List<HRTag> mListHR;

	AdapterView.OnItemClickListener mListener;

	@ViewById(R.id.exListViewHRs)
	ListView mLvHRTags;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadHRs();
	}

	class HRHomeAdapter extends TwoBackgroundAdapter {

		@Override
		public View onGetView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given one; the row layout's root must be a
			// CheckedTextView, and its check mark is cleared so the tag reads as a plain entry.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.list_conditions_item_child, parent, false);
			}

			HRTag hrTag = (HRTag) getItem(position);
			((CheckedTextView) convertView).setCheckMarkDrawable(null);
			((CheckedTextView) convertView).setText(hrTag.tag);

			return convertView;
		}

		@Override
		public int getCount() {
			return mListHR.size();
		}

		@Override
		public Object getItem(int position) {
			return mListHR.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Only stored here; showHRs applies it to the list, so it must be set before the tags finish
	 * loading or the list gets the value held at that moment.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		mListener = listener;
	}

	@Override
	public int getResourceLayoutId() {
		return R.layout.frag_hr_home;
	}

	@Override
	public void afterViewsCreated(View v) {

	}

	@Background
	void loadHRs() {
		mActivity.showWaiting();
		
		try {
			JsonObject json = RestService.getRestService().getHeathResourceTag(
					L.getString(mActivity, "auth_token"));
			JsonArray jsonArray = json.getAsJsonArray("health_resource_tags");
			Gson gson = new Gson();
			mListHR = Arrays.asList(gson.fromJson(jsonArray, HRTag[].class));

			showHRs();
		} catch (RetrofitError e1) {
			mActivity.handleTimeoutError(e1);
		}

		// Reached after success and after a RetrofitError, which handleTimeoutError deals with, so
		// the waiting indicator is dismissed in both cases.
		mActivity.dismissWaiting();
	}

	@UiThread
	void showHRs() {
		mAdapter = new HRHomeAdapter();
		mLvHRTags.setAdapter(mAdapter);
		mLvHRTags.setOnItemClickListener(mListener);
	}

}
