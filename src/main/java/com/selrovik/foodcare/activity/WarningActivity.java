/*
 * Lists as warning rows the nutrition facts of one edible, which arrives as a serialized
 * RealEdible under "RealEdibleKey". init keeps a subset of the facts and sorts them by score. Only
 * then does it attach an adapter that reads that list by position, so the list must be ready
 * before the adapter is set. Each row takes its icon and HTML title from
 * NutritionInfo.createNIWarning and its other texts straight from the fact.
 */
package com.selrovik.foodcare.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.NutritionInfo;
import com.selrovik.foodcare.model.RealEdible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class WarningActivity extends BaseActivity {

    RealEdible mRealEdible;
    BaseAdapter mAdapter;
    /**
     * The filtered and sorted facts; the adapter takes its count and items from this list.
     */
    ArrayList<RealEdible.ExtraEdible.NutritionFact> mUnMatchedGuideFacts;
    @ViewById(R.id.listViewWarning)
    ListView mLvWarnings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);
        setActionbarTitle(getString(R.string.title_activity_warning));
    }

    @AfterViews
    void init() {
        mRealEdible = (RealEdible) getIntent().getSerializableExtra("RealEdibleKey");
        mUnMatchedGuideFacts = new ArrayList<>();
        // A fact is kept when it has a recommended value, or when it has no nutritional value at
        // all; only facts with a value but no recommendation are dropped.
        for (RealEdible.ExtraEdible.NutritionFact fact : mRealEdible.edible.nutritional_facts) {
            if (fact.recommended_value != null || fact.nutritional_value == null)
                mUnMatchedGuideFacts.add(fact);
        }

        //Sorting list
        Collections.sort(mUnMatchedGuideFacts, new Comparator<RealEdible.ExtraEdible.NutritionFact>() {
            @Override
            public int compare(RealEdible.ExtraEdible.NutritionFact edibleL, RealEdible.ExtraEdible.NutritionFact edibleR) {
                // Facts with a real score sort ascending by numeric value, and facts whose score
                // is null or the text "null" come first; scores "2.5", null and "1" end up as
                // null, "1", "2.5". Two unscored facts compare equal, and because the sort is
                // stable they keep their filtered order.
                if (edibleL.score != null && !edibleL.score.equals("null")) {
                    if (edibleR.score != null && !edibleR.score.equals("null")) {
                        return Double.compare(Double.valueOf(edibleL.score), Double.valueOf(edibleR.score));
                    }
                    return 1;
                }
                return edibleR.score != null && !edibleR.score.equals("null") ? -1 : 0;
            }
        });
        mLvWarnings.setAdapter(new WarningListAdapter());
    }

    /**
     * Serves mUnMatchedGuideFacts by position, and the item id is simply the position.
     */
    class WarningListAdapter extends TwoBackgroundAdapter {
        @Override
        public int getCount() {
            return mUnMatchedGuideFacts.size();
        }

        @Override
        public RealEdible.ExtraEdible.NutritionFact getItem(int position) {
            return mUnMatchedGuideFacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when one is given and inflates a new row otherwise, so every
            // field below is set on each call to overwrite old values.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_warning_item, parent, false);
            }

            RealEdible.ExtraEdible.NutritionFact fact = getItem(position);
            NutritionInfo nutritionInfo = NutritionInfo.createNIWarning(fact);

            int resourceId = nutritionInfo.imageId;
            String title = nutritionInfo.description;
            ImageView imageView = (ImageView) view.findViewById(R.id.imageViewWarnImg);
            imageView.setImageResource(resourceId);
            TextView txtTitle = (TextView) view.findViewById(R.id.textViewTitle);
            // The description is parsed as HTML, so its markup appears as formatting rather than
            // as literal tags.
            txtTitle.setText(Html.fromHtml(title));
            TextView txtNu = (TextView) view.findViewById(R.id.textViewNutrient);
            txtNu.setText(fact.nutrient.common_name);
            TextView txtMG = (TextView) view.findViewById(R.id.textViewMealGoal);
            txtMG.setText(fact.recommended_value);

            TextView txtDV = (TextView) view.findViewById(R.id.textViewDishValue);
            // For Calories only, each run of characters other than digits and dots is removed, so
            // "1,200 kcal" shows as "1200". Other nutrients show the rounded value unchanged, and
            // a null value is passed through.
            txtDV.setText("Calories".equals(fact.nutrient.common_name) && fact.nutritional_value_rounded != null
                    ? fact.nutritional_value_rounded.replaceAll("[^\\d.]+", "") : fact.nutritional_value_rounded);
            TextView txtNuDiff = (TextView) view.findViewById(R.id.textViewNuDiff);
            txtNuDiff.setText(fact.nutritional_difference);

            return view;
        }
    }
}
