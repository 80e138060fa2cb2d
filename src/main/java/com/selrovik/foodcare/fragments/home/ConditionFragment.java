/*
 * Reuses the account-creation condition picker to edit a signed-in user's conditions. It empties
 * the account-info and default-selection hooks and relabels the button as save. Once the parent
 * sets the adapter, it fetches the user's saved conditions, ticks them and expands their groups.
 * Saving sends the checked sub-condition ids with the stored auth token and reports success or a
 * 422 validation error in an alert.
 */
package com.selrovik.foodcare.fragments.home;

import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.fragments.createaccount.FragECondition;
import com.selrovik.foodcare.model.Condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.louislam.android.L;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

@EFragment
public class ConditionFragment extends FragECondition{

	@ViewById(R.id.buttCreateAccount)
	Button mBtnSaveUpdate;

	List<Condition> mLMyConditions;

	ArrayList<Integer> mLMySubConditions;

	@Override
	public String getFragmentTitle() {
		return null;
	}

	@Override
	public void initAccountInfo() {};

	@Override
	public void afterViewsCreated(View rootView) {
		super.afterViewsCreated(rootView);
		mBtnSaveUpdate.setText(R.string.common_save_text);
		// A view keeps one click listener, so this one replaces any earlier listener on the same
		// button.
		mBtnSaveUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUserConditions();
			}
		});
	}

	@Override
	public void autoExpandAndSelectHealth() {};

	@Override
	public void createExListConditions() {
		// The parent sets the adapter first, so the group view has rows before saved selections
		// are applied to them.
		super.createExListConditions();
		getUserConditions();
	}

	@Background
	public void getUserConditions(){
		showWaitingDialog();
		try {
			JsonObject jsonObject = RestService.getRestService().getUserConditions(L.getString(mActivity, "auth_token"));
			// Each parsed Condition carries the sub_conditions the user already has.
			mLMyConditions = Arrays.asList( new Gson().fromJson(jsonObject.getAsJsonArray("conditions"), Condition[].class) );
			modifyList();
		} catch (RetrofitError error) {
			mActivity.handleTimeoutError(error);
		}
		hideWaitingDialog();
	}

	@UiThread
	public void modifyList(){
		// Checks every returned sub-condition by its group id and sub id, then expands the groups
		// that have selections.
		for(Condition condition: mLMyConditions){
			int conditionId = condition.id;
			for(Condition.SubCondition subCondition: condition.sub_conditions){
				mConditionsGroupView.setChecked(conditionId, subCondition.id, true);
			}
		}

		expandCheckedConditions();
	}

	@Background
	void updateUserConditions(){
		showWaitingDialog();
		// Sends only sub ids; checked 109 and 110 become [{"id":109},{"id":110}], and no selection
		// sends [].
		mLMySubConditions = new ArrayList<Integer>();
		for (CheckedPosition ck : getCheckedData()) {
			mLMySubConditions.add(ck.subId);
		}
		JsonArray param = new JsonArray();
		for(Integer subConditionId :mLMySubConditions){
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("id", subConditionId);
			param.add(jsonObject);
		}

		try {
			RestService.getRestService().updateConditions(L.getString(mActivity, "auth_token"), param.toString());
			showUpdateSuccess();
		} catch (RetrofitError error) {
			error.printStackTrace();
			handleError(error);
		}
		hideWaitingDialog();
	}

	@UiThread
	void showUpdateSuccess(){
		mAlBuilder.setTitle("Conditions Saved")
		.setMessage("Changes made to your conditions have been saved.")
		.setPositiveButton(R.string.ok, null)
		.show();
	}

	void expandCheckedConditions(){
		mConditionsGroupView.expandAllSelectedGroup();
	}

	@UiThread
	void handleError(RetrofitError error) {
		if(!mActivity.hasHandleTimeoutError(error)){
			// UNEXPECTED errors get a generic message; otherwise only status 422 shows a dialog
			// and other statuses show nothing.
			if (error.getKind() == RetrofitError.Kind.UNEXPECTED) {
				mAlBuilder.setMessage("Changes to your conditions could not be saved at this time.")
					.setTitle("Error Saving Conditions")
					.setPositiveButton(R.string.ok, null)
					.show();
			} else if(error.getResponse().getStatus() == 422) {
				// Each 422 message for sub_condition_ids becomes one line ending in ".\n".
				String errorData = new String(((TypedByteArray)error.getResponse().getBody()).getBytes());
				CUpdateError updateError = new Gson().fromJson(errorData, CUpdateError.class);
				StringBuilder errorMsg = new StringBuilder("");
				for(String s : updateError.errors.sub_condition_ids){
					errorMsg.append(s + ".\n");
				}
				mAlBuilder.setTitle("Error Saving Conditions")
				.setMessage(errorMsg.toString())
				.setPositiveButton(R.string.ok, null)
				.show();
			}

		}
	}

	/**
	 * Gson target for a body shaped like {"message":..., "errors":{"sub_condition_ids":[...]}}.
	 */
	class CUpdateError{
		class Error{
			public String[] sub_condition_ids;
		}
		public Error errors;
		public String message;
	}
}
