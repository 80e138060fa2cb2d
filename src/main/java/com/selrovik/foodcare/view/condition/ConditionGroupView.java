/*
 * CustomListView whose rows are ConditionView blocks. It adds lookup by child index or by
 * condition id, group-wide expand and collapse, and gathering of each block's check results. The
 * loops skip divider children by type, but getConditionViewAt, collapseGroup and expandGroup take
 * a raw child index, so with dividers row n is child 2n.
 */
package com.selrovik.foodcare.view.condition;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.foodcare.view.CustomListView;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;

public class ConditionGroupView extends CustomListView {

    /**
     * One list reused by getCheckedData: it is cleared and refilled on each call, so every caller
     * gets the same object. Its entries are the ConditionViews' own live mResult pairs.
     */
    private List<SimpleEntry<Integer, List<SimpleEntry<Integer, Boolean>>>> mLCheckedData = new ArrayList<SimpleEntry<Integer, List<SimpleEntry<Integer, Boolean>>>>();

    public ConditionGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConditionView getConditionViewAt(int position) {
        return (ConditionView) this.getChildAt(position);
    }

    public ConditionView getConditionViewByConditionId(int conditionId) {
        ConditionView conditionView = null;
        for (int i = 0; i < this.getChildCount(); i++) {
            View tempView = this.getChildAt(i);
            // Untagged children such as dividers are skipped; a tag that is not an Integer fails
            // the cast. Returns null when no ConditionView carries the id.
            if (tempView.getTag() == null) continue;
            int tempConditionId = (Integer) (tempView.getTag());
            if (tempConditionId == conditionId && tempView instanceof ConditionView) {
                conditionView = (ConditionView) tempView;
                break;
            }
        }

        return conditionView;
    }

    public List<SimpleEntry<Integer, List<SimpleEntry<Integer, Boolean>>>> getCheckedData() {
        mLCheckedData.clear();
        for (int i = 0; i < this.getChildCount(); i++) {
            // Divider children are skipped.
            if (!(this.getChildAt(i) instanceof ConditionView)) continue;
            ConditionView conditionView = this.getConditionViewAt(i);
            mLCheckedData.add(conditionView.getCheckedData());
        }

        return mLCheckedData;
    }

    /**
     * @param conditionViewId condition id
     * @param subConditionId  sub condition id
     * @param checked         check state
     */
    public void setChecked(int conditionViewId, int subConditionId, boolean checked) {
        // The id must belong to a child, since a null lookup fails on the next line. A change of
        // check state runs the button's listener, which updates that view's result.
        ConditionView conditionView = getConditionViewByConditionId(conditionViewId);
        conditionView.setCheckedWithSubId(subConditionId, checked);
    }

    public void collapseGroup(int position) {
        // position is a child index, so passing a divider's index fails the cast.
        ConditionView conditionView = this.getConditionViewAt(position);
        conditionView.collapse();
    }

    public void collapseAll() {
        for (int i = 0; i < this.getChildCount(); i++) {
            if (!(this.getChildAt(i) instanceof ConditionView)) continue;
            ConditionView conditionView = this.getConditionViewAt(i);
            conditionView.collapse();
        }
    }

    public void expandGroup(int position) {
        ConditionView conditionView = this.getConditionViewAt(position);
        conditionView.expand();
    }

    public void expandAll() {
        for (int i = 0; i < this.getChildCount(); i++) {
            if (!(this.getChildAt(i) instanceof ConditionView)) continue;
            ConditionView conditionView = this.getConditionViewAt(i);
            conditionView.expand();
        }
    }

    public void expandAllSelectedGroup() {
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (!(v instanceof ConditionView)) continue;
            ConditionView conditionView = this.getConditionViewAt(i);
            // Groups with nothing checked are left as they are, not collapsed.
            if (conditionView.hasChecked()) {
                conditionView.expand();
            }
        }
    }
}
