/*
 * Runs a sign-up flow of five fragment steps inside one activity. The activity creates each step
 * fragment once and creates a single AccountInfo in initActivity, and the steps reach that
 * AccountInfo through getAccountInfo. startFragment swaps the chosen step into the container with
 * a slide animation and pushes a back-stack entry for it. Back never pops those entries, because
 * onBackPressed is overridden without calling super; it asks whether to cancel, and confirming
 * finishes the whole activity.
 */
package com.selrovik.foodcare.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.fragments.createaccount.FragAUserInfo_;
import com.selrovik.foodcare.fragments.createaccount.FragBPersonalize_;
import com.selrovik.foodcare.fragments.createaccount.FragCTellMore_;
import com.selrovik.foodcare.fragments.createaccount.FragDNote_;
import com.selrovik.foodcare.fragments.createaccount.FragECondition_;
import com.selrovik.foodcare.model.AccountInfo;

import org.androidannotations.annotations.EActivity;

@EActivity
public class CreateAccountActivity extends BaseActivity {
    public enum EFragType {
        FRAG_ACCOUNT, FRAG_PERSONALIZE, FRAG_CONDITION, FRAG_NOTE, FRAG_TELL_MORE
    }

    AlertDialog.Builder mAlBuilder;

    AccountInfo mAccountInfo;

    FragAUserInfo_ mFragAccountInfo;
    FragBPersonalize_ mFragPersonalize;
    FragECondition_ mFragCondition;
    FragDNote_ mFragNote;
    FragCTellMore_ mFragTellMore;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        setRequiredLogin(false);
        disableBackNarrow();

        initActivity();

    }


    /**
     * The order matters: initFragment must run before startFragment, which puts these fields into
     * the transaction. mAlBuilder must be set before the user can press Back, because
     * onBackPressed uses it.
     */
    void initActivity() {
        setActionbarTitle(getString(R.string.frag_account_title_create));
        initFragment();

        mAccountInfo = new AccountInfo();

        startFragment(EFragType.FRAG_ACCOUNT);

        mAlBuilder = new AlertDialog.Builder(this);

        // The home button inside the custom action bar view is hidden, so the only way out is the
        // Back confirmation. This assumes that a custom view has been set on the action bar.
        ActionBar aBar = getSupportActionBar();
        View customAcView = aBar.getCustomView();
        View viewHome = customAcView.findViewById(R.id.homeButton);
        viewHome.setVisibility(View.GONE);
    }


    void initFragment() {
        mFragAccountInfo = new FragAUserInfo_();
        mFragPersonalize = new FragBPersonalize_();
        mFragCondition = new FragECondition_();
        mFragNote = new FragDNote_();
        mFragTellMore = new FragCTellMore_();
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    /**
     * Every call adds a back-stack entry, even when it re-shows a step already seen. The switch
     * covers all five enum values, and a null fragType throws a NullPointerException.
     */
    public void startFragment(EFragType fragType) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        switch (fragType) {
            case FRAG_ACCOUNT:
                ft.replace(R.id.container, mFragAccountInfo);
                break;
            case FRAG_PERSONALIZE:
                ft.replace(R.id.container, mFragPersonalize);
                break;
            case FRAG_CONDITION:
                ft.replace(R.id.container, mFragCondition);
                break;
            case FRAG_NOTE:
                ft.replace(R.id.container, mFragNote);
                break;
            case FRAG_TELL_MORE:
                ft.replace(R.id.container, mFragTellMore);
                break;
        }
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The same builder is reconfigured on each press, and show() builds a new dialog from it.
        // "No" has a null listener, so it only closes the dialog and the flow stays where it was.
        mAlBuilder.setMessage(R.string.create_account_cancel)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null);
        mAlBuilder.show();
    }
}
