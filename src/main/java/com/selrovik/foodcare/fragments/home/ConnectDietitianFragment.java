/*
 * Collects a dietitian's name, email and phone, and opens a chooser to send a plain-text email to
 * an address from string resources. Sending only starts once validate finds none of the three
 * fields empty. The message lists the user_name value read through L.getString and the three
 * entered values. If no app can take the send intent, an alert is shown instead.
 */
package com.selrovik.foodcare.fragments.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseFragment;

import net.louislam.android.L;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class ConnectDietitianFragment extends BaseFragment{

	@ViewById(R.id.editTextName)
	EditText mEdtName;

	@ViewById(R.id.editTextEmail)
	EditText mEdtEmail;

	@ViewById(R.id.editTextPhone)
	EditText mEdtPhone;

	@Override
	public int getResourceLayoutId() {
		return R.layout.fragment_connect_dietitian;
	}

	@Override
	public void afterViewsCreated(View rootView) {
		TextView textView = (TextView)rootView.findViewById(R.id.textViewSpecial);
		// The resource string holds HTML markup, which Html.fromHtml turns into styled text.
		textView.setText(Html.fromHtml(getResources().getString(R.string.connect_diet_special)));
	}

	@Click(R.id.buttContinue)
	void btnContinueClick(){
		// Invalid input only gets the field error and focus set in validate.
		if(validate()){
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// EXTRA_EMAIL takes a String array of recipients.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.connect_email_address)});
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.connect_email_subject));
			StringBuilder emailMessage = new StringBuilder(getString(R.string.connect_email_msg_head));
			// The body is the heading text, a blank line, then one "label: value" line for the
			// user's email and each dietitian field.
			emailMessage.append("\n\n")
			.append("My email: " + L.getString(mActivity, "user_name")+"\n")
			.append("Dietitian's name: "+ mEdtName.getText().toString()+"\n")
			.append("Dietitian's email: "+ mEdtEmail.getText().toString()+"\n")
			.append("Dietitian's phone number: "+ mEdtPhone.getText().toString()+ "\n");
			intent.putExtra(Intent.EXTRA_TEXT, emailMessage.toString());
			try {
				// The chooser lets the user pick a sending app each time.
				mActivity.startActivity(Intent.createChooser(intent, "Connect with Dietitian"));
			} catch (ActivityNotFoundException ex) {
				mAlBuilder.setMessage("There are no email clients installed")
				.setPositiveButton(R.string.ok, null).show();
				}
		}
	}

	/**
	 * Checks name, email and phone in that order and stops at the first empty one, which gets an
	 * error and focus; only an exactly empty string fails, so whitespace or a malformed email
	 * passes.
	 */
	boolean validate(){
		boolean valid = false;
		if(mEdtName.getText().toString().equals("")){
			mEdtName.setError("Name" + getString(R.string.error_empty));
			mEdtName.requestFocus();
		}else if(mEdtEmail.getText().toString().equals("")){
			mEdtEmail.setError("Email" + getString(R.string.error_empty));
			mEdtEmail.requestFocus();
		}else if(mEdtPhone.getText().toString().equals("")){
			mEdtPhone.setError("Phone" + getString(R.string.error_empty));
			mEdtPhone.requestFocus();
		}else{
			valid=true;
		}
		return valid;
	}

	void showKB(View view){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly.
	 */
	void hideKB(View view){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
