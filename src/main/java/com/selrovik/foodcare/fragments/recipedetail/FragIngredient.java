/*
 * Shows a recipe's serving line and a list of its ingredients, both read from the edible held by
 * the host activity. Once the views exist, afterViewsCreated fills the serving text, sets up click
 * and touch handling on the list, and then attaches an adapter that binds each ingredient's name
 * and measurement. A click moves the selected state from the previously clicked row's two texts to
 * the clicked row's texts, which are tracked in two shared fields.
 */
package com.selrovik.foodcare.fragments.recipedetail;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.RealEdible;
import com.selrovik.foodcare.view.CustomListView;

import java.util.List;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class FragIngredient extends DetailFragment {
    @ViewById(R.id.textViewSerSize) TextView mTxtSerSize;
    @ViewById(R.id.listViewIngredient) CustomListView mLvIngredient;

    @Override
    public int getResourceLayoutId() {
        return R.layout.frag_ingredient;
    }

    @Override
    public void afterViewsCreated(View rootView) {
        initServingDetail();

        BaseAdapter adapter = new ListIngredientAdapter();
        mLvIngredient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // keep only the clicked item's texts selected
                if(mTxtNameTemp != null) mTxtNameTemp.setSelected(false);
                mTxtNameTemp = (TextView) view.findViewById(R.id.textViewName);
                mTxtNameTemp.setSelected(true);

                if(mTxtMeasureTemp != null) mTxtMeasureTemp.setSelected(false);
                mTxtMeasureTemp = (TextView) view.findViewById(R.id.textViewMeasure);
                mTxtMeasureTemp.setSelected(true);
            }
        });
        mLvIngredient.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the parent views not to intercept this gesture, so they cannot take over a
                // drag on the list; returning false leaves the list's own touch handling in place.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mLvIngredient.setAdapter(adapter);
    }

    /**
     * The name and measure texts of the last clicked row; both are null until the first click.
     */
    TextView mTxtNameTemp, mTxtMeasureTemp;
    class ListIngredientAdapter extends TwoBackgroundAdapter {
        List<RealEdible.ExtraEdible.Ingredient> listIngredients;

        public ListIngredientAdapter(){
            // Reads the list once, when the adapter is built, so mActivity must already be set by
            // onAttach; the adapter then keeps that same list object, and getCount follows its
            // size.
            listIngredients = mActivity.getEdible().edible.ingredients;
        }

        @Override
        public int getCount() {
            return listIngredients.size();
        }

        @Override
        public RealEdible.ExtraEdible.Ingredient getItem(int position) {
            return listIngredients.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {
            // A row layout is inflated only when there is no recycled view; a recycled view is
            // refilled by the lines below.
            if(convertView == null){
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.frag_ingredient_list_item, parent, false);
            }

            TextView txt = (TextView) convertView.findViewById(R.id.textViewName);
            txt.setText(getItem(position).name);
            txt = (TextView) convertView.findViewById(R.id.textViewMeasure);
            // Weight and unit are joined by one space, so a weight of 200 with unit g shows as 200
            // g.
            txt.setText(getItem(position).measurement_weight + " " + getItem(position).measurement_unit);
            return convertView;
        }
    }

    void initServingDetail(){
        // With servings_per 4 and a description of 1 cup, this shows Serves: 4, Serving Size: 1
        // cup.
        mTxtSerSize.setText("Serves: " + mActivity.getEdible().edible.servings_per + ", Serving Size: "
                + mActivity.getEdible().edible.serving_size_description);
    }
}
