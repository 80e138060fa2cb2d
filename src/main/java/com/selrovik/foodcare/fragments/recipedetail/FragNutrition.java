/*
 * Shows a dish's nutrition table, an optional serving size line and a list of certification tags,
 * all read from the host DetailActivity. afterViewsCreated fills the serving line, sets up the
 * certification list and then attaches NutritionAdapter. The adapter's rows are the nutrition
 * facts sorted by nutrient order, then the matching attribute guidelines, then, unless the item is
 * a grocery product, a trailing legend row. The isGrocery flag is read by the label setup and by
 * every adapter call, so setIsGrocery must run before the views are created for labels and rows to
 * agree. Any exception while filling the views is printed and swallowed, which leaves the screen
 * partly filled.
 */
package com.selrovik.foodcare.fragments.recipedetail;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.activity.DetailActivity;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.Guideline;
import com.selrovik.foodcare.model.NutritionInfo;
import com.selrovik.foodcare.model.RealEdible;
import com.selrovik.foodcare.model.Restaurant;
import com.selrovik.foodcare.view.CustomListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class FragNutrition extends DetailFragment {
    @ViewById(R.id.listViewNutrition) CustomListView listViewNutrition;
    @ViewById CustomListView listViewCertifiedDishes;
    @ViewById(R.id.textViewSerSize) TextView mTxtSerSize;
    @ViewById TextView textViewSerSizeVerify, textViewScoreLabel, textViewGoalLabel;

    /**
     * The dish from the host activity, set by initCertifiedDetails; certifiedAdapter reads its
     * tags on every call.
     */
    public Restaurant.Dish mDish;

    @Override
    public int getResourceLayoutId() {
        return R.layout.frag_nutrition;
    }

    @Override
    public void afterViewsCreated(View rootView) {
        try {
            initServingDetail();
            initCertifiedDetails();

            listViewNutrition.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Keeps the parent views from intercepting drags on the nutrition list, so the
                    // list keeps the gesture; returning false leaves the list's own touch handling
                    // unchanged.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            listViewNutrition.setAdapter(new NutritionAdapter());

            // Grocery Product
            if(isGrocery) {
                textViewGoalLabel.setVisibility(View.GONE);
                textViewScoreLabel.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    void initServingDetail(){
        // The serving line is shown only when the activity has a dish and the edible has a
        // non-empty serving size description; otherwise both texts keep the visibility set in the
        // layout.
        if (((DetailActivity) getActivity()).dish != null
                && mActivity.getEdible().edible.serving_size_description != null
                && mActivity.getEdible().edible.serving_size_description.length() > 0) {
            mTxtSerSize.setText("Serving Size: " + mActivity.getEdible().edible.serving_size_description);
            mTxtSerSize.setVisibility(View.VISIBLE);
            textViewSerSizeVerify.setVisibility(View.VISIBLE);
        }
    }

    boolean isGrocery;
    /**
     * Read by afterViewsCreated and by every NutritionAdapter call, so this one flag switches both
     * the labels and the rows into grocery mode.
     */
    public void setIsGrocery(boolean flag){
        this.isGrocery = flag;
    }

    /**
     * Created along with the fragment, but attached by initCertifiedDetails only after mDish is
     * found to have at least one tag, so it starts out with a dish that has tags.
     */
    BaseAdapter certifiedAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mDish.tags.size();
        }

        @Override
        public Object getItem(int position) {
            return mDish.tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_dished_certified_item, parent, false);
            }
            ImageView imageViewCertification = (ImageView) convertView.findViewById(R.id.imageViewCertification);

            Restaurant.Tag tag = (Restaurant.Tag) getItem(position);
            imageViewCertification.setScaleType(ImageView.ScaleType.FIT_XY);
            // Picasso loads the tag logo asynchronously into the row's image view, which FIT_XY
            // stretches to fill.
            Picasso.with(getActivity()).load(tag.logo_url).into(imageViewCertification);

            TextView textViewCertifiedName = (TextView) convertView.findViewById(R.id.textViewCertifiedName);
            textViewCertifiedName.setText(tag.name);
            TextView textViewCertifiedDish = (TextView) convertView.findViewById(R.id.textViewCertifiedDish);
            // The extra dish text appears only for tags whose name contains NOLA as a
            // case-sensitive substring. Visibility is set in both branches because the row view
            // may be recycled from another tag.
            if (tag.name.contains("NOLA")){
                textViewCertifiedDish.setVisibility(View.VISIBLE);

            }
            else{
                textViewCertifiedDish.setVisibility(View.GONE);
            }
            return convertView;
        }
    };
    void initCertifiedDetails() {
        // Reads the dish from the host here because certifiedAdapter depends on mDish; a null
        // dish, null tags or an empty tag list hide the certification list.
        mDish = ((DetailActivity) getActivity()).dish;

        if (mDish != null && mDish.tags!= null && mDish.tags.size() > 0) {
            listViewCertifiedDishes.setVisibility(View.VISIBLE);
            listViewCertifiedDishes.setAdapter(certifiedAdapter);
        }else {
            listViewCertifiedDishes.setVisibility(View.GONE);
        }
    }

    class NutritionAdapter extends TwoBackgroundAdapter {
        List<Object> mListObjects;

        /**
         * Maps the accepted guideline attribute names to their row labels; the constructor filters
         * guidelines by these keys, and onGetView takes the labels from here.
         */
        HashMap<String, String> mGuidelineDict = new HashMap<String, String>(){
            {
                put("vegetarian", "Is vegetarian");
                put("vegan", "Is vegan");
                put("gluten_free", "Is gluten free");
            }
        };

        public NutritionAdapter(){
            // nutrition facts, sorted by the nutrient's sort order
            List<RealEdible.ExtraEdible.NutritionFact> listNutrientFacts = mActivity.getEdible().edible.nutritional_facts;
            // Sorts the edible's own nutritional_facts list in place, in ascending sort_order; for
            // example, orders 3, 1, 2 become 1, 2, 3.
            Collections.sort(listNutrientFacts, new Comparator<RealEdible.ExtraEdible.NutritionFact>() {
                @Override
                public int compare(RealEdible.ExtraEdible.NutritionFact lhs, RealEdible.ExtraEdible.NutritionFact rhs) {
                    return lhs.nutrient.sort_order - rhs.nutrient.sort_order;
                }
            });
            ArrayList<Guideline> listGuidelines = new ArrayList<>();
            // A null guidelines list adds nothing. Only guidelines of type "AttributeGuideline"
            // whose attribute name is in mGuidelineDict are kept, since only those get a row.
            if(mActivity.getEdible().edible.guidelines != null)
                for(Guideline guideline : mActivity.getEdible().edible.guidelines)
                    if(guideline.type.equals("AttributeGuideline") && mGuidelineDict.containsKey(guideline.attribute_name))
                        listGuidelines.add(guideline);

            // Facts come first and guidelines follow, so positions below the fact count are facts.
            // The legend is not stored in this list and exists only through getCount.
            mListObjects = new ArrayList<>();
            mListObjects.addAll(listNutrientFacts);
            mListObjects.addAll(listGuidelines);
        }

        @Override
        public int getCount() {
            // Adds one extra row for the legend unless this is a grocery product; with 10 facts
            // and 2 guidelines that makes 13 rows, with the legend at position 12.
            return !isGrocery? mListObjects.size() + 1 : mListObjects.size();
        }

        @Override
        public Object getItem(int position) {
            // Valid only for positions below mListObjects.size(); onGetView checks for the legend
            // position before it calls this.
            return mListObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter's getView builds the row; for the legend row, the background is
            // then overridden with transparent.
            View superView = super.getView(position, convertView, parent);

            if(!isGrocery && position == getCount() - 1){
                superView.setBackgroundColor(Color.TRANSPARENT);
            }

            return superView;
        }

        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {

            // This check must come first, because the legend position has no entry in
            // mListObjects.
            if(!isGrocery && position == getCount() - 1){ // legend part.
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.nutrition_legend, parent, false);
                TextView txt = (TextView) convertView.findViewById(R.id.textViewLegend1);
                txt.setText(Html.fromHtml("<b>Perfect Match!</b> This nutrient is within your care guidelines."));
                txt = (TextView) convertView.findViewById(R.id.textViewLegend2);
                txt.setText(Html.fromHtml("<b>Very Good Match.</b> This nutrient is very close to what is recommended by your care guidelines."));

                txt = (TextView) convertView.findViewById(R.id.textViewLegend3);
                txt.setText(Html.fromHtml("<b>Good Match.</b> This nutrient is acceptably close to what is recommended by your care guidelines."));

                txt = (TextView) convertView.findViewById(R.id.textViewLegend4);
                txt.setText(Html.fromHtml("<b>Caution.</b> This nutrient is above or below what is recommended by your care guidelines. Please balance your consumption of this nutrient in other meals today."));

                txt = (TextView) convertView.findViewById(R.id.textViewLegend5);
                txt.setText(Html.fromHtml("<b>Warning!</b> This nutrient is not a match. It is well above or below your cares guidelines."));

                txt = (TextView) convertView.findViewById(R.id.textViewLegend6);
                txt.setText(Html.fromHtml("<b>Information Missing!</b> There is not enough information about this nutrient for us to properly guide you."));
            }else {
                Object object = getItem(position);
                if (object instanceof RealEdible.ExtraEdible.NutritionFact) {
                    RealEdible.ExtraEdible.NutritionFact fact = (RealEdible.ExtraEdible.NutritionFact) object;
                    // nutrition fact
                    convertView = LayoutInflater.from(mActivity).inflate(R.layout.frag_nutrion_list_item, parent, false);
                    TextView txt = (TextView) convertView.findViewById(R.id.textViewName);
                    txt.setText(fact.nutrient.common_name);

                    txt = (TextView) convertView.findViewById(R.id.textViewValue);
                    // A null nutritional_value hides the value with INVISIBLE, which keeps its
                    // space; otherwise the rounded value is shown.
                    txt.setVisibility(View.VISIBLE);
                    if (fact.nutritional_value != null) {
                        txt.setText(fact.nutritional_value_rounded);
                    }else{
                        txt.setVisibility(View.INVISIBLE);
                    }

                    if(!isGrocery) {
                        // RGoal
                        txt = (TextView) convertView.findViewById(R.id.textViewRGoal);
                        txt.setVisibility(View.VISIBLE);
                        if (fact.recommended_value != null) {
                            txt.setText(fact.recommended_value);
                        } else {
                            txt.setVisibility(View.INVISIBLE);
                        }

                        // NutritionInfo supplies the match icon for this fact; an imageId of -1
                        // means there is no icon, and the image is hidden but keeps its space.
                        int id = NutritionInfo.createNINutrition(fact).imageId;
                        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewGoal);
                        imageView.setVisibility(View.VISIBLE);
                        if (id != -1) {
                            imageView.setImageResource(id);
                        } else {
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }else {
                        // Grocery rows remove the goal icon and the recommended value with GONE,
                        // which matches the labels hidden in afterViewsCreated.
                        convertView.findViewById(R.id.layoutGoal).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textViewRGoal).setVisibility(View.GONE);
                    }
                }
                else if (object instanceof Guideline) {
                    // guideline part
                    Guideline guideline = (Guideline) object;
                    // Only the attribute names in mGuidelineDict (vegetarian, vegan, gluten_free)
                    // are listed, so the name is always found.
                    String guidelineName = mGuidelineDict.get(guideline.attribute_name);
                    if (guidelineName != null) {
                        convertView = LayoutInflater.from(mActivity).inflate(R.layout.frag_nutrion_list_item_guideline, parent, false);
                        TextView txt = (TextView) convertView.findViewById(R.id.textViewGuideName);
                        txt.setText(guidelineName);

                        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewGuide);
                        // A score of exactly 1 shows the passing icon; any other score shows the
                        // failing one.
                        imageView.setImageResource(guideline.score == 1 ? R.drawable.passing_100 : R.drawable.fail_0_49);
                    }
                }
            }

            return convertView;
        }
    }
}
