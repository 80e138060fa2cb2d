/*
 * Runs the main signed-in screen: a navigation drawer whose positions map onto EPosition, swapping
 * home, profile, condition, FAQ and about fragments into one container or launching separate
 * activities. The action bar's custom view shows a logo on most pages and a text title on the
 * condition page, and a drawer listener flips between them as the drawer opens and closes.
 * Background methods handle logout and a token check on each resume, store account fields, and
 * return to the UI thread for navigation and alerts. While a wait indicator is up, the home button
 * is swallowed so the drawer cannot be toggled.
 */
package com.selrovik.foodcare.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.fragments.home.AboutFragment_;
import com.selrovik.foodcare.fragments.home.ConditionFragment_;
import com.selrovik.foodcare.fragments.home.FAQFragment_;
import com.selrovik.foodcare.fragments.home.HomeFragment_;
import com.selrovik.foodcare.fragments.home.NavigationDrawerFragment;
import com.selrovik.foodcare.fragments.home.ProfileFragment_;
import com.selrovik.foodcare.model.AccountInfo;

import net.louislam.android.L;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import retrofit.RetrofitError;

@EActivity
public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    String TAG = "MainActivity";

    /**
     * Looked up in the layout in onCreate; it drives page changes through
     * onNavigationDrawerItemSelected.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mTitle;

    /**
     * HOME and ABOUT reuse the instance kept here once created; PROFILE, CF and FAQ build a fresh
     * fragment on each selection.
     */
    HomeFragment_ homeFragment;
    ConditionFragment_ conditionFragment;
    ProfileFragment_ profileFragment;
    AboutFragment_ aboutFragment;
    FAQFragment_ faqFragment;

    /**
     * True while a wait indicator is showing; onOptionsItemSelected then consumes the home button
     * press.
     */
    boolean blockDrawer = false;
    /**
     * True while the condition page is shown, which uses a text title instead of the logo; the
     * drawer listener reads it to switch between them.
     */
    boolean isCFFragment = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Keeps the logo and title in step with the drawer: on open the logo replaces the
        // condition page's text title, on close the title returns, and opening also hides the soft
        // keyboard.
        mNavigationDrawerFragment.setDrawerListener(new DrawerLayout.DrawerListener() {

            ImageView imageView;
            TextView textView;
            {
                // Runs when the listener is built in onCreate, so the action bar's custom view,
                // set in initActionBar, must already exist for these lookups.
                View view = getSupportActionBar().getCustomView();
                imageView = (ImageView) view.findViewById(R.id.actionBarLogo);
                textView = (TextView) view.findViewById(R.id.actionBarTitle);
            }


            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (isCFFragment) {
                    textView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
                imageView.setImageResource(R.drawable.logo);
                hideKeyboard(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (isCFFragment) {
                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                }
                imageView.setImageResource(R.drawable.logo);

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        mNavigationDrawerFragment.closeDrawer();
    }

    public void setBlockDrawer(boolean block) {
        blockDrawer = block;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the up/home press, so the drawer cannot be opened while waiting;
        // other items go to the base class.
        if (blockDrawer && item.getItemId() == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showWaiting() {
        // The drawer is blocked before the wait indicator appears, and dismissWaiting unblocks it
        // only after the indicator is gone.
        setBlockDrawer(true);
        super.showWaiting();
    }

    @Override
    public void dismissWaiting() {
        super.dismissWaiting();
        setBlockDrawer(false);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        // Replaces the action bar content with a custom layout holding the logo and title views
        // that the drawer code looks up by id.
        getSupportActionBar().setCustomView(R.layout.action_bar_main);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        Toolbar parent=(Toolbar) getSupportActionBar().getCustomView().getParent();
        // Clearing the toolbar's content insets lets the custom view start at the left edge.
        parent.setContentInsetsAbsolute(0, 0);
        setFunctionBackEnable(false);
    }

    @AfterViews
    void init() {

    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The drawer position is the enum ordinal, so drawer items must follow EPosition's order;
        // a position outside 0 to 9 throws ArrayIndexOutOfBoundsException.
        EPosition ePosition = EPosition.values()[position];

        View actionBarView = getSupportActionBar().getCustomView();
        ImageView imageView = (ImageView) actionBarView.findViewById(R.id.actionBarLogo);
        TextView textView = (TextView) actionBarView.findViewById(R.id.actionBarTitle);
        // Visibility and isCFFragment are set for every position, including those that only launch
        // another activity and leave the container unchanged.
        if (ePosition == EPosition.CF) {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            isCFFragment = true;
        }  else {
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            isCFFragment = false;
        }

        switch (ePosition) {
            case HOME:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment_();
                }
                loadFragment(homeFragment);
                break;
            case PROFILE:
                profileFragment = new ProfileFragment_();
                loadFragment(profileFragment);
                break;
            case CF:
                conditionFragment = new ConditionFragment_();
                loadFragment(conditionFragment);
                break;
            // These positions start a separate activity on top; the current fragment stays in
            // place.
            case GUIDE:
                L.startActivity(this, GuidelineActivity.class);
                break;
            case CONNECT:
                L.startActivity(this, ConnectDietitianActivity.class);
                break;
            case NOMINATE:
                L.startActivity(this, NominateActivity.class);
                break;
            case FAQ:
                faqFragment = new FAQFragment_();
                loadFragment(faqFragment);
                break;
            case ABOUT:
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment_();
                }
                loadFragment(aboutFragment);
                break;
            case FEEDBACK:
                L.startActivity(this, FeedbackActivity_.class);
                break;
            case SIGN_OUT:
                // Sign-out only asks for confirmation here; the logout itself runs after the user
                // accepts.
                displayLogoutAlert();
                break;
        }
    }

    /**
     * The order of these constants defines which drawer position opens which page.
     */
    public enum EPosition {
        HOME, PROFILE, CF, GUIDE, CONNECT, NOMINATE, FAQ, ABOUT, FEEDBACK, SIGN_OUT
    }

    private void displayLogoutAlert() {
        L.confirmDialog(this, getString(R.string.log_out_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The wait indicator, and with it the drawer block, is raised before the network
                // logout starts.
                showWaiting();
                performLogout();
            }
        });
    }

    @Background
    void performLogout() {
        // Whether the server logout succeeds or fails with a RetrofitError, the stored token is
        // cleared and the login screen opens, so in both cases the user ends up signed out
        // locally.
        try {
            RestService.getRestService().logOut(L.getString(this, "auth_token"));
            L.storeString(this, "auth_token", null);
            openLoginScreen();
        } catch (RetrofitError e) {
            L.storeString(this, "auth_token", null);
            openLoginScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The expiry check runs only when a token is stored, on each resume including the first.
        if (L.getString(this, "auth_token") != null) {
            checkAuthTokenExpired();
        }
    }

    @UiThread
    void openLoginScreen() {
        // Posted to the UI thread from performLogout; it dismisses the wait started in the logout
        // dialog before leaving.
        dismissWaiting();
        L.startActivity(this, IntroActivity_.class);
        finish();
    }

    void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer; otherwise it asks to log out instead of leaving the
        // activity.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            displayLogoutAlert();
        }
    }

    @Background
    public void checkAuthTokenExpired() {
        try {
            JsonObject jsonObject = RestService.getRestService().checkAuthExpired(
                    L.getString(this, "auth_token"),
                    L.getString(this, "user_id"));
            AccountInfo accountInfo = new Gson().fromJson(jsonObject, AccountInfo.class);

            // Each address and name field is stored only when present, so a missing value keeps
            // whatever was stored before; latitude and longitude are saved as text via
            // Double.toString.
            if (accountInfo != null && accountInfo.address != null) {
                if (accountInfo.address.zipcode != null) {
                    L.storeString(this, "zip_code", accountInfo.address.zipcode);
                }

                if (accountInfo.address.latitude != null) {
                    L.storeString(this, "lat", Double.toString(accountInfo.address.latitude));
                }

                if (accountInfo.address.longitude != null) {
                    L.storeString(this, "long", Double.toString(accountInfo.address.longitude));
                }
            }

            if (accountInfo != null) {
                if (accountInfo.first_name != null) {
                    L.storeString(this, "first_name", accountInfo.first_name);
                }
                if (accountInfo.last_name != null) {
                    L.storeString(this, "last_name", accountInfo.last_name);
                }
            }
        } catch (final RetrofitError error) {
            error.printStackTrace();
            // Error handling uses the dialog builder, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When hasHandleTimeoutError returns true, nothing more is done here.
                    if (hasHandleTimeoutError(error)) {
                        return;
                    }

                    // A 401 response means the token was rejected: a dialog that cannot be
                    // cancelled leads to the sign-in screen, while other errors are only printed.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        mAlBuilder
                                .setTitle("Authorize Error")
                                .setMessage("Invalid authentication token.")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        reLogin();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        return;
                    }
                }
            });
        }
    }

    @UiThread
    public void reLogin() {
        // Finishing removes this screen from the stack after sign-in opens.
        L.startActivity(this, SignInActivity_.class);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An int "data" extra selects a drawer position by EPosition ordinal; the default of -1
        // means the intent carries no selection and nothing changes.
        int value = intent.getIntExtra("data", -1);
        if (value != -1) {
            onNavigationDrawerItemSelected(value);
        }
    }
}
