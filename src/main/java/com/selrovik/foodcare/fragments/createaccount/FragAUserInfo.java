/*
 * First create-account step: collects name, email and password, checks them along with the two
 * consent boxes, and writes the values into the AccountInfo held by CreateAccountActivity.
 * Continue runs validate, which stops at the first failing check and shows its error. Only when
 * every check passes does it copy the fields and ask the activity to show the personalize step.
 * The terms and privacy labels pass TermsOfServices.class along with a bundle whose "data" extra
 * is "term" or "privacy".
 */
package com.selrovik.foodcare.fragments.createaccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovik.foodcare.Constant;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.activity.CreateAccountActivity;
import com.selrovik.foodcare.activity.TermsOfServices;
import com.selrovik.foodcare.model.AccountInfo;

import net.louislam.android.L;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class FragAUserInfo extends CABaseFragment {

    @ViewById(R.id.editTextFirstName)
    EditText mEdtFName;

    @ViewById(R.id.editTextLastName)
    EditText mEdtLName;

    @ViewById(R.id.editTextEmail)
    EditText mEdtEmail;

    @ViewById(R.id.editTextPassword)
    EditText mEdtPass;

    @ViewById(R.id.editTextConfirmPassword)
    EditText mEdtCPass;

    @ViewById(R.id.checkBoxAccept)
    CheckBox mChkAccept;

    @ViewById(R.id.checkBoxPrivacy)
    CheckBox mChkPrivacy;

    @ViewById(R.id.textViewTerm)
    TextView mTxtTerm;

    @ViewById(R.id.textViewPrivacy)
    TextView mTxtPrivacy;

    @Override
    public String getFragmentTitle() {
        return getString(R.string.frag_account_title_create);
    }

    @Override
    public int getResourceLayoutId() {
        return R.layout.frag_account_info;
    }

    @Override
    public void afterViewsCreated(View rootView) {
        // The two listeners differ only in the "data" value put in the bundle handed over with
        // TermsOfServices.class; the request code is 0.
        mTxtTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("data", "term");
                L.startActivity(mActivity, TermsOfServices.class, 0, bundle);
            }
        });
        mTxtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("data", "privacy");
                L.startActivity(mActivity, TermsOfServices.class, 0, bundle);
            }
        });
    }

    @Click(R.id.buttonContinue)
    void onBtContinueClick() {
        if (validate()) {
            // Values are copied only after every check passes, so a failed attempt leaves the
            // shared AccountInfo unchanged.
            setAccountInfoData();
            getCreateAccountActivity().startFragment(CreateAccountActivity.EFragType.FRAG_PERSONALIZE);
        }
    }

    /**
     * Fills the shared AccountInfo in place. The confirmation field is not stored; it only serves
     * the equality check in validatePassword.
     */
    private void setAccountInfoData() {
        AccountInfo accountInfo = getCreateAccountActivity().getAccountInfo();
        accountInfo.first_name = mEdtFName.getText().toString();
        accountInfo.last_name = mEdtLName.getText().toString();
        accountInfo.email = mEdtEmail.getText().toString();
        accountInfo.password = mEdtPass.getText().toString();
    }

    private boolean validate() {
        // && short-circuits, so the checks run in this order and only the first failure shows an
        // error. For example, an empty last name stops here, and no password or consent dialog
        // appears.
        return validateTextData() && validatePassword() && validateTerms() && validatePrivacy();
    }

    private boolean validateTextData() {
        // Fields are tested top to bottom. The first empty one takes focus and an inline error
        // built from its hint (or a fixed label for email and password) plus the error_empty
        // suffix; the fields after it are not checked.
        boolean valid = false;
        String errorTail = getString(R.string.error_empty);

        if (mEdtFName.getText().toString().equals("")) {
            mEdtFName.requestFocus();
            mEdtFName.setError(mEdtFName.getHint() + errorTail);
        } else if (mEdtLName.getText().toString().equals("")) {
            mEdtLName.requestFocus();
            mEdtLName.setError(mEdtLName.getHint() + errorTail);
        }else if (mEdtEmail.getText().toString().equals("")) {
            mEdtEmail.requestFocus();
            mEdtEmail.setError("Email" + errorTail);
        }else if (mEdtPass.getText().toString().equals("")) {
            mEdtPass.requestFocus();
            mEdtPass.setError("Password" + errorTail);
        }else if (mEdtCPass.getText().toString().equals("")) {
            mEdtCPass.requestFocus();
            mEdtCPass.setError(mEdtCPass.getHint() + errorTail);
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean validateTerms() {
        boolean valid;
        if (!mChkAccept.isChecked()) {
            mChkAccept.requestFocus();
            // Reuses the shared mAlBuilder instance, so the message and button set here replace
            // whatever an earlier dialog left on it.
            mAlBuilder.setMessage(R.string.accept_term_error).setPositiveButton(R.string.ok, null);
            mAlBuilder.show();
            valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean validatePrivacy() {
        boolean valid;
        if (!mChkPrivacy.isChecked()) {
            mChkPrivacy.requestFocus();
            // Same pattern as validateTerms, but with a literal message instead of a string
            // resource.
            mAlBuilder.setMessage("You must accept the Privacy Policy to create an account").setPositiveButton(R.string.ok, null);
            mAlBuilder.show();
            valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean validatePassword() {
        boolean result;

        String pass = mEdtPass.getText().toString();

        // Only the length is checked against Constant.PASS_MIN. A shorter password gets an inline
        // error, and the confirmation is not compared.
        if (pass.length() < Constant.PASS_MIN) {
            mEdtPass.requestFocus();
            mEdtPass.setError(getString(R.string.pass_min_error));
            result = false;
        } else {
            String cPass = mEdtCPass.getText().toString();
            if (!pass.equals(cPass)) {
                // A fresh builder replaces mAlBuilder here, so later dialogs from validateTerms
                // and validatePrivacy start from this one and overwrite its message and positive
                // button.
                mAlBuilder = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.pass_not_match)
                        .setPositiveButton(R.string.common_okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the mismatch dialog moves focus back to the password
                                // field.
                                mEdtPass.requestFocus();
                                dialog.dismiss();
                            }
                        });
                mAlBuilder.create().show();
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }
}
