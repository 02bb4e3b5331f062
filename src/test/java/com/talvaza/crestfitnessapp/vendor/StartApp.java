package com.talvaza.crestfitnessapp.vendor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talvaza.crestfitnessapp.vendor.window.appLogin;
import com.talvaza.crestfitnessapp.vendor.window.onBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start command (README): Robolectric stands in for the device. It starts the
 * launcher activity that the manifest names, waits out the splash, and follows the start path
 * through onboarding's Skip to the login screen, printing each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity splash = Host.launch();
        System.out.println("started " + splash.getClass().getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(onBoardingActivity.class.getName(), next.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(onBoardingActivity.class, next).setup().get();
        System.out.println("reached " + onboarding.getClass().getName());
        onboarding.findViewById(R.id.skip_btn).performClick();
        next = shadowOf(onboarding).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(appLogin.class, next).setup().get();
        System.out.println("reached " + login.getClass().getName());
    }
}
