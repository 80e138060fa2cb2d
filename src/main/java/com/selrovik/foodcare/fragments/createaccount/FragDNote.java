/*
 * Fourth create-account step: shows the frag_note layout with the note title and sets up nothing
 * in afterViewsCreated. When Okay is tapped, it asks CreateAccountActivity to show the condition
 * step.
 */
package com.selrovik.foodcare.fragments.createaccount;

import android.view.View;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.activity.CreateAccountActivity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment
public class FragDNote extends CABaseFragment {

    @Override
    public String getFragmentTitle() {
        return getString(R.string.frag_account_title_note);
    }

    @Override
    public int getResourceLayoutId() {
        return R.layout.frag_note;
    }

    @Override
    public void afterViewsCreated(View rootView) {

    }

    @Click(R.id.buttonOkay)
    void onBtnOkayClick() {
        getCreateAccountActivity().startFragment(CreateAccountActivity.EFragType.FRAG_CONDITION);
    }
}
