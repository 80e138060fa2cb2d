/*
 * Reuses the account personalization form as an editable profile. afterViewsCreated relabels the
 * continue button as save, shows a waiting spinner and fetches the account on a background thread
 * using the stored auth token and user id. The result is kept in mUAI and pushed into the form on
 * the UI thread. Saving validates the form, then sends JSON built from mUAI, and server errors are
 * decoded into a dialog. Both background calls dismiss the spinner after the request returns or
 * fails with a RetrofitError.
 */
package com.selrovik.foodcare.fragments.home;

import android.app.Activity;
import android.view.View;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.fragments.createaccount.FragBPersonalize;
import com.selrovik.foodcare.model.AccountInfo;
import com.selrovik.foodcare.model.AddressAttributes;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.louislam.android.L;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

@EFragment
public class ProfileFragment extends FragBPersonalize {
	
	public static final String TAG = ProfileFragment.class.getSimpleName();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public String getFragmentTitle() {
		// No title is supplied for this screen.
		return null;
	}
	
	@Override
	@Background
	public void getUserAccountInfo() {
		try {
			mUAI = RestService.getRestService().getAccountInfo(L.getString(mActivity, "auth_token"), 
															   L.getString(mActivity, "user_id"));
			// mUAI must be set before fillData, because fillData reads the birthdate from mUAI
			// rather than from its argument.
			fillData(mUAI);
		}
		catch (RetrofitError retrofitError) {
			mActivity.handleTimeoutError(retrofitError);
		}
		mActivity.dismissWaiting();
	}
	
	@Override
	@UiThread
	public void fillData(AccountInfo accountInfo) {
		super.fillData(accountInfo);
		
		mTxtUserName.setText(accountInfo.email);
		
		// set gender
		HintAdapter adapter = (HintAdapter)mSpinnerGender.getAdapter();
		mSpinnerGender.setSelection(adapter.getPosition(accountInfo.profile.gender), true);
		
		// height
		int ft = Integer.valueOf(accountInfo.profile.height) / 12;
		int in = Integer.valueOf(accountInfo.profile.height) % 12;
		mEdtHeightFt.setText(String.valueOf(ft));
		mEdtHeightIn.setText(String.valueOf(in));
		
		// weight
		mEdtWeight.setText(accountInfo.profile.weight);
		
		// birthdate
		String strDate = mUAI.profile.birthdate;
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// The server date in yyyy-MM-dd form is reformatted, so 1990-04-05 becomes 04/05/1990
			// and is cached in birthdate_mdy for saving; an unparsable date leaves the field
			// blank.
			Date date = formatter.parse(strDate);
			mTempDate.setTime(date);
			SimpleDateFormat newFormat = new SimpleDateFormat("MM/dd/yyyy");
			mUAI.profile.birthdate_mdy = newFormat.format(date);
			mTxtBirthDay.setText(mUAI.profile.birthdate_mdy);
		} catch (ParseException e) {
			mTxtBirthDay.setText("");
		}
		
		// activity level
		adapter = (HintAdapter)mSpinnerALevel.getAdapter();
		mSpinnerALevel.setSelection(adapter.getPosition(accountInfo.profile.activity_level), true);
		
		// weight loss
		adapter = (HintAdapter)mSpinnerWeightLoss.getAdapter();
		// The selection assumes factor ids start at 1, so id 1 selects position 0.
		mSpinnerWeightLoss.setSelection(accountInfo.weight_loss_factor.id - 1, true);
		
		// ZipCode
		mEdtZipCode.setText(accountInfo.address == null ? "" : accountInfo.address.zipcode);
	}
	
	@Override
	public void afterViewsCreated(View rootView) {
		mBtnContinue.setText(R.string.common_save_text);
		mBtnContinue.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Creates address_attributes when absent, so validate and updateAccountInfo
					// can read its zipcode.
					if(mUAI.profile.address_attributes == null) {
						mUAI.profile.address_attributes = new AddressAttributes(); 
					}
					
					if(validate()) {
						mActivity.showWaiting();
						updateAccountInfo();
					}
				}
			});
		
		// show waiting spinner
		mActivity.showWaiting();
		getUserAccountInfo();
	}
	
	@Background
	void updateAccountInfo() {
		try {
			JsonObject jsonData = new JsonObject();
			JsonObject jsonAddress = new JsonObject();
			
			// birthdate
			mUAI.profile.birthdate = mUAI.profile.birthdate_mdy;
				
			// ZipCode
			jsonAddress.addProperty("zipcode", mUAI.profile.address_attributes.zipcode);
			jsonData.add("address_attributes", jsonAddress);
			
			// parse all attribute of UserProfile except profession_ids, sub_condition_ids and address_attributes
			jsonData.add("profile", 
					new GsonBuilder()
						.addSerializationExclusionStrategy(new ExclusionStrategy() {
							
							// Fields are skipped by name at any depth of the profile tree, not
							// only on the profile object itself.
							@Override
							public boolean shouldSkipField(FieldAttributes f) {
								return f.getName().equals("profession_ids") || 
										f.getName().equals("sub_condition_ids") || 
										f.getName().equals("address_attributes");
							}
							
							@Override
							public boolean shouldSkipClass(Class<?> clazz) {
								return false;
							}
						})
						.create()
					.toJsonTree(mUAI.profile));
			
			// weight_loss_factor_id is added at the top level, beside profile and
			// address_attributes.
			jsonData.addProperty("weight_loss_factor_id", mUAI.weight_loss_factor_id);
			String data = jsonData.toString();
			
			RestService.getRestService().updateAccountInfo(L.getString(mActivity, "auth_token"), 
					L.getString(mActivity, "user_id"), 
					data);
		}
		catch (RetrofitError error) {
			handleError(error);
		}
		mActivity.dismissWaiting();
	}
	
	@UiThread
	void handleError(RetrofitError error) {
		if(!mActivity.hasHandleTimeoutError(error)) {
			// Unless the activity treats the error as a timeout, the error body is read as raw
			// bytes and parsed as ProfileError. The dialog takes full_errors[1] as its title and
			// full_errors[0] as its message, so the array needs at least two entries.
			String errorData = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
			ProfileError pr = new Gson().fromJson(errorData, ProfileError.class);
			mAlBuilder.setTitle(pr.full_errors[1])
					  .setMessage(pr.full_errors[0])
					  .setPositiveButton(R.string.ok, null)
					  .show();
		}
	}

	/**
	 * Shape of the JSON error body read when an update fails.
	 */
	class ProfileError {
		String message;
		String[] full_errors;
	}
}
