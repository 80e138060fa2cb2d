/*
 * Signs a user in with a username and password and stores the returned session for the rest of the
 * app. The button and the Enter key both validate the two fields before performLogin sends the
 * credentials as JSON on a background thread. Success saves auth_token, user name, user id and
 * expiry and then opens the main screen, while failures other than handled timeouts show the
 * server's error message. The username field is also what a password reset is requested for. When
 * the screen is opened right after account creation, it fills in the passed credentials and logs
 * in at once.
 */
package com.selrovik.foodcare.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.ConnectionInterface;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.model.UserLogin;
import com.selrovik.foodcare.util.Log;

import net.louislam.android.L;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity
public class SignInActivity extends BaseActivity {

    public static final String TAG = SignInActivity.class.getSimpleName();

    @ViewById(R.id.editTextUsername)
    EditText editTextUsername;

    @ViewById(R.id.editTextPassword)
    EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        setRequiredLogin(false);
        disableBackNarrow();
        setFunctionHomeEnable(false);
        initActivity();
    }

    void initActivity() {
        setActionbarTitle(getString(R.string.title_activity_sign_in));

        initViews();

        if (getIntent().getSerializableExtra("create_account_success") != null) {// get from CreateAccount
            // The keyboard stays hidden because login starts right away with the passed user_name
            // and user_pass.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            String un = (String) getIntent().getSerializableExtra("user_name");
            String pw = (String) getIntent().getSerializableExtra("user_pass");
            editTextUsername.setText(un);
            editTextPassword.setText(pw);
            // buttonPerformLogin still validates, so empty extras stop with field errors instead
            // of sending a request.
            buttonPerformLogin();
        }

    }

    void initViews() {

        editTextPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers login, so one press sends one request;
                // the key is consumed only when validation passes, otherwise false lets the field
                // handle it while validate shows the error.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (validate()) {
                        performLogin();
                        return true;
                    }

                }
                return false;
            }
        });
    }

    @Click(R.id.buttonPerformLogin)
    void buttonPerformLogin() {
        if (validate()) {
            performLogin();
        }
    }

    @Click(R.id.textViewForgotPwd)
    void performResetPassword() {
        // Only the username field is checked, because it is the value sent for the reset;
        // showWaiting runs here and resetPassword dismisses it.
        if (validateEmail()) {
            showWaiting();
            resetPassword();
        } else {
            mAlBuilder.setTitle(R.string.forgot_error_title)
                    .setMessage(R.string.forgot_error_msg)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @UiThread
    void resetPwdSuccess() {
        Log.e(TAG, "Reset password success");
        mAlBuilder.setTitle(R.string.reset_pwd_ok_title)
                .setMessage(R.string.reset_pwd_ok_msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @UiThread
    void resetPwdFail() {
        mAlBuilder.setTitle(R.string.reset_pwd_fail_title)
                .setMessage(R.string.reset_pwd_fail_msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Background
    void resetPassword() {
        try {
            Response response = RestService.getRestService().resetPassword(editTextUsername.getText().toString());
            Log.e(TAG, "Response reset password: " + response.getStatus());
            // Any response without a RetrofitError counts as success; its status is only logged.
            resetPwdSuccess();
        } catch (final RetrofitError error) {
            Log.e(TAG, "Reset password fail");
            error.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!hasHandleTimeoutError(error)) {// show reset fail if the error is not Timeout error
                        resetPwdFail();
                    }
                }
            });
        }
        // Runs after both the success and the failure path, closing the indicator opened in
        // performResetPassword.
        dismissWaiting();
    }

    @Background
    void performLogin() {
        // The waiting indicator is shown and dismissed here, around the blocking login call on the
        // background thread.
        showWaiting();
        try {
            Gson gs = new Gson();
            UserLogin u = new UserLogin(editTextUsername.getText().toString(), editTextPassword.getText().toString());
            // The login endpoint takes the credentials as a JSON string built from UserLogin.
            String data = gs.toJson(u);
            ConnectionInterface.LoginResponse response = RestService.getRestService().login(data);
            loginSuccess(response);
        } catch (final RetrofitError error) {
            // The timeout check and the error dialog run on the UI thread; loginFailed shows the
            // parsed server message only when hasHandleTimeoutError returns false.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!hasHandleTimeoutError(error)) {
                        loginFailed(error);
                    }
                }
            });
        }
        dismissWaiting();
    }

    @UiThread
    void loginSuccess(ConnectionInterface.LoginResponse response) {
        // The auth_token stored here is the value every REST call in SearchActivity reads back
        // with L.getString.
        L.storeString(this, "auth_token", response.auth_token);
        L.storeString(this, "user_name", editTextUsername.getText().toString());
        L.storeString(this, "user_id", response.id);
        L.storeString(this, "expires", response.expires);
        L.startActivity(this, MainActivity_.class);
        // finish removes the sign-in screen, so Back from the main screen does not return here.
        finish();
    }

    @UiThread
    void loginFailed(RetrofitError error) {
        L.alert(this, RestService.parseErrorMessage(error));
    }

    boolean validate() {
        // Short-circuits: with both fields empty, only the username gets the error and focus.
        return validateEmail() && validatePassword();
    }

    boolean validateEmail() {
        // Only empty text is rejected; the error reads as the field's hint followed by the
        // error_empty string.
        if (editTextUsername.getText().toString().equals("")) {
            editTextUsername.setError(editTextUsername.getHint() + getString(R.string.error_empty));
            editTextUsername.requestFocus();
            return false;
        } 
        return true;
    }

    boolean validatePassword() {
        if (editTextPassword.getText().toString().equals("")) {
            editTextPassword.setError(editTextPassword.getHint() + getString(R.string.error_empty));
            editTextPassword.requestFocus();
            return false;
        } 
        return true;
    }

    @Override
    public void onBackPressed() {
        // With nothing typed, Back goes to the intro screen; with any text it asks first, and Yes
        // only finishes this screen without opening the intro.
        if (editTextUsername.getText().toString().equals("") && editTextPassword.getText().toString().equals("")) {
            L.startActivity(this, IntroActivity_.class);
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.confirm_cancel))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            SignInActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
