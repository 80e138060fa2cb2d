/*
 * ConditionView that stays open: initView expands the content and hides the arrow indicator, and
 * collapse does nothing, so title clicks and ConditionGroupView.collapseAll leave it expanded.
 */
package com.selrovik.foodcare.view;

import android.content.Context;
import android.view.View;

import com.selrovik.foodcare.model.Condition;
import com.selrovik.foodcare.view.condition.ConditionView;

public class ComboView extends ConditionView {

    public ComboView(Context context, Condition condition) {
        super(context, condition);
    }

    @Override
    protected void initView() {
        super.initView();
        expand();
        mImgIndicator.setVisibility(View.GONE);
    }

    @Override
    public void collapse() {
    }

}
