/*
 * Lets a user pick health conditions while creating an account, then sends the account to the REST
 * service. afterViewsCreated shows a waiting dialog and starts a background fetch of all
 * conditions. The fetch stores them in mLConditions, then on the UI thread builds the adapter and
 * pre-selects one default entry. It also copies the shared AccountInfo from the create-account
 * activity. The create button collects the checked sub-condition ids into that AccountInfo's
 * profile and calls createUser. createUser serializes the account off the main thread; success
 * leads to sign-in, and a parsed error response leads to the intro screen.
 */
package com.selrovik.foodcare.fragments.createaccount;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.activity.IntroActivity_;
import com.selrovik.foodcare.activity.SignInActivity_;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.model.AccountInfo;
import com.selrovik.foodcare.model.Condition;
import com.selrovik.foodcare.util.Log;
import com.selrovik.foodcare.view.condition.ConditionGroupView;
import com.selrovik.foodcare.view.condition.ConditionView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import net.louislam.android.L;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

@EFragment
public class FragECondition extends CABaseFragment {

    final String TAG = "FragECondition";

    /**
     * Set by initAccountInfo from the create-account activity; onBtnCreateClick writes the
     * selected ids into its profile and createUser serializes it, so it must be set before the
     * button is pressed.
     */
    public AccountInfo mAccountInfo;

    public ConditionAdapter mConditionAdapter;

    /**
     * Null until getAllConditionsAndCreateList returns; ConditionAdapter reads it directly, which
     * is why the adapter is only created after the fetch succeeds.
     */
    public ArrayList<Condition> mLConditions;

    /**
     * Holds only sub-condition ids, since group ids are dropped; it is cleared at the start of
     * each create click so earlier clicks do not add duplicates.
     */
    public ArrayList<Integer> mSelectConditionsIds = new ArrayList<Integer>();

    @ViewById(R.id.exListViewConditions)
    public ConditionGroupView mConditionsGroupView;

    @Override
    public String getFragmentTitle() {
        return getString(R.string.frag_account_title_condition);
    }

    @Override
    public int getResourceLayoutId() {
        return R.layout.frag_condition_references;
    }

    public void initAccountInfo() {
        mAccountInfo = getCreateAccountActivity().getAccountInfo();
    }

    @Override
    public void afterViewsCreated(View rootView) {
        showWaitingDialog();
        // The fetch runs on a background thread, so initAccountInfo runs at once without waiting
        // for the network.
        getAllConditionsAndCreateList();
        initAccountInfo();
    }

    /**
     * Flattens the group view's checked data (group id to a list of child id and checked flag)
     * into one CheckedPosition per checked child; for example, group 1 with 109=true and 110=false
     * yields a single entry {1, 109}.
     */
    public List<CheckedPosition> getCheckedData() {
        ArrayList<CheckedPosition> result = new ArrayList<CheckedPosition>();
        for (AbstractMap.SimpleEntry<Integer, List<AbstractMap.SimpleEntry<Integer, Boolean>>> entryGroup : mConditionsGroupView.getCheckedData()) {
            for (AbstractMap.SimpleEntry<Integer, Boolean> entryChild : entryGroup.getValue()) {
                if (entryChild.getValue()) {
                    CheckedPosition checkedPosition = new CheckedPosition();
                    checkedPosition.conditionId = entryGroup.getKey();
                    checkedPosition.subId = entryChild.getKey();
                    result.add(checkedPosition);
                }
            }
        }

        return result;
    }

    @Click(R.id.buttCreateAccount)
    public void onBtnCreateClick() {
        mSelectConditionsIds.clear();
        for (CheckedPosition ck : getCheckedData()) {
            mSelectConditionsIds.add(ck.subId);
        }

        // With nothing checked, only the alert is shown and no request is sent.
        if ( mSelectConditionsIds.size() == 0) {
            //show message
            mAlBuilder.setTitle(R.string.conditions_error_title)
                    .setMessage(R.string.conditions_error_msg)
                    .setPositiveButton(R.string.ok, null);
            mAlBuilder.show();
        } else {
            showWaitingDialog();

            StringBuilder strLog = new StringBuilder();
            // A new array sized to the current selection replaces any earlier one, so ids from a
            // previous attempt do not remain.
            mAccountInfo.profile.sub_condition_ids = new int[mSelectConditionsIds.size()];
            for (int i = 0; i < mSelectConditionsIds.size(); i++) {
                mAccountInfo.profile.sub_condition_ids[i] = mSelectConditionsIds.get(i);
                // Builds a comma list with a trailing comma, for example "109,110," for ids 109
                // and 110.
                strLog.append(mAccountInfo.profile.sub_condition_ids[i] + ",");
            }
            Log.e(TAG, "Selected sub conditions: " + strLog.toString());
            createUser();

        }

    }

    /**
     * Runs on a background thread because the REST call blocks; dialog work is posted back with
     * runOnUiThread.
     */
    @Background
    public void createUser() {
        try {
            // The strategy skips only fields whose @Expose sets serialize to false; fields with no
            // @Expose annotation are still written.
            Gson gson = new GsonBuilder()
            .addSerializationExclusionStrategy(new ExclusionStrategy() {

                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Skip fields whose Expose annotation disables serialization.
                    Expose expose = f.getAnnotation(Expose.class);
                    return expose != null && !expose.serialize();
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

            JsonObject jsonAI = gson.toJsonTree(mAccountInfo).getAsJsonObject();
            // Adds a top-level address_attributes member built from the profile's address, next to
            // the rest of the serialized account.
            jsonAI.add("address_attributes", gson.toJsonTree(mAccountInfo.profile.address_attributes));

            String jsonStringAI = jsonAI.toString();

            // Retrofit throws RetrofitError on a network failure or a non-2xx status, so the
            // success dialog below is only reached when the server accepts the account.
            RestService.getRestService().createUser(jsonStringAI);

            getCreateAccountActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mAlBuilder.setTitle(null).setMessage(R.string.update_create_account_success)
                            .setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Finishes the create-account screen and then opens sign-in
                                    // with the new email and password in the bundle, under the
                                    // keys user_name and user_pass.
                                    getCreateAccountActivity().finish();

                                    Bundle tBundle = new Bundle();
                                    tBundle.putSerializable("create_account_success", "create_account_success");
                                    tBundle.putSerializable("user_name", mAccountInfo.email);
                                    tBundle.putSerializable("user_pass", mAccountInfo.password);

                                    //Starting activity
                                    L.startActivity(getCreateAccountActivity(), SignInActivity_.class, 0, tBundle);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            });
        } catch (final RetrofitError e) {
            e.printStackTrace();

            // Network failures carry no response body to parse.
            CreateAccountError parsedError = null;
            if (e.getResponse() != null && e.getResponse().getBody() != null) {
                String errorString = new String(((TypedByteArray)e.getResponse().getBody()).getBytes());
                try {
                    parsedError = new Gson().fromJson(errorString, CreateAccountError.class);
                } catch (JsonSyntaxException notJson) {
                    // A body that is not JSON, such as an HTML error page, is left unparsed.
                }
            }
            // Copied into a final local so the anonymous Runnable below can capture it.
            final CreateAccountError caError = parsedError;

            getCreateAccountActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // No dialog is shown when the activity reports the error as a timeout it has
                    // handled, or when the body could not be parsed.
                    if(!getCreateAccountActivity().hasHandleTimeoutError(e) && caError != null){
                        StringBuilder fullErrors = new StringBuilder();
                        // Joins the messages with newlines and no trailing one: ["a","b"] becomes
                        // "a\nb".
                        for(int i = 0; i< caError.full_errors.length; i++){
                            fullErrors.append(  (i== caError.full_errors.length-1)? caError.full_errors[i] : caError.full_errors[i] + "\n" );
                        }
                        mAlBuilder.setTitle(caError.message)
                                .setMessage(fullErrors).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The failure path ends on the intro screen, not on sign-in.
                                getCreateAccountActivity().finish();

                                //Starting activity
                                L.startActivity(getCreateAccountActivity(), IntroActivity_.class);
                            }
                        }).setCancelable(false).show();
                    }
                }
            });
        }

        // Reached after both the success and the failure path, since the catch block does not
        // return.
        hideWaitingDialog();
    }

    @Background
    public void getAllConditionsAndCreateList() {
        try {
            // Blocking call; the three calls after it are @UiThread methods, so each is posted to
            // the main thread in this order.
            mLConditions = RestService.getRestService().getConditions();
            Log.e(TAG, "Size: " + mLConditions.size());
            hideWaitingDialog();
            createExListConditions();
            autoExpandAndSelectHealth();
        } catch (RetrofitError error) {
            // On failure the adapter is never created and this method does not hide the waiting
            // dialog.
            mActivity.handleTimeoutError(error);
        }

    }

    @UiThread
    public void showWaitingDialog() {
        mActivity.showWaiting();
    }

    @UiThread
    public void hideWaitingDialog() {
        mActivity.dismissWaiting();
    }

    @UiThread
    public void autoExpandAndSelectHealth() {
        // Expands the group whose condition id is 1 and checks its sub-condition 109; both ids
        // must exist in the fetched list.
        mConditionsGroupView.getConditionViewByConditionId(1).expand();
        mConditionsGroupView.setChecked(1, 109, true);
    }

    @UiThread
    public void createExListConditions() {
        mConditionAdapter = new ConditionAdapter();
        mConditionsGroupView.setAdapter(mConditionAdapter);
    }

    /**
     * Gson target for the error body: message becomes the dialog title and each full_errors entry
     * a line of the message.
     */
    public class CreateAccountError {
        public String message;
        public String[] full_errors;
    }

    /**
     * Makes a new ConditionView for every row and ignores convertView; the item id is simply the
     * position.
     */
    public class ConditionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLConditions.size();
        }

        @Override
        public Condition getItem(int position) {
            return mLConditions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = new ConditionView(mActivity, getItem(position));
            return convertView;
        }
    }

    /**
     * One checked child: its group's condition id and its own sub-condition id.
     */
    public class CheckedPosition {
        public int conditionId;
        public int subId;
    }
}
