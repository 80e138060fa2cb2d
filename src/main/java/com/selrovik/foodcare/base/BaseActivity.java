/*
 * Common base for the app's screens. It colours the status bar, builds a custom action-bar title
 * view with home and up navigation, shows and removes a touch-blocking loading overlay, and
 * reports request timeouts in a dialog. On each resume, a screen that still requires login is sent
 * to the intro screen when no auth token is stored. onCreate builds the action bar and the shared
 * AlertDialog.Builder, so the title, photo and home helpers and hasHandleTimeoutError only work
 * after super.onCreate has run. The isWaiting and isActivityDestroyed flags record overlay and
 * lifecycle state.
 */
package com.selrovik.foodcare.base;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.activity.IntroActivity_;
import com.selrovik.foodcare.activity.MainActivity_;
import com.selrovik.foodcare.util.Log;

import java.net.SocketTimeoutException;

import net.louislam.android.L;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.BackgroundExecutor;

import retrofit.RetrofitError;

@EActivity
public class BaseActivity extends ActionBarActivity {

    // ****************************************************************************
    // Constant Data
    // BEGIN - Constant
    // ********************************************************************************
    // To managed long background task
    public static final String LONG_TASK_ID = "long_task";

    /**
     * The same string is the key onResume uses to look up the stored token and the query-parameter
     * name ConnectionInterface sends the token under, so changing it changes both.
     */
    public static final String AUTH_TOKEN = "auth_token";
    public static final String EXPIRES = "expires";
    /**
     * Key names for stored user data; of these, this class reads only AUTH_TOKEN.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_PASS = "user_pass";
    public static final String USER_FIRST = "first_name";
    public static final String USER_LAST = "last_name";
    public static final String USER_ZIP = "zip_code";
    public static final String USER_LAT = "lat";
    public static final String USER_LONG = "long";

    // Health Resource
    public static final String PROGRAM = "Programs";
    public static final String EDU_TIPS = "Education Tips";

    public static final String KEY_CREATE_ACCOUNT_SUCCESS = "create_account_success";

    public static final String KEY_TERM = "term";
    public static final String KEY_EVENT = "event";
    public static final String KEY_NEWS = "news";
    public static final String KEY_RECIPE = "recipe";
    public static final String KEY_RES_DISH = "res_dish";
    public static final String KEY_GROCERY = "grocery";
    public static final String KEY_RESTAURANT = "restaurant";
    public static final String KEY_PRIVACY = "privacy";


    /**
     * Built once in onCreate and reused for every timeout dialog; it stays null until then.
     */
    protected AlertDialog.Builder mAlBuilder;
    /**
     * Home button inside the custom action-bar view; it is null when the layout has no homeButton,
     * and then setFunctionHomeEnable does nothing.
     */
    protected View mHomeButton;

    final String TAG = "BaseActivity";

    /**
     * Set true when showWaiting finds its overlay and false when dismissWaiting removes one; both
     * writes happen inside runOnUiThread.
     */
    boolean isWaiting = false;
    /**
     * Set in onDestroy and checked by hasHandleTimeoutError, so that no dialog is shown for a
     * destroyed window.
     */
    boolean isActivityDestroyed = false;

    /**
     * When false, onOptionsItemSelected passes the home item to the superclass instead of
     * finishing.
     */
    protected boolean isBackEnable = true;

    /**
     * Checked on every onResume; to stay open without a token, a subclass must clear it through
     * setRequiredLogin before its first onResume.
     */
    protected boolean requiredLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LOLLIPOP
        // status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the window draws its own status-bar background, and translucency is
            // cleared so that setStatusBarColor takes effect; older versions keep the theme's
            // status bar.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.update_common));
        }

        // Runs before the dialog builder is created, so an override of initActionBar must not use
        // mAlBuilder.
        initActionBar();
        // ***
        // Create AlertDialog builder
        // ***
        mAlBuilder = new AlertDialog.Builder(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Initialize action bar
     */
    protected void initActionBar() {

        // Null when the theme supplies no support action bar; then only the back flag at the end
        // is set.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // ***
            // Show TITLE as custom view
            // ***
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // Inflated with no parent, so the layout root's own size params are ignored and the
            // MATCH_PARENT params below decide its size.
            View v = LayoutInflater.from(this).inflate(R.layout.action_bar_common,
                    null);

            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(v, params);

            // ***
            // Remove padding left of custom icon
            // ***
            Toolbar parent = (Toolbar) v.getParent();
            // setCustomView places the view inside the support Toolbar, so its parent is cast to
            // Toolbar; zeroing the insets lets the custom view start at the left edge.
            parent.setContentInsetsAbsolute(0, 0);

            // ***
            // Actionbar background
            // ***
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            // ***
            // Custom ACTION BAR indicator
            // ***
            Drawable upArrow = getResources().getDrawable(R.drawable.back);
            // SRC_ATOP tints the opaque pixels of the back drawable with update_back_menu and
            // keeps its shape.
            upArrow.setColorFilter(getResources().getColor(R.color.update_back_menu),
                    PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Looked up inside the custom view just set, so a layout without homeButton gives null
            // here.
            mHomeButton = actionBar.getCustomView().findViewById(R.id.homeButton);
            if (mHomeButton != null) {
                mHomeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // **
                        // Navigation Home
                        // **
                        L.startActivity(BaseActivity.this, MainActivity_.class);
                    }
                });
            }

        }

        // Runs even when there is no action bar, so every call to initActionBar turns back
        // handling on again.
        setFunctionBackEnable(true);
    }

    /**
     * Back button
     *
     * @param isEnable
     */
    protected void setFunctionBackEnable(final boolean isEnable) {
        isBackEnable = isEnable;
    }

    /**
     * Home button
     *
     * @param isEnable
     */
    protected void setFunctionHomeEnable(final boolean isEnable) {
        // Only disabling is acted on: passing true leaves the button as it is and does not bring
        // back a hidden one.
        if (mHomeButton != null) {
            if (!isEnable) {
                mHomeButton.setOnClickListener(null);
                mHomeButton.setVisibility(View.GONE);

                getSupportActionBar().getCustomView().invalidate();

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // With back disabled, the home item falls through to super.onOptionsItemSelected instead
        // of finishing the screen.
        if (isBackEnable) {
            switch (item.getItemId()) {
                case android.R.id.home:

                    finish();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Display loading overlay
     */
    public void showWaiting() {
        // Posted to the UI thread so that background callers can show the overlay; each call
        // inflates one more overlay into the content root.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewGroup rootViewGroup = (ViewGroup) BaseActivity.this
                        .findViewById(android.R.id.content);

                // ***
                // inflate loading view into content root view group
                // ***
                View.inflate(BaseActivity.this, R.layout.waiting, rootViewGroup);

                // ***
                // Dectivate for touch event (ignore) for overlay view
                // ***
                final View view = BaseActivity.this.findViewById(R.id.viewLoading);
                // The waiting layout must contain viewLoading; when it doesn't, the inflated
                // overlay stays in place and isWaiting is left unchanged.
                if (view == null) {
                    Log.e(TAG, "View loading is null");
                } else {
                    // ***
                    // Ignore touch event on overlay view
                    // ***
                    view.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning true consumes every touch, so views under the overlay get
                            // no input while it is shown.
                            return true;
                        }
                    });

                    // ***
                    // Waiting
                    // ***
                    isWaiting = true;
                }
            }
        });

    }

    /**
     * Returns true only when the error is a NETWORK failure caused by a SocketTimeoutException and
     * the screen is not destroyed; in that case it shows a non-cancelable "Request timeout"
     * dialog. Any other error, such as an HTTP 500 reply, returns false and is left to the caller.
     * Because it shows a dialog, it must run on the UI thread.
     */
    public boolean hasHandleTimeoutError(RetrofitError error) {
        boolean isHandled = false;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {

            if (error.getCause() instanceof SocketTimeoutException) {

                if (!isActivityDestroyed()) {
                    mAlBuilder.setMessage("Request timeout")
                            .setPositiveButton(R.string.ok, null).setCancelable(false)
                            .show();
                    isHandled = true;
                }
            }
        }

        return isHandled;
    }

    /**
     * The generated subclass posts this call to the UI thread, so background tasks can call it;
     * the handled result is dropped.
     */
    @UiThread
    public void handleTimeoutError(RetrofitError error) {
        hasHandleTimeoutError(error);
    }

    /**
     * Hide loading overlay
     */
    public void dismissWaiting() {
        // Removes one viewLoading from the content root, so one call undoes one showWaiting; a
        // call when no overlay is present does nothing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ViewGroup rootLayout = (ViewGroup) BaseActivity.this
                        .findViewById(android.R.id.content);
                View view = findViewById(R.id.viewLoading);

                if (view != null) {
                    rootLayout.removeView(view);
                    isWaiting = false;
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so once the stored token is gone, the next login-required screen
        // that comes to the front sends the user to the intro screen.
        if (requiredLogin) {

            String authToken = L.getString(this, AUTH_TOKEN);

            // Only a missing token triggers the redirect; finish removes this screen so that back
            // does not return to it.
            if (authToken == null) {
                L.startActivity(this, IntroActivity_.class);
                finish();
            }
        }
    }

    /**
     * Takes effect at the next onResume, so call it in onCreate to exempt a screen from the login
     * check.
     */
    public void setRequiredLogin(boolean requiredLogin) {
        this.requiredLogin = requiredLogin;
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so the flag is already true while teardown runs.
        isActivityDestroyed = true;
        super.onDestroy();
    }

    public boolean isActivityDestroyed() {
        return isActivityDestroyed;
    }

    /**
     * Set title of header
     *
     * @param title
     */
    public void setActionbarTitle(String title) {
        // Expects the action bar to exist with the custom view that initActionBar set.
        View v = getSupportActionBar().getCustomView();
        // ***
        // Hide the image view
        // ***
        v.findViewById(R.id.imageViewItemTitle).setVisibility(View.GONE);

        // ***
        // Set title text
        // ***
        TextView titleTxtView = (TextView) v.findViewById(R.id.textViewTitle);

        // One line ending in an ellipsis keeps a long title inside the bar.
        titleTxtView.setEllipsize(TextUtils.TruncateAt.END);
        titleTxtView.setSingleLine(true);
        titleTxtView.setMarqueeRepeatLimit(1);
        titleTxtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first tap marks the title selected; later taps leave it selected.
                if (!v.isSelected()) {
                    v.setSelected(true);
                }
            }
        });

        titleTxtView.setText(title);
    }

    /**
     * Set photo of header
     *
     * @param id
     */
    public void setActionbarPhoto(int id) {
        // Shows a drawable resource in place of the title text; same precondition as
        // setActionbarTitle.
        View v = getSupportActionBar().getCustomView();
        // ***
        // Hide the text view
        // ***
        v.findViewById(R.id.textViewTitle).setVisibility(View.GONE);

        // ***
        // Set image for image view
        // ***
        ImageView imageViewItemTitle = (ImageView) v.findViewById(R.id.imageViewItemTitle);
        imageViewItemTitle.setVisibility(View.VISIBLE);
        imageViewItemTitle.setImageResource(id);

    }

    /**
     * Set photo of header
     *
     * @param bitmap
     */
    public void setActionbarPhoto(Bitmap bitmap) {
        // Bitmap form of the method above; the ImageView keeps a reference to the bitmap it is
        // given.
        View v = getSupportActionBar().getCustomView();
        // ***
        // Hide the text view
        // ***
        v.findViewById(R.id.textViewTitle).setVisibility(View.GONE);

        // ***
        // Set image for image view
        // ***
        ImageView imageViewItemTitle = (ImageView) v.findViewById(R.id.imageViewItemTitle);
        imageViewItemTitle.setVisibility(View.VISIBLE);
        imageViewItemTitle.setImageBitmap(bitmap);

    }

    public void disableBackNarrow() {
        // Removes only the up arrow; isBackEnable is unchanged, so a home item event would still
        // finish the screen.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(null);
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }


    /**
     * Interrupt all background tasks
     */
    public void interruptAllBackgroundTask() {
        // Cancels only tasks registered under LONG_TASK_ID and interrupts any that are already
        // running; background tasks with other ids keep going.
        BackgroundExecutor.cancelAll(LONG_TASK_ID, true);
    }

}
