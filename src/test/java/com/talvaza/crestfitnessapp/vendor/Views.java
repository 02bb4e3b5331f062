/*
 * Static helpers the screen tests combine to drive real activities under Robolectric. Each builds
 * or clicks something, runs the main looper so posted work lands, then reads the next started
 * intent, a shown popup or a view's text. row underlies the list helpers, because rows exist only
 * after the list has been measured and laid out. The cart helpers read the app's own item store,
 * so tests see what the app saved.
 */
package com.talvaza.crestfitnessapp.vendor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.talvaza.crestfitnessapp.vendor.activity.HomeActivity;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.EQuotation;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.MQuotationl;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.order.Product;
import app.store.ItemStore;

/** Steps shared by the screen tests: opening screens as the app does, and reading what they show. */
public final class Views {

    private Views() {
    }

    /** Opens the home screen and taps a tile: the intent it started. */
    public static Intent tapHomeTile(int position) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Position counts tiles from 0 in the home grid's adapter.
        return tapRow(home, home.findViewById(R.id.rv_home), position);
    }

    /** The history screen's add button, followed to the new-PI screen. */
    public static EQuotation openNewPi() {
        MQuotationl history = Robolectric.buildActivity(MQuotationl.class).setup().get();
        // lv_edit opens a new PI; the intent it starts must target the new-PI screen, or the test
        // fails before that screen is built.
        history.findViewById(R.id.lv_edit).performClick();
        Intent started = shadowOf(history).getNextStartedActivity();
        assertEquals(EQuotation.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EQuotation.class, started).setup().get();
    }

    /** Taps "choose customer" until the client list has loaded and its popup shows: the popup's content. */
    public static View openClientList(Activity screen) {
        // The client list loads in the background. Each round taps again and runs 100 ms of looper
        // time, and the loop ends once the latest popup is showing.
        Host.idleUntil(() -> {
            screen.findViewById(R.id.choose_customer).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            PopupWindow shown = latestPopup();
            return shown != null && shown.isShowing();
        });
        // A further 500 ms of looper time runs work posted after the popup appeared, before its
        // content is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return latestPopup().getContentView();
    }

    /** Scrolls the list to position, lays it out and returns that row. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Idling applies the pending scroll before the layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        // Lists are not laid out by themselves here, so a fixed 1080 by 4000 px pass binds the
        // rows in view. A position outside that pass has no holder, and the lookup below then
        // throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the row at position. */
    public static void tap(RecyclerView list, int position) {
        row(list, position).performClick();
        // Idling runs whatever the click posted, such as a toast or a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at position and returns the intent it started. */
    public static Intent tapRow(Activity activity, RecyclerView list, int position) {
        tap(list, position);
        // Null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The cart's lines as the app's store holds them. */
    public static List<Product> cart() {
        // A new ItemStore on each call, reading through the application context.
        return new ItemStore().loadItems(ApplicationProvider.getApplicationContext());
    }

    /** The ids of the cart's lines, in order. */
    public static String cartIds() {
        StringBuilder ids = new StringBuilder();
        for (Product line : cart()) {
            // Ids are appended with no separator: lines with ids 3, 1 and 2 give "312", which lets
            // tests compare order as one string.
            ids.append(line.getId());
        }
        return ids.toString();
    }

    public static PopupWindow latestPopup() {
        // The latest popup Robolectric recorded for the application, whichever screen showed it.
        return shadowOf((Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow();
    }

    /** The callback of the ItemTouchHelper attached to the list. */
    public static ItemTouchHelper.Callback callbackOf(RecyclerView list) throws Exception {
        // An attached ItemTouchHelper is itself an item decoration. The last decoration is taken
        // as the helper and its private callback read by reflection, so the helper must be the
        // list's last decoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(list.getItemDecorationCount() - 1));
    }
}
