/*
 * Builds the home menu. onCreate pairs each label from the home_list_item string array with an
 * icon string resource, an anonymous BaseAdapter renders those pairs as rows, and
 * afterViewsCreated attaches the adapter and this fragment as click listener to listViewHome. A
 * tap is routed by its row position to an activity. Most targets get a Bundle whose "data" key
 * tells the opened screen which content to show. The order of the string array, the indices in
 * mLResource and the cases in onItemClick must stay aligned.
 */
package com.selrovik.foodcare.fragments.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.activity.DisplayFarmersActivity_;
import com.selrovik.foodcare.activity.HeathResourceActivity_;
import com.selrovik.foodcare.activity.RSSActivity_;
import com.selrovik.foodcare.activity.RestaurantActivity_;
import com.selrovik.foodcare.activity.SearchActivity;
import com.selrovik.foodcare.activity.SearchActivity_;
import com.selrovik.foodcare.view.CustomListView;
import com.selrovik.foodcare.view.CustomTextView;

import java.util.AbstractMap;

import net.louislam.android.L;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
@SuppressWarnings("unchecked")
public class HomeFragment extends MainFragment implements AdapterView.OnItemClickListener {

	@ViewById
	CustomListView listViewHome;
	
	/**
	 * Label and icon pairs indexed by list position; null until onCreate runs, so the adapter
	 * cannot be queried before then.
	 */
	AbstractMap.SimpleEntry<String, Integer>[] mLResource;
	
	/**
	 * Count and items come straight from mLResource, and each row id is simply its position.
	 */
	BaseAdapter mLHomeAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mLResource.length;
		}

		@Override
		public Object getItem(int position) {
			return mLResource[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list supplies one, inflating home_list_item only for new
			// rows.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.home_list_item, parent, false);
			}
			AbstractMap.SimpleEntry<String, Integer> entry = (AbstractMap.SimpleEntry<String, Integer>) getItem(position);
			CustomTextView icon = (CustomTextView)convertView.findViewById(R.id.textViewIcon);
			// The entry value is a string resource id, so the icon is that string's text shown in
			// a CustomTextView rather than an image.
			icon.setText(getResources().getString(entry.getValue()));
			TextView text = (TextView)convertView.findViewById(R.id.textViewItem);
			text.setText(entry.getKey());
			return convertView;
		}		
	};
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] items = getResources().getStringArray(R.array.home_list_item);

		// initialize list resource
		mLResource = new AbstractMap.SimpleEntry[items.length];
		// The array is sized from the string array, but slots 0 to 8 are filled by fixed index, so
		// the resource must hold at least nine items; with fewer an ArrayIndexOutOfBoundsException
		// is thrown, and entries past the ninth would stay null.
		mLResource[0] = new AbstractMap.SimpleEntry<>(items[0], R.string.update_ic_heart);
		mLResource[1] = new AbstractMap.SimpleEntry<>(items[1], R.string.update_ic_recipe);
		mLResource[2] = new AbstractMap.SimpleEntry<>(items[2], R.string.update_ic_book);
		mLResource[3] = new AbstractMap.SimpleEntry<>(items[3], R.string.update_ic_shopcart);
		mLResource[4] = new AbstractMap.SimpleEntry<>(items[4], R.string.update_ic_pagelines);
		mLResource[5] = new AbstractMap.SimpleEntry<>(items[5], R.string.update_ic_bullhorn);
		mLResource[6] = new AbstractMap.SimpleEntry<>(items[6], R.string.update_ic_calendar);
		mLResource[7] = new AbstractMap.SimpleEntry<>(items[7], R.string.update_ic_cubes);
		mLResource[8] = new AbstractMap.SimpleEntry<>(items[8], R.string.update_ic_question);
    }

	@Override
	public int getResourceLayoutId() {
		return R.layout.fragment_home;
	}
	
	@Override
	public void afterViewsCreated(View rootView) {
		listViewHome.setAdapter(mLHomeAdapter);
		listViewHome.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle b = new Bundle();
		// Positions match mLResource indices; for example position 3 (Grocery) stores
		// DataType.GROCERY under "data" and opens SearchActivity_. Positions outside 0 to 8 do
		// nothing.
		switch (position) {
			case 0:	// Favorites
				b.putSerializable("data", SearchActivity.DataType.FAV);
				L.startActivity(getActivity(), SearchActivity_.class, 0, b);
				break;
			case 1: // Recipes
				b.putSerializable("data", SearchActivity.DataType.RECIPE);
				L.startActivity(getActivity(), SearchActivity_.class, 0, b);
				break;
			case 2: // Restaurants
				// Restaurants is the only entry launched without a request code or bundle.
				L.startActivity(getActivity(), RestaurantActivity_.class);
				break;
			case 3: // Grocery
				b.putSerializable("data", SearchActivity.DataType.GROCERY);
				L.startActivity(getActivity(), SearchActivity_.class, 0, b);
				break;
			case 4: // Farmers
				// The bundle passed here is still empty.
				L.startActivity(getActivity(), DisplayFarmersActivity_.class, 0, b);
				break;
			case 5: // News
				b.putSerializable("data", SearchActivity.DataType.NEWS);
                L.startActivity(getActivity(), SearchActivity_.class, 0, b);
				break;
			case 6: // Events
				b.putSerializable("data", SearchActivity.DataType.EVENT);
				// Events uses the SearchActivity.DataType enum but opens RSSActivity_ instead of
				// the search screen.
				L.startActivity(getActivity(), RSSActivity_.class, 0, b);
				break;
			case 7: // Program Resources
				// Resource entries pass a plain category string rather than an enum, and both open
				// HeathResourceActivity_.
				b.putString("data", "Programs");
				L.startActivity(getActivity(), HeathResourceActivity_.class, 0, b);
				break;
			case 8:	// Health Education Resources
				b.putString("data", "Education Tips");
				L.startActivity(getActivity(), HeathResourceActivity_.class, 0, b);
				break;
		}
	}
}
