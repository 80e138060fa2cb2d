/*
 * Robolectric tests that drive the account screens end to end: the five-step create-account
 * wizard, sign in, forgot password and sign out. Every screen is built from the intent the
 * previous screen actually started, so extras and flags match what the app sends. The static
 * helpers change a view and then idle the main looper, so that posted work such as fragment
 * transactions, dialogs and callbacks has run before a test asserts. Session state shared between
 * screens is read and cleared through L under the keys auth_token, user_id, user_name and expires,
 * and the server's responses are checked both through dialogs and through RestService calls.
 */
package com.selrovik.foodcare;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrovik.foodcare.activity.CreateAccountActivity_;
import com.selrovik.foodcare.activity.FeedbackActivity_;
import com.selrovik.foodcare.activity.IntroActivity_;
import com.selrovik.foodcare.activity.MainActivity_;
import com.selrovik.foodcare.activity.SignInActivity_;
import com.selrovik.foodcare.activity.TermsOfServices;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.fragments.createaccount.FragAUserInfo_;
import com.selrovik.foodcare.fragments.createaccount.FragBPersonalize_;
import com.selrovik.foodcare.fragments.createaccount.FragCTellMore_;
import com.selrovik.foodcare.fragments.createaccount.FragDNote_;
import com.selrovik.foodcare.fragments.createaccount.FragECondition_;
import com.selrovik.foodcare.model.AccountInfo;

import net.louislam.android.L;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;

import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J2 create account, J3 sign in and forgot password, J5 sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {

    /**
     * Idling first commits any pending transaction, so the fragment returned is the step the last
     * tap moved to and not the one before it.
     */
    static Fragment step(CreateAccountActivity_ a) {
        shadowOf(Looper.getMainLooper()).idle();
        // The host never ends the slide-out animation, so the old step would stay drawn in screenshots.
        ((ViewGroup) a.findViewById(R.id.container)).clearDisappearingChildren();
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Sets the text directly with no key events, so only validation done on tap sees the value.
     */
    static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /**
     * The looper is idled after the tap because click handlers post their dialogs and step
     * changes; without it the caller would still see the old screen.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of a dialog and runs what it posts, such as a finish or the next
     * activity start.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idled so that whatever the spinner's selection posts has run before the next field is
     * filled.
     */
    static void select(View root, int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The wizard is reached through the intro's button, so its intent is the one the intro builds.
     */
    static CreateAccountActivity_ openCreateAccount() {
        IntroActivity_ intro = Robolectric.buildActivity(IntroActivity_.class).setup().get();
        intro.findViewById(R.id.buttonCreateAccount).performClick();
        return Robolectric.buildActivity(CreateAccountActivity_.class, shadowOf(intro).getNextStartedActivity()).setup().get();
    }

    /** Fills step A with valid values for the e-mail. */
    static void fillUserInfo(View v, String email) {
        // Both passwords match and have eight characters, which passes the six-character rule;
        // both boxes must be checked, or step A stops with a dialog.
        type(v, R.id.editTextFirstName, "Ann");
        type(v, R.id.editTextLastName, "Lee");
        type(v, R.id.editTextEmail, email);
        type(v, R.id.editTextPassword, "secret12");
        type(v, R.id.editTextConfirmPassword, "secret12");
        ((CheckBox) v.findViewById(R.id.checkBoxAccept)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.checkBoxPrivacy)).setChecked(true);
    }

    /** Walks steps A..E with valid values and taps Create Account. */
    static CreateAccountActivity_ createAccount(String email) {
        // Leaves the conditions as the step first shows them, so the sub_condition_ids asserted
        // later are the step's default choice.
        CreateAccountActivity_ a = openCreateAccount();
        click(conditionsStep(a, email).getView(), R.id.buttCreateAccount);
        return a;
    }

    /** Walks steps A..D with valid values and returns step E, the conditions. */
    static FragECondition_ conditionsStep(CreateAccountActivity_ a, String email) {
        // Step A, user info.
        View v = step(a).getView();
        fillUserInfo(v, email);
        click(v, R.id.buttonContinue);

        v = step(a).getView();
        // Gender position 1 is stored as Female, as the sign-in test asserts.
        select(v, R.id.spinnerGender, 1);
        // Five feet and five inches are stored as one height in inches: 5 × 12 + 5 = 65.
        type(v, R.id.editTextHeightFt, "5");
        type(v, R.id.editTextHeightIn, "5");
        type(v, R.id.editTextWeight, "150");
        click(v, R.id.textViewBirthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months start at zero, so month 3 is April and the profile holds 1980-04-15.
        picker.updateDate(1980, 3, 15);
        ok(picker);
        select(v, R.id.spinnerActivityLevel, 0);
        type(v, R.id.editTextZipCode, "70112");
        // Weight-loss position 2 becomes weight_loss_factor_id 3; the ids are one more than the
        // position (position 4 gives 5 in the profile test).
        select(v, R.id.spinnerWeightLoss, 2);
        click(v, R.id.buttonContinue);

        v = step(a).getView();
        ListView jobs = (ListView) v.findViewById(R.id.listViewJobs);
        // The first job row becomes profession id 1, again position plus one.
        jobs.performItemClick(jobs.getChildAt(0), 0, 0);
        click(v, R.id.buttonContinue);

        // Step D only needs its Okay button.
        click(step(a).getView(), R.id.buttonOkay);
        final FragECondition_ conditions = (FragECondition_) step(a);
        // The condition list arrives asynchronously, so the test waits for the adapter before
        // touching or photographing the step.
        waitUntil(() -> conditions.mConditionAdapter != null);
        screenshot(a, "create-account-conditions");
        return conditions;
    }

    @Test
    public void createAccountThenSignsInByItself() {
        // nanoTime makes the e-mail unique, so repeated runs against the same server never hit the
        // taken-e-mail error.
        String email = "new." + System.nanoTime() + "@test.example";
        CreateAccountActivity_ a = createAccount(email);
        AlertDialog done = waitForDialog();
        assertTrue(dialogText(done).contains("account has been created"));
        ok(done);
        // Confirming the success dialog finishes the wizard and starts sign-in with the intent
        // checked next.
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SignInActivity_.class.getName(), next.getComponent().getClassName());

        // Clearing the token first proves that the token asserted below came from the sign-in
        // screen signing in by itself, without any typing.
        L.storeString(app(), "auth_token", null);
        SignInActivity_ signIn = Robolectric.buildActivity(SignInActivity_.class, next).setup().get();
        Intent main = waitForStarted(signIn);
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        assertNotNull(L.getString(app(), "auth_token"));
        assertEquals(email, L.getString(app(), "user_name"));
        // The profile is read back from the server, so the assertion checks what was stored, not
        // just what the wizard held.
        AccountInfo info = RestService.getRestService()
                .getAccountInfo(L.getString(app(), "auth_token"), L.getString(app(), "user_id"));
        AccountInfo.UserProfile p = info.profile;
        // Expected values traced from conditionsStep: gender position 1, 5 ft 5 in as 65,
        // zero-based month 3 as April, activity position 0, weight-loss position 2 as id 3, first
        // job as id 1.
        assertEquals("Ann Lee 3 Female 65 150 1980-04-15 Sedentary 70112 [1] [109]", info.first_name + " " + info.last_name
                + " " + info.weight_loss_factor_id + " " + p.gender + " " + p.height + " " + p.weight + " "
                + p.birthdate + " " + p.activity_level + " " + p.address_attributes.zipcode + " "
                + Arrays.toString(p.profession_ids) + " " + Arrays.toString(p.sub_condition_ids));
    }

    @Test
    public void successAfterNoConditionAlertHasNoLeftoverTitle() {
        // Reaches step E with a fresh e-mail without tapping Create Account yet.
        CreateAccountActivity_ a = openCreateAccount();
        View v = conditionsStep(a, "again." + System.nanoTime() + "@test.example").getView();
        View healthy = findByText(v, "Healthy adult");
        // The first tap clears the pre-checked healthy choice, leaving nothing selected; the
        // second tap checks it again.
        healthy.performClick();
        assertTrue(failsWith(v, R.id.buttCreateAccount).startsWith("No Condition Selected"));
        healthy.performClick();
        click(v, R.id.buttCreateAccount);
        // Exact equality, so a title left over from the earlier "No Condition Selected" alert
        // would make this fail.
        assertEquals(" Your account has been created. Tap OK to sign in.", dialogText(waitForDialog()));
    }

    /** Taps the button, expects one dialog, returns its text and closes it. */
    static String failsWith(View root, int id) {
        // Closing the dialog after reading it lets the caller tap again and look for the next
        // dialog.
        click(root, id);
        AlertDialog dialog = waitForDialog();
        String text = dialogText(dialog);
        dialog.dismiss();
        return text;
    }

    /**
     * Returns null when the field carries no error.
     */
    static String error(View root, int id) {
        CharSequence error = ((EditText) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Each rule is broken on its own, with every other field valid, which also fixes the order the
     * checks run in.
     */
    @Test
    public void userInfoChecksLinksAndBack() {
        CreateAccountActivity_ a = openCreateAccount();
        View v = step(a).getView();
        click(v, R.id.buttonContinue);
        assertEquals("First Name required", error(v, R.id.editTextFirstName));
        fillUserInfo(v, "x@test.example");
        // First name is now filled, so the next error can only come from the empty e-mail.
        type(v, R.id.editTextEmail, "");
        click(v, R.id.buttonContinue);
        assertEquals("Email required", error(v, R.id.editTextEmail));
        type(v, R.id.editTextEmail, "x@test.example");
        // Three characters, below the six-character minimum.
        type(v, R.id.editTextPassword, "abc");
        click(v, R.id.buttonContinue);
        assertEquals("Password must be at least 6 characters", error(v, R.id.editTextPassword));
        // Long enough, but different from the confirmation "secret12", so the match check fails.
        type(v, R.id.editTextPassword, "secret99");
        assertTrue(failsWith(v, R.id.buttonContinue).contains("The passwords do not match."));
        type(v, R.id.editTextPassword, "secret12");
        ((CheckBox) v.findViewById(R.id.checkBoxAccept)).setChecked(false);
        assertTrue(failsWith(v, R.id.buttonContinue).contains("accept the Terms of Service"));
        ((CheckBox) v.findViewById(R.id.checkBoxAccept)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.checkBoxPrivacy)).setChecked(false);
        assertTrue(failsWith(v, R.id.buttonContinue).contains("accept the Privacy Policy"));
        // After every failure the wizard is still on step A.
        assertTrue(step(a) instanceof FragAUserInfo_);

        // Each link starts TermsOfServices, and the screen built from each intent shows which
        // document it was asked for.
        click(v, R.id.textViewTerm);
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(TermsOfServices.class.getName(), terms.getComponent().getClassName());
        TermsOfServices tos = Robolectric.buildActivity(TermsOfServices.class, terms).setup().get();
        assertTrue(text(tos).contains("Terms of Use"));
        click(v, R.id.textViewPrivacy);
        tos = Robolectric.buildActivity(TermsOfServices.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(text(tos).contains("Privacy Policy"));
        screenshot(tos, "terms");

        // Back asks for confirmation; the negative button keeps the wizard open, the positive one
        // finishes it.
        a.onBackPressed();
        AlertDialog leave = waitForDialog();
        assertTrue(dialogText(leave).contains("cancel creating your account"));
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(!a.isFinishing());
        a.onBackPressed();
        ok(waitForDialog());
        assertTrue(a.isFinishing());
    }

    /**
     * The checks run in a fixed order (gender, height, weight, birthday, age, activity, ZIP,
     * goal), so each step fills exactly the field that the previous failure named.
     */
    @Test
    public void profileStepsCheckEveryField() {
        CreateAccountActivity_ a = openCreateAccount();
        View v = step(a).getView();
        fillUserInfo(v, "y@test.example");
        click(v, R.id.buttonContinue);
        assertTrue(step(a) instanceof FragBPersonalize_);
        v = step(a).getView();
        assertTrue(text(v).contains("y@test.example"));
        assertTrue(failsWith(v, R.id.buttonContinue).contains("select your gender"));
        // Gender position 0 is stored as Male.
        select(v, R.id.spinnerGender, 0);
        type(v, R.id.editTextHeightFt, "5");
        assertTrue(failsWith(v, R.id.buttonContinue).contains("height in feet and inches"));
        // Height 5 ft 7 in is stored as 67.
        type(v, R.id.editTextHeightIn, "7");
        assertTrue(failsWith(v, R.id.buttonContinue).contains("weight in pounds"));
        type(v, R.id.editTextWeight, "180");
        assertTrue(failsWith(v, R.id.buttonContinue).contains("date of birth"));
        click(v, R.id.textViewBirthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A birthday ten years back fails the 18-or-older rule.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1);
        ok(picker);
        assertTrue(failsWith(v, R.id.buttonContinue).contains("18 or older"));
        click(v, R.id.textViewBirthday);
        picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Zero-based month 4 is May, shown as 05/05/1975.
        picker.updateDate(1975, 4, 5);
        ok(picker);
        assertEquals("05/05/1975", ((TextView) v.findViewById(R.id.textViewBirthday)).getText().toString());
        assertTrue(failsWith(v, R.id.buttonContinue).contains("activity level"));
        select(v, R.id.spinnerActivityLevel, 3);
        // A four-digit ZIP code is rejected; the five-digit one below passes.
        type(v, R.id.editTextZipCode, "7011");
        assertTrue(failsWith(v, R.id.buttonContinue).contains("valid ZIP code"));
        type(v, R.id.editTextZipCode, "70112");
        assertTrue(failsWith(v, R.id.buttonContinue).contains("weight loss goal"));
        // Position 4 becomes weight_loss_factor_id 5, "Lose 2 lb per week".
        select(v, R.id.spinnerWeightLoss, 4);
        click(v, R.id.buttonContinue);
        // The wizard's AccountInfo; asserting later through this same reference shows that step C
        // writes into the same object.
        AccountInfo info = a.getAccountInfo();
        assertEquals("Male/67/180/05/05/1975/Very Active/70112/5/Lose 2 lb per week",
                info.profile.gender + "/" + info.profile.height + "/" + info.profile.weight + "/" + info.profile.birthdate_mdy
                        + "/" + info.profile.activity_level + "/" + info.profile.address_attributes.zipcode
                        + "/" + info.weight_loss_factor_id + "/" + info.weight_loss_factor.name);

        v = step(a).getView();
        assertTrue(step(a) instanceof FragCTellMore_);
        assertTrue(failsWith(v, R.id.buttonContinue).contains("at least one option"));
        ListView jobs = (ListView) v.findViewById(R.id.listViewJobs);
        // Rows 2 and 4 become profession ids 3 and 5.
        jobs.performItemClick(jobs.getChildAt(2), 2, 2);
        jobs.performItemClick(jobs.getChildAt(4), 4, 4);
        click(v, R.id.buttonContinue);
        assertEquals(3, info.profile.profession_ids[0]);
        assertEquals(5, info.profile.profession_ids[1]);

        assertTrue(step(a) instanceof FragDNote_);
        click(step(a).getView(), R.id.buttonOkay);
        final FragECondition_ conditions = (FragECondition_) step(a);
        // Waits for the asynchronously loaded conditions, as in conditionsStep.
        waitUntil(() -> conditions.mConditionAdapter != null);
        // The healthy-adult choice comes checked; tapping it clears it.
        findByText(conditions.getView(), "Healthy adult").performClick();
        assertTrue(failsWith(conditions.getView(), R.id.buttCreateAccount).contains("at least one health condition"));
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * label, or null when none does; contentEquals compares with any CharSequence, including
     * styled text.
     */
    static View findByText(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void takenEmailShowsServerErrors() {
        // This e-mail already has an account on the server, so creation is refused.
        CreateAccountActivity_ a = createAccount("demo@foodcare.example");
        AlertDialog dialog = waitForDialog();
        assertEquals("Account could not be created Email has already been taken", dialogText(dialog));
        // The path holds no query string, so the account fields travelled in the request body.
        assertEquals("/api/v2/users", server.lastRequest);  // the account went in the body, not the URL
        ok(dialog);
        // Confirming the error sends the user back to the intro screen.
        assertEquals(IntroActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sign-in is reached from the intro's button, like the wizard.
     */
    static SignInActivity_ openSignIn() {
        IntroActivity_ intro = Robolectric.buildActivity(IntroActivity_.class).setup().get();
        intro.findViewById(R.id.buttonSignIn).performClick();
        return Robolectric.buildActivity(SignInActivity_.class, shadowOf(intro).getNextStartedActivity()).setup().get();
    }

    @Test
    public void signInChecksFieldsAndStoresSession() {
        // Returns the e-mail of a signed-in account; clearing token and id afterwards makes the
        // form the only way to sign in again.
        String email = signInNewUser();
        L.storeString(app(), "auth_token", null);
        L.storeString(app(), "user_id", null);
        SignInActivity_ s = openSignIn();
        View v = s.getWindow().getDecorView();
        // E-mail is checked before password.
        click(v, R.id.buttonPerformLogin);
        assertEquals("Email required", error(v, R.id.editTextUsername));
        type(v, R.id.editTextUsername, email);
        click(v, R.id.buttonPerformLogin);
        assertEquals("Password required", error(v, R.id.editTextPassword));
        // A password that passes the field checks but is rejected by the server; the token must
        // stay unset.
        type(v, R.id.editTextPassword, "wrong123");
        click(v, R.id.buttonPerformLogin);
        AlertDialog wrong = waitForDialog();
        assertEquals("Invalid email or password.", shadowOf(wrong).getMessage().toString());
        wrong.dismiss();
        assertNull(L.getString(app(), "auth_token"));

        type(v, R.id.editTextPassword, "secret12");
        screenshot(s, "sign-in");
        click(v, R.id.buttonPerformLogin);
        Intent main = waitForStarted(s);
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        // the credentials went in the request body, not the URL
        assertEquals("/api/v2/signin", server.lastRequest);
        assertTrue(s.isFinishing());
        // A successful sign-in stores the token, user id, expiry and user name.
        assertNotNull(L.getString(app(), "auth_token"));
        assertNotNull(L.getString(app(), "user_id"));
        assertNotNull(L.getString(app(), "expires"));
        assertEquals(email, L.getString(app(), "user_name"));
    }

    @Test
    public void signInBackAndForgotPassword() {
        SignInActivity_ s = openSignIn();
        View v = s.getWindow().getDecorView();
        // With the form untouched, back returns to the intro at once without a confirmation.
        s.onBackPressed();
        assertEquals(IntroActivity_.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());

        s = openSignIn();
        v = s.getWindow().getDecorView();
        // Forgot-password needs an e-mail, then reports success for a known account and failure
        // for an unknown one.
        assertTrue(failsWith(v, R.id.textViewForgotPwd).contains("Email Required"));
        type(v, R.id.editTextUsername, "demo@foodcare.example");
        assertTrue(failsWith(v, R.id.textViewForgotPwd).contains("Password Reset"));
        type(v, R.id.editTextUsername, "nobody@test.example");
        assertTrue(failsWith(v, R.id.textViewForgotPwd).contains("Reset Failed"));

        // With an e-mail typed, back now asks for confirmation, and confirming finishes without
        // starting another screen.
        s.onBackPressed();
        AlertDialog leave = waitForDialog();
        assertTrue(dialogText(leave).contains("cancel signing in"));
        ok(leave);
        assertTrue(s.isFinishing());
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void signOutFromDrawerAndBack() {
        signInNewUser();
        String token = L.getString(app(), "auth_token");
        // Feedback is started and paused while signed in, so resuming it at the end shows how an
        // open screen reacts to the session having ended.
        ActivityController<FeedbackActivity_> feedback =
                Robolectric.buildActivity(FeedbackActivity_.class).setup().pause();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        screenshot(main, "main");

        main.onBackPressed();
        AlertDialog confirm = waitForDialog();
        assertTrue(dialogText(confirm).contains("sure you want to sign out"));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the sign-out leaves the stored token as it was.
        assertEquals(token, L.getString(app(), "auth_token"));

        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Row 9 is the tenth drawer entry, Sign out; the drawer lists MainActivity.EPosition in
        // declaration order, so reordering that enum moves it.
        drawer.performItemClick(drawer.getChildAt(9), 9, 9);
        ok(waitForDialog());
        Intent intro = waitForStarted(main);
        assertEquals(IntroActivity_.class.getName(), intro.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(L.getString(app(), "auth_token"));
        // The old token now gets 401, so signing out also ends the session on the server, not just
        // in local storage.
        try {
            RestService.getRestService().checkAuthExpired(token, L.getString(app(), "user_id"));
            fail("token still valid");
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }

        // With no session left, the resumed Feedback screen sends the user to the intro.
        feedback.resume();
        assertEquals(IntroActivity_.class.getName(), shadowOf(feedback.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
