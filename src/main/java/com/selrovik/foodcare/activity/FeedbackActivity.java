/*
 * Collects feedback from the user and hands it to an email app as a plain-text send intent. After
 * the views are bound, afterViews builds a multi-select ComboView from the feedback type string
 * array. buttonSubmit later reads the checked flags back by index, maps them to that same array,
 * and adds the typed feedback, name and email to the message.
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

import java.util.AbstractMap;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class FeedbackActivity extends BaseActivity {

    @ViewById
    EditText editTextFeedback;

    @ViewById
    EditText editTextName;

    @ViewById
    EditText editTextEmail;

    @ViewById
    LinearLayout layoutTypeOfFeedback;

    /**
     * Built in afterViews; its checked entries are read by position, so their order must match
     * R.array.feedback_type_list.
     */
    ComboView multicheckView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTitle(getString(R.string.title_activity_feedback));
        setContentView(R.layout.activity_feedback);
    }

    @AfterViews
    void afterViews() {
        Condition typeOfFeedback = new Condition();
        typeOfFeedback.name = getString(R.string.feedback_type_title);
        typeOfFeedback.sub_conditions = new ArrayList<>();
        // Lets several feedback types be ticked at once; each ticked type becomes its own line in
        // the message.
        typeOfFeedback.allow_multiple_sub_conditions = true;

        Condition.SubCondition temp;
        String[] typeOfFeedbacks = getResources().getStringArray(R.array.feedback_type_list);
        for (String type: typeOfFeedbacks) {
            temp = new Condition.SubCondition();
            temp.name = type;
            typeOfFeedback.sub_conditions.add(temp);
        }

        multicheckView = new ComboView(this, typeOfFeedback);
        layoutTypeOfFeedback.addView(multicheckView);
    }

    @Click
    void buttonSubmit() {
        if (validate()) {
            String typeOfFeebacks = "";
            // Entry i is matched to array item i, so ticking the first and third types yields
            // those two names, each followed by a newline; with nothing ticked the type section is
            // empty.
            for (int i = 0; i < multicheckView.getCheckedData().getValue().size(); i++) {
                AbstractMap.SimpleEntry<Integer, Boolean> entry = multicheckView.getCheckedData().getValue().get(i);
                if (entry.getValue()) {
                    typeOfFeebacks += getResources().getStringArray(R.array.feedback_type_list)[i] + "\n";
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String[] TO = {getString(R.string.feedback_email)};
            intent.putExtra(Intent.EXTRA_EMAIL, TO);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_title));

            // The message starts with two blank lines, followed by one labelled line per field;
            // empty fields still appear with an empty value.
            StringBuilder emailMessage = new StringBuilder("");
            emailMessage
                    .append("\n\n")
                    .append("\nType of Feedback:\n" + typeOfFeebacks)
                    .append("\nFeedback: " + editTextFeedback.getText().toString())
                    .append("\nName: " + editTextName.getText().toString())
                    .append("\nEmail: " + editTextEmail.getText().toString());

            intent.putExtra(Intent.EXTRA_TEXT, emailMessage.toString());

            try {
                // The chooser lets the user pick an email app; if no app accepts ACTION_SEND, the
                // base class's alert builder reports it instead of the exception propagating.
                startActivity(Intent.createChooser(intent, "Select email client"));
            } catch (ActivityNotFoundException ex) {
                mAlBuilder.setMessage("There are no email clients installed").setPositiveButton(R.string.ok, null).show();
            }
        }
    }

    /**
     * Returns true for every input, so buttonSubmit never blocks a submission.
     */
    boolean validate() {
        return true;
    }
}
