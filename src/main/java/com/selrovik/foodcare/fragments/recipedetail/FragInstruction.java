/*
 * Shows a recipe's instructions and a line with its prep and cook times, using the edible and
 * recipe held by the host activity.
 */
package com.selrovik.foodcare.fragments.recipedetail;

import android.view.View;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.model.Recipe;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class FragInstruction extends DetailFragment {
    @ViewById(R.id.textViewInstruction) TextView mTxtInstruction;
    @ViewById(R.id.textViewCookTime) TextView mTxtCookTime;

    @Override
    public int getResourceLayoutId() {
        return R.layout.frag_instruction;
    }

    @Override
    public void afterViewsCreated(View rootView) {
        initCookTimeDetail();
        mTxtInstruction.setText(mActivity.getEdible().instructions);
    }

    void initCookTimeDetail(){
        Recipe recipe = mActivity.getRecipe();
        // With prep 10 min and cook 20 min, the text becomes Prep time is 10 min, Cook time is 20
        // min. If either time is null or empty, the line is hidden with GONE, but its text is
        // still set.
        String text = "";
        if(isNullOrEmpty(recipe.prep_time))
            mTxtCookTime.setVisibility(View.GONE);
        else text = "Prep time is " + recipe.prep_time + " " + recipe.prep_time_units;

        if(isNullOrEmpty(recipe.cook_time))
            mTxtCookTime.setVisibility(View.GONE);
        else text = text + ", Cook time is " + recipe.cook_time + " " + recipe.cook_time_units;
        mTxtCookTime.setText(text);
    }

    boolean isNullOrEmpty(String str){
        // Only null and the empty string count as empty; a string of spaces does not.
        if((str == null) || str.equals("")) return true;
        return false;
    }
}
