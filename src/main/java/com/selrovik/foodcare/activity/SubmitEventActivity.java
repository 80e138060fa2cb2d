/*
 * Collects an event submission form and passes it to an email app as a plain-text message. After
 * the layout is set, afterViews builds two single-choice ComboViews from string arrays, one for
 * how often the event recurs and one for its cost. Their listeners keep timeSelection and
 * costSelection in step and enable a free-text field for one choice in each list. On submit,
 * validate checks the fields in a fixed order, and only when every check passes does buttonSubmit
 * build the message and open an email chooser.
 */
package com.selrovik.foodcare.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.model.Condition;
import com.selrovik.foodcare.view.ComboView;
import com.selrovik.foodcare.view.condition.ConditionView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SubmitEventActivity extends BaseActivity {
    /**
     * AndroidAnnotations injects these fields after setContentView; validate reads each one as
     * text, and the message body does the same.
     */
    @ViewById
    EditText editTextEventName, editTextHostOrg, editTextContactName, editTextEmail, editTextPhone, editTextEventAddress, editTextEventDate, editTextAbout, editTextTime, editTextCost;
    @ViewById
    LinearLayout layoutTime, layoutCost;

    ComboView timeComboView, costComboView;
    /**
     * Indexes into the time and cost string arrays; buttonSubmit uses them to pick a label, so
     * they must stay within the bounds of those arrays.
     */
    int timeSelection, costSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_event);
        setActionbarTitle(getString(R.string.submit_event_title));
        // Both start at 0 to match the first entry that afterViews checks in each ComboView.
        timeSelection = 0;
        costSelection = 0;
    }

    /**
     * Runs after onCreate has set the layout, so the injected layouts and text fields are non-null
     * here.
     */
    @AfterViews
    void afterViews() {
        // Each string of the time array becomes one SubCondition in array order, so a list
        // position equals the array index that buttonSubmit uses later.
        Condition timelist = new Condition();
        timelist.name = getString(R.string.submit_event_time_header);
        timelist.sub_conditions = new ArrayList<>();
        String[] typeOfTime = getResources().getStringArray(R.array.submit_event_time_list);

        for (String type : typeOfTime) {
            Condition.SubCondition temp = new Condition.SubCondition();
            temp.name = type;
            timelist.sub_conditions.add(temp);
        }

        timeComboView = new ComboView(this, timelist);
        timeComboView.setCheckedWithSubId(0, true);
        timeComboView.setItemChangeListener(new ConditionView.ConditionViewListener() {
            @Override
            public void onItemSelected(int position) {
                timeSelection = position;

                // Only the third entry (index 2) takes typed text. Any other choice disables the
                // time field; its text is kept but is not read at submit.
                if (position == 2) {
                    editTextTime.setEnabled(true);
                    editTextTime.requestFocus();
                } else {
                    editTextTime.setEnabled(false);
                }
            }
        });
        layoutTime.addView(timeComboView);

        // Built the same way as the time list; here the second entry (index 1) is the one that
        // takes a typed cost.
        Condition costList = new Condition();
        costList.name = getString(R.string.submit_event_cost_header);
        costList.sub_conditions = new ArrayList<>();
        String[] typeOfCost = getResources().getStringArray(R.array.submit_event_cost_list);

        for (String type : typeOfCost) {
            Condition.SubCondition temp = new Condition.SubCondition();
            temp.name = type;
            costList.sub_conditions.add(temp);
        }

        costComboView = new ComboView(this, costList);
        costComboView.setCheckedWithSubId(0, true);
        costComboView.setItemChangeListener(new ConditionView.ConditionViewListener() {
            @Override
            public void onItemSelected(int position) {
                costSelection = position;

                if (position == 1) {
                    editTextCost.setEnabled(true);
                    editTextCost.requestFocus();
                } else {
                    editTextCost.setEnabled(false);
                }
            }
        });
        layoutCost.addView(costComboView);
    }

    @Click
    void buttonSubmit() {
        // Nothing is sent while a field is missing, because validate has already marked the first
        // empty field.
        if (validate()) {
            // The label comes from the same array that built the ComboView, so the selected index
            // maps straight to it; with timeSelection 2, for example, the typed time replaces the
            // array entry.
            String time = getResources().getStringArray(R.array.submit_event_time_list)[timeSelection];
            if (timeSelection == 2) {
                time = editTextTime.getText().toString();
            }
            String cost = getResources().getStringArray(R.array.submit_event_cost_list)[costSelection];
            if (costSelection == 1) {
                cost = editTextCost.getText().toString();
            }

            // EXTRA_EMAIL takes a String array of recipients, so the single configured address is
            // wrapped in one.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.submit_event_email_address) });
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.submit_event_title));

            // The body is the start string, a blank gap, then one "label: value" line per field in
            // form order; the time and cost lines use the strings chosen above.
            StringBuilder emailMessage = new StringBuilder(getString(R.string.submit_event_email_start));
            emailMessage.append("\n\n")
                    .append("\nEvent name: " + editTextEventName.getText().toString())
                    .append("\nHost organization name: " + editTextHostOrg.getText().toString())
                    .append("\nMain contact name: " + editTextContactName.getText().toString())
                    .append("\nMain contact email address: " + editTextEmail.getText().toString())
                    .append("\nMain contact phone number: " + editTextPhone.getText().toString())
                    .append("\nEvent full address: " + editTextEventAddress.getText().toString())
                    .append("\nEvent date: " + editTextEventDate.getText().toString())
                    .append("\nA reoccuring event: " + time)
                    .append("\nEvent cost: " + cost)
                    .append("\nWhat event if for, what types of activities will be happening: " + editTextAbout.getText().toString());

            intent.putExtra(Intent.EXTRA_TEXT, emailMessage.toString());
            // The chooser lets the user pick the sending app. When no app can handle the intent,
            // the exception is caught and an alert is shown instead.
            try {
                startActivity(Intent.createChooser(intent, "Select email client"));
            } catch (ActivityNotFoundException ex) {
                mAlBuilder.setMessage("There are no email clients installed").setPositiveButton(R.string.ok, null).show();
            }
        }
    }

    /**
     * Checks the required fields top to bottom and stops at the first empty one, setting its error
     * text and focusing it, so only one problem shows at a time; returns true only when every
     * check passes. Most messages are the field's hint followed by the shared empty-field string.
     */
    boolean validate() {
        if (editTextEventName.getText().toString().length() < 1) {
            editTextEventName.setError(editTextEventName.getHint() + " " +  getString(R.string.error_empty));
            editTextEventName.requestFocus();
            return false;
        } else if (editTextHostOrg.getText().toString().length() < 1) {
            editTextHostOrg.setError(editTextHostOrg.getHint() + " " + getString(R.string.error_empty));
            editTextHostOrg.requestFocus();
            return false;
        } else if (editTextContactName.getText().toString().length() < 1) {
            editTextContactName.setError(editTextContactName.getHint() + " " + getString(R.string.error_empty));
            editTextContactName.requestFocus();
            return false;
        } else if (editTextEmail.getText().toString().length() < 1) {
            editTextEmail.setError(editTextEmail.getHint() + " " + getString(R.string.error_empty));
            editTextEmail.requestFocus();
            return false;
        } else if (editTextPhone.getText().toString().length() < 1) {
            editTextPhone.setError(editTextPhone.getHint() + " " + getString(R.string.error_empty));
            editTextPhone.requestFocus();
            return false;
        } else if (editTextEventAddress.getText().toString().length() < 1) {
            editTextEventAddress.setError(editTextEventAddress.getHint() + " " + getString(R.string.error_empty));
            editTextEventAddress.requestFocus();
            return false;
        } else if (editTextEventDate.getText().toString().length() < 1) {
            editTextEventDate.setError(editTextEventDate.getHint() + " " + getString(R.string.error_empty));
            editTextEventDate.requestFocus();
            return false;
        } else if (editTextAbout.getText().toString().length() < 1) {
            editTextAbout.setError("Please tell us what your event if for, what types of activities will be happening.");
            editTextAbout.requestFocus();
            return false;
        } else if (timeSelection == 2 && editTextTime.getText().toString().length() < 1) {
            editTextTime.setError("Event time is " +  getString(R.string.error_empty));
            editTextTime.requestFocus();
            return false;
        } else if (costSelection == 1 && editTextCost.getText().toString().length() < 1) {
            editTextCost.setError("Event cost is " + getString(R.string.error_empty));
            editTextCost.requestFocus();
            return false;
        }
        return true;
    }
}
