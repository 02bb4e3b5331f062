/*
 * Robolectric tests for the appLogin screen against the backend. Before each test, the activity is
 * built and the test waits until the organisation spinner has loaded entries beyond its
 * placeholder. enter() fills the form, taps login and drains the main looper. The tests then read
 * the outcome from the session preferences, the next started activity, toasts, dialog messages or
 * snackbar text. The button's checks run in a fixed order: network, then organisation, then the
 * two fields.
 */
package com.talvaza.crestfitnessapp.vendor.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    appLogin login;
    Spinner organisations;

    @Before
    public void openLogin() {
        Host.start();
        login = Robolectric.buildActivity(appLogin.class).setup().get();
        organisations = login.findViewById(R.id.spOrg);
        // A count above 1 means at least one organisation has arrived after the placeholder at
        // position 0.
        Host.idleUntil(() -> organisations.getCount() > 1);
    }

    private void enter(int org, String user, String password) {
        // Position 0 is the "Select Organisation" placeholder, so enter(0, ...) leaves no
        // organisation chosen.
        organisations.setSelection(org);
        ((EditText) login.findViewById(R.id.lgn_user_id)).setText(user);
        ((EditText) login.findViewById(R.id.lgn_user_pwd)).setText(password);
        // Runs the spinner's posted selection callback and the text changes before the click
        // handler reads them.
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // android.R.id.message is the message view of a standard AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private boolean snackbarShows(String text) {
        return Host.findText(login.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void organisationsAreListedAfterThePlaceholder() {
        assertEquals("Select Organisation", organisations.getItemAtPosition(0).toString());
        assertEquals("Northwind Fitness Equipment", organisations.getItemAtPosition(1).toString());
        assertEquals("Harbour Gym Supplies", organisations.getItemAtPosition(2).toString());
    }

    @Test
    public void loginStoresTheSessionAndOpensHome() {
        enter(1, "asha", "asha123");
        // The login reply is asynchronous, so the test waits until the screen finishes.
        Host.idleUntil(login::isFinishing);
        SharedPreferences session = login.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        assertEquals("1", session.getString("uId", ""));
        assertEquals("Asha Verma", session.getString("uName", ""));
        assertEquals("1", session.getString("orgId", ""));
        assertFalse(session.getString("uMobile", "").isEmpty());
        // uLDate is the day the splash compares with today (see StartPathTest), so only its
        // presence is checked here.
        assertFalse(session.getString("uLDate", "").isEmpty());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        enter(1, "asha", "wrong");
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void theButtonChecksNetworkThenOrganisationThenFields() {
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the button stops at its first check. The original info is kept so
        // the same test can restore it.
        shadowOf(cm).setActiveNetworkInfo(null);
        enter(1, "asha", "asha123");
        assertEquals(login.getString(R.string.internet_unavailable), dialogMessage());
        // Dismissed so the later lookups do not find this dialog again.
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(cm).setActiveNetworkInfo(online);
        enter(0, "asha", "asha123");
        assertTrue(snackbarShows("Please select an organisation"));
        // A whitespace-only password counts as blank.
        enter(1, "asha", "  ");
        assertTrue(snackbarShows("User Id Or Password Field is Blank."));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aConnectionFailureShowsTheConnectionDialog() {
        String backend = System.getProperty("backend.url");
        // Nothing listens on loopback port 1, so the connection is refused. The finally block
        // restores the URL for later tests.
        System.setProperty("backend.url", "http://127.0.0.1:1");
        try {
            enter(1, "asha", "asha123");
            Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && dialogMessage().equals(login.getString(R.string.conn_data)));
        } finally {
            System.setProperty("backend.url", backend);
        }
    }

    @Test
    public void iconsSwitchPasswordVisibilityAndBackExits() {
        EditText password = login.findViewById(R.id.lgn_user_pwd);
        View show = login.findViewById(R.id.showimg), hide = login.findViewById(R.id.hideimg);
        hide.performClick();
        // Hiding the mask switches to plain text, and the other icon appears.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        assertEquals(View.VISIBLE, show.getVisibility());
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(View.VISIBLE, hide.getVisibility());

        // Back starts ExitActivity rather than only finishing.
        login.onBackPressed();
        assertEquals(ExitActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
