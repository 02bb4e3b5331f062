/*
 * Robolectric tests of the launch path. The splash clears pidata, waits, and then opens Home only
 * for a session logged in today; otherwise it opens onboarding and drops a session from another
 * day. splashRoute launches the app, checks the splash's side effects and returns the intent it
 * started. session() must run before it to plant the preferences. The onboarding test then steps
 * its three-page pager with Next, and checks that both Get Started and Skip lead to login and
 * finish.
 */
package com.talvaza.crestfitnessapp.vendor.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    private static String today() {
        // dd-MMM-yyyy in the default locale, the form the tests expect the session's uLDate to
        // hold.
        return new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
    }

    private Intent splashRoute() {
        Activity splash = Host.launch();
        assertTrue(splash instanceof appSplash);
        // session() puts an entry in pidata, so an empty pidata shows the splash cleared it.
        assertEquals("pidata is cleared", 0, splash.getSharedPreferences("pidata", Context.MODE_PRIVATE).getAll().size());
        // Four seconds of main-looper time lets the splash's delayed routing run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private void session(String uId, String date) {
        Context context = ApplicationProvider.getApplicationContext();
        // An entry that the splash is expected to clear.
        context.getSharedPreferences("pidata", Context.MODE_PRIVATE).edit().putString("key", "1").commit();
        context.getSharedPreferences("teraSession", Context.MODE_PRIVATE).edit()
                .putString("uId", uId).putString("uLDate", date).commit();
    }

    @Test
    public void splashWithoutSessionOpensOnboarding() {
        Intent next = splashRoute();
        assertEquals(onBoardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashWithTodaysSessionOpensHome() {
        session("7", today());
        Intent next = splashRoute();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashClearsASessionFromAnotherDay() {
        // A past day makes the session stale, so uId is removed and onboarding opens.
        session("7", "01-Jan-2020");
        Intent next = splashRoute();
        assertEquals(onBoardingActivity.class.getName(), next.getComponent().getClassName());
        Context context = ApplicationProvider.getApplicationContext();
        assertNull(context.getSharedPreferences("teraSession", Context.MODE_PRIVATE).getString("uId", null));
    }

    @Test
    public void onboardingNextSkipAndGetStarted() {
        onBoardingActivity onboarding = Robolectric.buildActivity(onBoardingActivity.class).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.slider);
        Button next = onboarding.findViewById(R.id.next_btn);
        Button getStarted = onboarding.findViewById(R.id.get_started_btn);
        assertEquals(3, pager.getAdapter().getCount());
        // Get Started stays hidden until the last of the three pages.
        assertEquals(View.INVISIBLE, getStarted.getVisibility());

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        // On the last page the buttons swap: Get Started shows and Next hides.
        assertEquals(View.INVISIBLE, next.getVisibility());

        getStarted.performClick();
        assertEquals(appLogin.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());

        // A fresh activity, so that Skip is tested from the first page.
        onBoardingActivity skipped = Robolectric.buildActivity(onBoardingActivity.class).setup().get();
        skipped.findViewById(R.id.skip_btn).performClick();
        assertEquals(appLogin.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(skipped.isFinishing());
    }
}
