/*
 * Second create-account step: collects gender, height, weight, birth date, activity level, zip
 * code and weight-loss goal, and writes them into the shared AccountInfo. The three spinners use
 * HintAdapter, whose last array entry is a hint shown at start but never offered in the drop-down.
 * onItemSelected records a choice in the mTemp fields only for real entries, and those fields tell
 * the validators whether a choice was made. Continue runs validate, which stops at the first
 * failing check with a dialog, writes each passed value into the profile, and on success moves to
 * the tell-more step.
 */
package com.selrovik.foodcare.fragments.createaccount;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.activity.CreateAccountActivity;
import com.selrovik.foodcare.model.AccountInfo;
import com.selrovik.foodcare.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class FragBPersonalize extends CABaseFragment implements AdapterView.OnItemSelectedListener {

    public final String TAG = FragBPersonalize.class.getSimpleName();

    @ViewById(R.id.textViewUserName)
    protected TextView mTxtUserName;

    @ViewById(R.id.spinnerGender)
    protected Spinner mSpinnerGender;

    @ViewById(R.id.editTextHeightFt)
    protected EditText mEdtHeightFt;

    @ViewById(R.id.editTextHeightIn)
    protected EditText mEdtHeightIn;

    @ViewById(R.id.editTextWeight)
    protected EditText mEdtWeight;

    @ViewById(R.id.textViewBirthday)
    protected TextView mTxtBirthDay;

    @ViewById(R.id.spinnerActivityLevel)
    protected Spinner mSpinnerALevel;

    @ViewById(R.id.spinnerWeightLoss)
    protected Spinner mSpinnerWeightLoss;

    @ViewById(R.id.editTextZipCode)
    protected EditText mEdtZipCode;

    @ViewById(R.id.buttonContinue)
    protected Button mBtnContinue;

    /**
     * Holds the birth date picked in the dialog; validDate reads only its year.
     */
    protected Calendar mTempDate = Calendar.getInstance();
    /**
     * These stay null until the user picks a real entry in the matching spinner; the validators
     * take null to mean nothing was chosen.
     */
    protected String mTempGender;
    protected String mTempAL;
    protected String mTempWeightLoss;
    protected AccountInfo mUAI;


    @Override
    public String getFragmentTitle() {
        return getString(R.string.frag_account_title_personalize);
    }

    @Override
    public int getResourceLayoutId() {
        return R.layout.frag_personalize_profile;
    }

    public void getUserAccountInfo() {
        // Keeps a reference to the activity's AccountInfo, so every validator below writes
        // straight into the object that the activity and the later steps share.
        mUAI = getCreateAccountActivity().getAccountInfo();
    }

    @Override
    public void afterViewsCreated(View rootView) {
        mTxtUserName.setSelected(true);
        getUserAccountInfo();
        fillData(mUAI);
    }

    public void fillData(AccountInfo accountInfo) {

        mTxtUserName.setText(accountInfo.email);
        HintAdapter genderAdapter = new HintAdapter(mActivity, getResources().getStringArray(R.array.string_array_gender));
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerGender.setAdapter(genderAdapter);
        // getCount excludes the trailing hint, so this index is the hint entry. With an array of
        // four strings, getCount is 3, and position 3 shows the hint until the user picks.
        mSpinnerGender.setSelection(genderAdapter.getCount());
        mSpinnerGender.setOnItemSelectedListener(this);
        HintAdapter alAdapter = new HintAdapter(mActivity, getResources().getStringArray(R.array.string_array_activity_level));
        alAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerALevel.setAdapter(alAdapter);
        mSpinnerALevel.setSelection(alAdapter.getCount());
        mSpinnerALevel.setOnItemSelectedListener(this);
        HintAdapter wlAdapter = new HintAdapter(mActivity, getResources().getStringArray(R.array.string_array_weight_loss));
        // This spinner's drop-down uses the app's profile_dropdown_item layout, while the other
        // two use the platform layout.
        wlAdapter.setDropDownViewResource(R.layout.profile_dropdown_item);
        mSpinnerWeightLoss.setAdapter(wlAdapter);
        mSpinnerWeightLoss.setSelection(wlAdapter.getCount());
        mSpinnerWeightLoss.setOnItemSelectedListener(this);
    }

    @Click(R.id.buttonContinue)
    public void onBtContinueClick() {
        if (validate()) {
            getCreateAccountActivity().startFragment(CreateAccountActivity.EFragType.FRAG_TELL_MORE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Skips the hint position, which fillData selects in code. parent.getCount() goes through
        // HintAdapter and so equals the hint's index.
        if (position != parent.getCount()) {
            if (parent == mSpinnerGender) {
                mTempGender = (String) mSpinnerGender.getSelectedItem();
            } else if (parent == mSpinnerALevel) {
                mTempAL = (String) mSpinnerALevel.getSelectedItem();
            } else if (parent == mSpinnerWeightLoss) {
                mTempWeightLoss = (String) mSpinnerWeightLoss.getSelectedItem();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Click(R.id.textViewBirthday)
    public void onTxtBirthdayClick() {

        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date. The chosen date replaces mTempDate after clear(), so
        // no time-of-day fields remain, and the label shows it as MM/dd/yyyy.
        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mTempDate.clear();
                mTempDate.set(Calendar.YEAR, year);
                mTempDate.set(Calendar.MONTH, monthOfYear);
                mTempDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                mTxtBirthDay.setText(new SimpleDateFormat("MM/dd/yyyy").format(mTempDate.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    public boolean validate() {

        // Order matters: && stops at the first failing check so only one dialog appears, and each
        // check that passed before it has already written its value into mUAI.
        boolean valid = validateGender()
                && validateHeight()
                && validateWeight()
                && validDate()
                && validateAL()
                && validateZipCode()
                && validateWL();
        if (valid) {
            Log.v(TAG, "validate ok");
            return true;
        }

        Log.e(TAG, "validate fail");
        return false;
    }

    public boolean validateGender() {
        if (mTempGender == null) {
            mAlBuilder.setTitle(R.string.incomplete_error_title)
                    .setMessage(R.string.gender_error_msg)
                    .setPositiveButton(R.string.ok, null);
            mAlBuilder.create().show();
            mSpinnerGender.requestFocus();
            return false;
        } else {
            mUAI.profile.gender = (String) mSpinnerGender.getSelectedItem();
            Log.e(TAG, "Gender: " + mUAI.profile.gender);
            return true;
        }
    }

    public boolean validateHeight() {
        // both feet and inches are parsed below, so neither may be empty
        if (mEdtHeightFt.getText().toString().equals("") || mEdtHeightIn.getText().toString().equals("")) {
            mAlBuilder.setTitle(R.string.incomplete_error_title)
                    .setMessage(R.string.fill_height_error_msg)
                    .setPositiveButton(R.string.ok, null);
            mAlBuilder.create().show();
            if (mEdtHeightFt.getText().toString().equals("")) {
                mEdtHeightFt.requestFocus();
            } else if (mEdtHeightIn.getText().toString().equals("")) {
                mEdtHeightIn.requestFocus();
            }
            return false;

        } else {
            // Height is stored in inches as a string: 5 ft and 7 in gives 5 * 12 + 7 = 67, stored
            // as "67".
            int ft = Integer.valueOf(mEdtHeightFt.getText().toString());
            int in = Integer.valueOf(mEdtHeightIn.getText().toString());
            mUAI.profile.height = String.valueOf((ft * 12) + in);
            Log.e(TAG, "Height: " + mUAI.profile.height);
            return true;
        }
    }

    public boolean validateWeight() {
        if (mEdtWeight.getText().toString().equals("")) {
            mAlBuilder.setMessage(R.string.weight_error_msg).setPositiveButton(R.string.ok, null);
            mAlBuilder.show();
            mEdtWeight.requestFocus();
            return false;
        } else {
            // The weight text is stored unchanged, without parsing.
            mUAI.profile.weight = mEdtWeight.getText().toString();
            Log.e(TAG, "Weight: " + mUAI.profile.weight);
            return true;
        }
    }

    public boolean validDate() {
        // An empty label means no date has been picked yet, because only onDateSet writes it.
        if (mTxtBirthDay.getText().toString().equals(""))

        {
            mAlBuilder.setMessage(R.string.birthdate_error_msg).setPositiveButton(R.string.ok, null);
            mAlBuilder.create().show();
            mTxtBirthDay.requestFocus();
            return false;
        } else {
            Calendar nowTime = Calendar.getInstance();
            int year = nowTime.get(Calendar.YEAR);
            int tempYear = mTempDate.get(Calendar.YEAR);
            // Age is only the difference of calendar years, so month and day are ignored; a birth
            // year 18 years before the current one passes whatever the day.
            if ((year - tempYear) < 18) {
                mAlBuilder.setMessage(R.string.over_18_error_msg).setPositiveButton(R.string.ok, null);
                mAlBuilder.create().show();
                return false;
            } else {
                // The stored birth date is the displayed MM/dd/yyyy text, not mTempDate.
                mUAI.profile.birthdate_mdy = mTxtBirthDay.getText().toString();
                Log.e(TAG, "Birthday: " + mUAI.profile.birthdate_mdy);
                return true;
            }
        }
    }

    public boolean validateAL() {
        if (mTempAL == null) {
            mAlBuilder.setTitle(R.string.incomplete_error_title)
                    .setMessage(R.string.activity_level_error_msg)
                    .setPositiveButton(R.string.ok, null);
            mAlBuilder.create().show();
            mSpinnerALevel.requestFocus();
            return false;
        } else {
            mUAI.profile.activity_level = (String) mSpinnerALevel.getSelectedItem();
            Log.e(TAG, "Activity Level: " + mUAI.profile.activity_level);
            return true;
        }
    }

    public boolean validateWL() {
        if (mTempWeightLoss == null) {
            mAlBuilder.setTitle(R.string.incomplete_error_title)
                    .setMessage(R.string.weight_loss_error_msg)
                    .setPositiveButton(R.string.ok, null);
            mAlBuilder.create().show();
            mSpinnerWeightLoss.requestFocus();
            return false;
        } else {
            // Ids are one-based spinner positions, so the first entry gives id 1; the name comes
            // from the full resource array at the same position.
            mUAI.weight_loss_factor_id = mSpinnerWeightLoss.getSelectedItemPosition() + 1;
            // The factor object is created on first use and reused afterwards, so a retry
            // overwrites its id and name in place.
            if (mUAI.weight_loss_factor == null) {
                mUAI.weight_loss_factor = new AccountInfo.WeightLossFactor();
            }
            mUAI.weight_loss_factor.id = mSpinnerWeightLoss.getSelectedItemPosition() + 1;
            mUAI.weight_loss_factor.name = getResources().getStringArray(R.array.string_array_weight_loss)[mSpinnerWeightLoss.getSelectedItemPosition()];
            Log.v(TAG, "Weight loss: " + mUAI.weight_loss_factor.name);
            return true;
        }
    }

    public boolean validateZipCode() {
        String zipCode = mEdtZipCode.getText().toString();
        // Accepts lengths 5 through 9 inclusive: "12345" and "123456789" pass, "1234" fails. The
        // characters themselves are not checked.
        if (zipCode.equals("") || (zipCode.length() < 5) || (zipCode.length() > 9)) {
            mAlBuilder.setTitle(R.string.zip_code_error_title)
                    .setMessage(R.string.zip_code_error_msg)
                    .setPositiveButton(R.string.ok, null);
            mAlBuilder.create().show();
            mEdtZipCode.requestFocus();
            return false;
        } else {
            mUAI.profile.address_attributes.zipcode = zipCode;
            Log.e(TAG, "ZipCode: " + mUAI.profile.address_attributes.zipcode);
            return true;
        }
    }

    /**
     * Treats the last string of its array as a hint: getCount hides it from the drop-down, and
     * getView shows it as hint text when the closed spinner displays that position.
     */
    public class HintAdapter extends ArrayAdapter<CharSequence> {
        private HintAdapter(Context context, String[] objects) {
            super(context, R.layout.profile_spinner_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // getItem is not bounded by the overridden getCount, so it still returns the hidden
            // last string. The text is cleared so that the string appears as a hint.
            if (position == getCount()) {
                ((TextView) v.findViewById(android.R.id.text1)).setText("");
                ((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
            }

            return v;
        }

        @Override
        public int getCount() {
            // For a three-string array this returns 2, so only the first two strings are offered.
            return super.getCount() - 1;
        }
    }
}
