/*
 * Gives Robolectric tests a shared base: a StubServer started only while the static field is still
 * null and pointed at by the app, a helper that creates and signs in a distinct account through
 * RestService, and polling helpers that run the main looper until a condition, a dialog or a
 * started activity appears. Screen checks read the text of every visible TextView in tree order,
 * and screenshots render the decor view into a PNG. signInNewUser goes through RestService, so it
 * relies on startServer having run first.
 */
package com.selrovik.foodcare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovik.foodcare.base.ConnectionInterface;
import com.selrovik.foodcare.base.RestService;

import net.louislam.android.L;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one stand-in server for the whole run (RestService keeps the first endpoint it
 * reads), fresh accounts, waiting for background work, screen text and screenshots.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    static StubServer server;
    /**
     * Counts the accounts made by this class's helpers and goes into each e-mail so no two match.
     */
    static int accounts;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start(0);
            server.pointAppAtMe();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new account's JSON, as the create-account screens build it. */
    static String newAccount(String email) {
        // The password secret12 must match the one signInNewUser logs in with, and zipcode 70112
        // matches the zip_code it stores.
        return "{\"email\":\"" + email + "\",\"password\":\"secret12\",\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"weight_loss_factor_id\":1,\"address_attributes\":{\"zipcode\":\"70112\"},"
                + "\"profile\":{\"gender\":\"Female\",\"height\":\"65\",\"weight\":\"150\",\"birthdate_mdy\":\"04/15/1980\","
                + "\"activity_level\":\"Sedentary\",\"profession_ids\":[1],\"sub_condition_ids\":[109]}}";
    }

    /** Creates a new account and stores its sign-in as SignInActivity does; returns the e-mail. */
    static String signInNewUser() {
        // Counter plus nanoTime, e.g. user1.<nanos>@test.example, so the address differs even from
        // accounts the same server already holds.
        String email = "user" + (++accounts) + "." + System.nanoTime() + "@test.example";
        ConnectionInterface api = RestService.getRestService();
        // The account must exist before login; the token and id that login returns are then stored
        // for the screens to read.
        api.createUser(newAccount(email));
        ConnectionInterface.LoginResponse login = api.login("{\"email\":\"" + email + "\",\"password\":\"secret12\"}");
        L.storeString(app(), "auth_token", login.auth_token);
        L.storeString(app(), "user_id", login.id);
        L.storeString(app(), "zip_code", "70112");
        L.storeString(app(), "lat", "29.9537");
        L.storeString(app(), "long", "-90.0777");
        return email;
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile). */
    static void waitUntil(Callable<Boolean> condition) {
        // Ten-second wall-clock limit, checked only after the condition fails, so a condition
        // already true never times out.
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Drains posted main-thread work before each check, so callbacks posted by
                // background threads have run before the condition is read.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    // fail throws AssertionError, an Error, so the catch below, which takes only
                    // Exception, lets it through unchanged; checked exceptions from the condition
                    // or the sleep are wrapped instead.
                    fail("timed out waiting");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static AlertDialog waitForDialog() {
        final AlertDialog[] dialog = new AlertDialog[1];
        // The one-element array lets the lambda hand back the dialog it saw; isShowing is required
        // so an earlier, dismissed dialog does not count.
        waitUntil(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing());
        return dialog[0];
    }

    static String dialogText(AlertDialog dialog) {
        // Title and message joined by one space; a missing part prints as the text null.
        return shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
    }

    static Intent waitForStarted(Activity activity) {
        final Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after it.
        waitUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The visible text of a view tree, one string. */
    static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Each TextView, buttons included, adds its text and a newline, which lets tests match
            // several lines in a row, such as a title then its place.
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Saves the screen as target/screens/NAME.png, to look at. */
    static void screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so a view that has not been laid out gives a 1x1 image
        // instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if mkdirs fails, the error shows up when
        // the stream opens.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
