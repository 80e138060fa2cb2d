/*
 * Shows a paged list of health resources for one tag and category, loading more as the user
 * scrolls. onCreate reads the category and tag from the arguments, resets the paging state and
 * starts loadDetails on a background thread. That call picks the REST endpoint by category,
 * fetches the page numbered by page with PER_PAGE items, and passes the result to showEmpty or
 * showDetails on the UI thread. showDetails appends the page, sets up the adapter and the
 * more-listener on the first page, and advances page, so each later loadDetails asks for the next
 * page.
 */
package com.selrovik.foodcare.fragments.hr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.HRResource;
import com.selrovik.foodcare.model.HRTag;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.louislam.android.L;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment
public class FragHRResource extends FragHRBase {

	public static final int PER_PAGE = 10;

	HRDetailAdapter mAdapter;

	@ViewById(R.id.listViewHRResource)
	SuperListview mListViewHRDetail;

	List<HRResource> mLHRResource;

	String mCategory;

	HRTag mHRTag;

	@ViewById(R.id.textViewSubResource)
	TextView mTxtSubTitle;

	@ViewById(R.id.viewSwitcher)
	ViewSwitcher mViewSwitcher;

	/**
	 * Zero-based index of the next page to request; only showDetails advances it, after a page has
	 * been appended.
	 */
	int page;

	/**
	 * Set when an empty page is added to mLHRResource; showDetails checks it right after that
	 * addAll and then drops the more-listener.
	 */
	boolean lastPage = false;

	public static FragHRResource_ createInstance(String category, HRTag hrTag) {
		Bundle args = new Bundle();
		args.putCharSequence(CATEGORY, category);
		args.putSerializable(TAG, hrTag);
		FragHRResource_ frag = new FragHRResource_();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mCategory = args.getString(CATEGORY);
		mHRTag = (HRTag) args.getSerializable(TAG);
		mAdapter = null;
		page = 0;
		mLHRResource = new ArrayList<HRResource>() {
			// An empty page means there is nothing more to load
			@Override
			public boolean addAll(Collection<? extends HRResource> collection) {
				if (collection.size() == 0)
					lastPage = true;
				return super.addAll(collection);
			}
		};
		loadDetails();
	}

	class HRDetailAdapter extends TwoBackgroundAdapter {

		@Override
		public View onGetView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.frag_hr_resource_list_item, parent, false);
			}

			HRResource hrResource = (HRResource) getItem(position);

			TextView txtDetail = (TextView) convertView
					.findViewById(R.id.textViewDetail);
			txtDetail.setText(hrResource.title);

			TextView txtSubDetail = (TextView) convertView
					.findViewById(R.id.textViewSubResource);
			txtSubDetail.setText(hrResource.owner);

			return convertView;
		}

		@Override
		public int getCount() {
			return mLHRResource.size();
		}

		@Override
		public Object getItem(int position) {
			return mLHRResource.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	public int getResourceLayoutId() {
		return R.layout.frag_hr_resource;
	}

	@Override
	public void afterViewsCreated(View v) {
		mTxtSubTitle.setText(mHRTag.tag);
	}

	@Background
	void loadDetails() {
		JsonObject json = null;
		try {
			// The first header label fetches programs and the second education tips, matched by
			// exact string equality.
			if (mCategory.equals(mHRHeader.get(0))) {
				json = RestService.getRestService().getHRProgramDetail(
						L.getString(mActivity, "auth_token"), mHRTag.id,
						page, PER_PAGE);
			} else if (mCategory.equals(mHRHeader.get(1))) {
				json = RestService.getRestService().getHREducationTipsDetail(
						L.getString(mActivity, "auth_token"), mHRTag.id,
						page, PER_PAGE);
			} else if (mCategory.equals(mHRHeader.get(2))) {
				json = RestService.getRestService().getHRCommunityChampionDetail(
						L.getString(mActivity, "auth_token"), mHRTag.id,
						page, PER_PAGE);
			}

			if (json != null) {
				JsonArray jsonArray = json.getAsJsonArray("health_resources");
				Gson gson = new Gson();
				// Each page is appended by showDetails on the UI thread, where the list reads it.
				// An empty page also sets lastPage there through the overridden addAll.
				List<HRResource> items = Arrays.asList(gson.fromJson(jsonArray,
						HRResource[].class));
				// Shows the empty view only when nothing has been loaded at all, that is, when the
				// first page came back empty; an empty later page goes to showDetails so it can
				// mark the last page.
				if (mLHRResource.size() + items.size() == 0) {
					showEmpty();
				} else {
					showDetails(items);
				}
			}
		} catch (RetrofitError e1) {
			mActivity.handleTimeoutError(e1);
		}
	}

	@UiThread
	void showEmpty() {
		// Advances the ViewSwitcher to its next child; reached only for an empty first page.
		mViewSwitcher.showNext();
	}

	@UiThread
	void showDetails(List<HRResource> items) {
		mLHRResource.addAll(items);
		mListViewHRDetail
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						getHRActivity().loadHRDetail(
								(HRResource) mAdapter.getItem(position));
					}
				});
		// The first page creates the adapter and registers the more-listener that calls
		// loadDetails again; later pages only refresh the adapter or, once lastPage is set, stop
		// asking for more. Example with 23 resources: pages 0 and 1 bring 10 each, page 2 brings
		// 3, and page 3 brings 0, which sets lastPage and removes the listener.
		if (mAdapter == null) {
			mAdapter = new HRDetailAdapter();
			mListViewHRDetail.setLoadingMore(false);
			mListViewHRDetail.setAdapter(mAdapter);
			mListViewHRDetail.setupMoreListener(new OnMoreListener() {
				@Override
				public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
					loadDetails();
				}
			}, 5);
		} else {
			if (lastPage) {
				mListViewHRDetail.removeMoreListener();
			} else {
				mAdapter.notifyDataSetChanged();
			}
			// Hides the loading-more progress after every later page, including the final empty
			// one.
			mListViewHRDetail.hideMoreProgress();
		}
		page++;
	}
}
