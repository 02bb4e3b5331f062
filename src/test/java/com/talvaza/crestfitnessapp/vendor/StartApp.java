/*
 * A runnable walk through the app's launch path that prints each screen it reaches. Robolectric
 * starts no activity from an intent on its own, so start builds each next screen from the intent
 * the previous one started: splash, then onboarding, then login. Logging in runs only when the
 * user property is set. It reads the organisation position, user and password from system
 * properties and prints the message or home title that follows.
 */
package com.talvaza.crestfitnessapp.vendor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvaza.crestfitnessapp.vendor.activity.HomeActivity;
import com.talvaza.crestfitnessapp.vendor.window.appLogin;
import com.talvaza.crestfitnessapp.vendor.window.onBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The app's start command (README): Robolectric stands in for the device. It starts the
 * launcher activity that the manifest names, waits out the splash, and follows the start path
 * through onboarding's Skip to the login screen, printing each screen it reaches. Given -Duser
 * and -Dpassword (and -Dorg, the organisation's place in the list, 1 by default), it then logs in
 * as a user would and prints what follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.start();
        Activity splash = Host.launch();
        System.out.println("started " + splash.getClass().getName());
        // Four seconds of main-looper time let the splash's delayed step start the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash must lead to onboarding; any other screen fails here, before Skip is tried.
        assertEquals(onBoardingActivity.class.getName(), next.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(onBoardingActivity.class, next).setup().get();
        System.out.println("reached " + onboarding.getClass().getName());
        // Skip's intent is passed straight to the login screen's builder without checking its
        // target.
        onboarding.findViewById(R.id.skip_btn).performClick();
        next = shadowOf(onboarding).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(appLogin.class, next).setup().get();
        System.out.println("reached " + login.getClass().getName());
        // Without -Duser the walk ends at the login screen.
        if (System.getProperty("user") != null) {
            logIn(login);
        }
    }

    private static void logIn(Activity login) {
        Spinner organisations = login.findViewById(R.id.spOrg);
        // The organisation list fills asynchronously, so selection waits until the list holds more
        // than one entry.
        Host.idleUntil(() -> organisations.getCount() > 1);
        // -Dorg is a list position, 1 by default; a value that is not a number throws
        // NumberFormatException here.
        organisations.setSelection(Integer.parseInt(System.getProperty("org", "1")));
        ((EditText) login.findViewById(R.id.lgn_user_id)).setText(System.getProperty("user"));
        ((EditText) login.findViewById(R.id.lgn_user_pwd)).setText(System.getProperty("password", ""));
        // Idling runs the callbacks posted by the selection and the text changes before the login
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("logging in to " + organisations.getSelectedItem() + " as " + System.getProperty("user"));
        login.findViewById(R.id.login_btn).performClick();
        // Login either finishes this screen or shows a message, whichever comes first; the
        // finishing check then tells the two apart.
        Host.idleUntil(() -> login.isFinishing() || answer(login) != null);
        if (!login.isFinishing()) {
            System.out.println("login refused: " + answer(login));
            return;
        }
        // Home is built from the intent the login screen started.
        Activity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        TextView title = home.findViewById(R.id.tv_title);
        // The title fills once the organisation has arrived, so the printed line includes it.
        Host.idleUntil(() -> title.getText().length() > 0);
        System.out.println("reached " + home.getClass().getName() + ": " + title.getText());
    }

    /** What the login screen said: the snackbar it shows, or its latest toast. */
    private static String answer(Activity login) {
        TextView snackbar = login.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // A snackbar is found through its text view in the decor view. Without one, the latest
        // toast text is used, which is null if no toast was shown.
        return snackbar != null ? snackbar.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
