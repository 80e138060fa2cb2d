/*
 * Exercises the main screen: its navigation drawer and home menu rows, the token check run as it
 * resumes, the drawer while the waiting overlay shows, and the profile, conditions, guidelines,
 * FAQ and about screens. openMain builds MainActivity_ and waits until the container's fragment
 * has a view. pickDrawerRow taps a row by its EPosition ordinal, and waitForBackgroundWork then
 * waits for the background executor to drain, so assertions see finished server calls. Account
 * data is read back through RestService with the stored token and user id. Some tests reach into
 * the stub server by reflection, or hold its monitor, to control its answers.
 */
package com.selrovik.foodcare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrovik.foodcare.activity.ConnectDietitianActivity;
import com.selrovik.foodcare.activity.DisplayFarmersActivity_;
import com.selrovik.foodcare.activity.FeedbackActivity_;
import com.selrovik.foodcare.activity.GuidelineActivity;
import com.selrovik.foodcare.activity.HeathResourceActivity_;
import com.selrovik.foodcare.activity.MainActivity;
import com.selrovik.foodcare.activity.MainActivity_;
import com.selrovik.foodcare.activity.NominateActivity;
import com.selrovik.foodcare.activity.RSSActivity_;
import com.selrovik.foodcare.activity.RestaurantActivity_;
import com.selrovik.foodcare.activity.SearchActivity;
import com.selrovik.foodcare.activity.SearchActivity_;
import com.selrovik.foodcare.activity.SignInActivity_;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.fragments.home.AboutFragment_;
import com.selrovik.foodcare.fragments.home.ConditionFragment_;
import com.selrovik.foodcare.fragments.home.FAQFragment_;
import com.selrovik.foodcare.fragments.home.HomeFragment_;
import com.selrovik.foodcare.fragments.home.ProfileFragment_;
import com.selrovik.foodcare.model.AccountInfo;
import com.selrovik.foodcare.view.condition.ConditionGroupView;
import com.selrovik.foodcare.view.condition.ConditionView;

import net.louislam.android.L;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4, J6, J7, J8, J11: the main screen, its drawer and home menu, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends AppTest {

    static MainActivity_ openMain() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Both the fragment and its view are needed, since tests look up widgets in it right away.
        waitUntil(() -> shown(main) != null && shown(main).getView() != null);
        return main;
    }

    static Fragment shown(MainActivity_ main) {
        // The fragment now in the content container, or null before the first one is added.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static ListView drawerList(MainActivity_ main) {
        // The drawer fragment's root view is its ListView.
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** Taps a drawer row; waits until a fragment of the class shows, when one is given. */
    static void pickDrawerRow(MainActivity_ main, MainActivity.EPosition row, Class<?> shows) {
        ListView list = drawerList(main);
        // The ordinal serves as both position and id, so EPosition order must match the drawer
        // rows; the label list in the first test pins that order.
        list.performItemClick(list.getChildAt(row.ordinal()), row.ordinal(), row.ordinal());
        // A null class means the row starts an activity or a dialog rather than swapping
        // fragments, so there is nothing to wait for.
        waitUntil(() -> shows == null || (shows.isInstance(shown(main)) && shown(main).getView() != null));
        waitForBackgroundWork();
    }

    /** Waits until the app's background tasks are done and what they posted has run. */
    static void waitForBackgroundWork() {
        // Cast to read the active and queued task counts; the cast throws if the executor is of
        // another kind.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // This second wait, on a condition already true, is what lets work posted by the finished
        // tasks run before returning.
        waitUntil(() -> true);
    }

    static AccountInfo account() {
        // Fetched fresh from the server on every call, so tests can poll it until a background
        // save lands.
        return RestService.getRestService().getAccountInfo(L.getString(app(), "auth_token"), L.getString(app(), "user_id"));
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing the latest-dialog record lets the next waitForDialog see only a newly shown
        // dialog.
        ShadowAlertDialog.reset();
    }

    @Test
    public void drawerListsItsRowsAndEachOpensItsScreen() {
        signInNewUser();
        MainActivity_ main = openMain();
        assertTrue(shown(main) instanceof HomeFragment_);
        ListView list = drawerList(main);
        List<String> labels = new ArrayList<String>();
        // The adapter's items are the row labels as strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add((String) list.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("Home", "Profile", "Conditions", "Guidelines", "Connect", "Nominate", "FAQ", "About",
                "Feedback", "Sign out"), labels);
        screenshot(main, "main-home");

        // Each entry holds a drawer position, the fragment class it should show or null, and the
        // activity class it should start or null. HOME comes last to leave the screen as it began.
        Object[][] rows = {
                {MainActivity.EPosition.PROFILE, ProfileFragment_.class, null},
                {MainActivity.EPosition.GUIDE, null, GuidelineActivity.class},
                {MainActivity.EPosition.CONNECT, null, ConnectDietitianActivity.class},
                {MainActivity.EPosition.NOMINATE, null, NominateActivity.class},
                {MainActivity.EPosition.FAQ, FAQFragment_.class, null},
                {MainActivity.EPosition.CF, ConditionFragment_.class, null},
                {MainActivity.EPosition.ABOUT, AboutFragment_.class, null},
                {MainActivity.EPosition.FEEDBACK, null, FeedbackActivity_.class},
                {MainActivity.EPosition.HOME, HomeFragment_.class, null},
        };
        for (Object[] row : rows) {
            pickDrawerRow(main, (MainActivity.EPosition) row[0], (Class<?>) row[1]);
            // The recorded intent is taken off the queue, so a row that starts nothing leaves
            // null, and the assertion expects null for it.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(row[0] + " starts", row[2] == null ? null : ((Class<?>) row[2]).getName(),
                    next == null ? null : next.getComponent().getClassName());
        }
        // Signing out asks for confirmation first.
        pickDrawerRow(main, MainActivity.EPosition.SIGN_OUT, null);
        assertTrue(dialogText(waitForDialog()).contains(main.getString(R.string.log_out_confirm)));
    }

    @Test
    public void homeMenuRowsOpenTheirScreens() {
        signInNewUser();
        MainActivity_ main = openMain();
        // The home menu is a plain ViewGroup of rows with dividers between them, not an
        // adapter-backed list.
        ViewGroupRows rows = new ViewGroupRows(main.findViewById(R.id.listViewHome));
        // One entry per home row in display order: the class it starts and the "data" extra it
        // passes, or null when it passes none. The RSS row passes EVENT, and the last two pass
        // strings.
        Object[][] expected = {
                {SearchActivity_.class, SearchActivity.DataType.FAV},
                {SearchActivity_.class, SearchActivity.DataType.RECIPE},
                {RestaurantActivity_.class, null},
                {SearchActivity_.class, SearchActivity.DataType.GROCERY},
                {DisplayFarmersActivity_.class, null},
                {SearchActivity_.class, SearchActivity.DataType.NEWS},
                {RSSActivity_.class, SearchActivity.DataType.EVENT},
                {HeathResourceActivity_.class, "Programs"},
                {HeathResourceActivity_.class, "Education Tips"},
        };
        assertEquals(expected.length, rows.count());
        for (int i = 0; i < expected.length; i++) {
            rows.row(i).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals("row " + i, ((Class<?>) expected[i][0]).getName(), next.getComponent().getClassName());
            // assertEquals uses equals, so enum constants and strings compare by value.
            assertEquals("row " + i, expected[i][1], next.getSerializableExtra("data"));
        }
    }

    /** The home menu's rows (a list drawn as a column of views, dividers between). */
    static class ViewGroupRows {
        final List<View> rows = new ArrayList<View>();

        ViewGroupRows(View list) {
            android.view.ViewGroup g = (android.view.ViewGroup) list;
            for (int i = 0; i < g.getChildCount(); i++) {
                // A child counts as a row only when it contains textViewItem, which leaves the
                // dividers out.
                if (g.getChildAt(i).findViewById(R.id.textViewItem) != null) rows.add(g.getChildAt(i));
            }
        }

        int count() {
            return rows.size();
        }

        View row(int i) {
            return rows.get(i);
        }
    }

    @Test
    public void tokenCheckOnResumeStoresAccountAndInvalidTokenLeadsToSignIn() {
        signInNewUser();
        // Stale local values that the check must replace with the server's profile.
        L.storeString(app(), "zip_code", "10001");
        L.storeString(app(), "lat", "1.0");
        L.storeString(app(), "first_name", null);
        L.storeString(app(), "last_name", null);
        MainActivity_ main = openMain();
        // last_name is the check's last store.
        waitUntil(() -> "Lee".equals(L.getString(app(), "last_name")));
        assertEquals("Ann", L.getString(app(), "first_name"));
        assertEquals("70112", L.getString(app(), "zip_code"));
        // The stored coordinates are strings, compared within 0.1 of the expected location.
        assertEquals(29.95, Double.parseDouble(L.getString(app(), "lat")), 0.1);
        assertEquals(-90.07, Double.parseDouble(L.getString(app(), "long")), 0.1);

        // Another failure of the check (a 404 for a user path the server lacks) keeps the user signed in.
        L.storeString(app(), "user_id", "me");
        // Cleared first so an earlier dialog cannot pass for one from this run.
        ShadowAlertDialog.reset();
        main = openMain();
        waitForBackgroundWork();
        // No dialog and the activity stays, so only an invalid token ends the session.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());

        // An unknown token gets the invalid-token answer.
        L.storeString(app(), "auth_token", "expired-token");
        main = openMain();
        AlertDialog dialog = waitForDialog();
        assertTrue(dialogText(dialog).contains("Invalid authentication token."));
        clickOk(dialog);
        // Lets what the OK press posted run before the started activity is checked.
        waitUntil(() -> true);
        assertEquals(SignInActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerStaysShutWhileWaitingAndHomeButtonReturnsToMain() {
        signInNewUser();
        MainActivity_ main = openMain();
        // While the overlay shows, the home button must leave the drawer shut.
        main.showWaiting();
        waitUntil(() -> main.findViewById(R.id.viewLoading) != null);
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle();
        assertFalse(isDrawerOpen(main));
        main.dismissWaiting();
        waitUntil(() -> main.findViewById(R.id.viewLoading) == null);
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle();
        screenshot(main, "drawer");
        // The toggle that opens the drawer must show on the white bar.
        Toolbar bar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertNotEquals(Color.WHITE, ((DrawerArrowDrawable) bar.getNavigationIcon()).getColor());
        assertTrue(isDrawerOpen(main));

        pickDrawerRow(main, MainActivity.EPosition.GUIDE, null);
        Intent guide = shadowOf(main).getNextStartedActivity();
        GuidelineActivity guidelines = Robolectric.buildActivity(GuidelineActivity.class, guide).setup().get();
        // The guidelines screen has a custom action bar view whose home button returns to
        // MainActivity_.
        guidelines.getSupportActionBar().getCustomView().findViewById(R.id.homeButton).performClick();
        assertEquals(MainActivity_.class.getName(), shadowOf(guidelines).getNextStartedActivity().getComponent().getClassName());
    }

    /** Lets the drawer's slide run its course. */
    static void settle() {
        // One second of simulated time on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    static boolean isDrawerOpen(MainActivity_ main) {
        // isDrawerVisible is true as soon as any part of the drawer shows, so settle runs first to
        // let a slide finish.
        return ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .isDrawerVisible(main.findViewById(R.id.navigation_drawer));
    }

    @Test
    public void profileLoadsSavesAndShowsErrors() {
        String email = signInNewUser();
        MainActivity_ main = openMain();
        pickDrawerRow(main, MainActivity.EPosition.PROFILE, ProfileFragment_.class);
        View form = shown(main).getView();
        TextView heightFt = form.findViewById(R.id.editTextHeightFt), heightIn = form.findViewById(R.id.editTextHeightIn),
                weight = form.findViewById(R.id.editTextWeight), zip = form.findViewById(R.id.editTextZipCode);
        // A filled weight with the overlay gone means the profile has loaded into the form.
        waitUntil(() -> weight.getText().length() > 0 && main.findViewById(R.id.viewLoading) == null);
        screenshot(main, "profile");
        assertEquals(email, ((TextView) form.findViewById(R.id.textViewUserName)).getText().toString());
        assertEquals("Female", ((Spinner) form.findViewById(R.id.spinnerGender)).getSelectedItem());
        // Joined into one string so a mismatch shows every field at once.
        assertEquals("5 5 150 04/15/1980 70112", heightFt.getText() + " " + heightIn.getText() + " " + weight.getText() + " "
                + ((TextView) form.findViewById(R.id.textViewBirthday)).getText() + " " + zip.getText());
        assertEquals("Sedentary", ((Spinner) form.findViewById(R.id.spinnerActivityLevel)).getSelectedItem());
        assertEquals(0, ((Spinner) form.findViewById(R.id.spinnerWeightLoss)).getSelectedItemPosition());

        View save = form.findViewById(R.id.buttonContinue);
        // Empty inches trigger the height error first.
        heightIn.setText("");
        save.performClick();
        AlertDialog dialog = waitForDialog();
        assertTrue(dialogText(dialog).contains(main.getString(R.string.fill_height_error_msg)));
        clickOk(dialog);
        heightIn.setText("7");
        // Three digits are too short for a zip code.
        zip.setText("701");
        save.performClick();
        dialog = waitForDialog();
        assertTrue(dialogText(dialog).contains(main.getString(R.string.zip_code_error_msg)));
        clickOk(dialog);

        zip.setText("70113");
        // A weight of 20 fails the weight check under its own dialog title.
        weight.setText("20");
        save.performClick();
        dialog = waitForDialog();
        assertEquals("Profile Not Saved", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Weight must be"));
        clickOk(dialog);

        weight.setText("160");
        ((Spinner) form.findViewById(R.id.spinnerWeightLoss)).setSelection(1);
        save.performClick();
        // The save runs in the background, so the test polls until the server holds the new
        // weight.
        waitUntil(() -> "160".equals(account().profile.weight));
        AccountInfo saved = account();
        // 5 ft 7 in is 5 × 12 + 7 = 67 inches; spinner position 1 is saved as weight-loss factor
        // id 2.
        assertEquals("67 70113 2", saved.profile.height + " " + saved.address.zipcode + " " + saved.weight_loss_factor_id);
    }

    static ConditionView group(ConditionGroupView list, int conditionId) {
        return list.getConditionViewByConditionId(conditionId);
    }

    /**
     * Finds a choice by its exact label across all groups, expanded or not, and fails the test
     * when none matches; when labels repeat, the first found wins.
     */
    static CompoundButton choice(ConditionGroupView list, String name) {
        List<View> all = new ArrayList<View>();
        collectButtons(list, all);
        for (View v : all) {
            if (((CompoundButton) v).getText().toString().equals(name)) return (CompoundButton) v;
        }
        throw new AssertionError("no choice " + name);
    }

    static void collectButtons(View v, List<View> out) {
        // The children are searched even below a matched button.
        if (v instanceof CompoundButton) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectButtons(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void conditionsShowTheUsersAndSave() {
        signInNewUser();
        MainActivity_ main = openMain();
        pickDrawerRow(main, MainActivity.EPosition.CF, ConditionFragment_.class);
        ConditionGroupView list = (ConditionGroupView) main.findViewById(R.id.exListViewConditions);
        // Five condition groups, with the new user's "Healthy adult" ticked.
        waitUntil(() -> list.getChildCount() == 5 && choice(list, "Healthy adult").isChecked()
                && main.findViewById(R.id.viewLoading) == null);
        screenshot(main, "conditions");
        for (String name : new String[]{"Managing my weight", "CKD stage 1-2", "High blood pressure", "Vegan"}) {
            assertFalse(name, choice(list, name).isChecked());
        }
        // Group 1 starts expanded and group 4 collapsed.
        assertTrue(group(list, 1).findViewById(R.id.viewContainerContent).isShown());
        assertFalse(group(list, 4).findViewById(R.id.viewContainerContent).isShown());

        // Group 4 is expanded so its choices can be clicked.
        group(list, 4).findViewById(R.id.viewContainerTitle).performClick();
        choice(list, "High blood pressure").performClick();
        choice(list, "Managing my weight").performClick();
        main.findViewById(R.id.buttCreateAccount).performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals("Conditions Saved", shadowOf(dialog).getTitle().toString());
        String mine = RestService.getRestService().getUserConditions(L.getString(app(), "auth_token")).toString();
        // The server must now hold ids 110 and 401, and 109 must be gone.
        assertTrue(mine, mine.contains("\"id\":110") && mine.contains("\"id\":401") && !mine.contains("\"id\":109"));
        clickOk(dialog);

        // The server no longer knows a choice the screen offers: its 422 lines are shown.
        Map<Integer, Object> serverSubs = serverSubConditions();
        // Removing 503 from the server's map makes the next save fail; the finally block puts it
        // back so later tests see the full set.
        Object gluten = serverSubs.remove(503);
        try {
            group(list, 5).findViewById(R.id.viewContainerTitle).performClick();
            choice(list, "Gluten free").performClick();
            main.findViewById(R.id.buttCreateAccount).performClick();
            dialog = waitForDialog();
            // The dialog text joins the title and the server's message lines.
            assertEquals("Error Saving Conditions Sub condition 503 does not exist.\n", dialogText(dialog));
        } finally {
            serverSubs.put(503, gluten);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, Object> serverSubConditions() {
        try {
            Field cat = StubServer.class.getDeclaredField("cat");
            cat.setAccessible(true);
            Object catalog = cat.get(server);
            Field subs = catalog.getClass().getDeclaredField("subToCondition");
            subs.setAccessible(true);
            return (Map<Integer, Object>) subs.get(catalog);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void guidelinesListInUsdaOrder() {
        signInNewUser();
        // Two conditions are set through the REST client before the screen opens.
        RestService.getRestService().updateConditions(L.getString(app(), "auth_token"), "[{\"id\":203},{\"id\":109}]");
        MainActivity_ main = openMain();
        pickDrawerRow(main, MainActivity.EPosition.GUIDE, null);
        Intent guide = shadowOf(main).getNextStartedActivity();
        GuidelineActivity guidelines = Robolectric.buildActivity(GuidelineActivity.class, guide).setup().get();
        ListView list = (ListView) guidelines.findViewById(R.id.listViewGuideline);
        waitUntil(() -> list.getAdapter() != null);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds every row, including ones off screen.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textViewName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewPerDay)).getText());
        }
        screenshot(guidelines, "guidelines");
        // The order expected for these conditions; Fluid intake has an empty per-day text, which
        // leaves a trailing space.
        assertEquals(Arrays.asList("Calories < 2000 kcal", "Fiber > 28 g", "Phosphorus < 1000 mg", "Potassium < 2000 mg",
                "Sodium < 2000 mg", "Fluid intake "), names);

        // a refused request lifts the waiting overlay
        L.storeString(app(), "auth_token", "expired");
        GuidelineActivity refused;
        synchronized (server) {  // holds the answer until the overlay shows
            refused = Robolectric.buildActivity(GuidelineActivity.class, guide).setup().get();
            waitUntil(() -> refused.findViewById(R.id.viewLoading) != null);
        }
        // Once the refused answer arrives, the overlay is removed.
        waitUntil(() -> refused.findViewById(R.id.viewLoading) == null);
    }

    @Test
    public void faqAndAboutShowTheServersPage() {
        signInNewUser();
        MainActivity_ main = openMain();
        pickDrawerRow(main, MainActivity.EPosition.FAQ, FAQFragment_.class);
        WebView faq = (WebView) main.findViewById(R.id.webViewAbout);
        // the HTML goes in as it is, loaded with a base URL so it needs no percent-encoding
        waitUntil(() -> shadowOf(faq).getLastLoadDataWithBaseURL() != null);
        // data holds the HTML passed to loadDataWithBaseURL.
        assertTrue(shadowOf(faq).getLastLoadDataWithBaseURL().data.contains("Frequently Asked Questions"));
        pickDrawerRow(main, MainActivity.EPosition.ABOUT, AboutFragment_.class);
        // Looked up again, since the about fragment brings its own WebView under the same id.
        WebView about = (WebView) main.findViewById(R.id.webViewAbout);
        waitUntil(() -> shadowOf(about).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("About FoodCare"));
    }
}
