/*
 * Third create-account step: shows the jobs from string_array_jobs as a multiple-choice list. On
 * Continue it turns the checked rows into one-based profession ids stored in the shared
 * AccountInfo profile. If nothing is checked it shows an error dialog and stays; otherwise it asks
 * CreateAccountActivity for the note step.
 */
package com.selrovik.foodcare.fragments.createaccount;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.activity.CreateAccountActivity;
import com.selrovik.foodcare.model.AccountInfo;
import com.selrovik.foodcare.util.Log;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class FragCTellMore extends CABaseFragment {
    final String TAG = FragCTellMore.class.getSimpleName();
    String[] mListPro;
    ArrayAdapter<String> mAdapter;
    @ViewById(R.id.listViewJobs)
    ListView mListViewPro;
    /**
     * Refreshed from the list on each validate call; holds checked-state entries keyed by row
     * position.
     */
    SparseBooleanArray mSelectedRef = null;
    ArrayList<Integer> mSelectedIds = new ArrayList<Integer>();

    AccountInfo mAccountInfo;

    @Override
    public String getFragmentTitle() {
        return getString(R.string.frag_account_title_tell);
    }

    @Override
    public int getResourceLayoutId() {
        return R.layout.frag_tell_more;
    }

    @Override
    public void afterViewsCreated(View rootView) {
        mListPro = mActivity.getResources().getStringArray(R.array.string_array_jobs);


        mAdapter = new ArrayAdapter<String>(mActivity,
                R.layout.list_tell_more_item, mListPro);
        mListViewPro.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListViewPro.setItemsCanFocus(true);
        mListViewPro.setAdapter(mAdapter);

        mAccountInfo = ((CreateAccountActivity) mActivity).getAccountInfo();
    }

    @Click(R.id.buttonContinue)
    void onBtnContinue() {
        if (validate()) {
            ((CreateAccountActivity) mActivity)
                    .startFragment(CreateAccountActivity.EFragType.FRAG_NOTE);
        }
    }

    boolean validate() {
        Log.e(TAG, "validate()");
        // The multiple-choice mode set in afterViewsCreated is what makes the list keep this array
        // of checked states.
        mSelectedRef = mListViewPro.getCheckedItemPositions();

        if (mSelectedRef.size() != 0) {
            mSelectedIds.clear();
            for (int i = 0; i < mSelectedRef.size(); i++) {
                // Entries can hold false for rows that were checked and then unchecked, so only
                // true values count. Positions become one-based: checking rows 0 and 3 gives ids 1
                // and 4.
                if (mSelectedRef.valueAt(i)) {
                    mSelectedIds.add(mSelectedRef.keyAt(i) + 1);
                }
            }
        }

        if (mSelectedIds.size() == 0) {
            mAlBuilder
                    .setMessage(R.string.medical_professional_error)
                    .setPositiveButton(R.string.ok, null);
            mAlBuilder.create().show();
            return false;
        } else {
            StringBuilder strLog = new StringBuilder();
            // A new array sized to the selection replaces any earlier profession_ids, so a retry
            // keeps no ids from a previous attempt.
            mAccountInfo.profile.profession_ids = new int[mSelectedIds.size()];
            for (int i = 0; i < mSelectedIds.size(); i++) {
                mAccountInfo.profile.profession_ids[i] = mSelectedIds.get(i);
                strLog.append(mAccountInfo.profile.profession_ids[i] + ", ");
            }
            Log.e(TAG, strLog.toString());
            return true;
        }
    }
}
