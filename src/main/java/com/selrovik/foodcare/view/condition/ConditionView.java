/*
 * Shows one Condition as a block whose title row toggles its content. The content holds a
 * RadioGroup for single choice, or a column of CheckBoxes when multiple sub-conditions are
 * allowed. mResult mirrors the check state as the condition id paired with (sub id, checked)
 * entries in sub-condition order, and each button's checked-change listener writes its own entry
 * through its position tag. initView must run before initConditionView, which adds the buttons to
 * the content view that initView finds. In radio mode, clicking the selected button again unchecks
 * it, and choosing another notifies the ConditionViewListener.
 */
package com.selrovik.foodcare.view.condition;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.model.Condition;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;

public class ConditionView extends LinearLayout {
    final String TAG = ConditionView.class.getSimpleName();
    Condition mCondition;
    /**
     * The condition's own sub_conditions list, not a copy; index i here is entry i of mResult and
     * the position tag of button i.
     */
    ArrayList<Condition.SubCondition> mLSubCondition;
    SimpleEntry<Integer, List<SimpleEntry<Integer, Boolean>>> mResult;
    ConditionViewListener mListener;

    LinearLayout mRootView;
    View mViewTitle;
    TextView mTxtViewTitle;
    LinearLayout mViewContent;
    RadioGroup mRadioGroup;
    /**
     * Id of the radio button the user last selected, or -1 when none is recorded; click handling
     * compares it with the group's checked id.
     */
    int mRadioCheckedId = -1;
    protected ImageView mImgIndicator;

    protected boolean isExpand = false;

    public ConditionView(Context context, Condition condition) {
        super(context);
        mCondition = condition;
        mLSubCondition = mCondition.sub_conditions;
        // With attachToRoot true, inflate returns the root passed in, so mRootView is this view
        // with the layout's children added.
        mRootView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.condition_preference, this, true);

        initView();
        // Pre-checked states are applied before any listener is attached, so mResult, built last,
        // is not touched during setup and starts from the pre-checked flags.
        initConditionView();
        initDefaultResult();
    }

    /**
     * onItemSelected gets the sub-condition position of a newly chosen radio button; it is not
     * called for check boxes or when a radio button is unchecked.
     */
    public interface ConditionViewListener {
        void onItemSelected(int position);
    }

    /**
     * Only one listener is kept; a new one replaces the old.
     */
    public void setItemChangeListener(ConditionViewListener conditionViewListener) {
        this.mListener = conditionViewListener;
    }

    /**
     * Entries copy the preChecked flags that initConditionView applied to the buttons, after which
     * the button listeners keep them current.
     */
    void initDefaultResult() {
        List<SimpleEntry<Integer, Boolean>> lCheck = new ArrayList<SimpleEntry<Integer, Boolean>>();
        for (int i = 0; i < mLSubCondition.size(); i++) {
            SimpleEntry<Integer, Boolean> checked = new SimpleEntry<Integer, Boolean>(
                    mLSubCondition.get(i).id, mLSubCondition.get(i).preChecked);
            lCheck.add(checked);
        }
        mResult = new SimpleEntry<Integer, List<SimpleEntry<Integer, Boolean>>>(
                mCondition.id, lCheck);
    }

    protected void initView() {
        mViewTitle = mRootView.findViewById(R.id.viewContainerTitle);
        mTxtViewTitle = (TextView) mViewTitle.findViewById(R.id.textViewTitle);
        mTxtViewTitle.setText(mCondition.name);
        mImgIndicator = (ImageView) mViewTitle
                .findViewById(R.id.imageViewIndicator);

        mViewContent = (LinearLayout) mRootView
                .findViewById(R.id.viewContainerContent);

        mViewTitle.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpand) {
                    collapse();
                } else {
                    expand();
                }
            }
        });

        // Starts from the layout's own content visibility, so the first title click flips whatever
        // state the layout defines.
        isExpand = mViewContent.getVisibility() == VISIBLE;
    }

    void initConditionView() {
        setTag(mCondition.id);
        if (!mCondition.allow_multiple_sub_conditions) {
            mRadioGroup = new RadioGroup(getContext());
            for (int i = 0; i < mLSubCondition.size(); i++) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setText(mLSubCondition.get(i).name);
                if (mLSubCondition.get(i).preChecked) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }
                // Two keyed tags: the sub id, used by getCheckableWithSubId, and the list
                // position, used to index mResult and to report selections.
                radioButton.setTag(R.integer.condition_view_tag_sub_id,
                        mLSubCondition.get(i).id);
                radioButton
                        .setTag(R.integer.condition_view_tag_position, i);
                radioButton.setId(View.NO_ID);
                radioButton
                        .setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                // RadioGroup unchecks the previously checked button when another
                                // is checked, so that button's listener also runs and writes false
                                // to its entry.
                                mResult.getValue()
                                        .get((Integer) buttonView
                                                .getTag(R.integer.condition_view_tag_position))
                                        .setValue(isChecked);
                                logResult();
                            }
                        });

                radioButton
                        .setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Click runs after the button has been checked. With nothing
                                // recorded, clicking A records A's id and reports A's position.
                                // Clicking A again finds the same id checked, so it clears the
                                // group and the record, and A's listener writes false. Clicking B
                                // while A is recorded records B and reports B's position.
                                if (mRadioCheckedId != -1) {
                                    if (mRadioCheckedId == mRadioGroup.getCheckedRadioButtonId()) {
                                        mRadioGroup.clearCheck();
                                        mRadioCheckedId = -1;
                                    } else {
                                        mRadioCheckedId = mRadioGroup.getCheckedRadioButtonId();
                                        if (mListener != null) {
                                            mListener.onItemSelected((Integer) v.getTag(R.integer.condition_view_tag_position));
                                        }
                                    }
                                } else {
                                    mRadioCheckedId = mRadioGroup.getCheckedRadioButtonId();
                                    if (mListener != null) {
                                        mListener.onItemSelected((Integer) v.getTag(R.integer.condition_view_tag_position));
                                    }
                                }
                            }
                        });

                mRadioGroup.addView(radioButton, i, new RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The RadioGroup is added as a child of the content, and getCheckableWithSubId expects
            // to find it as the first child.
            mViewContent.addView(mRadioGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mViewContent.invalidate();
        } else {
            for (int i = 0; i < mLSubCondition.size(); i++) {
                CheckBox checkBox = new CheckBox(getContext());
                checkBox.setText(mLSubCondition.get(i).name);
                checkBox.setTag(R.integer.condition_view_tag_sub_id,
                        mLSubCondition.get(i).id);
                checkBox.setTag(
                        R.integer.condition_view_tag_position, i);
                if (mLSubCondition.get(i).preChecked) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mResult.getValue()
                                .get((Integer) buttonView
                                        .getTag(R.integer.condition_view_tag_position))
                                .setValue(isChecked);
                        logResult();
                    }
                });
                // Check boxes go directly into the content, each at its list index.
                mViewContent.addView(checkBox, i, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                mViewContent.invalidate();
            }
        }
    }

    /**
     * isExpand must stay in step with the visibility, since the title click reads it to choose
     * between expand and collapse.
     */
    public void expand() {
        mViewContent.setVisibility(VISIBLE);
        mImgIndicator.setImageResource(R.drawable.up_arrow);
        invalidate();
        isExpand = true;
    }

    public void collapse() {
        mViewContent.setVisibility(GONE);
        mImgIndicator.setImageResource(R.drawable.down_arrow);
        invalidate();
        isExpand = false;
    }

    /**
     * Returns the live mResult, so later check changes show through in what a caller holds.
     */
    public SimpleEntry<Integer, List<SimpleEntry<Integer, Boolean>>> getCheckedData() {
        return mResult;
    }

    public void logResult() {
        // For entries (3, true) and (5, false) this builds "([3, true] [5, false])".
        String sResult = "(";
        for (int i = 0; i < mResult.getValue().size(); i++) {
            SimpleEntry<Integer, Boolean> temp = mResult.getValue().get(i);
            if (i == mResult.getValue().size() - 1) {
                sResult += "[" + String.valueOf(temp.getKey()) + ", "
                        + String.valueOf(temp.getValue()) + "]" + ")";
            } else {
                sResult += "[" + String.valueOf(temp.getKey()) + ", "
                        + String.valueOf(temp.getValue()) + "]" + " ";
            }
        }
        // Uses android.util.Log directly, so this output ignores the app's own Log.debug flag.
        Log.e(TAG, "Result Condition: " + mCondition.id + ", " + sResult);
    }

    /**
     * @param subConditionId check
     *                       via
     *                       sub
     *                       condition
     *                       id
     */
    public void setCheckedWithSubId(int subConditionId, boolean checked) {
        // The sub id must exist, since a null lookup fails at setChecked. A change of check state
        // runs the button's listener, which updates mResult.
        CompoundButton compoundButton = (CompoundButton) getCheckableWithSubId(subConditionId);
        compoundButton.setChecked(checked);
        // A checked button is recorded so that a later click on this same radio button unchecks
        // it; unchecking the recorded one clears the record. In check box mode this is just the
        // box's id.
        if (checked) {
            mRadioCheckedId = compoundButton.getId();
        } else if (mRadioCheckedId == compoundButton.getId()) {
            mRadioCheckedId = -1;
        }
    }

    /**
     * @param subConditionId
     * @return null for nothing found
     */
    View getCheckableWithSubId(int subConditionId) {
        // The first content child sets the mode: a RadioGroup means radio mode and a CheckBox
        // means check box mode. Anything else, including no children at all, yields null.
        View v = mViewContent.getChildAt(0);
        View finalView = null;
        if (v instanceof RadioGroup) {
            RadioGroup radioGroup = (RadioGroup) v;
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                // Every child scanned must carry an Integer sub id tag, or unboxing fails.
                int tempSubId = (Integer) radioGroup.getChildAt(i)
                        .getTag(R.integer.condition_view_tag_sub_id);
                if (tempSubId == subConditionId) {
                    finalView = radioGroup.getChildAt(i);
                    break;
                }
            }
        } else if (v instanceof CheckBox) {
            for (int i = 0; i < mViewContent.getChildCount(); i++) {
                int tempSubId = (Integer) mViewContent.getChildAt(i)
                        .getTag(R.integer.condition_view_tag_sub_id);
                if (tempSubId == subConditionId) {
                    finalView = mViewContent.getChildAt(i);
                    break;
                }
            }
        }
        return finalView;
    }

    public boolean hasChecked() {
        boolean check = false;
        // Reads mResult, not the widgets, and stops at the first true entry; an empty list gives
        // false. ConditionGroupView.expandAllSelectedGroup uses this.
        for (int i = 0; i < mResult.getValue().size(); i++) {
            SimpleEntry<Integer, Boolean> temp = mResult.getValue().get(i);
            if (temp.getValue()) {
                check = true;
                break;
            }
        }
        return check;
    }
}
