/*
 * Drives the View PI screen against seeded server data and the fake phone, then inspects the
 * intents it starts and the PDF file it writes. view opens bill 101 or 105 and waits for the
 * viewer's first load. Tests then act through the screen's dialogs and settings sheet. await is
 * the common wait: it moves the main looper's clock, because the screen's steps are delayed. Each
 * rebuilt PDF is detected through the load counter Viewed keeps, and setUp must clear FileProvider
 * roots and install Phone before any screen opens.
 */
package com.talvaza.crestfitnessapp.vendor.bill.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.itextpdf.text.pdf.PdfReader;
import com.suke.widget.SwitchButton;
import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.Pdfs;
import com.talvaza.crestfitnessapp.vendor.Phone;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.MQuotationl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The View PI screen as the PI history's View opens it: a seeded bill for the signed-in user 1. */
@RunWith(RobolectricTestRunner.class)
public class VBillTest {

    /**
     * The client's number, as the export dialog fills it and as the contact the screen saves for
     * the client.
     */
    private static final String CLIENT = "9811100001";

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Shares use FileProvider URIs, whose cached roots would otherwise point into an earlier
        // test's folder.
        Pdfs.forgetFileProviderRoots();
        // The session carries the logo and the first top and bottom terms the PDF can print.
        Host.signIn("orgLogo", "northwind-logo.png", "topterm_1", "Thank you for your enquiry.",
                "bottomterm_1", "Delivery within 15 days of order confirmation.");
        // A fresh, empty call log and contact book, used by the pickers and by the contacts the
        // screen saves.
        Phone.install();
    }

    /** VBill, with the page count its viewer reports kept for the test. */
    static class Viewed extends VBill {
        /**
         * pages stays at -1 until the viewer reports. loads counts the reports, so each rebuild
         * can be awaited by number.
         */
        int pages = -1;
        int loads;

        @Override
        public void loadComplete(int nbPages) {
            // The superclass runs first, so the screen's own handling is unchanged.
            super.loadComplete(nbPages);
            pages = nbPages;
            loads++;
        }
    }

    private static Viewed view(String billId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), VBill.class).putExtra("billId", billId);
        Viewed bill = Robolectric.buildActivity(Viewed.class, intent).setup().get();
        // Returns after the first load, when the bill, its products and the PDF are in place.
        await(() -> bill.loads == 1);
        return bill;
    }

    /** Runs the main looper, its clock moving on, until done holds (the PDF callback waits 2 s, sends 3 s). */
    private static void await(BooleanSupplier done) {
        Host.idleUntil(() -> {
            // idleFor advances the clock, unlike a plain idle, so delayed callbacks come due.
            // Steps of 200 ms keep the clock from running far past the moment the condition first
            // holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return done.getAsBoolean();
        });
    }

    private static Dialog open(VBill bill, int button) {
        bill.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog the button opened, or an earlier one if it opened none.
        return ShadowDialog.getLatestDialog();
    }

    private static Intent tap(VBill bill, Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the dialog button started nothing.
        return shadowOf(bill).getNextStartedActivity();
    }

    /** Export PDF, then the system chooser: the PDF it shares. */
    private static Pdfs.Pdf sharedPdf(VBill bill) throws Exception {
        // bt_default in the export dialog starts a chooser; the share intent inside it must carry
        // the file the screen wrote.
        Intent chooser = tap(bill, open(bill, R.id.export_pdf), R.id.bt_default);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return Pdfs.read(bill, chooser.getParcelableExtra(Intent.EXTRA_INTENT), bill.pdfFile);
    }

    private static BottomSheetDialog settings(VBill bill) {
        shadowOf(bill).clickMenuItem(R.id.setting);
        shadowOf(Looper.getMainLooper()).idle();
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    /** Save closes the sheet, which rebuilds the PDF; waits until the viewer shows the new one. */
    private static void save(Viewed bill, BottomSheetDialog sheet) {
        // The count is taken before the click, because closing the sheet starts the rebuild and
        // the count could change before the wait begins.
        int loads = bill.loads;
        sheet.findViewById(R.id.btn_subm).performClick();
        await(() -> bill.loads == loads + 1);
    }

    private static Uri uri(VBill bill, String path) {
        // Shared files live in a folder named after the app, under the external files folder.
        return FileProvider.getUriForFile(bill, "com.talvaza.crestfitnessapp.vendor.fileProvider",
                new File(bill.getExternalFilesDir(null), bill.getString(R.string.app_name) + "/" + path));
    }

    private static void grant(String... permissions) {
        // Grants the permissions to the whole app before the screen is opened.
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(permissions);
    }

    @Test
    public void viewLoadsTheBillAndShowsItsPdf() throws Exception {
        Viewed bill = view("101");
        assertEquals("View PI", bill.getSupportActionBar().getTitle());
        assertEquals(View.GONE, bill.findViewById(R.id.lin_default).getVisibility());
        // Two lines, each with name, quantity and selling price from the seeded bill.
        assertEquals(2, bill.products.size());
        assertEquals(Arrays.asList("Spin Bike", "2", "27000"), Arrays.asList(bill.products.get(0).getName(),
                bill.products.get(0).getStock(), bill.products.get(0).getSellingPrice()));
        assertEquals(Arrays.asList("Gym Mat", "4", "2200"), Arrays.asList(bill.products.get(1).getName(),
                bill.products.get(1).getStock(), bill.products.get(1).getSellingPrice()));
        // Each line's image bytes must equal its thumbnail as the host serves it.
        assertArrayEquals(Host.fetch("https://billing.example/uploads/thumbnail/nf-sp-102.png"), bill.products.get(0).getImageBytes());
        assertArrayEquals(Host.fetch("https://billing.example/uploads/thumbnail/nf-ac-111.png"), bill.products.get(1).getImageBytes());
        String total = Host.get("manage_bill.php?id=101&org_id=1").getJSONObject(0).getString("quo_total");
        // The grand total, rounded to a whole number, must equal the server's quo_total (73903 for
        // bill 101).
        assertEquals(total, "" + Math.round(bill.grandTotal));

        // Default mode names the file with the client name, then the bill id, then -v1.pdf.
        assertEquals("createPdf (organisation, bank and customer shown)", "PULSE GYM_101-v1.pdf", bill.pdfFile.getName());
        Pdfs.Pdf pdf = sharedPdf(bill);
        assertEquals(pdf.pages, bill.pages);
        assertEquals(2, pdf.pages);
        assertTrue(pdf.text, pdf.text.contains("Client's Name PULSE GYM"));
        // Each row reads serial, quantity, rate, amount, name and code. The amounts follow from
        // the rates: 2 × 25,650 = 51,300 and 4 × 2,090 = 8,360.
        assertTrue(pdf.text, pdf.text.matches(".*1 2 25,650 51,300 Spin Bike SP120 2 4 2,090 8,360 Gym Mat AC140 .*"));
        assertTrue(pdf.text, pdf.text.contains("TOTAL AMOUNT INR 73,903/-"));
        assertEquals("73903", total);
        assertTrue(pdf.text, pdf.text.contains("Bank Name - Example Bank, A/C Name - Northwind Fitness Equipment, A/C No. - 50200012345678,"));
        assertTrue(pdf.text, pdf.text.contains("Page 1 of 2 for #101-v1, Booked"));
        assertTrue(pdf.text, pdf.text.contains("Page 2 of 2 for #101-v1, Booked"));
        // Nine images: one logo, three per line for two lines, and one per page for two pages (1 +
        // 6 + 2).
        assertEquals("logo, a thumbnail and two barcodes a line, the page total on each page", 9, pdf.images);
    }

    /** Whether the shown PDF's first page strokes its cell borders in 3 pt dashes, never solid. */
    private static boolean dashed(VBill bill) throws Exception {
        PdfReader reader = new PdfReader(bill.pdfFile.getPath());
        // ISO-8859-1 maps each byte to one char, so the raw content stream can be searched as
        // text.
        String page = new String(reader.getPageContent(1), "ISO-8859-1");
        reader.close();
        // In PDF content, "[3] 0 d" sets a 3-unit dash and "[]" an empty, solid pattern. The first
        // must appear and the second must not.
        return page.contains("[3] 0 d") && !page.contains("[]");
    }

    @Test
    public void cellBordersAreDashed() throws Exception {
        Viewed bill = view("101");
        assertTrue("createPdf", dashed(bill));
        BottomSheetDialog sheet = settings(bill);
        // Price list mode makes the save rebuild through the other PDF path, named -1 instead of
        // -v1.
        sheet.findViewById(R.id.rb_plist).performClick();
        save(bill, sheet);
        assertEquals("PULSE GYM_101-1.pdf", bill.pdfFile.getName());
        assertTrue("createPdfWithContact", dashed(bill));
    }

    @Test
    public void settingsRebuildThePdf() throws Exception {
        Viewed bill = view("101");
        // Terms are off at first, so the bottom term is absent.
        assertFalse(sharedPdf(bill).text.contains("Delivery within 15 days"));

        BottomSheetDialog sheet = settings(bill);
        ((SwitchButton) sheet.findViewById(R.id.tc_details)).toggle();
        // The toggle gets a second of looper time before Save reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(bill, sheet);
        // Once terms are on, they print numbered, the first as "1] ...".
        assertTrue(sharedPdf(bill).text.contains("1] Delivery within 15 days of order confirmation."));

        sheet = settings(bill);
        sheet.findViewById(R.id.rb_plist).performClick();
        assertEquals("Price list Mode Selected", ((TextView) sheet.findViewById(R.id.tv_mode)).getText().toString());
        save(bill, sheet);
        assertEquals("createPdfWithContact (customer hidden)", "PULSE GYM_101-1.pdf", bill.pdfFile.getName());
        Pdfs.Pdf pdf = sharedPdf(bill);
        // The price list leaves out the quantity column.
        assertFalse(pdf.text, pdf.text.contains("QTY"));

        sheet = settings(bill);
        sheet.findViewById(R.id.rb_arrange).performClick();
        // Arrange mode shows the reorder list and hides the column options.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.lin_arrange).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.lin_column).getVisibility());
        RecyclerView list = sheet.findViewById(R.id.recycler_view);
        // Lays out the sheet's list so holders exist for both rows.
        Views.row(list, 0);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        long now = SystemClock.uptimeMillis();
        // A touch down on the handle starts the drag, which the row shows with its light grey
        // background.
        first.itemView.findViewById(R.id.ln_drag).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("the drag began", ContextCompat.getColor(bill, R.color.gray_light), ((ColorDrawable) first.itemView.getBackground()).getColor());
        // onMove is called directly on the helper's callback, as a drag over the second row would,
        // and it swaps the screen's products.
        Views.callbackOf(list).onMove(list, first, second);
        assertEquals(Arrays.asList("Gym Mat", "Spin Bike"), Arrays.asList(bill.products.get(0).getName(), bill.products.get(1).getName()));
        save(bill, sheet);
        pdf = sharedPdf(bill);
        // The rebuilt PDF follows the new order.
        assertTrue(pdf.text, pdf.text.indexOf("Gym Mat") < pdf.text.indexOf("Spin Bike"));
        // Reordering leaves the cart prefs empty.
        assertEquals("the cart is not touched", "", bill.getSharedPreferences("Item", Context.MODE_PRIVATE).getString("item", ""));
    }

    @Test
    public void pdfGoesToTheWhatsAppNumberTyped() throws Exception {
        // Contact permissions let the screen save the numbers it sends to.
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Viewed bill = view("101");
        Dialog dialog = open(bill, R.id.export_pdf);
        EditText number = dialog.findViewById(R.id.et_wnum);
        // The dialog opens with the client's number.
        assertEquals(CLIENT, number.getText().toString());

        number.setText("");
        // An empty number starts nothing and shows a toast.
        assertNull(tap(bill, dialog, R.id.bt_send));
        assertEquals("Number is empty", ShadowToast.getTextOfLatestToast());

        number.setText(CLIENT);
        Intent share = tap(bill, dialog, R.id.bt_send);
        assertFalse(dialog.isShowing());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("919811100001@s.whatsapp.net", share.getStringExtra("jid"));
        assertEquals(2, Pdfs.read(bill, share, bill.pdfFile).pages);

        dialog = open(bill, R.id.export_pdf);
        ((EditText) dialog.findViewById(R.id.et_wnum)).setText("9876543210");
        // For this number the tap starts nothing at once; the share intent arrives later and is
        // awaited below.
        assertNull(tap(bill, dialog, R.id.bt_send));
        await(() -> shadowOf(bill).peekNextStartedActivity() != null);
        share = shadowOf(bill).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("919876543210@s.whatsapp.net", share.getStringExtra("jid"));
        assertEquals(uri(bill, bill.pdfFile.getName()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        // The client was saved on opening under its name, and the new number under today's date,
        // each with the app suffix. Phone.contacts lists them as name=number in that order.
        assertEquals(Arrays.asList("PULSE GYM (Crest Fitness - APP)=" + CLIENT, today + " (Crest Fitness - APP)=9876543210"), Phone.contacts());
    }

    @Test
    public void pickersFillTheNumberAndTheirSearchNarrowsTheList() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Three calls, one without a cached name, and two contacts, one with a space inside its
        // number.
        Phone.addCall("9811100002", "Iron Temple", CallLog.Calls.INCOMING_TYPE);
        Phone.addCall("9811100003", null, CallLog.Calls.MISSED_TYPE);
        Phone.addCall("9822200007", "Coastline Yoga", CallLog.Calls.OUTGOING_TYPE);
        Phone.addContact("FitZone Studio", "98111 00003", null, null);
        Phone.addContact("Harbour CrossFit", "9822200008", null, null);
        Viewed bill = view("101");
        Dialog share = open(bill, R.id.export_pdf);
        EditText number = share.findViewById(R.id.et_wnum);

        share.findViewById(R.id.ib_clog).performClick();
        await(() -> bill.callLogDialog != null && bill.callLogDialog.isShowing());
        // All three calls are listed, including the one with no name.
        assertEquals(3, bill.callLogAdapter.getItemCount());
        // "coast" matches Coastline Yoga despite the case, leaving only the outgoing call.
        bill.callLogSearch.setText("coast");
        await(() -> bill.callLogAdapter.getItemCount() == 1);
        Views.tap(bill.callLogRecycler, 0);
        // Tapping a row fills the number and closes the picker.
        assertEquals("9822200007", number.getText().toString());
        assertFalse(bill.callLogDialog.isShowing());

        share.findViewById(R.id.ib_pbook).performClick();
        await(() -> bill.contactDialog != null && bill.contactDialog.isShowing());
        assertEquals("the client saved on opening and the two contacts", 3, bill.contactAdapter.getItemCount());
        // "zone" leaves only FitZone Studio, and the clear icon shows while the search holds text.
        bill.contactSearch.setText("zone");
        await(() -> bill.contactAdapter.getItemCount() == 1);
        assertEquals(View.VISIBLE, bill.dismissIcon.getVisibility());
        Views.tap(bill.contactRecycler, 0);
        // The space in 98111 00003 is gone once the number is filled.
        assertEquals("9811100003", number.getText().toString());
        assertFalse(bill.contactDialog.isShowing());
    }

    @Test
    public void productImagesGoToWhatsAppOrTheChooser() throws Exception {
        Viewed bill = view("101");
        Dialog dialog = open(bill, R.id.share_img);
        Intent share = tap(bill, dialog, R.id.bt_send);
        // bt_send sends every product image at once to WhatsApp, with the bill's tag as text.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("image/jpeg", share.getType());
        assertEquals("919811100001@s.whatsapp.net", share.getStringExtra("jid"));
        assertEquals("#PI-101", share.getStringExtra(Intent.EXTRA_TEXT));
        // One JPEG per line under Images, in line order.
        List<Uri> images = Arrays.asList(uri(bill, "Images/120.jpg"), uri(bill, "Images/140.jpg"));
        assertEquals(images, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        File spinBike = new File(bill.getExternalFilesDir(null), bill.getString(R.string.app_name) + "/Images/120.jpg");
        // The first send writes the thumbnail bytes the screen already holds.
        assertArrayEquals(bill.products.get(0).getImageBytes(), Files.readAllBytes(spinBike.toPath()));

        dialog = open(bill, R.id.share_img);
        // With the file deleted, choosing Booked fetches the image again behind a progress dialog.
        assertTrue(spinBike.delete());
        dialog.findViewById(R.id.rb_booked).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        // The file now holds the product image, not the thumbnail.
        assertArrayEquals(Host.fetch("https://billing.example/uploads/product/nf-sp-102.png"), Files.readAllBytes(spinBike.toPath()));
        Intent chooser = tap(bill, dialog, R.id.bt_default);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The chooser's inner intent carries the same two URIs.
        assertEquals(images, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aThumbnailThatFailedToDownloadIsLeftOutOfTheImageShare() throws Exception {
        Viewed bill = view("105");
        // Bill 105's first line has no image bytes.
        assertNull(bill.products.get(0).getImageBytes());
        // The PDF still lists that product.
        assertTrue(sharedPdf(bill).text.contains("Air Rower"));
        Dialog dialog = open(bill, R.id.share_img);
        assertTrue(dialog.isShowing());
        // The image share still opens, but its chooser carries an empty list.
        assertEquals(new ArrayList<Uri>(), tap(bill, dialog, R.id.bt_default)
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void upOpensThePiHistory() {
        Viewed bill = view("101");
        // Up finishes the screen and starts the PI history explicitly.
        shadowOf(bill).clickMenuItem(android.R.id.home);
        assertTrue(bill.isFinishing());
        assertEquals(MQuotationl.class.getName(), shadowOf(bill).getNextStartedActivity().getComponent().getClassName());
    }
}
