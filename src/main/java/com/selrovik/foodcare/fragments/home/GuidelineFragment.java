/*
 * Fetches the user's guidelines, sorts them by their nutrient's USDA sort order and lists each
 * with its name and per-day and per-meal goals. load does the fetch and sort on a background
 * thread. show then hides the waiting dialog and sets the adapter on the UI thread.
 */
package com.selrovik.foodcare.fragments.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseFragment;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.Guideline;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.louislam.android.L;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment
public class GuidelineFragment extends BaseFragment {

	@ViewById(R.id.listViewGuideline)
	ListView mLvGuideline;
	/**
	 * Backed by an array through Arrays.asList, so it can be sorted in place but not resized.
	 */
	List<Guideline> mListGuideline;
	GuidelineAdapter mAdapter;

	@Override
	public int getResourceLayoutId() {
		return R.layout.frag_guideline;
	}

	@Override
	public void afterViewsCreated(View rootView) {
		load();
	}

	@Background
	void load() {
		mActivity.showWaiting();
		JsonObject jsonObject;
		try {
			jsonObject = RestService.getRestService().getGuideline(L.getString(mActivity, "auth_token"));

			mListGuideline = Arrays.asList( new Gson().fromJson(jsonObject.getAsJsonArray("guidelines"), Guideline[].class) );
			// Entries lacking a nutrient sort order go last and compare equal; Collections.sort is
			// stable, so they keep server order. Example: orders 5, null, 2 become 2, 5, null.
			Collections.sort(mListGuideline, new Comparator<Guideline>() {
				public int compare(Guideline lhs, Guideline rhs) {
					//put null object and null object nutrient to bottom of the list; two of them are equal
					if(lhs==null || lhs.nutrient==null || lhs.nutrient.usda_sort_order==null){
						return (rhs==null || rhs.nutrient==null || rhs.nutrient.usda_sort_order==null) ? 0 : 1;
					}
					if(rhs==null || rhs.nutrient==null || rhs.nutrient.usda_sort_order==null){
						return -1;
					}
					// Ascending order: for 2 and 5, 2 - 5 is negative, so 2 comes first.
					return lhs.nutrient.usda_sort_order-rhs.nutrient.usda_sort_order;
				}
			});
			show();
		} catch (RetrofitError error) {
			// Hides the waiting dialog before the error handling, since show is never reached.
			mActivity.dismissWaiting();
			mActivity.handleTimeoutError(error);
		}
	}

	@UiThread
	void show(){
		mActivity.dismissWaiting();
		mAdapter = new GuidelineAdapter();
		mLvGuideline.setAdapter(mAdapter);
	}

	class GuidelineAdapter extends TwoBackgroundAdapter{

		@Override
		public int getCount() {
			return mListGuideline.size();
		}

		@Override
		public Guideline getItem(int position) {
			return mListGuideline.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View onGetView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is given.
			if(convertView==null){
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.frag_guideline_list_item, parent, false);
			}

			Guideline guideline = getItem(position);
			TextView txtName = (TextView)convertView.findViewById(R.id.textViewName);
			TextView txtPerDay = (TextView)convertView.findViewById(R.id.textViewPerDay);
			TextView txtPerMeal = (TextView)convertView.findViewById(R.id.textViewPerMeal);
			// Attribute rows show a formatted attribute name with empty goal columns; other rows
			// show the nutrient name and its goals.
			if(guideline.type.equals("AttributeGuideline")==true){ //check attribute first
				// attribute_name must be non-empty; "saturated_fat" becomes "aturated fat" here,
				// then "Saturated fat" once the capital first letter is added.
				String temp = guideline.attribute_name.substring(1, guideline.attribute_name.length());
				temp = temp.replace("_", " ");
				String firstLetter =  guideline.attribute_name.substring(0, 1).toUpperCase();
				String name = firstLetter + temp;

				txtName.setText(name);
				// Cleared because a recycled row may still hold a nutrient row's goal text.
				txtPerDay.setText("");
				txtPerMeal.setText("");

			}
			else{
				txtName.setText(guideline.nutrient.common_name);
				txtPerDay.setText(guideline.nutrient_goal_day);
				txtPerMeal.setText(guideline.nutrient_goal_meal);
			}

			return convertView;
		}
	}
}
