/*
 * Robolectric tests that drive the EBill edit screen against the HTTP backend and check three
 * things: what the screen shows, the cart lines from Views.cart(), and what the backend stored
 * afterwards. Every test starts with open(), which must finish before any other helper is used,
 * because it waits until the bill's lines, the catalogue and the organisation list have all
 * loaded. A save is confirmed by assertOpensVBill, and then storedBill or Host.get reads the
 * server's copy back. Booking tests call stockOn first, since the booking button is hidden until
 * stock mode is on. Expected dates are built relative to today, because Backend.seedDate resolves
 * seeded offsets such as "+5" against the current day.
 */
package com.talvaza.crestfitnessapp.vendor.quotation.editquotation;

import static com.talvaza.crestfitnessapp.vendor.Views.cart;
import static com.talvaza.crestfitnessapp.vendor.Views.latestPopup;
import static com.talvaza.crestfitnessapp.vendor.Views.row;
import static com.talvaza.crestfitnessapp.vendor.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.suke.widget.SwitchButton;
import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;
import com.talvaza.crestfitnessapp.vendor.bill.activity.VBill;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.MQuotationl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import app.order.Product;
import app.store.ItemStore;

@RunWith(RobolectricTestRunner.class)
public class EBillTest {

    @Before
    public void setUp() {
        Host.start();
    }

    /** Opens EBill as the history's Edit does, for the seeded user 1 of org 1, and waits for its loads. */
    private EBill open(String billId, int lines) {
        Context context = ApplicationProvider.getApplicationContext();
        Host.signIn();
        // CAMERA is granted before the activity is built, so any check for it during setup finds
        // it already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The screen gets the bill id from both these pidata entries and the billId extra.
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        context.getSharedPreferences("pidata", Context.MODE_PRIVATE).edit().putString("key", billId).putString("type", "unbook").commit();
        EBill bill = Robolectric.buildActivity(EBill.class, new Intent(context, EBill.class).putExtra("billId", billId)).setup().get();
        RecyclerView orgs = bill.findViewById(R.id.org_recycler_view);
        // The loads are asynchronous, and the wait ends only when all three have arrived. If the
        // caller passes a line count that differs from the bill's real count, this condition never
        // becomes true.
        Host.idleUntil(() -> bill.itemAdapter.getItemCount() == lines && !bill.products.isEmpty()
                && orgs.getAdapter() != null && orgs.getAdapter().getItemCount() == 1);
        return bill;
    }

    private static String day(int fromToday) {
        // LocalDate.toString gives yyyy-MM-dd, the form the backend stores and compares as plain
        // strings in stockAt and apiDate.
        return LocalDate.now().plusDays(fromToday).toString();
    }

    private static String dmy(int fromToday) {
        // dd/MM/yyyy is the form the screen shows. For example, dmy(5) is bill 102's seeded
        // delivery date.
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private static JSONObject storedBill(String id) throws Exception {
        // org_id=1 is required because Backend.bill refuses a bill of another organisation. For a
        // missing bill the reply is an empty array, so getJSONObject(0) throws.
        return Host.get("manage_bill.php?id=" + id + "&org_id=1").getJSONObject(0);
    }

    /** Waits for the screen to start VBill and checks it names the bill. */
    private static void assertOpensVBill(EBill bill, String billId) {
        // The next activity starts only after the save reply arrives. peekNextStartedActivity
        // polls without consuming the intent, and getNextStartedActivity then takes it.
        Host.idleUntil(() -> shadowOf(bill).peekNextStartedActivity() != null);
        Intent next = shadowOf(bill).getNextStartedActivity();
        assertEquals(VBill.class.getName(), next.getComponent().getClassName());
        assertEquals(billId, next.getStringExtra("billId"));
    }

    /** Turns stock mode on as a tap on the switch does, and waits for the stock refresh. */
    private static void stockOn(EBill bill) {
        ((SwitchButton) bill.findViewById(R.id.stock_status)).toggle();
        // Advances the main looper a full second, so that work the toggle posted with a delay has
        // run before the polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The refresh counts as finished only when the booking button is visible and the latest
        // dialog exists but is no longer showing.
        Host.idleUntil(() -> bill.findViewById(R.id.bttn_booked).getVisibility() == View.VISIBLE
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openingLoadsTheBillItsLinesCatalogueAndOrganisations() {
        EBill bill = open("102", 2);
        assertEquals("Update PI", text(bill, R.id.tv_title));
        assertEquals("102-1", text(bill, R.id.bl_sr_num));
        assertEquals("Iron Temple Fitness", text(bill, R.id.bl_name));
        assertEquals("9811100002", text(bill, R.id.bl_mobile));
        assertEquals(dmy(-15), text(bill, R.id.bl_date));
        assertEquals(dmy(5), text(bill, R.id.del_date));
        assertEquals("2000", text(bill, R.id.ed_discount));
        // A checked "included" radio means a flat amount, as Backend.computeTotals treats it;
        // "excluded" means a percentage of the subtotal.
        assertTrue(((RadioButton) bill.findViewById(R.id.rb_dis_included)).isChecked());
        assertTrue(((RadioButton) bill.findViewById(R.id.rb_tax_excluded)).isChecked());
        assertEquals("Northwind Fitness Equipment", text(bill, R.id.com_detals_line_1));
        assertEquals("P : 020-2680-1100, 9876543210", text(bill, R.id.com_detals_line_5));
        assertTrue(((CheckBox) bill.findViewById(R.id.chkPacking)).isChecked());
        assertTrue(((CheckBox) bill.findViewById(R.id.chkIns)).isChecked());
        // 82000 + 48000 - 2000 flat, packing 2% and insurance 1% of that, 18% tax on goods and packing
        assertEquals("2,560", text(bill, R.id.packing_price));
        assertEquals("1,280", text(bill, R.id.insurance_price));
        assertEquals("155,341", text(bill, R.id.total_price));
        assertTrue(bill.findViewById(R.id.bttn_continue).isEnabled());
        // Bill 102 is unbooked and stock mode is off, so only Continue is offered.
        assertEquals(View.GONE, bill.findViewById(R.id.bttn_booked).getVisibility());

        List<Product> lines = cart();
        assertEquals("1", lines.get(0).getId());
        assertEquals("82000", lines.get(0).getSellingPrice());
        // On a cart line, getStock holds the quantity ordered. The catalogue's on-hand figure is
        // getCurrentStock.
        assertEquals("1", lines.get(0).getStock());
        assertEquals(dmy(5), lines.get(0).getCurrentDate());
        assertEquals("7", lines.get(1).getId());
        assertEquals(dmy(8), lines.get(1).getCurrentDate());
        assertEquals("Motorised Treadmill (TM100Pro)", text(row(bill.findViewById(R.id.recycler_view), 0), R.id.item_title));

        // the catalogue at the delivery date: treadmill stock 2, 4 more arrive in 6 days
        assertEquals(50, bill.products.size());
        Product treadmill = bill.products.get(0);
        assertEquals("2", treadmill.getCurrentStock());
        // The next stock adds the arrival to the current stock: 2 + 4 = 6. It is due on day(6), in
        // ISO form.
        assertEquals("6", treadmill.getNextStock());
        assertEquals(day(6), treadmill.getNextDate());
        assertEquals("Northwind Fitness Equipment", text(row(bill.findViewById(R.id.org_recycler_view), 0), R.id.tv_org_name));
    }

    @Test
    public void bookedBillOpensLockedAndUpdateDataBooksItAgain() throws Exception {
        // Bill 103 is seeded as booked with three lines, so its serial, Continue and delivery date
        // are locked.
        EBill bill = open("103", 3);
        assertEquals("103-2", text(bill, R.id.bl_sr_num));
        assertFalse(bill.findViewById(R.id.bttn_continue).isEnabled());
        assertFalse(bill.findViewById(R.id.del_date).isEnabled());
        assertEquals(View.VISIBLE, bill.findViewById(R.id.bttn_booked).getVisibility());
        assertEquals("Update Data", text(bill, R.id.bttn_booked));

        ((EditText) bill.findViewById(R.id.bl_note)).setText("Deliver after 2 pm");
        // Re-saving keeps the bill booked (trash null), and its quantities are unchanged. The
        // backend checks stock with this bill's own hold left out (stockAt's exceptBill), so
        // re-booking does not count the bill's quantities twice.
        bill.findViewById(R.id.bttn_booked).performClick();
        assertOpensVBill(bill, "103");
        JSONObject stored = storedBill("103");
        assertEquals("Deliver after 2 pm", stored.getString("quo_note"));
        assertTrue(stored.isNull("trash"));
        assertEquals("6", Host.get("bill_product.php?quo_id=103&org_id=1").getJSONObject(1).getString("quo_p_quty"));
    }

    @Test
    public void leftSwipeDeletesALineWithUndoAndTheRowsThatMoveKeepTheirEdits() throws Exception {
        EBill bill = open("102", 2);
        RecyclerView lines = bill.findViewById(R.id.recycler_view);
        assertEquals("155,341", text(bill, R.id.total_price));
        // Row 0 is fetched first so that findViewHolderForAdapterPosition finds a bound holder.
        row(lines, 0);
        // Calls the ItemTouchHelper callback directly, as a left swipe would.
        Views.callbackOf(lines).onSwiped(lines.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cart().size());
        assertEquals("55,826", text(bill, R.id.total_price));
        row(lines, 0).findViewById(R.id.item_inc_quantity).performClick();
        assertEquals("2", cart().get(0).getStock());
        assertEquals("114,078", text(bill, R.id.total_price));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.findText(bill.getWindow().getDecorView(), "UNDO").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Undo puts the treadmill back at position 0. The line-7 row moves to position 1 and keeps
        // its quantity of 2.
        assertEquals(2, cart().size());
        ((EditText) row(lines, 1).findViewById(R.id.ed_qty)).setText("3");
        ((EditText) row(lines, 1).findViewById(R.id.ed_price)).setText("9000");
        // 82000 + 3 × 9000 - 2000 = 107000. Packing is 2140, insurance is 1070 and tax is 19645.2
        // on 109140, so the total is 129855.2, shown as 129,855.
        assertEquals("129,855", text(bill, R.id.total_price));
        bill.findViewById(R.id.bttn_continue).performClick();
        assertOpensVBill(bill, "102");
        assertEquals("1:1@82000 7:3@9000", Host.lines("102"));
    }

    @Test
    public void changedQuantityAndClientArePreviewedIntoTheStandInAndVBill() throws Exception {
        EBill bill = open("102", 2);
        RecyclerView lines = bill.findViewById(R.id.recycler_view);
        row(lines, 0).findViewById(R.id.item_inc_quantity).performClick();
        assertEquals("2", cart().get(0).getStock());
        // 2 × 82000 + 48000 - 2000 = 210000. Packing is 4200, insurance is 2100 and tax is 38556
        // on 214200, so the total is 254,856.
        assertEquals("254,856", text(bill, R.id.total_price));

        row(Views.openClientList(bill).findViewById(R.id.all_recycler_view), 0).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Summit Sports Academy", text(bill, R.id.bl_name));
        assertEquals("Bengaluru", text(bill, R.id.bl_city));

        bill.findViewById(R.id.bttn_continue).performClick();
        assertOpensVBill(bill, "102");
        // Continue empties the cart once the bill is saved.
        assertTrue(cart().isEmpty());
        JSONObject stored = storedBill("102");
        // "0" in trash means saved as unbooked.
        assertEquals("0", stored.getString("trash"));
        assertEquals("6", stored.getString("cli_id"));
        assertEquals("Summit Sports Academy", stored.getString("cli_name"));
        // The total is stored as a plain integer, without the grouping commas the screen shows.
        assertEquals("254856", stored.getString("quo_total"));
        assertEquals("020-2680-1100", stored.getString("com_phn_no"));
        // The letterhead's joined phone line is stored back as two fields.
        assertEquals("9876543210", stored.getString("com_mob_no"));
        JSONArray saved = Host.get("bill_product.php?quo_id=102&org_id=1");
        assertEquals(2, saved.length());
        assertEquals("2", saved.getJSONObject(0).getString("quo_p_quty"));
        // The second line keeps its own date. parseLines falls back to the bill's delivery date
        // only when a line's date is not yyyy-MM-dd.
        assertEquals(day(8), saved.getJSONObject(1).getString("dl_date"));
    }

    @Test
    public void tappingAnOrganisationReplacesTheLetterhead() throws Exception {
        // With no prodDetails or status, edit_bill keeps the bill's lines and status and replaces
        // only these letterhead fields. The screen therefore opens with a letterhead that differs
        // from the organisation's.
        Host.post("edit_bill.php", "id=102&org_id=1&com_name=Old+Letterhead&com_phn_no=020-1111&com_mob_no=9000000000");
        EBill bill = open("102", 2);
        assertEquals("Old Letterhead", text(bill, R.id.com_detals_line_1));

        row(bill.findViewById(R.id.org_recycler_view), 0).performClick();
        assertEquals("Northwind Fitness Equipment", text(bill, R.id.com_detals_line_1));
        assertEquals("P : 020-2680-1100, 9876543210", text(bill, R.id.com_detals_line_5));
        // Tapping an organisation also stores its top term in teraSession under topterm_1.
        assertEquals("Thank you for your enquiry.",
                bill.getSharedPreferences("teraSession", Context.MODE_PRIVATE).getString("topterm_1", ""));
    }

    @Test
    public void autoArrangePutsTheLinesInCatalogueOrder() {
        // Bill 104 holds product 13 before product 4.
        EBill bill = open("104", 2);
        assertEquals("13", cart().get(0).getId());
        bill.findViewById(R.id.ivRearrange).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow arrange = latestPopup();
        // The auto option asks the backend's product_sort for catalogue order. The wait ensures
        // both lines are back in the popup's list before it is dismissed.
        arrange.getContentView().findViewById(R.id.rb_auto).performClick();
        RecyclerView order = arrange.getContentView().findViewById(R.id.recycler_view);
        Host.idleUntil(() -> order.getAdapter().getItemCount() == 2);
        arrange.dismiss();
        assertEquals("4", cart().get(0).getId());
        assertEquals("13", cart().get(1).getId());
        assertEquals("Elliptical Trainer (EL130)", text(row(bill.findViewById(R.id.recycler_view), 0), R.id.item_title));
    }

    @Test
    public void bookingWithAllLinesInStockTakesTheStock() throws Exception {
        EBill bill = open("102", 2);
        // Stock mode has to be on, or the booking button stays hidden.
        stockOn(bill);
        bill.findViewById(R.id.bttn_booked).performClick();
        assertOpensVBill(bill, "102");
        assertTrue(storedBill("102").isNull("trash"));
        // After booking, bill 102's quantities count as held at day(5): the treadmill goes from 2
        // to 1, and product 7 is left at 11.
        JSONArray stock = Host.get("product_by_date.php?date=" + day(5) + "&product_id=1,7&org_id=1");
        assertEquals("1", stock.getJSONObject(0).getString("stock_bal"));
        assertEquals("11", stock.getJSONObject(1).getString("stock_bal"));
    }

    @Test
    public void aLineShortOfStockShowsItsAlertAndNothingIsBooked() throws Exception {
        EBill bill = open("102", 2);
        stockOn(bill);
        // meanwhile another bill books both treadmills for the same day
        assertEquals("false", Host.post("edit_bill.php", "id=104&org_id=1&status=book&prodDetails="
                + "Motorised+Treadmill~NF-TM-100~85000~2~85000~s~i~1~TM100Pro~0~" + day(5) + "|").getString("error"));

        bill.findViewById(R.id.bttn_booked).performClick();
        // The shortfall comes back through the line's alert flag rather than a new activity, so
        // the test waits for "display".
        Host.idleUntil(() -> "display".equals(cart().get(0).getAlertFlag()));
        View treadmill = row(bill.findViewById(R.id.recycler_view), 0);
        assertEquals(View.VISIBLE, treadmill.findViewById(R.id.lin_alert).getVisibility());
        // The shortfall is 1 ordered minus 0 available. The date is written dd MMM yyyy.
        assertEquals("1 Piece of the item is not available on " + LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("dd MMM yyyy")),
                text(treadmill, R.id.tv_alert));
        assertEquals(View.GONE, row(bill.findViewById(R.id.recycler_view), 1).findViewById(R.id.lin_alert).getVisibility());
        assertNull(shadowOf(bill).getNextStartedActivity());
        // The bill stays unbooked, and no VBill was started.
        assertEquals("0", storedBill("102").getString("trash"));
    }

    @Test
    public void exitDialogSavesOrLeavesWithoutSaving() throws Exception {
        EBill bill = open("102", 2);
        ((EditText) bill.findViewById(R.id.bl_note)).setText("Ring before delivery");
        bill.findViewById(R.id.iv_back).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Would you like to save 102-1?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // Discard finishes the screen, returns to MQuotationl, clears the cart and leaves the
        // stored note empty.
        dialog.findViewById(R.id.tv_discard).performClick();
        assertTrue(bill.isFinishing());
        assertEquals(MQuotationl.class.getName(), shadowOf(bill).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cart().isEmpty());
        assertEquals("", storedBill("102").getString("quo_note"));

        // Reopening starts from the stored bill, whose note is still empty.
        bill = open("102", 2);
        ((EditText) bill.findViewById(R.id.bl_note)).setText("Ring before delivery");
        bill.findViewById(R.id.iv_back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        assertOpensVBill(bill, "102");
        assertEquals("Ring before delivery", storedBill("102").getString("quo_note"));
    }

    @Test
    public void discountIsAPercentageOrAFlatAmountAndKeepsItsDecimals() {
        EBill bill = open("104", 2);
        // 2 x 97700 + 56000 = 251400 at 10% off
        assertEquals("25,140", text(bill, R.id.discount_price));
        ((EditText) bill.findViewById(R.id.ed_discount)).setText("12.5");
        assertEquals("31,425", text(bill, R.id.discount_price));
        bill.findViewById(R.id.rb_dis_included).performClick();
        // Switched to a flat amount, 12.5 stays 12.5 but displays rounded as 13.
        assertEquals("13", text(bill, R.id.discount_price));
    }

    @Test
    public void aDiscountOverTheTotalIsRefusedAndSetBackToZero() {
        EBill bill = open("102", 2);
        ((EditText) bill.findViewById(R.id.ed_discount)).setText("200000");
        assertEquals("Discount Amount can't be more than total", ShadowToast.getTextOfLatestToast());
        // The field is reset to 0, so nothing is discounted: 130000 + 2600 packing + 23868 tax on
        // 132600 + 1300 insurance = 157,768.
        assertEquals("0", text(bill, R.id.ed_discount));
        assertEquals("157,768", text(bill, R.id.total_price));
    }

    @Test
    public void threeEntriesOfOneProductMergeIntoTheSumOfTheirQuantities() {
        EBill bill = open("102", 2);
        // A separate ItemStore edits the same cart the screen reads.
        ItemStore store = new ItemStore();
        Product line = cart().get(1);
        line.setStock("2");
        store.updateItem(bill, line, 1);
        line.setStock("3");
        store.addItem(bill, line);
        line.setStock("4");
        store.addItem(bill, line);
        stockOn(bill);
        assertEquals("17", Views.cartIds());
        assertEquals("9", cart().get(1).getStock());
    }

    @Test
    public void aLineOverTheStockIsSentWithANegativeBalance() throws Exception {
        EBill bill = open("102", 2);
        ((EditText) row(bill.findViewById(R.id.recycler_view), 0).findViewById(R.id.ed_qty)).setText("3");
        bill.findViewById(R.id.bttn_continue).performClick();
        assertOpensVBill(bill, "102");
        // The whole prodDetails string is the assertion message, so a failure shows what was sent.
        assertTrue(bill.prodDetails, bill.prodDetails.contains("~1~TM100Pro~-1~"));
    }

    @Test
    public void bookingSendsTheBalanceOfTheStockItJustChecked() throws Exception {
        EBill bill = open("102", 2);
        stockOn(bill);
        // meanwhile another bill books one of the two treadmills for the same day
        assertEquals("false", Host.post("edit_bill.php", "id=104&org_id=1&status=book&prodDetails="
                + "Motorised+Treadmill~NF-TM-100~85000~1~85000~s~i~1~TM100Pro~1~" + day(5) + "|").getString("error"));
        bill.findViewById(R.id.bttn_booked).performClick();
        assertOpensVBill(bill, "102");
        // The balance sent is 1 - 1 = 0, taken from the check made at booking time. A balance from
        // the earlier refresh would have been 1.
        assertTrue(bill.prodDetails, bill.prodDetails.contains("~1~TM100Pro~0~"));
    }
}
