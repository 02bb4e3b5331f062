/*
 * Checks the home screen for a signed-in session, whose prefs signIn returns and every test reads
 * back. It covers both ways the organisation reaches the screen: fetched and then cached, or read
 * from cached prefs alone. It also checks the tiles that only show a toast, and the logout dialog.
 * That dialog's negative button keeps the session, while the positive one clears it and returns to
 * login.
 */
package com.talvaza.crestfitnessapp.vendor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;
import com.talvaza.crestfitnessapp.vendor.window.appLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The session prefs that Host.signIn returns; tests seed keys here and read back what the
     * screen stored.
     */
    SharedPreferences session;

    @Before
    public void signIn() {
        Host.start();
        // Every test starts with orgId 2 in the session; the cached and logout tests add more
        // keys.
        session = Host.signIn("orgId", "2");
    }

    private HomeActivity open() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void homeFetchesAndCachesTheOrganisationAndShowsSliderAndMenu() {
        HomeActivity home = open();
        TextView title = home.findViewById(R.id.tv_title);
        // The title fills asynchronously. The terms are then awaited on their own, so the cache
        // checks do not run before they are written.
        Host.idleUntil(() -> title.getText().length() > 0);
        assertEquals("Harbour Gym Supplies", title.getText().toString());
        Host.idleUntil(() -> !session.getString("bottomterm_1", "").isEmpty());
        assertEquals("Harbour Gym Supplies", session.getString("orgName", ""));
        assertEquals("harbour-logo.png", session.getString("orgLogo", ""));
        assertEquals("Delivery within 7 days.", session.getString("bottomterm_1", ""));
        assertEquals("V1.0.1", ((TextView) home.findViewById(R.id.tvVersion)).getText().toString());
        SliderLayout slider = home.findViewById(R.id.top_slider);
        // The pager indicator holds one child per slide, so four slides.
        assertEquals(4, slider.getPagerIndicator().getChildCount());
        RecyclerView menu = home.findViewById(R.id.rv_home);
        // Six tiles; row 0 is laid out through Views.row before its label is read.
        assertEquals(6, menu.getAdapter().getItemCount());
        assertEquals("Product Catalogue", Views.text(Views.row(menu, 0), R.id.tvMenu));
    }

    @Test
    public void aCachedOrganisationIsShownWithoutFetching() {
        // With orgName and both terms present, the screen takes its cached path; commit writes
        // them before the activity is built.
        session.edit().putString("orgName", "Cached Org").putString("topterm_1", "t").putString("bottomterm_1", "b").commit();
        HomeActivity home = open();
        // A full second of looper time lets any posted work run, so an unchanged title and orgName
        // show that nothing overwrote the cache.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("Cached Org", ((TextView) home.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Cached Org", session.getString("orgName", ""));
    }

    @Test
    public void tilesWithoutAScreenSayComingSoon() {
        HomeActivity home = open();
        RecyclerView menu = home.findViewById(R.id.rv_home);
        Views.tap(menu, 1);
        assertEquals("Coming Soon", ShadowToast.getTextOfLatestToast());
        // Reset, so the second check cannot pass on the first toast.
        ShadowToast.reset();
        Views.tap(menu, 5);
        assertEquals("Coming Soon", ShadowToast.getTextOfLatestToast());
        // Neither tile starts a screen.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndOpensLogin() {
        // Cached terms, as in aCachedOrganisationIsShownWithoutFetching, let home open on its
        // cached path.
        session.edit().putString("topterm_1", "t").putString("bottomterm_1", "b").commit();
        HomeActivity home = open();
        // pidata is seeded so its clearing by logout can be seen.
        home.getSharedPreferences("pidata", Context.MODE_PRIVATE).edit().putString("key", "5").commit();
        home.findViewById(R.id.ivLogout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative dismisses the dialog and leaves the session, checked through uId.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("1", session.getString("uId", ""));

        home.findViewById(R.id.ivLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.getAll().isEmpty());
        assertTrue(home.getSharedPreferences("pidata", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(home.isFinishing());
        assertEquals(appLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
