/*
 * Collects a business nomination from three text fields and a checkbox and hands it to an email
 * app. afterViewsCreated pre-checks the update box. The nominate button runs validate and, only
 * when all three fields are non-empty, builds a plain-text ACTION_SEND intent addressed from
 * string resources, opens a chooser and finishes the host activity. If no app can take the intent,
 * an alert is shown instead and the activity stays open.
 */
package com.selrovik.foodcare.fragments.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseFragment;

import net.louislam.android.L;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class NominateFragment extends BaseFragment {

	@ViewById
	CheckBox checkBoxUpdate;
	
	@ViewById
	EditText editTextName, editTextTypeBusiness, editTextZipCode;
	
	@Override
	public int getResourceLayoutId() {
		return R.layout.frag_nominate;
	}

	@Override
	public void afterViewsCreated(View rootView) {
		checkBoxUpdate.setChecked(true);
	}
	
	@Click(R.id.btNominate)
	void onBtNominateClick() {
		if (validate()) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.nominate_email_address) });
			// The stored "user_name" value is appended to the subject and repeated in the body as
			// the sender's email.
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.nominate_email_subject) + " " + L.getString(mActivity, "user_name"));

			StringBuilder emailMessage = new StringBuilder(getString(R.string.nominate_email_msg_head));
			// Each line of the body holds one field; the checkbox answer becomes a fixed Yes or No
			// sentence.
			emailMessage.append("\n\n")
				.append("email: " + L.getString(mActivity, "user_name") + "\n")
				.append("Company Name: " + editTextName.getText().toString() + "\n")
				.append("Zip Code: " + editTextZipCode.getText().toString() + "\n")
				.append("Company Type: " + editTextTypeBusiness.getText().toString() + "\n")
				.append("Keep me updated? " + (checkBoxUpdate.isChecked() ? "Yes, please." : "No, thank."));
				
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage.toString());
			
			try {
				mActivity.startActivity(Intent.createChooser(emailIntent, "Nominate"));
				// Finish is reached only after the chooser started without an exception.
				getActivity().finish();
			}
			catch (ActivityNotFoundException ex) {
				mAlBuilder.setMessage("There are no email clients installed")
						  .setPositiveButton(R.string.ok, null)
						  .show();
			}
		}
	}
	
	/**
	 * Checks the fields in the order name, zip code, business type and stops at the first empty
	 * one, marking it with an error and focusing it. For example, with zip and type both empty,
	 * only zip is flagged. Whitespace-only text counts as filled.
	 */
	boolean validate() {
		boolean result = false;
		
		if (editTextName.getText().toString().equals("")) {
			editTextName.setError("Name is empty");
			editTextName.requestFocus();
		}
		else if (editTextZipCode.getText().toString().equals("")) {
			editTextZipCode.setError("Zip Code is empty");
			editTextZipCode.requestFocus();
		}
		else if (editTextTypeBusiness.getText().toString().equals("")) {
			editTextTypeBusiness.setError("Business Type is empty");
			editTextTypeBusiness.requestFocus();
		} 
		else {
			result = true;
		}
		
		return result;
	}
}
