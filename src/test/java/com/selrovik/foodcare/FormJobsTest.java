/*
 * Checks the e-mail forms: feedback, dietitian connect, nomination, join and event submission.
 * Each test signs in, opens a form, and calls checkOrder to press submit once for each empty
 * required field, expecting the error on that field in a fixed order with no activity started.
 * Once every field is filled, email() unwraps the chooser the form started and checks the
 * recipient; the test then checks the subject and body. assertNoEmailAppDialog then turns on
 * Robolectric's activity checking so the chooser finds no handler, and expects the form to show a
 * dialog instead.
 */
package com.selrovik.foodcare;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.selrovik.foodcare.activity.ConnectDietitianActivity;
import com.selrovik.foodcare.activity.FeedbackActivity_;
import com.selrovik.foodcare.activity.JoinActivity_;
import com.selrovik.foodcare.activity.NominateActivity;
import com.selrovik.foodcare.activity.RestaurantActivity_;
import com.selrovik.foodcare.activity.SubmitEventActivity_;

import net.louislam.android.L;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9, J10, J12, J23, J24: the e-mail forms check their fields and hand an e-mail to the chooser. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest extends AppTest {

    /** The e-mail inside the chooser the activity started. */
    static Intent email(Activity activity, String to) {
        // The form starts a chooser that wraps the ACTION_SEND intent under EXTRA_INTENT, so the
        // e-mail itself sits one level in.
        Intent chooser = waitForStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Exactly one recipient, the given address.
        assertArrayEquals(new String[]{to}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return send;
    }

    /** With no app to take the chooser, the button shows the "no e-mail app" dialog. */
    static void assertNoEmailAppDialog(Activity activity, int button) {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, which the form must turn into this dialog.
        shadowOf(app()).checkActivities(true);
        activity.findViewById(button).performClick();
        assertTrue(dialogText(waitForDialog()).contains("There are no email clients installed"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Turned back off so later starts in the same test are recorded as before.
        shadowOf(app()).checkActivities(false);
    }

    static EditText edit(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Adds every CompoundButton under view to found in depth-first child order and returns found;
     * indexes such as get(2) in the tests rely on that order matching the layout.
     */
    static List<CompoundButton> options(View view, List<CompoundButton> found) {
        if (view instanceof CompoundButton) {
            found.add((CompoundButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                options(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Clicks each empty required field's button and checks the error lands on the expected field. */
    static void checkOrder(Activity activity, int button, int[] fields, String[] errors) {
        // On each pass fields[i] is empty and all earlier fields are filled, so the error must
        // move to fields[i]. For connect, pass 0 errors on the name, which then gets "v0", and
        // pass 1 errors on the email. fields and errors must have the same length.
        for (int i = 0; i < fields.length; i++) {
            activity.findViewById(button).performClick();
            EditText field = edit(activity, fields[i]);
            // String.valueOf turns a missing error into "null", so the comparison fails with a
            // readable message instead of throwing.
            assertEquals(errors[i], String.valueOf(field.getError()));
            // The form also moves focus to the failing field.
            assertTrue(field.hasFocus());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Filled with v0, v1 and so on, values the e-mail body checks then look for.
            field.setText("v" + i);
        }
    }

    @Test
    public void feedbackListsTickedTypes() {
        signInNewUser();
        FeedbackActivity_ feedback = Robolectric.buildActivity(FeedbackActivity_.class).setup().get();
        screenshot(feedback, "feedback");
        List<CompoundButton> types = options(feedback.findViewById(R.id.layoutTypeOfFeedback), new ArrayList<CompoundButton>());
        // Four feedback types; the first and third are ticked.
        assertEquals(4, types.size());
        types.get(0).performClick();
        types.get(2).performClick();
        edit(feedback, R.id.editTextFeedback).setText("Great app");
        edit(feedback, R.id.editTextName).setText("Ann");
        edit(feedback, R.id.editTextEmail).setText("ann@test.example");
        feedback.findViewById(R.id.buttonSubmit).performClick();
        Intent send = email(feedback, "feedback@foodcare.example.org");
        assertEquals("FoodCare App Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Ticked types appear one per line under their heading, in layout order.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nType of Feedback:\nReport a problem\nSuggest content\n"
                + "\nFeedback: Great app\nName: Ann\nEmail: ann@test.example"));
        assertNoEmailAppDialog(feedback, R.id.buttonSubmit);
    }

    @Test
    public void connectChecksNameEmailPhone() {
        signInNewUser();
        // The stored user name becomes "My email" in the body.
        L.storeString(app(), "user_name", "me@test.example");
        ConnectDietitianActivity connect = Robolectric.buildActivity(ConnectDietitianActivity.class).setup().get();
        screenshot(connect, "connect");
        assertTrue(text(connect).contains("registered dietitian"));
        checkOrder(connect, R.id.buttContinue, new int[]{R.id.editTextName, R.id.editTextEmail, R.id.editTextPhone},
                new String[]{"Name required", "Email required", "Phone required"});
        // checkOrder filled all three fields, so this press passes validation.
        connect.findViewById(R.id.buttContinue).performClick();
        Intent send = email(connect, "dietitian@foodcare.example.org");
        assertEquals("FoodCare: Connect with a Dietitian", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nMy email: me@test.example\nDietitian's name: v0\n"
                + "Dietitian's email: v1\nDietitian's phone number: v2\n"));
        assertNoEmailAppDialog(connect, R.id.buttContinue);

        // turned (re-created), the screen keeps its one form
        ConnectDietitianActivity turned = Robolectric.buildActivity(ConnectDietitianActivity.class).setup().recreate().get();
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void nominateChecksFieldsAndCloses() {
        signInNewUser();
        L.storeString(app(), "user_name", "me@test.example");
        NominateActivity nominate = Robolectric.buildActivity(NominateActivity.class).setup().get();
        screenshot(nominate, "nominate");
        // "Keep me updated" starts ticked, which gives "Yes, please." in the body.
        assertTrue(((CompoundButton) nominate.findViewById(R.id.checkBoxUpdate)).isChecked());
        checkOrder(nominate, R.id.btNominate, new int[]{R.id.editTextName, R.id.editTextZipCode, R.id.editTextTypeBusiness},
                new String[]{"Name is empty", "Zip Code is empty", "Business Type is empty"});
        // Checked before a successful send: a failed send leaves the screen open, while a sent
        // nomination finishes it.
        assertNoEmailAppDialog(nominate, R.id.btNominate);
        assertFalse(nominate.isFinishing());
        nominate.findViewById(R.id.btNominate).performClick();
        Intent send = email(nominate, "nominate@foodcare.example.org");
        // The subject carries the stored user name.
        assertEquals("FoodCare: Restaurant Nomination from me@test.example", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nemail: me@test.example\nCompany Name: v0\n"
                + "Zip Code: v1\nCompany Type: v2\nKeep me updated? Yes, please."));
        assertTrue(nominate.isFinishing());
    }

    @Test
    public void restaurantResultsLinkOpensNominate() {
        signInNewUser();
        final RestaurantActivity_ restaurants = Robolectric.buildActivity(RestaurantActivity_.class).setup().get();
        // The nominate link shows only once the results have loaded.
        waitUntil(() -> restaurants.findViewById(R.id.textViewNominate).getVisibility() == View.VISIBLE);
        restaurants.findViewById(R.id.textViewNominate).performClick();
        assertEquals(NominateActivity.class.getName(), waitForStarted(restaurants).getComponent().getClassName());
    }

    @Test
    public void joinNeedsEmail() {
        signInNewUser();
        JoinActivity_ join = Robolectric.buildActivity(JoinActivity_.class).setup().get();
        screenshot(join, "join");
        assertTrue(text(join).contains("Join us."));
        // Only the email is required here; the name is optional.
        checkOrder(join, R.id.buttonSubmit, new int[]{R.id.editTextEmail}, new String[]{"Email required"});
        // The third organization option, which the body reports as Grocery store.
        options(join.findViewById(R.id.layoutTypeOfOrg), new ArrayList<CompoundButton>()).get(2).performClick();
        edit(join, R.id.editTextName).setText("Ann");
        join.findViewById(R.id.buttonSubmit).performClick();
        Intent send = email(join, "join@foodcare.example.org");
        // The subject uses the email field, here "v0" from checkOrder.
        assertEquals("FoodCare: Join Request from v0", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\nEmail: v0\nName: Ann\n"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\nType of Organization: Grocery store\n"));
        assertNoEmailAppDialog(join, R.id.buttonSubmit);
    }

    @Test
    public void submitEventChecksTenFieldsInOrder() {
        signInNewUser();
        SubmitEventActivity_ submit = Robolectric.buildActivity(SubmitEventActivity_.class).setup().get();
        screenshot(submit, "submit-event");
        checkOrder(submit, R.id.buttonSubmit, new int[]{R.id.editTextEventName, R.id.editTextHostOrg, R.id.editTextContactName,
                R.id.editTextEmail, R.id.editTextPhone, R.id.editTextEventAddress, R.id.editTextEventDate, R.id.editTextAbout},
                new String[]{"Event name  required", "Host organization name  required", "Main contact name  required",
                        "Main contact email address  required", "Main contact phone number  required", "Event full address  required",
                        "Event date  required",
                        "Please tell us what your event if for, what types of activities will be happening."});
        EditText time = edit(submit, R.id.editTextTime);
        EditText cost = edit(submit, R.id.editTextCost);
        // Time and cost stay disabled until an option that needs them is picked; the third time
        // option and the second cost option enable them.
        assertFalse(time.isEnabled());
        assertFalse(cost.isEnabled());
        options(submit.findViewById(R.id.layoutTime), new ArrayList<CompoundButton>()).get(2).performClick();
        options(submit.findViewById(R.id.layoutCost), new ArrayList<CompoundButton>()).get(1).performClick();
        assertTrue(time.isEnabled());
        assertTrue(cost.isEnabled());
        // Once enabled, they are required too. checkOrder numbers them from 0 again, so they hold
        // v0 and v1, which is why the body shows "A reoccuring event: v0" and "Event cost: v1".
        checkOrder(submit, R.id.buttonSubmit, new int[]{R.id.editTextTime, R.id.editTextCost},
                new String[]{"Event time is  required", "Event cost is  required"});
        submit.findViewById(R.id.buttonSubmit).performClick();
        Intent send = email(submit, "events@foodcare.example.org");
        assertEquals("Submit an Event", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n\nEvent name: v0\nHost organization name: v1\n"
                + "Main contact name: v2\nMain contact email address: v3\nMain contact phone number: v4\nEvent full address: v5\n"
                + "Event date: v6\nA reoccuring event: v0\nEvent cost: v1\n"
                + "What event if for, what types of activities will be happening: v7"));
        assertNoEmailAppDialog(submit, R.id.buttonSubmit);
    }
}
