/*
 * Robolectric tests for the new-PI screen run against the test server Host starts. They cover
 * loading the catalogue and letterhead, filling the cart from the product popup, editing, swiping,
 * rearranging and totalling lines, and saving, continuing or booking the bill. Every test starts
 * from open(), which waits until the first page of 50 products and the letterhead text are in.
 * Cart state is read back through Views.cart and cartIds, and saved bills through Host.get and
 * Host.lines, whose expected strings give product id, quantity and price per line. A right swipe
 * hands a line to SelectProductActivity for request 720, and the tests feed its result back to the
 * screen by hand.
 */
package com.talvaza.crestfitnessapp.vendor.quotation.activity;

import static com.talvaza.crestfitnessapp.vendor.Views.cart;
import static com.talvaza.crestfitnessapp.vendor.Views.cartIds;
import static com.talvaza.crestfitnessapp.vendor.Views.latestPopup;
import static com.talvaza.crestfitnessapp.vendor.Views.row;
import static com.talvaza.crestfitnessapp.vendor.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.suke.widget.SwitchButton;
import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;
import com.talvaza.crestfitnessapp.vendor.bill.activity.VBill;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.order.Product;
import app.selectproduct.SelectProductActivity;
import app.store.ItemStore;

/** The new-PI screen, opened as MQuotationl's add button opens it, and the Update Item screen its right swipe opens. */
@RunWith(RobolectricTestRunner.class)
public class EQuotationTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Formatted as the screen shows dates, to compare with the bill and delivery date fields.
     */
    private final String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    /**
     * Every helper acts on this field, so the camera test points it at a second instance it builds
     * itself.
     */
    private EQuotation screen;

    @Before
    public void open() {
        Host.start();
        Host.signIn();
        context.getSharedPreferences("Quotation", Context.MODE_PRIVATE).edit().putString("quotation", "Quotation").commit();
        screen = Views.openNewPi();
        // Products and letterhead load separately, so the wait covers both before any test touches
        // the popup or header.
        Host.idleUntil(() -> screen.productList.size() == 50 && text(screen, R.id.com_detals_line_1).length() > 0);
    }

    /**
     * Advances the main looper's clock by a fixed time and runs whatever falls due. Host.idleUntil
     * is used instead where a condition marks the end.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View cartRow(int position) {
        return row(screen.findViewById(R.id.recycler_view), position);
    }

    private void swipe(int position, int direction) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Fetched only so the row exists before its holder is looked up; RecyclerView returns null
        // for a position that has no laid-out holder.
        cartRow(position);
        // Calls the list's swipe callback directly instead of dragging; the tests below expect
        // LEFT to delete a line and RIGHT to open Select Product.
        Views.callbackOf(list).onSwiped(list.findViewHolderForAdapterPosition(position), direction);
        idle(100);
    }

    /** The client as the client popup hands it over. */
    private void pickClient() {
        // Passes the values the client popup would hand over, straight to the screen's callback.
        screen.onClientAction("1", "Pulse Gym", "Pune", "5 MG Road, Camp", "pulse@gym.example", "9811100001", "selected");
    }

    /** Taps Save and returns the message of the full-screen alert it shows. */
    private String save() {
        // Remembers the current popup so the wait ends on the new alert and not on one already
        // showing.
        PopupWindow before = latestPopup();
        screen.findViewById(R.id.bttn_save).performClick();
        Host.idleUntil(() -> latestPopup() != before && latestPopup().getContentView().findViewById(R.id.tv_msg) != null);
        return text(latestPopup().getContentView(), R.id.tv_msg);
    }

    /**
     * Joins the seven totals in screen order (subtotal, discount, packing, insurance, taxable,
     * tax, total), the same order shown() is given.
     */
    private String totals() {
        return String.join(" ", text(screen, R.id.subtotal_price), text(screen, R.id.discount_price), text(screen, R.id.packing_price),
                text(screen, R.id.insurance_price), text(screen, R.id.taxable_price), text(screen, R.id.tax_price), text(screen, R.id.total_price));
    }

    /**
     * Formats amounts as the screen shows money: rounded to a whole number with US grouping, so
     * shown(1172.5, 67000) gives "1,173 67,000" because Math.round takes halves up.
     */
    private static String shown(double... amounts) {
        StringBuilder out = new StringBuilder();
        for (double amount : amounts) {
            out.append(out.length() == 0 ? "" : " ").append(String.format(Locale.US, "%,d", Math.round(amount)));
        }
        return out.toString();
    }

    private static JSONObject bill(String id) throws Exception {
        // Takes the first record of the manage_bill reply for organisation 1; absent bills are
        // checked through an empty reply length instead.
        return Host.get("manage_bill.php?id=" + id + "&org_id=1").getJSONObject(0);
    }

    /**
     * The toggle turns on stock mode, in which the tests see quantities held to a limit. The idle
     * lets the reload the toggle starts run; the merge test relies on that reload.
     */
    private void stockMode() {
        ((SwitchButton) screen.findViewById(R.id.stock_status)).toggle();
        idle(1000);
    }

    /** Opens the product popup and returns its content. */
    private View productPopup() {
        screen.findViewById(R.id.add_item).performClick();
        idle(200);
        return latestPopup().getContentView();
    }

    /** Taps + on popup rows (position, times) pairs, then closes the popup. */
    private void addProducts(int... positionsAndTaps) {
        View popup = productPopup();
        RecyclerView list = popup.findViewById(R.id.all_recycler_view);
        // Reads the varargs as pairs, so addProducts(0, 3, 2, 2) taps row 0 three times, then row
        // 2 twice. The tests expect one fewer than the taps as each quantity, so two taps save as
        // quantity 1.
        for (int i = 0; i < positionsAndTaps.length; i += 2) {
            for (int t = 0; t < positionsAndTaps[i + 1]; t++) {
                row(list, positionsAndTaps[i]).findViewById(R.id.item_inc_quantity).performClick();
            }
        }
        // Cart list rows appear only after the popup closes, though Views.cart already holds the
        // picks while it is open.
        latestPopup().dismiss();
        idle(100);
    }

    @Test
    public void openingLoadsTheCatalogueAndTheFirstOrganisation() {
        assertEquals("Northwind Fitness Equipment", text(screen, R.id.com_detals_line_1));
        assertEquals("Gst No.: 27ABCDE1234F1Z5", text(screen, R.id.com_detals_line_2));
        assertEquals("P : 020-2680-1100, 9876543210", text(screen, R.id.com_detals_line_5));
        assertEquals("Contact Person : Anil Deshpande", text(screen, R.id.com_detals_line_9));
        // The number shown before saving is the one the saved bill gets, as the save test's "PI
        // #114" message confirms.
        assertEquals("114", text(screen, R.id.bl_sr_num));
        assertEquals(today, text(screen, R.id.bl_date));
        assertEquals(today, text(screen, R.id.del_date));
        // Terms arrive after the header, so the test waits for the last bottom term before reading
        // the first top term.
        Host.idleUntil(() -> context.getSharedPreferences("teraSession", 0).getString("bottomterm_10", "").length() > 0);
        assertEquals("Thank you for your enquiry.", context.getSharedPreferences("teraSession", 0).getString("topterm_1", ""));
        assertEquals("E. & O.E.", context.getSharedPreferences("teraSession", 0).getString("bottomterm_10", ""));

        View popup = productPopup();
        // The first page holds 50 products, the count open() waited for.
        assertEquals("Result (50)", text(popup, R.id.tv_count));
        assertEquals("Motorised Treadmill", text(row(popup.findViewById(R.id.all_recycler_view), 0), R.id.item_title));
        latestPopup().dismiss();
    }

    @Test
    public void productPopupInStockModeAddsWithinTheStockAndClosingFillsTheCart() {
        stockMode();
        View popup = productPopup();
        RecyclerView list = popup.findViewById(R.id.all_recycler_view);
        View treadmill = row(list, 0);
        // Four taps give only 2, and a long press changes nothing, so the treadmill's limit here
        // is 2.
        for (int i = 0; i < 4; i++) {
            treadmill.findViewById(R.id.item_inc_quantity).performClick();
        }
        assertEquals("2", text(treadmill, R.id.item_dis_quantity));
        treadmill.findViewById(R.id.item_inc_quantity).performLongClick();
        assertEquals("2", text(treadmill, R.id.item_dis_quantity));
        treadmill.findViewById(R.id.item_dec_quantity).performClick();
        assertEquals("1", text(treadmill, R.id.item_dis_quantity));

        // On the spin bike a tap and two long presses reach 10, so a long press moves by more than
        // one where there is room.
        View spinBike = row(list, 2);
        spinBike.findViewById(R.id.item_inc_quantity).performClick();
        spinBike.findViewById(R.id.item_inc_quantity).performLongClick();
        spinBike.findViewById(R.id.item_inc_quantity).performLongClick();
        assertEquals("10", text(spinBike, R.id.item_dis_quantity));
        assertEquals("1", cart().get(0).getStock());
        assertEquals("10", cart().get(1).getStock());

        latestPopup().dismiss();
        idle(100);
        assertEquals("Motorised Treadmill (TM100Pro)", text(cartRow(0), R.id.item_title));
        assertEquals("10", text(cartRow(1), R.id.item_dis_quantity));
        // 1 × 85000 + 10 × 28000 = 365,000.
        assertEquals("365,000", text(screen, R.id.subtotal_price));
    }

    @Test
    public void productPopupSearchesByKeywordAndLoadsTheNextPage() {
        View popup = productPopup();
        RecyclerView all = popup.findViewById(R.id.all_recycler_view);
        // Row 49 is the last of the first page; scrolling past it is what the test expects to load
        // ten more, read back as "Result (60)".
        row(all, 49);
        all.scrollBy(0, 200);
        idle(6000);
        Host.idleUntil(() -> text(popup, R.id.tv_count).equals("Result (60)"));
        assertEquals("Gym Mat Studio", text(row(all, 59), R.id.item_title));

        ((EditText) popup.findViewById(R.id.search_item)).setText("treadmill");
        RecyclerView found = popup.findViewById(R.id.filt_recycler_view);
        Host.idleUntil(() -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
        assertEquals("Result (" + found.getAdapter().getItemCount() + ")", text(popup, R.id.tv_count));
        for (int i = 0; i < found.getAdapter().getItemCount(); i++) {
            assertTrue(text(row(found, i), R.id.item_title).contains("Treadmill"));
        }
    }

    @Test
    public void cartLinesTakeQuantityPriceAndALineDateAndShowTheirHistory() {
        stockMode();
        // In stock mode this gives the treadmill at its limit of 2 and the spin bike at 1.
        addProducts(0, 3, 2, 2);
        cartRow(1).findViewById(R.id.item_inc_quantity).performClick();
        assertEquals("2", cart().get(1).getStock());
        // After +1 on the spin bike: 2 × 85000 + 2 × 28000 = 226,000.
        assertEquals("226,000", text(screen, R.id.subtotal_price));
        cartRow(1).findViewById(R.id.item_dec_quantity).performClick();
        ((EditText) cartRow(1).findViewById(R.id.ed_qty)).setText("5");
        ((EditText) cartRow(1).findViewById(R.id.ed_price)).setText("27000");
        // Typed quantity and price reach the Product at once: 5 × 27000 = 135,000 for the line,
        // plus 170,000 gives 305,000.
        assertEquals("5", cart().get(1).getStock());
        assertEquals("27000", cart().get(1).getSellingPrice());
        assertEquals("135,000", text(cartRow(1), R.id.tv_amount));
        assertEquals("305,000", text(screen, R.id.subtotal_price));
        // The first line's image pager is expected to hold three pages.
        assertEquals(3, ((ViewPager) cartRow(0).findViewById(R.id.viewPager)).getAdapter().getCount());

        // The picker opens six days ahead; accepting it gives the line a next stock of 6 on that
        // date, shown as dd-MMM-yyyy followed by the quantity.
        LocalDate arrival = LocalDate.now().plusDays(6);
        cartRow(0).findViewById(R.id.lin_nxt_stock).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(arrival.getDayOfMonth(), picker.getDatePicker().getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "6".equals(cart().get(0).getCurrentStock()));
        idle(100);
        assertEquals(arrival.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), cart().get(0).getCurrentDate());
        assertEquals(arrival.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy")) + " : 6", text(cartRow(0), R.id.item_cur_stock));

        // A long press on a line opens a sheet listing three past sales of that product, titled
        // with its name and model.
        cartRow(1).findViewById(R.id.lin_main).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView history = sheet.findViewById(R.id.recycler_view);
        Host.idleUntil(() -> history.getAdapter() != null);
        assertEquals(3, history.getAdapter().getItemCount());
        assertEquals("Spin Bike (SP120)", ((TextView) sheet.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void leftSwipeDeletesTheLineWithUndoAndTheRowsThatMoveKeepTheirEdits() throws Exception {
        // Gives lines for products 1, 3 and 4 at one each, priced 85000, 28000 and 56000.
        addProducts(0, 2, 2, 2, 3, 2);
        swipe(1, ItemTouchHelper.LEFT);
        assertEquals("14", cartIds());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // With product 3 gone: 85000 + 56000 = 141,000.
        assertEquals("141,000", text(screen, R.id.subtotal_price));
        // The line that moved up to row 1 is edited: 2 × 56000 brings the subtotal to 197,000.
        cartRow(1).findViewById(R.id.item_inc_quantity).performClick();
        assertEquals("2", cart().get(1).getStock());
        assertEquals("197,000", text(screen, R.id.subtotal_price));

        idle(500);
        // UNDO is found by its text in the window after a pause. Product 3 returns to the middle
        // and product 4 keeps its quantity 2: 85000 + 28000 + 112000 = 225,000.
        Host.findText(screen.getWindow().getDecorView(), "UNDO").performClick();
        idle(100);
        assertEquals("134", cartIds());
        assertEquals("225,000", text(screen, R.id.subtotal_price));
        // Now product 4 sits at row 2 again; quantity 3 at 50000 gives 85000 + 28000 + 150000 =
        // 263,000.
        cartRow(2).findViewById(R.id.item_dec_quantity).performClick();
        ((EditText) cartRow(2).findViewById(R.id.ed_qty)).setText("3");
        ((EditText) cartRow(2).findViewById(R.id.ed_price)).setText("50000");
        assertEquals("263,000", text(screen, R.id.subtotal_price));
        pickClient();
        save();
        // The save stores the edited quantity and price, not those the line was added with.
        assertEquals("1:1@85000 3:1@28000 4:3@50000", Host.lines("114"));
    }

    /** Adds two lines and swipes the second right: the "Update Item" screen it starts for request 720. */
    private SelectProductActivity selectProduct() throws Exception {
        addProducts(0, 3, 2, 2);
        swipe(1, ItemTouchHelper.RIGHT);
        // Peeking leaves the started intent queued, so the tests can still take it with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
        assertEquals(720, started.requestCode);
        return Robolectric.buildActivity(SelectProductActivity.class, started.intent).setup().get();
    }

    @Test
    public void rightSwipeOpensSelectProductAndTheLineIsReplacedOnReturn() throws Exception {
        SelectProductActivity select = selectProduct();
        // The intent carries the line's position, price, quantity and ISO date, plus the whole
        // first page of 50 products as a serialized list.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("1", started.getStringExtra("mPos"));
        assertEquals("28000", started.getStringExtra("mPrice"));
        assertEquals("1", started.getStringExtra("mQty"));
        assertEquals(LocalDate.now().toString(), started.getStringExtra("mDate"));
        assertEquals(50, ((List<?>) started.getSerializableExtra("mPrd")).size());

        RecyclerView all = select.findViewById(R.id.all_recycler_view);
        assertEquals("Result (50)", text(select, R.id.tv_count));
        // Products already in the cart show "Added". Tapping row 3 moves the mark off the spin
        // bike, the line being replaced, so the line gets exactly one replacement.
        assertEquals("Added", text(row(all, 0), R.id.item_dis_quantity));
        assertEquals("Added", text(row(all, 2), R.id.item_dis_quantity));
        assertEquals("Add", text(row(all, 3), R.id.item_dis_quantity));
        row(all, 3).findViewById(R.id.item_dis_quantity).performClick();
        assertEquals("Added", text(row(all, 3), R.id.item_dis_quantity));
        assertEquals("Add", text(row(all, 2), R.id.item_dis_quantity));
        // Back returns RESULT_OK with the position "1", and the test delivers that result to the
        // screen itself.
        select.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("1", shadowOf(select).getResultIntent().getStringExtra("result"));
        shadowOf(screen).receiveResult(started, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle(100);
        // Product 4 replaces product 3 at position 1 with quantity 1 at 28,000: 170000 + 28000 =
        // 198,000.
        assertEquals("14", cartIds());
        assertEquals("Elliptical Trainer (EL130)", text(cartRow(1), R.id.item_title));
        assertEquals("1", text(cartRow(1), R.id.item_dis_quantity));
        assertEquals("28,000", text(cartRow(1), R.id.ed_price));
        assertEquals("198,000", text(screen, R.id.subtotal_price));
    }

    @Test
    public void selectProductLoadsTheNextPageAtTheEnd() throws Exception {
        SelectProductActivity select = selectProduct();
        RecyclerView all = select.findViewById(R.id.all_recycler_view);
        // Same end-of-list paging as the popup: reach row 49, scroll past it, then wait for 60.
        row(all, 49);
        all.scrollBy(0, 200);
        idle(6000);
        Host.idleUntil(() -> text(select, R.id.tv_count).equals("Result (60)"));
        assertEquals("Add", text(row(all, 59), R.id.item_dis_quantity));
    }

    @Test
    public void selectProductSearchListsTheMatchingProducts() throws Exception {
        SelectProductActivity select = selectProduct();
        ((EditText) select.findViewById(R.id.search_item)).setText("bench");
        RecyclerView found = select.findViewById(R.id.filt_recycler_view);
        Host.idleUntil(() -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
        int shown = found.getAdapter().getItemCount();
        assertEquals("Result (" + shown + ")", text(select, R.id.tv_count));
        for (int i = 0; i < shown; i++) {
            String title = text(row(found, i), R.id.item_title);
            assertTrue(title, title.toLowerCase().contains("bench"));
        }
        // The search keyword is also kept under "srckey" in "pidata".
        assertEquals("bench", context.getSharedPreferences("pidata", Context.MODE_PRIVATE).getString("srckey", ""));
    }

    @Test
    public void selectProductLongPressShowsTheSalesHistory() throws Exception {
        SelectProductActivity select = selectProduct();
        row(select.findViewById(R.id.all_recycler_view), 2).findViewById(R.id.lin_main).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView history = sheet.findViewById(R.id.recycler_view);
        Host.idleUntil(() -> history.getAdapter() != null);
        idle(100);
        assertEquals(3, history.getAdapter().getItemCount());
        assertEquals("Spin Bike (SP120)", ((TextView) sheet.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(text(row(history, 0), R.id.tv_pi).startsWith("10"));
    }

    @Test
    public void arrangeByDragOrByTheServerSortIsKeptInTheCart() throws Exception {
        // Taps rows 2, 0 and 3 in that order, giving products 3, 1 and 4 two taps each.
        addProducts(2, 2, 0, 2, 3, 2);
        screen.findViewById(R.id.ivRearrange).performClick();
        idle(100);
        RecyclerView arrange = latestPopup().getContentView().findViewById(R.id.recycler_view);
        row(arrange, 0);
        // Moves the first arrange row to the third position through the drag callback. After
        // closing, the cart order is 1, 4, 3, with the spin bike last.
        Views.callbackOf(arrange).onMove(arrange, arrange.findViewHolderForAdapterPosition(0), arrange.findViewHolderForAdapterPosition(2));
        latestPopup().dismiss();
        idle(100);
        assertEquals("143", cartIds());
        assertEquals("Spin Bike (SP120)", text(cartRow(2), R.id.item_title));

        screen.findViewById(R.id.ivRearrange).performClick();
        idle(100);
        // rb_auto gives the server's order, and the wait ends only once the cart reads 1, 3, 4.
        latestPopup().getContentView().findViewById(R.id.rb_auto).performClick();
        Host.idleUntil(() -> cartIds().equals("134"));
        latestPopup().dismiss();
        idle(100);
        assertEquals("Spin Bike (SP120)", text(cartRow(1), R.id.item_title));
        assertEquals("Elliptical Trainer (EL130)", text(cartRow(2), R.id.item_title));
    }

    @Test
    public void pickingTheLetterheadFillsTheHeaderNumberAndTermsAgain() {
        SharedPreferences session = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        Host.idleUntil(() -> !session.getString("bottomterm_10", "").isEmpty());
        // Overwrites the first top term and clears the last bottom term, so only a fresh fetch
        // after the letterhead tap can restore both.
        session.edit().putString("topterm_1", "Thank you for choosing us.").putString("bottomterm_10", "").commit();
        View letterhead = row(screen.findViewById(R.id.org_recycler_view), 0);
        assertEquals("Northwind Fitness Equipment", text(letterhead, R.id.tv_org_name));
        letterhead.performClick();
        Host.idleUntil(() -> !session.getString("bottomterm_10", "").isEmpty());
        assertEquals("Thank you for your enquiry.", session.getString("topterm_1", ""));
        assertEquals("E. & O.E.", session.getString("bottomterm_10", ""));
        assertEquals("Northwind Fitness Equipment", text(screen, R.id.com_detals_line_1));
        assertEquals("E-Mail : sales@northwind-fitness.example", text(screen, R.id.com_detals_line_7));
        // Picking the letterhead again leaves the PI number at 114.
        assertEquals("114", text(screen, R.id.bl_sr_num));
    }

    @Test
    public void totalsFollowDiscountPackingInsuranceGstAndTransport() {
        addProducts(2, 3, 11, 6);
        screen.findViewById(R.id.rb_dis_excluded).performClick();
        ((EditText) screen.findViewById(R.id.ed_discount)).setText("12.5");
        ((EditText) screen.findViewById(R.id.et_transport)).setText("1500");
        // The quantities are 2 and 5 from three and six taps: 2 × 28000 + 5 × 2200 = 67,000.
        double sub = 2 * 28000 + 5 * 2200;
        double discount = 12.5 * sub / 100;
        double taxable = sub - discount;
        double packing = 2 * taxable / 100;
        double insurance = 1 * taxable / 100;
        double base = taxable + packing;
        double gst = 18 * base / 100;
        // With rb_dis_excluded the discount is a percentage: 12.5% gives 8,375 and taxable 58,625.
        // Packing 2% is 1,172.5 (shown 1,173) and insurance 1% is 586.25. The tax base adds only
        // packing, 59,797.5, and 18% tax is 10,763.55. The total adds tax, insurance and the 1500
        // transport: 72,647.
        assertEquals(shown(sub, discount, packing, insurance, base, gst, base + gst + insurance + 1500), totals());

        screen.findViewById(R.id.rb_tax_included).performClick();
        // Tax included takes the tax out of the base instead of adding it: 18 × 59797.5 / 118 ≈
        // 9,121.65, so taxable shows 50,676 and the total 59,797.5 + 586.25 + 1500 = 61,884.
        gst = 18 * base / (100 + 18);
        assertEquals(shown(sub, discount, packing, insurance, base - gst, gst, base + insurance + 1500), totals());

        screen.findViewById(R.id.rb_tax_excluded).performClick();
        screen.findViewById(R.id.rb_dis_included).performClick();
        ((EditText) screen.findViewById(R.id.ed_discount)).setText("2000");
        // rb_dis_included reads 2000 as an amount, and the packing click leaves packing at 0:
        // taxable 65,000, insurance 650, tax 11,700, total 78,850.
        screen.findViewById(R.id.chkPacking).performClick();
        taxable = sub - 2000;
        insurance = 1 * taxable / 100;
        gst = 18 * taxable / 100;
        assertEquals(shown(sub, 2000, 0, insurance, taxable, gst, taxable + gst + insurance + 1500), totals());
    }

    @Test
    public void saveAddsAnUnbookedBillAndLaterSavesEditIt() throws Exception {
        addProducts(0, 2, 2, 2);
        ((EditText) cartRow(1).findViewById(R.id.ed_qty)).setText("4");
        pickClient();
        assertEquals("PI #114 has been created successfully.", save());
        assertEquals("114", text(screen, R.id.bl_sr_num));
        JSONObject bill = bill("114");
        // The saved bill is unbooked with trash "0"; the booking test expects trash null once
        // booked.
        assertEquals("0", bill.getString("trash"));
        assertEquals("Pulse Gym", bill.getString("cli_name"));
        double sub = 85000 + 4 * 28000;
        // 85000 + 4 × 28000 = 197,000, and 2% packing makes 200,940. Adding 18% tax (36,169.2) and
        // 1% insurance on the subtotal (1,970) gives 239,079.
        double base = sub + 2 * sub / 100;
        assertEquals("" + Math.round(base + 18 * base / 100 + 1 * sub / 100), bill.getString("quo_total"));
        assertEquals("1:1@85000 3:4@28000", Host.lines("114"));

        // A second save edits bill 114 rather than adding 115, as the empty reply for 115 shows.
        cartRow(0).findViewById(R.id.item_inc_quantity).performClick();
        assertEquals("PI #114 has been updated successfully.", save());
        assertEquals("1:2@85000 3:4@28000", Host.lines("114"));
        assertEquals(0, Host.get("manage_bill.php?id=115&org_id=1").length());
    }

    @Test
    public void continueSavesTheBillAndOpensItInVBill() throws Exception {
        addProducts(2, 3);
        pickClient();
        screen.findViewById(R.id.bttn_continue).performClick();
        // Continue saves the bill, then finishes the screen after starting VBill for bill 114 and
        // leaving the cart empty.
        Host.idleUntil(() -> screen.isFinishing());
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(VBill.class.getName(), view.getComponent().getClassName());
        assertEquals("114", view.getStringExtra("billId"));
        assertEquals("0", bill("114").getString("trash"));
        assertEquals("GYM EQUIPMENT QUOTATION", bill("114").getString("quo_header"));
        assertEquals("3:2@28000", Host.lines("114"));
        assertTrue(cart().isEmpty());
    }

    @Test
    public void bookWithStockBooksTheSavedBillAndOpensVBill() throws Exception {
        stockMode();
        addProducts(0, 3);
        // Booking follows a save of two treadmills, and the day's stock balance for product 1 then
        // reads 0.
        save();
        screen.findViewById(R.id.bttn_booked).performClick();
        Host.idleUntil(() -> screen.isFinishing());
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(VBill.class.getName(), view.getComponent().getClassName());
        assertEquals("114", view.getStringExtra("billId"));
        assertTrue(bill("114").isNull("trash"));
        assertEquals("1:2@85000", Host.lines("114"));
        assertEquals(0, Host.get("manage_bill.php?id=115&org_id=1").length());
        assertEquals("0", Host.get("product_by_date.php?date=" + LocalDate.now()
                + "&product_id=1&org_id=1").getJSONObject(0).getString("stock_bal"));
    }

    @Test
    public void bookIsRefusedWhenALineIsShortAndTheLineShowsItsAlert() throws Exception {
        stockMode();
        addProducts(0, 3);
        String date = LocalDate.now().toString();
        // Books two treadmills directly on the server first, with ~ between fields and | after the
        // line, so none are left when the screen books. The "false" error shows that first booking
        // went through.
        assertEquals("false", Host.post("add_bill.php", "status=book&u_id=2&org_id=1&quo_delivery_date="
                + date + "&prodDetails=" + URLEncoder.encode("Motorised Treadmill~NF-TM-100~85000~2~85000~~~1~TM100Pro~0~"
                + date + "|", "UTF-8")).getString("error"));

        screen.findViewById(R.id.bttn_booked).performClick();
        // The refused booking sets the line's quantity to 0 and shows the line's alert for the two
        // missing pieces on today's date.
        Host.idleUntil(() -> "0".equals(cart().get(0).getStock()));
        idle(100);
        View line = cartRow(0);
        assertEquals(View.VISIBLE, line.findViewById(R.id.lin_alert).getVisibility());
        String shownDate = new SimpleDateFormat("dd MMM yyyy").format(new Date());
        assertEquals("2 Piece of the item is not available on " + shownDate, text(line, R.id.tv_alert));
        // The alert button opens a popup repeating the missing quantity and the date.
        line.findViewById(R.id.ib_alert).performClick();
        idle(200);
        assertEquals("2", text(latestPopup().getContentView(), R.id.tv_qty));
        assertEquals(shownDate, text(latestPopup().getContentView(), R.id.tv_date));

        // Refusal keeps the screen open, starts nothing and adds no bill.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, Host.get("manage_bill.php?id=115&org_id=1").length());
    }

    @Test
    public void threeLinesOfOneProductMergeIntoTheSumOfTheirQuantities() {
        addProducts(2, 2);
        // The same Product object is reused with only its stock changed, so the store holds three
        // lines of one product with 2, 3 and 4. The reload after the stock toggle merges them into
        // 2 + 3 + 4 = 9.
        ItemStore store = new ItemStore();
        Product line = cart().get(0);
        line.setStock("2");
        store.updateItem(context, line, 0);
        line.setStock("3");
        store.addItem(context, line);
        line.setStock("4");
        store.addItem(context, line);
        stockMode();
        Host.idleUntil(() -> cart().size() == 1);
        assertEquals("9", cart().get(0).getStock());
    }

    @Test
    public void theCameraOpenedWhenTheProductPopupClosesIsReleasedWithTheScreen() {
        // The test keeps its own controller for this second screen so it can drive pause, stop and
        // destroy; helpers act on it through screen.
        ActivityController<EQuotation> second = Robolectric.buildActivity(EQuotation.class, screen.getIntent()).setup();
        screen = second.get();
        Host.idleUntil(() -> screen.productList.size() == 50);
        addProducts(2, 1);
        // Closing the popup leaves a camera open on the screen, and destroying the screen must
        // release it.
        Camera camera = screen.camera;
        assertNotNull(camera);
        second.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void submitsNeedACartAndArrangeNeedsTwoLines() {
        screen.findViewById(R.id.bttn_save).performClick();
        // Save with an empty cart, arrange with one line, and continue with a blank price are each
        // refused with these toast texts; the last starts no activity.
        assertEquals("Please add atleast one item", ShadowToast.getTextOfLatestToast());
        addProducts(2, 2);
        screen.findViewById(R.id.ivRearrange).performClick();
        assertEquals("Please add at least two item", ShadowToast.getTextOfLatestToast());
        ((EditText) cartRow(0).findViewById(R.id.ed_price)).setText("");
        screen.findViewById(R.id.bttn_continue).performClick();
        assertEquals("Please Select Price", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Types "rower", pauses a second, then edits it to "bench" before the first reply is in: only benches are listed. */
    private static void editTheKeywordBeforeTheReply(View screen) throws Exception {
        EditText search = screen.findViewById(R.id.search_item);
        search.setText("rower");
        // Real sleeps rather than looper time, so a request for "rower" can be under way when the
        // keyword changes to "bench".
        Thread.sleep(1300);
        search.setText("bench");
        Thread.sleep(1300);
        RecyclerView found = screen.findViewById(R.id.filt_recycler_view);
        Host.idleUntil(() -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
        // Keeps running the main looper for 1.5 s of wall time, so a late "rower" reply would land
        // before the checks. The list must still show only the five benches.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Result (5)", text(screen, R.id.tv_count));
        assertEquals(5, found.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) {
            assertTrue(text(row(found, i), R.id.item_title).contains("Bench"));
        }
    }

    @Test
    public void aKeywordEditedBeforeItsReplyListsOnlyTheNewMatchesInThePopupAndInSelectProduct() throws Exception {
        editTheKeywordBeforeTheReply(productPopup());
        latestPopup().dismiss();
        // Clears any keyword kept under "srckey", so Select Product starts its own search from
        // empty.
        context.getSharedPreferences("pidata", Context.MODE_PRIVATE).edit().putString("srckey", "").commit();
        idle(100);
        // The second half repeats the same race in Select Product's search.
        SelectProductActivity select = selectProduct();
        editTheKeywordBeforeTheReply(select.getWindow().getDecorView());
    }
}
