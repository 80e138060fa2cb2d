/*
 * Builds a join request from a form and sends it through the user's email app. onCreate adds
 * JoinFragment_ to the container, and afterViews fills a ComboView with the organization types
 * from R.array.join_org_type_list. buttonSubmit checks the email field, reads the chosen type back
 * by index, and composes the subject and body of an ACTION_SEND intent.
 */
package com.selrovik.foodcare.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.fragments.home.JoinFragment_;
import com.selrovik.foodcare.model.Condition;
import com.selrovik.foodcare.view.ComboView;

import java.util.AbstractMap;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class JoinActivity extends BaseActivity {

    @ViewById
    EditText editTextName;

    @ViewById
    EditText editTextEmail;

    @ViewById
    EditText editTextPhone;

    @ViewById
    EditText editTextOrg;

    @ViewById
    LinearLayout layoutTypeOfOrg;

    /**
     * Its state becomes the "Keep me updated?" answer in the email.
     */
    @ViewById
    CheckBox checkBoxUpdate;

    @ViewById
    EditText editTextService;

    /**
     * Created in afterViews; its checked entries line up by position with
     * R.array.join_org_type_list.
     */
    ComboView multicheckView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        setActionbarTitle(getString(R.string.join_title));
        getSupportFragmentManager().beginTransaction().add(R.id.container, new JoinFragment_()).commit();
    }

    @AfterViews
    void afterViews() {
        Condition typeOfOrgs = new Condition();
        // The heading reuses the feedback type title string.
        typeOfOrgs.name = getString(R.string.feedback_type_title);
        typeOfOrgs.sub_conditions = new ArrayList<>();

        Condition.SubCondition temp;
        String[] orgTypes = getResources().getStringArray(R.array.join_org_type_list);
        for (String type: orgTypes) {
            temp = new Condition.SubCondition();
            temp.name = type;
            typeOfOrgs.sub_conditions.add(temp);
        }

        multicheckView = new ComboView(this, typeOfOrgs);
        layoutTypeOfOrg.addView(multicheckView);
    }

    @Click
    void buttonSubmit() {
        if (validate()) {
            String typeOfOrg = "";
            // Stops at the first ticked entry, so only one organization type reaches the message
            // even if several are checked; with none ticked the field stays empty.
            for (int i = 0; i < multicheckView.getCheckedData().getValue().size(); i++) {
                AbstractMap.SimpleEntry<Integer, Boolean> entry = multicheckView.getCheckedData().getValue().get(i);
                if (entry.getValue()) {
                    typeOfOrg += getResources().getStringArray(R.array.join_org_type_list)[i] + "\n";
                    break;
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String[] TO = {getString(R.string.join_email_address)};
            intent.putExtra(Intent.EXTRA_EMAIL, TO);
            // The applicant's email is appended to the subject text, so each request's subject
            // names its sender.
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.join_email_title) + editTextEmail.getText().toString());

            // The body opens with the join_email_start text, then two blank lines and one labelled
            // line per form field.
            StringBuilder emailMessage = new StringBuilder(getString(R.string.join_email_start));
            emailMessage
                    .append("\n\n")
                    .append("\nEmail: " + editTextEmail.getText().toString())
                    .append("\nName: " + editTextName.getText().toString())
                    .append("\nOrganization: " + editTextOrg.getText().toString())
                    .append("\nPhone number: " + editTextPhone.getText().toString())
                    .append("\nType of Organization: " + typeOfOrg)
                    .append("\nService or networking desire: " + editTextService.getText().toString())
                    .append("\nKeep me updated? " + (checkBoxUpdate.isChecked() ? "Yes, please." : "No, thank."));

            intent.putExtra(Intent.EXTRA_TEXT, emailMessage.toString());

            try {
                // If no app handles ACTION_SEND the chooser throws, and the base class's alert
                // builder shows a message instead.
                startActivity(Intent.createChooser(intent, "Select email client"));
            } catch (ActivityNotFoundException ex) {
                mAlBuilder.setMessage("There are no email clients installed").setPositiveButton(R.string.ok, null).show();
            }
        }
    }

    /**
     * Only the email is required: an empty value marks the field with an error, moves focus to it
     * and blocks submission; other fields may stay blank.
     */
    boolean validate() {
        boolean valid = true;
        if (editTextEmail.getText().toString().length() < 1) {
            editTextEmail.setError("Email" + getString(R.string.error_empty));
            editTextEmail.requestFocus();
            valid = false;
        }
        return valid;
    }
}
