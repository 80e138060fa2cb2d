/*
 * Shows the intro screen with buttons that lead to sign-in or account creation.
 */
package com.selrovik.foodcare.activity;

import android.os.Bundle;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;

import net.louislam.android.L;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity
public class IntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Tells the base class this screen can be shown without a login.
        setRequiredLogin(false);
    }

    @Click(R.id.buttonSignIn)
    void buttonSignIn() {
        L.startActivity(this, SignInActivity_.class);
        // Finishing removes the intro from the stack, so back from the next screen does not return
        // here.
        finish();
    }

    @Click(R.id.buttonCreateAccount)
    void buttonCreateAccount() {
        L.startActivity(this, CreateAccountActivity_.class);
        finish();
    }
}
