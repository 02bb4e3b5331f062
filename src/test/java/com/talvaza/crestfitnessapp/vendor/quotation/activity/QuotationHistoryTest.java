/*
 * Drives the quotation/PI history screen MQuotationl through Robolectric, opening it the way a
 * home tile does and checking what its three tabs list against a seeded set of bills: two
 * unbooked, three booked and two deleted. Each test signs in fresh, then reads rows through the
 * helpers. awaitCount is the main way to wait: the screen loads asynchronously, so the tests idle
 * until the count label and the refresh spinner both settle. Other tests add bills over Host.post
 * before or after opening the screen, then check paging, pull-to-refresh, search, row actions and
 * tab races.
 */
package com.talvaza.crestfitnessapp.vendor.quotation.activity;

import static com.talvaza.crestfitnessapp.vendor.Views.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;
import com.talvaza.crestfitnessapp.vendor.bill.activity.VBill;
import com.talvaza.crestfitnessapp.vendor.quotation.editquotation.EBill;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The PI history (MQuotationl) as home tile 4 opens it, signed in as asha (user 1, org 1). */
@RunWith(RobolectricTestRunner.class)
public class QuotationHistoryTest {

    /**
     * The application context, used by the offline test to reach the connectivity service.
     */
    Context context;

    /**
     * Runs before every test, so each test begins signed in with the same seeded bills that the
     * expected counts and bill numbers depend on.
     */
    @Before
    public void signIn() {
        Host.start();
        context = ApplicationProvider.getApplicationContext();
        Host.signIn("orgName", "Northwind Fitness Equipment", "topterm_1", "t", "bottomterm_1", "b");
    }

    /**
     * The tile index goes to Views.tapHomeTile; index 3 gives a "Quotation" title and index 4 a
     * "Proforma Invoice (PI)" title, both on MQuotationl. The intent is checked first so a wrong
     * tile fails here rather than building the wrong screen.
     */
    private MQuotationl open(int tile) {
        Intent intent = Views.tapHomeTile(tile);
        assertEquals(MQuotationl.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MQuotationl.class, intent).setup().get();
    }

    /** Opens from tile 4 and waits for the Unbooked tab's two seeded bills. */
    private MQuotationl openLoaded() {
        MQuotationl screen = open(3);
        awaitCount(screen, 2);
        return screen;
    }

    /**
     * Both conditions are needed: the label can already show the expected count while a refresh is
     * still running, and a later response could then replace the list.
     */
    private static void awaitCount(MQuotationl screen, int count) {
        TextView countText = screen.findViewById(R.id.tv_count);
        SwipeRefreshLayout refresh = screen.findViewById(R.id.s_refresh_layout);
        Host.idleUntil(() -> ("Result (" + count + ")").contentEquals(countText.getText()) && !refresh.isRefreshing());
    }

    private static View row(MQuotationl screen, int position) {
        return Views.row(screen.findViewById(R.id.list_rec_view), position);
    }

    /** The bill numbers the list shows, top to bottom. */
    private static List<String> numbers(MQuotationl screen, int id) {
        RecyclerView list = screen.findViewById(id);
        List<String> out = new ArrayList<>();
        // Counts every adapter item, so a paging row still in the list would be read as a bill row
        // too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(text(Views.row(list, i), R.id.quo_hist_line_1));
        }
        return out;
    }

    private static void tab(MQuotationl screen, int id, int count) {
        screen.findViewById(id).performClick();
        awaitCount(screen, count);
    }

    /** Clicks Yes on the confirm dialog the row opened. */
    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * SwipeRefreshLayout offers no public way to fire its listener, so this reads the listener the
     * screen registered from the private mListener field and calls onRefresh, as a finished pull
     * gesture would.
     */
    private static void pull(MQuotationl screen) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.s_refresh_layout))).onRefresh();
    }

    /** Adds an unbooked PI for user 1 through the stand-in's add_bill.php, as EQuotation posts it. */
    private static void addBill(String client) throws Exception {
        // Every added bill is unbooked for user 1 in org 1, so it lands in the Unbooked tab, and
        // the reply's error field must be the string "false".
        assertEquals("false", Host.post("add_bill.php", "status=unbook&u_id=1&org_id=1&cli_name=" + URLEncoder.encode(client, UTF_8)).getString("error"));
    }

    /**
     * Builds the expected delivery date in the default locale; for example, inDays(5) is today
     * plus five days, formatted like 07-Mar-2025.
     */
    private static String inDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("dd-MMM-yyyy").format(day.getTime());
    }

    @Test
    public void titleIsTheTileThatOpenedTheScreen() {
        MQuotationl screen = open(3);
        assertEquals("Quotation", screen.getSupportActionBar().getTitle());
        assertEquals("Quotation", text(screen, R.id.header_title));
        assertEquals("Proforma Invoice (PI)", open(4).getSupportActionBar().getTitle());
    }

    @Test
    public void threeTabsListTheSeededBills() {
        MQuotationl screen = openLoaded();
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_unbooked)).isChecked());
        // Rows come newest first, so 104 sits above 102.
        assertEquals(List.of("104-v1", "102-v1"), numbers(screen, R.id.list_rec_view));
        View bill = row(screen, 1);
        assertEquals("Customer Name : IRON TEMPLE FITNESS", text(bill, R.id.quo_hist_line_2));
        assertEquals("Customer Mobile : 9811100002", text(bill, R.id.quo_hist_line_3));
        assertEquals("Delivery Date : " + inDays(5), text(bill, R.id.quo_hist_line_4));
        // Amounts show thousands separators, so 155341 appears as 155,341.
        assertEquals("PI Items : 2, PI Amount : 155,341", text(bill, R.id.quo_hist_line_5));
        assertEquals("Customer City : Mumbai", text(bill, R.id.quo_hist_line_7));
        assertEquals("Generated By : Asha Verma", text(bill, R.id.quo_hist_line_9));

        tab(screen, R.id.rb_booked, 3);
        assertEquals(List.of("106-v1", "103-v2", "101-v1"), numbers(screen, R.id.list_rec_view));
        assertEquals("PI Items : 3, PI Amount : 59,946", text(row(screen, 1), R.id.quo_hist_line_5));

        tab(screen, R.id.rb_deleted, 2);
        assertEquals(List.of("109-v1", "105-v1"), numbers(screen, R.id.list_rec_view));
        View trashed = row(screen, 0);
        assertEquals("Customer Name : FITZONE STUDIO", text(trashed, R.id.quo_hist_line_2));
        assertEquals("Generated By : Ravi Kumar", text(trashed, R.id.quo_hist_line_9));
        // Deleted rows are dimmed to 0.4 alpha, and all four row actions are hidden on them.
        assertEquals(0.4f, trashed.getAlpha(), 0.001f);
        for (int id : new int[] {R.id.lin_edit, R.id.lin_duplicate, R.id.lin_view, R.id.lin_delete}) {
            assertEquals(View.GONE, trashed.findViewById(id).getVisibility());
        }
    }

    @Test
    public void moreRowsLoadAfterTheFirstFifty() throws Exception {
        for (int i = 1; i <= 50; i++) {
            addBill("Bulk Client " + i);
        }
        MQuotationl screen = open(3);
        awaitCount(screen, 50);
        RecyclerView list = screen.findViewById(R.id.list_rec_view);
        // Scrolling to row 49, the last of the first page, triggers the next-page request; a
        // loading row is appended first, giving 51 items.
        Views.row(list, 49);
        assertEquals("loading row", 51, list.getAdapter().getItemCount());
        // Idles three seconds of main-looper time so the delayed next page can arrive; the oldest
        // seeded bill, 102, then ends up at row 51.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitCount(screen, 52);
        assertEquals("102-v1", text(row(screen, 51), R.id.quo_hist_line_1));
    }

    @Test
    public void aPullWhileTheNextPageWaitsKeepsTheNewListAndPagingGoesOn() throws Exception {
        for (int i = 1; i <= 50; i++) {
            addBill("Bulk Client " + i);
        }
        MQuotationl screen = open(3);
        awaitCount(screen, 50);
        RecyclerView list = screen.findViewById(R.id.list_rec_view);
        Views.row(list, 49);
        assertEquals("loading row", 51, list.getAdapter().getItemCount());
        // The pull happens while the next page is still pending; after three more seconds the
        // count must stay at 50, so the late page may not append to the refreshed list.
        pull(screen);
        awaitCount(screen, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(50, list.getAdapter().getItemCount());

        // Paging must still work after the refresh: scrolling to the end again loads rows 50 and
        // 51, the two seeded bills.
        Views.row(list, 49);
        assertEquals("loading row", 51, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitCount(screen, 52);
        assertEquals("104-v1", text(row(screen, 50), R.id.quo_hist_line_1));
        assertEquals("102-v1", text(row(screen, 51), R.id.quo_hist_line_1));
    }

    @Test
    public void aTabPickedBeforeTheLastListArrivesShowsOnlyItsBills() {
        MQuotationl screen = openLoaded();
        // Booked is clicked without waiting, then Unbooked is picked and loaded; the two seconds
        // of idling give the Booked reply time to arrive, and it must not replace the Unbooked
        // rows.
        screen.findViewById(R.id.rb_booked).performClick();
        tab(screen, R.id.rb_unbooked, 2);
        long end = System.currentTimeMillis() + 2000;
        Host.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(List.of("104-v1", "102-v1"), numbers(screen, R.id.list_rec_view));
    }

    @Test
    public void aBillWithNoAmountShowsNoOtherBillsAmount() throws Exception {
        addBill("Walk-in Gym");
        // The second bill carries quo_total=5000 and is newer, so it is row 0; the first has no
        // amount and must show 0 rather than the 5,000 of the row above it.
        assertEquals("false", Host.post("add_bill.php", "status=unbook&u_id=1&org_id=1&cli_name=Corner&quo_total=5000").getString("error"));
        MQuotationl screen = open(3);
        awaitCount(screen, 4);
        // The regex strips the "PI Items : n, " prefix so only the amount part is compared.
        assertEquals("PI Amount : 5,000", text(row(screen, 0), R.id.quo_hist_line_5).replaceAll(".*, ", ""));
        assertEquals("PI Amount : 0", text(row(screen, 1), R.id.quo_hist_line_5).replaceAll(".*, ", ""));
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        MQuotationl screen = openLoaded();
        addBill("Walk-in Gym");
        pull(screen);
        awaitCount(screen, 3);
        // The new bill comes first, and client names show in upper case.
        assertEquals("Customer Name : WALK-IN GYM", text(row(screen, 0), R.id.quo_hist_line_2));
    }

    @Test
    public void offlineShowsTheNoInternetViewUntilAPullFindsTheNetwork() throws Exception {
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the last pull.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        MQuotationl screen = open(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.internet_not).getVisibility());
        assertEquals("Result (0)", text(screen, R.id.tv_count));

        // A pull while still offline keeps the no-internet view and must stop the spinner rather
        // than leave it running.
        pull(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.internet_not).getVisibility());
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.s_refresh_layout)).isRefreshing());

        shadowOf(network).setActiveNetworkInfo(online);
        pull(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.internet_not).getVisibility());
        awaitCount(screen, 2);
    }

    @Test
    public void searchListsMatchesAfterThePauseAPullRepeatsItAndClearingRestoresTheList() throws Exception {
        MQuotationl screen = openLoaded();
        TextView search = screen.findViewById(R.id.ed_search);
        search.setText("iron");
        // The search progress bar shows at once, while the results appear only after the typing
        // pause, so the test waits on the results list and its count.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pb_search).getVisibility());
        RecyclerView results = screen.findViewById(R.id.src_rec_view);
        Host.idleUntil(() -> results.isShown() && "Result (1)".contentEquals(((TextView) screen.findViewById(R.id.tv_count)).getText()));
        assertEquals(View.GONE, screen.findViewById(R.id.list_rec_view).getVisibility());
        assertEquals(List.of("102-v1"), numbers(screen, R.id.src_rec_view));
        // The search term is saved under searchPI in the pidata preferences.
        assertEquals("iron", screen.getSharedPreferences("pidata", Context.MODE_PRIVATE).getString("searchPI", null));

        addBill("Iron Works Club");
        // A pull while searching repeats the search, so the newly added matching bill joins the
        // results at the top.
        pull(screen);
        awaitCount(screen, 2);
        assertEquals(List.of("114-v1", "102-v1"), numbers(screen, R.id.src_rec_view));

        // Clearing the search empties the field, restores the full list (now three unbooked bills)
        // and sets the saved term to an empty string.
        screen.findViewById(R.id.iv_search).performClick();
        assertEquals("", search.getText().toString());
        Host.idleUntil(() -> screen.findViewById(R.id.list_rec_view).isShown());
        awaitCount(screen, 3);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(List.of("114-v1", "104-v1", "102-v1"), numbers(screen, R.id.list_rec_view));
        assertEquals("", screen.getSharedPreferences("pidata", Context.MODE_PRIVATE).getString("searchPI", null));
    }

    @Test
    public void viewOpensVBillOnTheBill() {
        MQuotationl screen = openLoaded();
        row(screen, 1).findViewById(R.id.lin_view).performClick();
        // The bill id is passed as the string extra billId.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VBill.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("billId"));
    }

    @Test
    public void editStoresTheBillAndOpensEBill() {
        MQuotationl screen = openLoaded();
        row(screen, 1).findViewById(R.id.lin_edit).performClick();
        SharedPreferences piData = screen.getSharedPreferences("pidata", Context.MODE_PRIVATE);
        // Editing saves the bill id under "key" and its tab status "unbook" under "type" in pidata
        // before starting EBill with the same billId.
        assertEquals("102", piData.getString("key", null));
        assertEquals("unbook", piData.getString("type", null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(EBill.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("billId"));
    }

    @Test
    public void duplicatePostsANewUnbookedPiWithTheSameLines() throws Exception {
        MQuotationl screen = openLoaded();
        row(screen, 1).findViewById(R.id.lin_duplicate).performClick();
        // The dialog text names the bill number, and the test asserts it exactly.
        confirm("Do you want to duplicate bill of 102 ?");
        // Waits for the toast because the copy is created asynchronously after Yes.
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PI #114 has been created successfully.", ShadowToast.getTextOfLatestToast());
        awaitCount(screen, 3);
        assertEquals("114-v1", text(row(screen, 0), R.id.quo_hist_line_1));

        // The server-side copy must belong to user 1, must not be in the trash and must have the
        // same lines as bill 102.
        JSONObject copy = Host.get("manage_bill.php?id=114&org_id=1").getJSONObject(0);
        assertEquals("1", copy.getString("u_id"));
        assertEquals("0", copy.getString("trash"));
        assertEquals(Host.lines("102"), Host.lines("114"));
    }

    @Test
    public void deleteMovesTheBillToDeleted() {
        MQuotationl screen = openLoaded();
        row(screen, 0).findViewById(R.id.lin_delete).performClick();
        confirm("Do you want to delete bill of 104 ?");
        // The deleted bill leaves Unbooked at once, and the Deleted tab then lists it after the
        // two seeded trashed bills.
        awaitCount(screen, 1);
        assertEquals(List.of("102-v1"), numbers(screen, R.id.list_rec_view));
        tab(screen, R.id.rb_deleted, 3);
        assertEquals(List.of("109-v1", "105-v1", "104-v1"), numbers(screen, R.id.list_rec_view));
    }

    @Test
    public void restoreAndLongPressSayComingSoon() {
        MQuotationl screen = openLoaded();
        // performLongClick returning true shows the long press was handled, not just ignored.
        assertTrue(row(screen, 0).findViewById(R.id.lin_main).performLongClick());
        assertEquals("Coming Soon", ShadowToast.getTextOfLatestToast());

        tab(screen, R.id.rb_deleted, 2);
        View trashed = row(screen, 0);
        assertEquals("Restore", text(trashed, R.id.tv_view));
        // The toast is reset so that the next check sees the restore click's toast, not the one
        // left by the long press.
        ShadowToast.reset();
        trashed.findViewById(R.id.lin_view).performClick();
        assertEquals("Coming Soon", ShadowToast.getTextOfLatestToast());
        // Restore only shows a toast; nothing is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theDeletedTabOpensAgainWithTheTrash() {
        // The chosen tab outlives the activity: a new instance opens with Deleted checked and
        // lists the trash.
        tab(openLoaded(), R.id.rb_deleted, 2);
        MQuotationl again = open(3);
        assertTrue(((RadioButton) again.findViewById(R.id.rb_deleted)).isChecked());
        awaitCount(again, 2);
        assertEquals(List.of("109-v1", "105-v1"), numbers(again, R.id.list_rec_view));
    }
}
