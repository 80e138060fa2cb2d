/*
 * Covers the app's start with no user signed in: the intro screen's two buttons, and the redirect
 * to the intro from a screen that needs a login.
 */
package com.selrovik.foodcare;

import android.content.Intent;

import com.selrovik.foodcare.activity.CreateAccountActivity_;
import com.selrovik.foodcare.activity.IntroActivity_;
import com.selrovik.foodcare.activity.FeedbackActivity_;
import com.selrovik.foodcare.activity.SignInActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the app starts at the intro, which opens sign-in and create-account. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void introOpensSignInAndCreateAccount() {
        IntroActivity_ intro = Robolectric.buildActivity(IntroActivity_.class).setup().get();
        assertTrue(text(intro).contains("Sign In"));
        intro.findViewById(R.id.buttonSignIn).performClick();
        assertEquals(SignInActivity_.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // Choosing sign-in also finishes the intro.
        assertTrue(intro.isFinishing());

        // A fresh intro is built because the first one finished.
        intro = Robolectric.buildActivity(IntroActivity_.class).setup().get();
        intro.findViewById(R.id.buttonCreateAccount).performClick();
        assertEquals(CreateAccountActivity_.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenNeedingLoginSendsUserWithoutTokenToIntro() {
        // No signInNewUser here, so no token is stored and the screen sends the user to the intro
        // as it starts.
        FeedbackActivity_ feedback = Robolectric.buildActivity(FeedbackActivity_.class).setup().get();
        Intent next = shadowOf(feedback).getNextStartedActivity();
        assertEquals(IntroActivity_.class.getName(), next.getComponent().getClassName());
    }
}
