/*
 * Renders a proforma invoice or quotation as an A4 PDF with iText. The content comes from
 * caller-supplied strings, a product list and terms saved in the app's shared preferences. When
 * the layout succeeds, the file path reaches an InvoiceCallback on the main thread two seconds
 * later. createPdf and createPdfWithContact each stack their sections as cells of one
 * single-column outer table, outlined by CellBorderEvent instances that share one DashEvent.
 * PageEvents writes the footer on every page and fills a shared template with the page count when
 * the document closes. Each generation overwrites the per-run fields piNumber, bookingStatus,
 * pdfFile and the template, so one instance serves one generation at a time.
 */
package app.invoice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;
import app.order.Product;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.bill.activity.VBill;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Builds a PDF document; holds the page events and the dashed cell border helpers.
 */
public class InvoicePdf {
    /**
     * Supplies the shared preferences, the app_name string, the external files directory and the
     * Toast shown on failure. It is held for the whole lifetime of the object, and both generators
     * and buildBottomTerms read from it.
     */
    private final Context context;
    /**
     * Logo file name read from the shared preferences once, in the constructor, and appended to
     * the logo download address by both generators. It is not read again, so a logo saved after
     * construction is only picked up by a new instance.
     */
    String logoFileName;
    /**
     * Font program loaded once in the constructor. Every Font built in this class wraps it,
     * including the footer and page-count fonts. If loading fails, the exception is only printed
     * and the field keeps its default null.
     */
    BaseFont baseFont;
    /**
     * Output location of the current run. pdfFile is reassigned at the start of each generation
     * and read again when the path for the callback is captured. outputFolder is derived from
     * folderPath.
     */
    private File pdfFile, outputFolder;
    private String documentType;
    /**
     * Small template created when the document opens and written with the page count when it
     * closes. Every footer shows it through pageCountImage, which is why one number can appear on
     * pages written before the total was known.
     */
    private PdfTemplate pageTemplate;

    /**
     * Receives the finished file path. Both generators check it for null before calling, so a null
     * listener only means nobody is told that the file is ready.
     */
    InvoiceCallback listener;
    /**
     * Image wrapping pageTemplate. The image refers to the template instead of copying its
     * content. So the number drawn into the template at close shows up in every footer that had
     * already placed this image.
     */
    private Image pageCountImage;
    /**
     * Footer inputs set at the start of each generation. A status that is non-null and not the
     * text "null" in any case selects the quotation wording. piNumber is printed after "#" in
     * every footer.
     */
    String bookingStatus, piNumber;
    /**
     * Directory path string rebuilt on each run from the external files directory and the app_name
     * string. It ends with "/".
     */
    private String folderPath;


    /**
     * Loads the font and the saved logo name, then keeps the context and listener for later runs.
     * createFont asks for Identity-H encoding with embedding, so any glyph in the font file can be
     * written and the font travels inside the PDF. A font failure is swallowed. The object is
     * still built, and later Font construction receives a null base font.
     */
    public InvoicePdf(Context context, InvoiceCallback listener) {
        try {
            baseFont = BaseFont.createFont("assets/fonts/nunito.ttf", BaseFont.IDENTITY_H, true);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
        this.logoFileName="";
        this.bookingStatus="";
        this.piNumber="";
        this.context = context;
        this.listener = listener;
        // The saved name replaces the empty value assigned just above. The default applies only
        // when the key is absent.
        this.logoFileName = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE).getString("orgLogo", "");
    }

    /**
     * Draws the footer for the page that just ended, as a one-cell table at a fixed position
     * outside the document flow. onEndPage calls it once per page. It needs the pageCountImage
     * created in onOpenDocument; the count inside that image is drawn only at close. Example: on
     * page 2 of 5, with piNumber "101-v2" and a pending status, the line reads "This is a computer
     * Generated Quotation, Page 2 of 5 for #101-v2, Booking Pending".
     */
    private void writeFooter(PdfWriter writer) {
        Font font = new Font(baseFont, 10, Font.NORMAL, BaseColor.BLACK);

        PdfPTable table = new PdfPTable(1);
        // The percentage width is overridden by the locked total width set below.
        table.setWidthPercentage(100);

        // A4 is 595 points wide, so the footer table spans 535 points. writeSelectedRows places
        // rows at absolute coordinates, so it works from this locked total width and not from a
        // percentage of a page column.
        float totalWidth = PageSize.A4.getWidth() - 60;
        float[] columnWidths = {100f}; // Single column taking full width

        try {
            table.setWidths(columnWidths);
            table.setTotalWidth(totalWidth);
            table.setLockedWidth(true);
            table.setSpacingBefore(0f);
            table.setSpacingAfter(0f);

            PdfPCell cell = new PdfPCell();
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(PdfPCell.NO_BORDER);

            String footerText, footerEnd;
            // The status counts as present unless it is null or the literal text "null" in any
            // case. Both of those choose the proforma wording and "Booked". Any other value,
            // including an empty one, chooses the quotation wording and "Booking Pending".
            if (bookingStatus != null && !bookingStatus.equalsIgnoreCase("null")) {
                footerText = "This is a computer Generated " + "Quotation" + ", Page " + writer.getPageNumber() + " of ";
                footerEnd = " for #" + piNumber + ", Booking Pending";
            } else {
                footerText = "This is a computer Generated " + "Proforma Invoice" + ", Page " + writer.getPageNumber() + " of ";
                footerEnd = " for #" + piNumber + ", Booked";
            }
            // getPageNumber is the page being finished. The total is not known yet, so the text
            // stops at "of " and the image chunk below supplies it later.
            Paragraph paragraph = new Paragraph(footerText, font);
            // The page-count image sits inline between "of " and the trailing text, at offset 0, 0
            // on the baseline. Its width is that of the template, whatever number is later drawn
            // into it.
            paragraph.add(new Chunk(pageCountImage, 0, 0));
            paragraph.add(new Chunk(footerEnd, font));
            // Center alignment together with the full-width cell keeps the footer line centered
            // across the 535-point table.
            paragraph.setAlignment(Element.ALIGN_CENTER);
            cell.addElement(paragraph);

            table.addCell(cell);

            // Draws rows 0 to the end (-1), with the table's top-left corner at x 34 and y 35
            // points from the bottom-left of the page. That is inside the 60- or 40-point bottom
            // margin the two generators reserve, so the footer stays below flowed content.
            table.writeSelectedRows(0, -1, 34, 35, writer.getDirectContent());
        } catch (DocumentException e) {
            // Page events cannot throw the checked DocumentException, so it is wrapped in iText's
            // runtime ExceptionConverter. It then surfaces from the document call that ended the
            // page.
            throw new ExceptionConverter(e);
        }
    }

    /**
     * Converts a year-month-day date to day, abbreviated month and year, with the month name in
     * the device's default locale. DateFormat.parse reads from the start of the text and ignores
     * anything after a valid date. It is lenient, so out-of-range fields roll over instead of
     * failing. Text that does not start with a parsable date comes back unchanged, after the stack
     * trace is printed.
     */
    private static String formatDate(String inputDate) {
        // Both formats are created on each call, so no SimpleDateFormat instance is shared between
        // calls or threads.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
        Date date = null;
        try {
            date = inputFormat.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (date != null) ? outputFormat.format(date) : inputDate;
    }

    /**
     * Counts the table columns: one for the ITEMS column, which is always present, plus one for
     * each flag equal to exactly "1". Any other value, including "0" or " 1", hides that column,
     * and a null flag throws. Example: serial 1, model 0, picture 1, qty 1, rate 1, amount 1 gives
     * 1 + 5 = 6. The result is always 1 to 7, and both generators have one width branch per value.
     */
    private int countFlags(String showSerial, String showModel, String showPicture, String showQty, String showRate, String showAmount) {
        int count = 1;
        if (showSerial.equals("1")) {
            count++;
        }
        if (showModel.equals("1")) {
            count++;
        }
        if (showPicture.equals("1")) {
            count++;
        }
        if (showQty.equals("1")) {
            count++;
        }
        if (showRate.equals("1")) {
            count++;
        }
        if (showAmount.equals("1")) {
            count++;
        }
        return count;
    }

    // Spells out a number in words using the Indian system (Thousand, Lakh, Crore)
    private static String numberToWords(int num) {
        // Negative values are spelled as "Minus" followed by the words for the magnitude, so -45
        // gives "Minus Forty Five".
        if (num < 0){
            return "Minus " + numberToWords(-num); }

        // Values 0 to 19 come straight from ONES_WORDS. Index 0 holds no word, so 0 produces no
        // number words and a zero total prints "Rupees  Only" with two spaces.
        if (num < 20){
            return ONES_WORDS[num];}

        // Tens: 45 gives "Forty" + " " + "Five". For 40 the zero-remainder test drops the space
        // and ONES_WORDS[0] adds nothing, giving "Forty".
        if (num < 100){return TENS_WORDS[num / 10] + (num % 10 == 0 ? "" : " ") + ONES_WORDS[num % 10];}
        // Hundreds: 305 gives "Three Hundred" + " " + words(5) = "Three Hundred Five", with no
        // "and". For 300 the remainder is zero, so neither a space nor further words are added.
        if (num < 1_000){return ONES_WORDS[num / 100] + " Hundred" + (num % 100 == 0 ? "" : " ") + numberToWords(num % 100);}
        // Thousands up to 99,999, because values from one lakh up are caught by the next line.
        // Example: 12,345 gives words(12) "Twelve" + " Thousand " + words(345) "Three Hundred
        // Forty Five".
        if (num < 100_000){return numberToWords(num / 1_000) + " Thousand" + (num % 1_000 == 0 ? "" : " ") + numberToWords(num % 1_000);}
        // Lakhs from 1,00,000 to 99,99,999. Example: 2,50,000 gives words(2) "Two" + " Lakh " +
        // words(50,000) "Fifty Thousand", which is "Two Lakh Fifty Thousand".
        if (num < 10_000_000){return numberToWords(num / 100_000) + " Lakh" + (num % 100_000 == 0 ? "" : " ") + numberToWords(num % 100_000);}
        // Crores from one crore up. The quotient may itself exceed 99 and is spelled recursively.
        // Example: 1,25,00,000 gives "One Crore Twenty Five Lakh". The int ceiling of
        // 2,147,483,647 starts with "Two Hundred Fourteen Crore".
        return numberToWords(num / 10_000_000) + " Crore" + (num % 10_000_000 == 0 ? "" : " ") + numberToWords(num % 10_000_000);
    }


    /**
     * Returns "1" if any product's date differs from deliveryDate, ignoring case. An empty list gives
     * "0".
     */
    private String hasDifferentValue(List<Product> list, String deliveryDate) {
        // The loop does not stop at the first mismatch, but the result is the same: "1" as soon as
        // any date differs. A null deliveryDate makes every equalsIgnoreCase false, so any
        // non-empty list then yields "1"; a product with a null date throws. Both generators use
        // "0" to show a single Delivery Date row and "1" to allow the per-item delivery table.
        String res = "0";
        for (Product p : list) {
            if (!p.getCurrentDate().equalsIgnoreCase(deliveryDate)) {
                res = "1";
            }
        }
        return res;
    }

    /**
     * Builds the numbered bottom terms from the shared preferences. Items 1 to 8 always appear
     * with their "n] " prefixes, even when a term is missing. Items 9 and 10 are appended together
     * only when term 9 is non-empty. So a saved term 10 without a term 9 is not shown, and with
     * term 9 set an empty term 10 still prints "10] ".
     */
    private String buildBottomTerms() {
        SharedPreferences prefs = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        String s9 = prefs.getString("bottomterm_9", "");
        String s10 = prefs.getString("bottomterm_10", "");
        String terms = "1] " + prefs.getString("bottomterm_1", "") + "\n" + "2] " + prefs.getString("bottomterm_2", "") + "\n" +
                "3] " + prefs.getString("bottomterm_3", "") + "\n" + "4] " + prefs.getString("bottomterm_4", "") + "\n" +
                "5] " + prefs.getString("bottomterm_5", "") + "\n" + "6] " + prefs.getString("bottomterm_6", "") + "\n" +
                "7] " + prefs.getString("bottomterm_7", "") + "\n" + "8] " + prefs.getString("bottomterm_8", "");
        if (!s9.isEmpty()) {
            terms = terms + "\n" + "9] " + s9 + "\n" + "10] " + s10;
        } else if (!s9.isEmpty()) {
            s10.isEmpty();
        }
        return terms;
    }

    /**
     * Rounds to a whole number and inserts grouping separators. DecimalFormat uses the interval
     * after the last grouping separator for every group, so this pattern groups by three: 1234567
     * prints as 1,234,567. The default HALF_EVEN rounding applies, so "1180.5" prints 1,180 and
     * "1181.5" prints 1,182. Separator symbols follow the default locale.
     */
    private static String formatAmount(String amount) {
        try {
            DecimalFormat df = new DecimalFormat("#,##,###");
            // Double.valueOf also accepts surrounding whitespace and exponent forms, so "1e3"
            // prints 1,000 and " 250 " prints 250.
            return df.format(Double.valueOf(amount));
        } catch (NumberFormatException e) {
            return amount; // if parsing fails, return raw
        }
    }

    /**
     * Lenient parse used to test the insurance percentage. Null, blank or unparsable text gives
     * 0.0, and surrounding spaces are trimmed first, so " 1.5 " gives 1.5. Both generators show
     * the insurance row only when the result is above zero, so a negative percentage also hides
     * it.
     */
    public static double parseAmount(String amount) {
        if (amount == null || amount.trim().isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(amount.trim());
        } catch (NumberFormatException e) {
            return 0.0; // return default value
        }
    }

    /**
     * Words for 0 to 19, indexed by value. numberToWords also uses this table for the hundreds
     * digit and for the units digit of 21 to 99. Index 0 holds no word, so a zero units or
     * hundreds remainder adds nothing.
     */
    private static final String[] ONES_WORDS = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
            "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen",
            "Nineteen"};

    /**
     * Tens words indexed by the tens digit. numberToWords never looks up entries 0 and 1, because
     * it sends values below 20 to ONES_WORDS. Values 20 to 99 use indices 2 to 9.
     */
    public static final String[] TENS_WORDS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty",
            "Ninety"};

    /**
     * Dash setting applied to a canvas just before one border side is stroked. CellBorderEvent
     * takes one per side and draws no line for a null side, so the same instance can serve any mix
     * of sides.
     */
    interface DashStyle {
        void apply(PdfContentByte cb);
    }

    /**
     * Page event handler registered on each writer. As an inner class it writes pageTemplate and
     * pageCountImage on the enclosing instance, and writeFooter then reads them. iText fixes the
     * order: open once, end page after each page, close once after the last page.
     */
    public class PageEvents extends PdfPageEventHelper {
        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            // Created once per document, before any page ends. Its 30 × 16 point bounds hold a
            // count of a few digits in 10 point text. The template clips anything drawn outside
            // those bounds.
            pageTemplate = writer.getDirectContent().createTemplate(30, 16);
            try {
                pageCountImage = Image.getInstance(pageTemplate);
                // The ARTIFACT role marks the count as page furniture rather than document content
                // for tagged PDF readers.
                pageCountImage.setRole(PdfName.ARTIFACT);
            } catch (DocumentException de) {
                // Wrapped because page events cannot throw the checked exception. It surfaces from
                // document.open(), which fires this method.
                throw new ExceptionConverter(de);
            }
        }

        @Override
        public void onCloseDocument(PdfWriter writer, Document document) {
            // Runs inside document.close(), after the last page has ended. The page number the
            // writer reports then is drawn at the template's origin in 10 point text. Each footer
            // placed the template as an image, so that number appears in all of them.
            ColumnText.showTextAligned(pageTemplate, Element.ALIGN_LEFT, new Phrase("" + writer.getPageNumber(), new Font(baseFont, 10)), 0, 0, 0);
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // Called after each page's content, including the last, so every page gets its footer.
            // The template count is still blank at that time and is filled only at close.
            writeFooter(writer);
        }
    }

    /**
     * Holds the dash length passed to setLineDash; dashes and gaps both have that length. One
     * instance is created per document and shared by every border event.
     */
    class DashEvent implements DashStyle {
        int dashPattern;

        DashEvent(int dashPattern) {
            this.dashPattern = dashPattern;
        }

        @Override
        public void apply(PdfContentByte cb) {
            // Phase 0 starts every side with a full dash where its path begins, which for the top
            // and bottom sides is the right-hand end. The setting lives in the graphics state that
            // CellBorderEvent saves and restores around each side.
            cb.setLineDash(dashPattern, 0);
        }
    }

    /**
     * Draws dashed borders after iText lays out a cell, on the table's line canvas. That canvas is
     * painted above cell backgrounds and below cell text. Each side is drawn only when its
     * DashStyle is non-null. The cells that use it set NO_BORDER, so these dashed lines are the
     * only borders shown. Neighbouring cells each draw their own edges, so a shared edge is
     * stroked by both.
     */
    private class CellBorderEvent implements PdfPCellEvent {
        protected DashStyle left, right, top, bottom;

        CellBorderEvent(DashStyle left, DashStyle right, DashStyle top, DashStyle bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvases) {
            PdfContentByte cb = canvases[PdfPTable.LINECANVAS];
            // The gray is parsed from its hex form on every call. Stroke and fill are both set,
            // although only the stroke color affects the lines.
            BaseColor c = WebColors.getRGBColor("#757575");

            // Each side is wrapped in saveState and restoreState, so its dash and colors do not
            // leak into the next side or into later drawing on the same canvas. rect is the cell's
            // final rectangle, so the lines follow the row height iText settled on, including rows
            // stretched by taller neighbours.
            if (top != null) {
                cb.saveState();
                cb.setColorFill(c);
                cb.setColorStroke(c);
                top.apply(cb);
                cb.moveTo(rect.getRight(), rect.getTop());
                cb.lineTo(rect.getLeft(), rect.getTop());
                cb.stroke();
                cb.restoreState();
            }

            if (bottom != null) {
                cb.saveState();
                cb.setColorFill(c);
                cb.setColorStroke(c);
                bottom.apply(cb);
                cb.moveTo(rect.getRight(), rect.getBottom());
                cb.lineTo(rect.getLeft(), rect.getBottom());
                cb.stroke();
                cb.restoreState();
            }

            if (right != null) {
                cb.saveState();
                cb.setColorFill(c);
                cb.setColorStroke(c);
                right.apply(cb);
                cb.moveTo(rect.getRight(), rect.getTop());
                cb.lineTo(rect.getRight(), rect.getBottom());
                cb.stroke();
                cb.restoreState();
            }

            // For the left side the dash is set before the colors. The order makes no difference,
            // because all three belong to the same saved graphics state and take effect at
            // stroke().
            if (left != null) {
                cb.saveState();
                left.apply(cb);
                cb.setColorFill(c);
                cb.setColorStroke(c);
                cb.moveTo(rect.getLeft(), rect.getTop());
                cb.lineTo(rect.getLeft(), rect.getBottom());
                cb.stroke();
                cb.restoreState();
            }
        }
    }

    /**
     * Builds the proforma invoice as an A4 PDF and, on success, reports the file path to listener.
     * Flag parameters are compared against "1" (shown) and "0". The strings this method
     * dereferences must be non-null: the flags, clientName, currentProformaInvoice,
     * currentDiscountPercentage, gstPercent, mode, notes, deliveryDate and totalAmount. A null value
     * throws inside the try, and the run ends with an error toast.
     */
    @SuppressLint("SimpleDateFormat")
    public void createPdf(String currentCompany, String currentGst, String currentAddress1, String currentAddress2, String currentPhone2, String currentPhone1, String currentEmail, String currentWebsite, String currentContact, String clientName, String clientAddress, String clientGymArea, String clientCity, String clientGymOpeningDate, String currentDate, String deliveryDate, String currentProformaInvoice, String currentProformaVersion, String currentBankDetails, String notes, String taxable, String gst, String totalAmount, String currentNumberSelected, String currentModelSelected, String currentSpecificationSelected, String currentDescriptionSelected, String currentPictureSelected, String currentQuantitySelected, String currentRateSelected, String currentAmountSelected, String currentWarrantySelected, String currentTotalSelected, String currentGrandtotalSelected, String currentGstSelected, String currentItemsCreationSelected, String currentLogoSelected, String currentBankSelected, String currentAddressSelected, String currentNotesSelected, String currentTopTermSelected, String gstPercent, String currentDiscountPercentage, List<Product> productList, String mode, String bookingStatus, String currentPackingChargesPercentage, String currentPackingCharges, String insuranceAmount, String quotationBy, String transportationCharges, String discountAmt, String currentInsuranceChargesPercentage) {
        // piNumber must be set before document.open(), because writeFooter reads it at the end of
        // every page. Example: invoice "101" and version "2" give "101-v2".
        String version = "v"+currentProformaVersion;
        String number = currentProformaInvoice+"-"+version;
        piNumber = number;
        // Stored for writeFooter. The heading below is fixed text, so only the footer switches
        // between quotation and proforma wording.
        this.bookingStatus=bookingStatus;

        Font companyHeader = new Font(baseFont, 18, Font.BOLD, BaseColor.BLACK);
        Font sectionHeader = new Font(baseFont, 14, Font.BOLD, BaseColor.BLACK);
        Font actualHeader = new Font(baseFont, 12, Font.NORMAL, BaseColor.BLACK);
        Font addressHeader = new Font(baseFont, 12, Font.BOLD, BaseColor.BLACK);
        Font warrantyFont = new Font(baseFont, 10, Font.NORMAL, BaseColor.BLACK);
        Font boldBlack = new Font(baseFont, 10, Font.BOLD, BaseColor.BLACK);
        // White 7 point text is invisible on the white page but still takes its line height. It is
        // used for "Blank" placeholders and for summary rows that are hidden yet must keep their
        // place.
        Font smallWhite = new Font(baseFont, 7, Font.NORMAL, BaseColor.WHITE);
        Font smallBlack = new Font(baseFont, 7, Font.NORMAL, BaseColor.BLACK);
        // 10 point bold white, used for the column titles drawn on the dark background.
        Font smallWhiteShadow = new Font(baseFont, 10, Font.BOLD, BaseColor.WHITE);
        // One DashEvent with a 3-unit dash is passed to every CellBorderEvent of this run. It only
        // sets the line dash and keeps no per-cell state, so one instance serves every cell.
        DashEvent event=new DashEvent(3);
        // outputFolder lies under the app's external files directory and is named after
        // app_name. The folder is not created here. FileOutputStream fails if it is missing, and
        // the catch ends the run without a callback.
        folderPath = context.getExternalFilesDir(null) + "/" +
                context.getString(R.string.app_name) + "/";
        // Only the File object is made here; nothing on disk changes until the output stream is
        // opened.
        outputFolder = new File(folderPath);

        // A4 with 10 point margins on the left, right and top and 60 points at the bottom. The
        // footer drawn at y 35 lies inside that bottom margin.
        Document document = new Document(PageSize.A4, 10, 10, 10, 60);
        try {
            // The file name is the trimmed client name plus the invoice number and version, with
            // each "/" replaced by "_", so the name cannot add a directory level. Example: client
            // "A/B Gym", invoice "PI/7" and version "2" give "A_B Gym_PI_7-v2.pdf". Other
            // characters pass through unchanged, and an existing file with that name is
            // overwritten.
            String docName = clientName.trim();
            docName = docName.replaceAll("/", "_");
            String docNo = currentProformaInvoice.trim() + "-" +
                    version.trim();
            docNo = docNo.replaceAll("/", "_");
            docName = docName + "_" + docNo;
            pdfFile = new File(outputFolder, docName + ".pdf");
            // Creating the FileOutputStream creates or truncates the file at once. getInstance
            // ties the writer to this document, so everything added later is written to that
            // stream.
            com.itextpdf.text.pdf.PdfWriter writer =
                    com.itextpdf.text.pdf.PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            // The page events must be registered before document.open(), because open() fires
            // onOpenDocument. Registered later, pageTemplate and pageCountImage would not exist
            // when the first footer is written.
            writer.setPageEvent(new PageEvents());
            writer.setPageEmpty(true);




            document.open();
            // Outer table with one column and one cell per section, stacked top to bottom. Every
            // section below is added to it, and the whole table goes into the document once at the
            // end, so nothing is laid out until all sections are built.
            PdfPTable nestedTable = new PdfPTable(1);
            nestedTable.setWidthPercentage(100);
            nestedTable.setWidths(new int[]{100});
            nestedTable.setSpacingBefore(0f);
            nestedTable.setSpacingAfter(0f);
            // The default cell only affects cells added from text or elements. Every cell here is
            // a PdfPCell built explicitly with its own border setting.
            nestedTable.getDefaultCell().setBorder(30);
            // With late splitting off, a row that does not fit on the page is split where it
            // stands instead of first moving to the next page. Each section, including the whole
            // item list, is a single row of this table, so this lets long sections flow across
            // pages.
            nestedTable.setSplitLate(false);

            // Header block with the logo on the left (40%) and company details on the right (60%),
            // inside one outlined outer cell. It is skipped entirely unless the logo flag is "1".
            if (currentLogoSelected.equals("1")){
                PdfPTable logoTable = new PdfPTable(2);
                logoTable.setWidthPercentage(100);
                PdfPCell innerRow0 = new PdfPCell();
                innerRow0.setBorder(PdfPCell.NO_BORDER);
                logoTable.setWidths(new int[]{40, 60});
                logoTable.setSpacingBefore(0f);
                logoTable.setSpacingAfter(0f);
                logoTable.setSplitLate(false);

                PdfPCell cellImage = new PdfPCell();
                cellImage.setBorder(PdfPCell.NO_BORDER);
                // Ten points of padding above and below the logo keep it clear of the dashed
                // outline.
                cellImage.setPaddingBottom(10);
                cellImage.setPaddingTop(10);

                // Download and add logo
                String logoImageFile = "https://vendor-portal.example/uploads/logo/" + logoFileName;
                byte[] logoBytes = null;
                // VBill.downloadUrlData returns the logo as text, which is decoded as Base64
                // below. Null, the text "null" and an empty result all mean no logo. The call runs
                // on the current thread before any page is written.
                String logoData = VBill.downloadUrlData(logoImageFile);

                if (logoData != null && !logoData.equals("null") && !logoData.equals("")) {
                    // Malformed Base64 makes decode throw IllegalArgumentException, and the catch
                    // at the end of this method turns that into a toast.
                    logoBytes = Base64.decode(logoData, Base64.DEFAULT);
                }

                if (logoBytes == null) {
                    // Without a logo, an empty paragraph still fills the left cell, so the company
                    // details stay in the right-hand column of the two-column row.
                    Paragraph textParagraph = new Paragraph("", companyHeader);
                    textParagraph.setAlignment(Element.ALIGN_LEFT);
                    textParagraph.setSpacingBefore(0);
                    textParagraph.setSpacingAfter(0);
                    cellImage.addElement(textParagraph);
                } else {
                    Image logo = com.itextpdf.text.Image.getInstance(logoBytes);
                    // scaleToFit keeps the aspect ratio: a 400 × 200 logo becomes 140 × 70.
                    logo.scaleToFit(140, 140);
                    logo.setAlignment(Element.ALIGN_LEFT);
                    cellImage.addElement(logo);
                }
                cellImage.setVerticalAlignment(Element.ALIGN_CENTER);
                cellImage.setHorizontalAlignment(Element.ALIGN_LEFT);
                logoTable.addCell(cellImage);


                PdfPCell cellText = new PdfPCell();
                cellText.setBorder(PdfPCell.NO_BORDER);
                cellText.setPaddingBottom(10);
                cellText.setPaddingRight(5);

                // Company details
                Paragraph details = new Paragraph(currentCompany, companyHeader);
                // Company name and each detail line are right-aligned with zero paragraph spacing,
                // so they stack tightly against the right edge.
                details.setAlignment(Element.ALIGN_RIGHT);
                details.setSpacingBefore(0);
                details.setSpacingAfter(0);
                cellText.addElement(details);

                details = new Paragraph("GST No.: " + currentGst, warrantyFont);
                details.setAlignment(Element.ALIGN_RIGHT);
                details.setSpacingBefore(0);
                details.setSpacingAfter(0);
                cellText.addElement(details);

                details = new Paragraph(currentAddress1, warrantyFont);
                details.setAlignment(Element.ALIGN_RIGHT);
                details.setSpacingBefore(0);
                details.setSpacingAfter(0);
                cellText.addElement(details);

                details = new Paragraph(currentAddress2, warrantyFont);
                details.setAlignment(Element.ALIGN_RIGHT);
                details.setSpacingBefore(0);
                details.setSpacingAfter(0);
                cellText.addElement(details);

                // The signature takes phone2 before phone1, but the printed line shows phone1
                // first. Empty numbers still leave the "P : " label and the comma.
                details = new Paragraph("P : "+currentPhone1+", "+currentPhone2, warrantyFont);
                details.setAlignment(Element.ALIGN_RIGHT);
                details.setSpacingBefore(0);
                details.setSpacingAfter(0);
                cellText.addElement(details);

                details = new Paragraph("EMail : "+currentEmail, warrantyFont);
                details.setAlignment(Element.ALIGN_RIGHT);
                details.setSpacingBefore(0);
                details.setSpacingAfter(0);
                cellText.addElement(details);

                details = new Paragraph("Website : "+currentWebsite, warrantyFont);
                details.setAlignment(Element.ALIGN_RIGHT);
                details.setSpacingBefore(0);
                details.setSpacingAfter(0);
                cellText.addElement(details);

                details = new Paragraph("Contact Person : "+currentContact, warrantyFont);
                details.setAlignment(Element.ALIGN_RIGHT);
                details.setSpacingBefore(0);
                details.setSpacingAfter(0);
                cellText.addElement(details);

                cellText.setVerticalAlignment(Element.ALIGN_CENTER);
                cellText.setHorizontalAlignment(Element.ALIGN_CENTER);
                logoTable.addCell(cellText);
                // The two-column header table is nested as the cell's content, so the cell event
                // outlines the whole header as one box.
                innerRow0.addElement(logoTable);
                PdfPCellEvent border = new CellBorderEvent(event,event,event,event);
                innerRow0.setCellEvent(border);
                nestedTable.addCell(innerRow0);
            }

            PdfPCell innerRow1 = new PdfPCell();
            // Negative top padding pulls the heading up toward the top border. The light gray
            // background matches the two rows below it.
            innerRow1.setPaddingTop(-4);
            innerRow1.setPaddingBottom(6);
            innerRow1.setPaddingLeft(4);
            innerRow1.setPaddingRight(4);
            innerRow1.setBackgroundColor(new BaseColor(236, 236, 236));
            innerRow1.setBorder(PdfPCell.NO_BORDER);
            Paragraph cellRow1Para1 = new Paragraph("PROFORMA INVOICE",sectionHeader);
            cellRow1Para1.setAlignment(Element.ALIGN_CENTER);
            cellRow1Para1.setSpacingBefore(0);
            cellRow1Para1.setSpacingAfter(0);
            innerRow1.addElement(cellRow1Para1);
            // All four sides are dashed, so the title reads as its own band between the header and
            // the date row.
            PdfPCellEvent border1 = new CellBorderEvent(event,event,event,event);
            innerRow1.setCellEvent(border1);
            nestedTable.addCell(innerRow1);

            PdfPCell innerRow2 = new PdfPCell();
            innerRow2.setPaddingTop(-4);
            innerRow2.setPaddingBottom(6);
            innerRow2.setBackgroundColor(new BaseColor(236, 236, 236));
            innerRow2.setBorder(PdfPCell.NO_BORDER);
            // Date on the left and PI number on the right, each taking half the width.
            PdfPTable innerDetails = new PdfPTable(2);
            innerDetails.setWidthPercentage(100);
            innerDetails.setWidths(new int[]{50, 50});
            innerDetails.setSpacingBefore(0f);
            innerDetails.setSpacingAfter(0f);
            innerDetails.setSplitLate(false);

            PdfPCell w1c1r1innerDetail = new PdfPCell();
            w1c1r1innerDetail.setBorder(PdfPCell.NO_BORDER);
            // The date goes through formatDate, so text that is not a year-month-day date prints
            // unchanged.
            Paragraph dateDetail = new Paragraph("Date : " + formatDate(currentDate),addressHeader);
            dateDetail.setAlignment(Element.ALIGN_LEFT);
            dateDetail.setSpacingBefore(0);
            dateDetail.setSpacingAfter(0);
            w1c1r1innerDetail.addElement(dateDetail);
            innerDetails.addCell(w1c1r1innerDetail);

            PdfPCell w1c2r1innerDetail = new PdfPCell();
            w1c2r1innerDetail.setBorder(PdfPCell.NO_BORDER);
            if (bookingStatus!=null) {
                bookingStatus.equalsIgnoreCase("null");
            }
            // Same text as piNumber, which the footer also shows.
            Paragraph piNoDetail = new Paragraph("PI Number : " + currentProformaInvoice + "-" + version,addressHeader);
            piNoDetail.setAlignment(Element.ALIGN_RIGHT);
            piNoDetail.setSpacingBefore(0);
            piNoDetail.setSpacingAfter(0);
            w1c2r1innerDetail.addElement(piNoDetail);
            innerDetails.addCell(w1c2r1innerDetail);
            innerRow2.addElement(innerDetails);
            border1 = new CellBorderEvent(event,event,event,event);
            innerRow2.setCellEvent(border1);
            nestedTable.addCell(innerRow2);

            PdfPCell innerRow3 = new PdfPCell();
            innerRow3.setBackgroundColor(new BaseColor(236, 236, 236));
            innerRow3.setBorder(PdfPCell.NO_BORDER);
            // Client block, with labels in the 30% column and values in the 70% column. Cells are
            // added in label, value order, so each pair fills one row.
            PdfPTable innerDetails1 = new PdfPTable(2);
            innerDetails1.setWidthPercentage(100);
            innerDetails1.setWidths(new int[]{30, 70});
            innerDetails1.setSpacingBefore(0f);
            innerDetails1.setSpacingAfter(0f);
            innerDetails1.setSplitLate(false);

            PdfPCell w2c1r2innerDetail1 = new PdfPCell();
            // Top padding of -2 and bottom padding of 6 are repeated on every label and value cell
            // to keep row heights uniform.
            w2c1r2innerDetail1.setPaddingTop(-2);
            w2c1r2innerDetail1.setPaddingBottom(6);
            w2c1r2innerDetail1.setBorder(PdfPCell.NO_BORDER);
            Paragraph clientNameDetail1 = new Paragraph("Client's Name",actualHeader);
            clientNameDetail1.setAlignment(Element.ALIGN_LEFT);
            clientNameDetail1.setSpacingBefore(0);
            clientNameDetail1.setSpacingAfter(0);
            w2c1r2innerDetail1.addElement(clientNameDetail1);
            innerDetails1.addCell(w2c1r2innerDetail1);

            PdfPCell w2c2r2innerDetail1 = new PdfPCell();
            w2c2r2innerDetail1.setPaddingTop(-2);
            w2c2r2innerDetail1.setPaddingBottom(6);
            w2c2r2innerDetail1.setBorder(PdfPCell.NO_BORDER);
            Paragraph clientNameDetail2 = new Paragraph(clientName,addressHeader);
            clientNameDetail2.setAlignment(Element.ALIGN_LEFT);
            clientNameDetail2.setSpacingBefore(0);
            clientNameDetail2.setSpacingAfter(0);
            w2c2r2innerDetail1.addElement(clientNameDetail2);
            innerDetails1.addCell(w2c2r2innerDetail1);

            // The address rows are added only when the address flag is "1"; the client name row
            // above is always present. Cells must stay in label and value pairs, otherwise every
            // later cell of this table shifts by one column.
            if (currentAddressSelected.equals("1")){
                PdfPCell w3c1r3innerDetail1 = new PdfPCell();
                w3c1r3innerDetail1.setPaddingTop(-2);
                w3c1r3innerDetail1.setPaddingBottom(6);
                w3c1r3innerDetail1.setBorder(PdfPCell.NO_BORDER);
                Paragraph addressNameDetail1 = new Paragraph("Address",actualHeader);
                addressNameDetail1.setAlignment(Element.ALIGN_LEFT);
                addressNameDetail1.setSpacingBefore(0);
                addressNameDetail1.setSpacingAfter(0);
                w3c1r3innerDetail1.addElement(addressNameDetail1);
                innerDetails1.addCell(w3c1r3innerDetail1);

                PdfPCell w3c2r3innerDetail1 = new PdfPCell();
                w3c2r3innerDetail1.setPaddingTop(-2);
                w3c2r3innerDetail1.setPaddingBottom(6);
                w3c2r3innerDetail1.setBorder(PdfPCell.NO_BORDER);
                Paragraph addressNameDetail2 = new Paragraph(clientAddress,addressHeader);
                addressNameDetail2.setAlignment(Element.ALIGN_LEFT);
                addressNameDetail2.setSpacingBefore(0);
                addressNameDetail2.setSpacingAfter(0);
                w3c2r3innerDetail1.addElement(addressNameDetail2);
                innerDetails1.addCell(w3c2r3innerDetail1);

                PdfPCell w4c1r4innerDetail1 = new PdfPCell();
                w4c1r4innerDetail1.setPaddingTop(-2);
                w4c1r4innerDetail1.setPaddingBottom(6);
                w4c1r4innerDetail1.setBorder(PdfPCell.NO_BORDER);
                Paragraph cityDetail1 = new Paragraph("City",actualHeader);
                cityDetail1.setAlignment(Element.ALIGN_LEFT);
                cityDetail1.setSpacingBefore(0);
                cityDetail1.setSpacingAfter(0);
                w4c1r4innerDetail1.addElement(cityDetail1);
                innerDetails1.addCell(w4c1r4innerDetail1);

                PdfPCell w4c2r4innerDetail1 = new PdfPCell();
                w4c2r4innerDetail1.setPaddingTop(-2);
                w4c2r4innerDetail1.setPaddingBottom(6);
                w4c2r4innerDetail1.setBorder(PdfPCell.NO_BORDER);
                Paragraph cityDetail2 = new Paragraph(clientCity,addressHeader);
                cityDetail2.setAlignment(Element.ALIGN_LEFT);
                cityDetail2.setSpacingBefore(0);
                cityDetail2.setSpacingAfter(0);
                w4c2r4innerDetail1.addElement(cityDetail2);
                innerDetails1.addCell(w4c2r4innerDetail1);

                PdfPCell w5c1r5innerDetail1 = new PdfPCell();
                w5c1r5innerDetail1.setPaddingTop(-2);
                w5c1r5innerDetail1.setPaddingBottom(6);
                w5c1r5innerDetail1.setBorder(PdfPCell.NO_BORDER);
                Paragraph gymAreaNameDetail1 = new Paragraph("Gym Area",actualHeader);
                gymAreaNameDetail1.setAlignment(Element.ALIGN_LEFT);
                gymAreaNameDetail1.setSpacingBefore(0);
                gymAreaNameDetail1.setSpacingAfter(0);
                w5c1r5innerDetail1.addElement(gymAreaNameDetail1);
                innerDetails1.addCell(w5c1r5innerDetail1);

                PdfPCell w5c2r5innerDetail1 = new PdfPCell();
                w5c2r5innerDetail1.setPaddingTop(-2);
                w5c2r5innerDetail1.setPaddingBottom(6);
                w5c2r5innerDetail1.setBorder(PdfPCell.NO_BORDER);
                Paragraph gymAreaNameDetail2 = new Paragraph(clientGymArea,addressHeader);
                gymAreaNameDetail2.setAlignment(Element.ALIGN_LEFT);
                gymAreaNameDetail2.setSpacingBefore(0);
                gymAreaNameDetail2.setSpacingAfter(0);
                w5c2r5innerDetail1.addElement(gymAreaNameDetail2);
                innerDetails1.addCell(w5c2r5innerDetail1);

                PdfPCell w6c1r6innerDetail1 = new PdfPCell();
                w6c1r6innerDetail1.setPaddingTop(-2);
                w6c1r6innerDetail1.setPaddingBottom(6);
                w6c1r6innerDetail1.setBorder(PdfPCell.NO_BORDER);
                Paragraph openingNameDetail1 = new Paragraph("Gym Opening Date",actualHeader);
                openingNameDetail1.setAlignment(Element.ALIGN_LEFT);
                openingNameDetail1.setSpacingBefore(0);
                openingNameDetail1.setSpacingAfter(0);
                w6c1r6innerDetail1.addElement(openingNameDetail1);
                innerDetails1.addCell(w6c1r6innerDetail1);

                PdfPCell w6c2r6innerDetail1 = new PdfPCell();
                w6c2r6innerDetail1.setPaddingTop(-2);
                w6c2r6innerDetail1.setPaddingBottom(6);
                w6c2r6innerDetail1.setBorder(PdfPCell.NO_BORDER);
                Paragraph openingNameDetail2 = new Paragraph("",addressHeader);
                openingNameDetail2.setAlignment(Element.ALIGN_LEFT);
                openingNameDetail2.setSpacingBefore(0);
                openingNameDetail2.setSpacingAfter(0);
                w6c2r6innerDetail1.addElement(openingNameDetail2);
                innerDetails1.addCell(w6c2r6innerDetail1);


                // The single Delivery Date row appears only when every product's date equals
                // deliveryDate, ignoring case. When any date differs, this row is left out. The
                // per-item delivery table after the item list then lists the differing products,
                // if its own flag is set.
                if (hasDifferentValue(productList, deliveryDate).equals("0")) {

                    PdfPCell w6c1r6innerDetail11 = new PdfPCell();
                    w6c1r6innerDetail11.setPaddingTop(-2);
                    w6c1r6innerDetail11.setPaddingBottom(6);
                    w6c1r6innerDetail11.setBorder(PdfPCell.NO_BORDER);
                    Paragraph dueNameDetail1 = new Paragraph("Delivery Date", actualHeader);
                    dueNameDetail1.setAlignment(Element.ALIGN_LEFT);
                    dueNameDetail1.setSpacingBefore(0);
                    dueNameDetail1.setSpacingAfter(0);
                    w6c1r6innerDetail11.addElement(dueNameDetail1);
                    innerDetails1.addCell(w6c1r6innerDetail11);

                    PdfPCell w6c2r6innerDetail11 = new PdfPCell();
                    w6c2r6innerDetail11.setPaddingTop(-2);
                    w6c2r6innerDetail11.setPaddingBottom(6);
                    w6c2r6innerDetail11.setBorder(PdfPCell.NO_BORDER);
                    Paragraph dueNameDetail22 = new Paragraph(formatDate(deliveryDate), addressHeader);
                    dueNameDetail22.setAlignment(Element.ALIGN_LEFT);
                    dueNameDetail22.setSpacingBefore(0);
                    dueNameDetail22.setSpacingAfter(0);
                    w6c2r6innerDetail11.addElement(dueNameDetail22);
                    innerDetails1.addCell(w6c2r6innerDetail11);
                }

                PdfPCell w6c1r6innerDetail2 = new PdfPCell();
                w6c1r6innerDetail2.setPaddingTop(-2);
                w6c1r6innerDetail2.setPaddingBottom(6);
                w6c1r6innerDetail2.setBorder(PdfPCell.NO_BORDER);
                Paragraph dueNameDetail2 = new Paragraph("Quotation Made By",actualHeader);
                dueNameDetail2.setAlignment(Element.ALIGN_LEFT);
                dueNameDetail2.setSpacingBefore(0);
                dueNameDetail2.setSpacingAfter(0);
                w6c1r6innerDetail2.addElement(dueNameDetail2);
                innerDetails1.addCell(w6c1r6innerDetail2);

                PdfPCell w6c2r6innerDetail2 = new PdfPCell();
                w6c2r6innerDetail2.setPaddingTop(-2);
                w6c2r6innerDetail2.setPaddingBottom(6);
                w6c2r6innerDetail2.setBorder(PdfPCell.NO_BORDER);
                // quotationBy also passes through formatDate, so text that is not a year-month-day
                // date prints as given.
                Paragraph dueNameDetail3 = new Paragraph(formatDate(quotationBy),addressHeader);
                dueNameDetail3.setAlignment(Element.ALIGN_LEFT);
                dueNameDetail3.setSpacingBefore(0);
                dueNameDetail3.setSpacingAfter(0);
                w6c2r6innerDetail2.addElement(dueNameDetail3);
                innerDetails1.addCell(w6c2r6innerDetail2);

            }

            // Top terms saved in the session
            SharedPreferences sharedPreferences = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);

            // Three bullet lines built from the saved top terms. Only term 1 decides whether the
            // block shows. With term 1 empty the block is blank even if terms 2 and 3 exist. With
            // term 1 set, empty terms 2 and 3 still print bare bullets.
            String term1 = " • "+sharedPreferences.getString("topterm_1","");
            String term2 = "\n • "+sharedPreferences.getString("topterm_2","");
            String term3 = "\n • "+sharedPreferences.getString("topterm_3","");

            String allTerms = term1 + term2 + term3;

            if (sharedPreferences.getString("topterm_1","").isEmpty()){
                allTerms = "";
            }

            // This cell spans both columns so it sits under the client rows. It draws only a top
            // dashed line to separate it from them; the enclosing cell's outline closes the other
            // sides.
            PdfPCell innerRow3Detail = new PdfPCell();
            innerRow3Detail.setColspan(2);
            innerRow3Detail.setPaddingTop(2);
            innerRow3Detail.setPaddingBottom(10);
            innerRow3Detail.setPaddingLeft(4);
            innerRow3Detail.setPaddingRight(4);
            innerRow3Detail.setBorder(PdfPCell.NO_BORDER);
            Paragraph innerRow3DetailPara = new Paragraph(allTerms, actualHeader);
            innerRow3DetailPara.setAlignment(Element.ALIGN_LEFT);
            innerRow3DetailPara.setSpacingBefore(0);
            innerRow3DetailPara.setSpacingAfter(0);
            innerRow3Detail.addElement(innerRow3DetailPara);
            border1 = new CellBorderEvent(null,null,event,null);
            innerRow3Detail.setCellEvent(border1);
            innerDetails1.addCell(innerRow3Detail);

            innerRow3.addElement(innerDetails1);
            border1 = new CellBorderEvent(event,event,event,event);
            innerRow3.setCellEvent(border1);
            nestedTable.addCell(innerRow3);

            int selectedColumns;
            // One column count serves both the title table and the item table. It also sets the
            // colspan of spacer and summary rows, so all of them stay in step.
            selectedColumns = countFlags(currentNumberSelected, currentModelSelected, currentPictureSelected, currentQuantitySelected, currentRateSelected, currentAmountSelected);
            PdfPCell innerRow4 = new PdfPCell();
            // Dark gray background for the column-title row. The white bold titles are readable
            // only against it.
            BaseColor dark = new BaseColor(80, 80, 80);
            innerRow4.setBackgroundColor(dark);
            innerRow4.setBorder(PdfPCell.NO_BORDER);
            PdfPCell cell;
            PdfPTable col = new PdfPTable(selectedColumns);
            col.setWidthPercentage(100);
            // Relative widths in the column order S.NO, ITEMS, PICTURE, MODEL, QTY, RATE, AMOUNT.
            // iText scales them to the table width, so they need not add up to 100. setWidths
            // throws DocumentException when the array length differs from the column count, so
            // every branch below must produce exactly selectedColumns entries.
            float[] columnWidths = {8f, 32f, 18f, 11f, 8f, 11f, 12f}; // default = 7 columns

            if (selectedColumns == 7) {
                columnWidths = new float[]{8f, 32f, 18f, 11f, 8f, 11f, 12f};
            } else if (selectedColumns==6) {
                if (currentNumberSelected.equals("0")){
                    columnWidths = new float[]{40f, 18f, 11f, 8, 11f, 12f};
                }else if(currentPictureSelected.equals("0")){
                    columnWidths = new float[]{8f, 50f, 11f, 8f, 11f, 12f};
                }else if(currentModelSelected.equals("0")){
                    columnWidths = new float[]{8f, 43f, 18f, 8, 11f, 12f};
                }else {
                    columnWidths = new float[]{8f, 40f, 18f, 11f, 11f, 12f};
                }
            } else if (selectedColumns==5) {
                if (currentNumberSelected.equals("1")){
                    if (currentRateSelected.equals("0") && currentAmountSelected.equals("0")){
                        columnWidths = new float[]{8f, 54f, 18f, 12f, 8};
                    }else if (currentPictureSelected.equals("0") && currentModelSelected.equals("0")){
                        columnWidths = new float[]{8f, 61f, 8, 11f, 12f};
                    }else {
                        columnWidths = new float[]{8f, 50f, 18f, 12f, 12f};
                    }
                }else {
                    if (currentPictureSelected.equals("0") && currentNumberSelected.equals("0")){
                        columnWidths = new float[]{57f, 12f, 8, 11f, 12f};
                    }else {
                        columnWidths = new float[]{51f, 18f, 8, 11f, 12f};
                    }
                }
            }else if (selectedColumns==4) {
                if (currentNumberSelected.equals("1")){
                    columnWidths = new float[]{8f, 40f, 26f, 26f};
                }else {
                    columnWidths = new float[]{40f, 20f, 20f, 20f};
                }
            }else if (selectedColumns==3) {
                if (currentNumberSelected.equals("1") && currentPictureSelected.equals("1")){
                    columnWidths = new float[]{8f, 70f,22f};
                }else if (currentNumberSelected.equals("1") && currentPictureSelected.equals("0")) {
                    columnWidths = new float[]{8f, 80f,12f};
                }else {
                    columnWidths = new float[]{64f, 22f,12f};
                }
            }else if (selectedColumns==2) {
                if (currentNumberSelected.equals("1")){
                    columnWidths = new float[]{12f, 88f};
                }else{
                    columnWidths = new float[]{60f, 40f};
                }
            }else if (selectedColumns==1) {
                columnWidths = new float[]{100f};
            }

            col.setWidths(columnWidths);
            col.setSpacingBefore(0f);
            col.setSpacingAfter(0f);
            Font head = smallWhiteShadow;
            // Title cells are added in the fixed order S.NO, ITEMS, PICTURE, MODEL, QTY, RATE,
            // AMOUNT. The item rows below use the same order, so the titles sit over the right
            // data.
            if (currentNumberSelected.equals("1")){
                cell = new PdfPCell();
                cell.setBorder(PdfPCell.NO_BORDER);
                Paragraph cellPara = new Paragraph("S.NO",head);
                cellPara.setAlignment(Element.ALIGN_CENTER);
                cellPara.setSpacingBefore(0);
                cellPara.setSpacingAfter(10);
                cell.addElement(cellPara);
                // Title cells draw only vertical dividers; the row's top and bottom come from the
                // neighbouring rows. S.NO and MODEL draw only their right side, ITEMS, PICTURE,
                // QTY and RATE draw both sides, and AMOUNT draws only its left.
                border1 = new CellBorderEvent(null,event,null,null);
                cell.setCellEvent(border1);
                col.addCell(cell);
            }
            cell = new PdfPCell();
            cell.setPaddingLeft(5);
            cell.setBorder(PdfPCell.NO_BORDER);
            Paragraph cellPara2 = new Paragraph("ITEMS",head);
            cellPara2.setAlignment(Element.ALIGN_LEFT);
            cellPara2.setSpacingBefore(0);
            cellPara2.setSpacingAfter(10);
            cell.addElement(cellPara2);
            border1 = new CellBorderEvent(event,event,null,null);
            cell.setCellEvent(border1);
            col.addCell(cell);

            if (currentPictureSelected.equals("1")){
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(PdfPCell.NO_BORDER);
                Paragraph cellPara3 = new Paragraph("PICTURE",head);
                cellPara3.setAlignment(Element.ALIGN_CENTER);
                cellPara3.setSpacingBefore(0);
                cellPara3.setSpacingAfter(10);
                cell1.addElement(cellPara3);
                border1 = new CellBorderEvent(event,event,null,null);
                cell1.setCellEvent(border1);
                col.addCell(cell1);
            }

            if (currentModelSelected.equals("1")){
                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(PdfPCell.NO_BORDER);
                Paragraph cellPara4 = new Paragraph("MODEL NO",head);
                cellPara4.setAlignment(Element.ALIGN_CENTER);
                cellPara4.setSpacingBefore(0);
                cellPara4.setSpacingAfter(10);
                cell2.addElement(cellPara4);
                border1 = new CellBorderEvent(null,event,null,null);
                cell2.setCellEvent(border1);
                col.addCell(cell2);
            }

            if (currentQuantitySelected.equals("1")){
                PdfPCell cell3 = new PdfPCell();
                cell3.setBorder(PdfPCell.NO_BORDER);
                Paragraph cellPara3 = new Paragraph("QTY",head);
                cellPara3.setAlignment(Element.ALIGN_CENTER);
                cellPara3.setSpacingBefore(0);
                cellPara3.setSpacingAfter(10);
                cell3.addElement(cellPara3);
                border1 = new CellBorderEvent(event,event,null,null);
                cell3.setCellEvent(border1);
                col.addCell(cell3);
            }

            if (currentRateSelected.equals("1")){
                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(PdfPCell.NO_BORDER);
                Paragraph cellPara4 = new Paragraph("RATE",head);
                cellPara4.setAlignment(Element.ALIGN_CENTER);
                cellPara4.setSpacingBefore(0);
                cellPara4.setSpacingAfter(10);
                cell2.addElement(cellPara4);
                border1 = new CellBorderEvent(event,event,null,null);
                cell2.setCellEvent(border1);
                col.addCell(cell2);
            }

            if (currentAmountSelected.equals("1")){
                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(PdfPCell.NO_BORDER);
                Paragraph cellPara4 = new Paragraph("AMOUNT",head);
                cellPara4.setAlignment(Element.ALIGN_CENTER);
                cellPara4.setSpacingBefore(0);
                cellPara4.setSpacingAfter(10);
                cell2.addElement(cellPara4);
                border1 = new CellBorderEvent(event,null,null,null);
                cell2.setCellEvent(border1);
                col.addCell(cell2);
            }

            innerRow4.addElement(col);
            // innerRow4 has no cell event, so the title row is outlined only by its own dividers
            // and the borders of the rows around it.
            nestedTable.addCell(innerRow4);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            // Item rows go into a separate table with the same widths array, so its columns line
            // up under the title table. The two tables must keep identical widths and column
            // counts.
            PdfPTable col1 = new PdfPTable(selectedColumns);
            col1.setWidthPercentage(100);
            col1.setWidths(columnWidths);
            col1.setSpacingBefore(0f);
            col1.setSpacingAfter(0f);
            // num holds the 1-based serial of the current product. counter counts products after
            // the fifth for the spacer rows below, and it carries over from one iteration to the
            // next.
            int num = 0;
            int counter=0;
            for (int i=0;i<productList.size();i++){
                Product product = productList.get(i);
                num = i + 1;
                // Both colors hold the same value, so every even/odd choice below gives all rows
                // the same background.
                BaseColor color2 = new BaseColor(127, 194, 65, 0);
                BaseColor color1 = new BaseColor(127, 194, 65, 0);

                // Every shown column adds exactly one cell per product, even when it has nothing
                // to show. That keeps the cells of product i on one row; one missing cell would
                // shift all the cells that follow.
                if (currentNumberSelected.equals("1")){
                    PdfPCell cell4 = new PdfPCell();
                    cell4.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        cell4.setBackgroundColor(color2);
                    }else {
                        cell4.setBackgroundColor(color1);
                    }
                    // The serial text is i + 1, so the first product shows 1.
                    Paragraph cellPara4 = new Paragraph(""+num,actualHeader);
                    cellPara4.setAlignment(Element.ALIGN_CENTER);
                    cellPara4.setSpacingBefore(0);
                    cellPara4.setSpacingAfter(10);
                    cell4.addElement(cellPara4);
                    cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(event,event,event,event);
                    cell4.setCellEvent(border1);
                    col1.addCell(cell4);
                }

                PdfPCell cell5 = new PdfPCell();
                cell5.setPaddingLeft(5);
                cell5.setBorder(PdfPCell.NO_BORDER);

                if (i % 2 == 0){
                    cell5.setBackgroundColor(color2);
                }else {
                    cell5.setBackgroundColor(color1);
                }
                Paragraph cellPara5 = new Paragraph(product.getName(),boldBlack);
                // The product name is in 10 point bold with 11 point leading. Below it, each
                // enabled text block adds a nested one-column table of five lines.
                cellPara5.setLeading(11);
                cellPara5.setAlignment(Element.ALIGN_TOP);
                // When all ten text fields are empty, the name gets 5 pt of space
                // after it instead of 2.
                if (product.getDescription().isEmpty()&& product.getDescription2().isEmpty()&& product.getDescription3().isEmpty() &&
                        product.getDescription4().isEmpty()&& product.getDescription5().isEmpty() && product.getSpecification().isEmpty()&&
                        product.getSpecification2().isEmpty()&& product.getSpecification3().isEmpty() && product.getSpecification4().isEmpty()&&
                        product.getSpecification5().isEmpty()){
                    cellPara5.setSpacingAfter(5);
                }else{
                    cellPara5.setSpacingAfter(2);
                }
                cell5.addElement(cellPara5);

                // Specification lines come from getDescription to getDescription5, with 11
                // pt leading.
                if (currentSpecificationSelected.equals("1")){
                    // Five lines are always added, each holding either its text or an invisible
                    // white "Blank". So every product's block has the same height and the ruled
                    // lines inside it stay evenly spaced.
                    PdfPTable specTable = new PdfPTable(1);
                    specTable.setWidthPercentage(100);
                    specTable.setWidths(new int[]{100});
                    specTable.setSpacingBefore(0f);
                    specTable.setSpacingAfter(0f);
                    specTable.setSplitLate(false);

                    PdfPCell spec_1 = new PdfPCell();
                    spec_1.setBorder(PdfPCell.NO_BORDER);
                    // Only this first cell of the block gets the row background; the other four
                    // are left without one.
                    if (i % 2 == 0){
                        spec_1.setBackgroundColor(color2);
                    }else {
                        spec_1.setBackgroundColor(color1);
                    }
                    Paragraph spec_para1;
                    if (!product.getDescription().isEmpty()) {
                        spec_para1 = new Paragraph(product.getDescription(), smallBlack);
                        spec_para1.setLeading(11);
                    } else {
                        // An empty line is replaced by the word "Blank" in white 7 point text. It
                        // cannot be seen, yet it gives the line the same height as real text.
                        spec_para1 = new Paragraph("Blank", smallWhite);
                        spec_para1.setLeading(11);
                    }

                    spec_para1.setAlignment(Element.ALIGN_TOP);
                    spec_para1.setSpacingBefore(2);
                    spec_para1.setSpacingAfter(1);
                    spec_1.addElement(spec_para1);
                    spec_1.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    spec_1.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(null,null,event,event);
                    spec_1.setCellEvent(border1);
                    spec_1.setPaddingTop(-5);
                    specTable.addCell(spec_1);

                    PdfPCell spec_2 = new PdfPCell();
                    spec_2.setBorder(PdfPCell.NO_BORDER);
                    Paragraph spec_para2;
                    if (!product.getDescription2().isEmpty()) {
                        spec_para2 = new Paragraph(product.getDescription2(), smallBlack);
                    } else {
                        spec_para2 = new Paragraph("Blank", smallWhite);
                    }
                    spec_para2.setLeading(11);
                    spec_para2.setAlignment(Element.ALIGN_TOP);
                    spec_para2.setSpacingBefore(2);
                    spec_para2.setSpacingAfter(1);
                    spec_2.addElement(spec_para2);
                    spec_2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    spec_2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(null,null,null,event);
                    spec_2.setCellEvent(border1);
                    spec_2.setPaddingTop(-5);
                    specTable.addCell(spec_2);

                    PdfPCell spec_3 = new PdfPCell();
                    spec_3.setBorder(PdfPCell.NO_BORDER);
                    Paragraph spec_para3;
                    if (!product.getDescription3().isEmpty()) {
                        spec_para3 = new Paragraph(product.getDescription3(), smallBlack);
                    } else {
                        spec_para3 = new Paragraph("Blank", smallWhite);
                    }
                    spec_para3.setLeading(11);
                    spec_para3.setAlignment(Element.ALIGN_TOP);
                    spec_para3.setSpacingBefore(2);
                    spec_para3.setSpacingAfter(1);
                    spec_3.addElement(spec_para3);
                    spec_3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    spec_3.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(null,null,null,event);
                    spec_3.setCellEvent(border1);
                    spec_3.setPaddingTop(-5);
                    specTable.addCell(spec_3);

                    PdfPCell spec_4 = new PdfPCell();
                    spec_4.setBorder(PdfPCell.NO_BORDER);
                    Paragraph spec_para4;
                    if (!product.getDescription4().isEmpty()) {
                        spec_para4 = new Paragraph(product.getDescription4(), smallBlack);
                    } else {
                        spec_para4 = new Paragraph("Blank", smallWhite);
                    }
                    spec_para4.setLeading(11);
                    spec_para4.setAlignment(Element.ALIGN_TOP);
                    spec_para4.setSpacingBefore(2);
                    spec_para4.setSpacingAfter(1);
                    spec_4.addElement(spec_para4);
                    spec_4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    spec_4.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(null,null,null,event);
                    spec_4.setCellEvent(border1);
                    spec_4.setPaddingTop(-5);
                    specTable.addCell(spec_4);

                    PdfPCell spec_5 = new PdfPCell();
                    spec_5.setBorder(PdfPCell.NO_BORDER);
                    Paragraph spec_para5;
                    if (!product.getDescription5().isEmpty()) {
                        spec_para5 = new Paragraph(product.getDescription5(), smallBlack);
                    } else {
                        spec_para5 = new Paragraph("Blank", smallWhite);
                    }
                    spec_para5.setLeading(11);
                    spec_para5.setAlignment(Element.ALIGN_TOP);
                    spec_para5.setSpacingBefore(2);
                    spec_para5.setSpacingAfter(1);
                    spec_5.addElement(spec_para5);
                    spec_5.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    spec_5.setHorizontalAlignment(Element.ALIGN_CENTER);
                    spec_5.setPaddingTop(-5);
                    specTable.addCell(spec_5);
                    // The five-line block is added to the name cell, below the product name.
                    cell5.addElement(specTable);
                }
                // Description lines come from getSpecification to getSpecification5 and use a tighter 8 pt
                // leading. Empty lines follow the same white "Blank" rule as the specification
                // lines.
                if (currentDescriptionSelected.equals("1")){
                    PdfPTable descTable = new PdfPTable(1);
                    descTable.setWidthPercentage(100);
                    descTable.setWidths(new int[]{100});
                    descTable.setSpacingBefore(0f);
                    descTable.setSpacingAfter(0f);
                    descTable.setSplitLate(false);

                    PdfPCell desc_1 = new PdfPCell();
                    desc_1.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        desc_1.setBackgroundColor(color2);
                    }else {
                        desc_1.setBackgroundColor(color1);
                    }
                    Paragraph desc_para1;
                    if (!product.getSpecification().isEmpty()) {
                        desc_para1 = new Paragraph(product.getSpecification(), smallBlack);
                    } else {
                        desc_para1 = new Paragraph("Blank", smallWhite);
                    }
                    desc_para1.setLeading(8);
                    desc_para1.setAlignment(Element.ALIGN_TOP);
                    desc_para1.setSpacingBefore(2);
                    desc_para1.setSpacingAfter(1);
                    desc_1.addElement(desc_para1);
                    desc_1.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    desc_1.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(null,null,null,event);
                    desc_1.setCellEvent(border1);
                    desc_1.setPaddingTop(2);
                    desc_1.setPaddingBottom(2);
                    descTable.addCell(desc_1);

                    PdfPCell desc_2 = new PdfPCell();
                    desc_2.setBorder(PdfPCell.NO_BORDER);
                    Paragraph desc_para2;
                    if (!product.getSpecification2().isEmpty()) {
                        desc_para2 = new Paragraph(product.getSpecification2(), smallBlack);
                    } else {
                        desc_para2 = new Paragraph("Blank", smallWhite);
                    }
                    desc_para2.setLeading(8);
                    desc_para2.setAlignment(Element.ALIGN_TOP);
                    desc_para2.setSpacingBefore(2);
                    desc_para2.setSpacingAfter(1);
                    desc_2.addElement(desc_para2);
                    desc_2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    desc_2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(null,null,null,event);
                    desc_2.setCellEvent(border1);
                    desc_2.setPaddingTop(2);
                    desc_2.setPaddingBottom(2);
                    descTable.addCell(desc_2);

                    PdfPCell desc_3 = new PdfPCell();
                    desc_3.setBorder(PdfPCell.NO_BORDER);
                    Paragraph desc_para3;
                    if (!product.getSpecification3().isEmpty()) {
                        desc_para3 = new Paragraph(product.getSpecification3(), smallBlack);
                    } else {
                        desc_para3 = new Paragraph("Blank", smallWhite);
                    }
                    desc_para3.setLeading(8);
                    desc_para3.setAlignment(Element.ALIGN_TOP);
                    desc_para3.setSpacingBefore(2);
                    desc_para3.setSpacingAfter(1);
                    desc_3.addElement(desc_para3);
                    desc_3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    desc_3.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(null,null,null,event);
                    desc_3.setCellEvent(border1);
                    desc_3.setPaddingTop(2);
                    desc_3.setPaddingBottom(2);
                    descTable.addCell(desc_3);

                    PdfPCell desc_4 = new PdfPCell();
                    desc_4.setBorder(PdfPCell.NO_BORDER);
                    Paragraph desc_para4;
                    if (!product.getSpecification4().isEmpty()) {
                        desc_para4 = new Paragraph(product.getSpecification4(), smallBlack);
                    } else {
                        desc_para4 = new Paragraph("Blank", smallWhite);
                    }
                    desc_para4.setLeading(8);
                    desc_para4.setAlignment(Element.ALIGN_TOP);
                    desc_para4.setSpacingBefore(2);
                    desc_para4.setSpacingAfter(1);
                    desc_4.addElement(desc_para4);
                    desc_4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    desc_4.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(null,null,null,event);
                    desc_4.setCellEvent(border1);
                    desc_4.setPaddingTop(2);
                    desc_4.setPaddingBottom(2);
                    descTable.addCell(desc_4);

                    PdfPCell desc_5 = new PdfPCell();
                    desc_5.setBorder(PdfPCell.NO_BORDER);
                    Paragraph desc_para5;
                    if (!product.getSpecification5().isEmpty()) {
                        desc_para5 = new Paragraph(product.getSpecification5(), smallBlack);
                        desc_para5.setLeading(8);
                    } else {
                        desc_para5 = new Paragraph("Blank", smallWhite);
                        desc_para5.setLeading(8);
                    }
                    desc_para5.setAlignment(Element.ALIGN_TOP);
                    desc_para5.setSpacingBefore(2);
                    desc_para5.setSpacingAfter(1);
                    desc_5.addElement(desc_para5);
                    desc_5.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    desc_5.setHorizontalAlignment(Element.ALIGN_CENTER);
                    desc_5.setPaddingTop(2);
                    desc_5.setPaddingBottom(2);
                    descTable.addCell(desc_5);
                    // The description block follows the specification block inside the same name
                    // cell when both flags are "1".
                    cell5.addElement(descTable);
                }
                cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
                // The name cell, together with its nested blocks, is outlined on all four sides.
                border1 = new CellBorderEvent(event,event,event,event);
                cell5.setCellEvent(border1);
                col1.addCell(cell5);

                // The picture cell is added whenever the column is shown. A product without image
                // bytes gets an empty cell, so the row keeps its cell count.
                if (currentPictureSelected.equals("1")) {
                    PdfPCell cell6 = new PdfPCell();
                    cell6.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        cell6.setBackgroundColor(color2);
                    }else {
                        cell6.setBackgroundColor(color1);
                    }
                    if (product.getImageBytes() != null) {
                        Image productImage = Image.getInstance(product.getImageBytes());
                        // Scaled to fit 80 × 60 with the aspect ratio kept: a 400 × 400 photo
                        // becomes 60 × 60 and an 800 × 300 one becomes 80 × 30. Bytes that
                        // Image.getInstance cannot read throw, and the method's outer catch ends
                        // the run with a toast.
                        productImage.scaleToFit(80, 60);
                        productImage.setScaleToFitLineWhenOverflow(true);
                        productImage.setUseVariableBorders(true);
                        productImage.setScaleToFitHeight(true);
                        productImage.setAlignment(Image.TEXTWRAP);
                        cell6.addElement(productImage);
                    }
                    cell6.setVerticalAlignment(Element.ALIGN_TOP);
                    cell6.setHorizontalAlignment(Element.ALIGN_TOP);
                    border1 = new CellBorderEvent(event,event,event,event);
                    cell6.setCellEvent(border1);
                    col1.addCell(cell6);
                }


                if (currentModelSelected.equals("1")) {
                    // The barcode content is "000" followed by the product id, so id 42 encodes
                    // "00042".
                    String data ="000"+ product.getId();
                    try {
                        MultiFormatWriter barcodeWriter = new MultiFormatWriter();
                        // Encodes CODE_128 with a 200 × 200 pixel target size, and BarcodeEncoder
                        // turns the matrix into a bitmap. The bitmap is compressed to PNG bytes
                        // for iText and then recycled, because only the bytes are used afterwards.
                        // The quality argument has no effect for PNG, which is lossless.
                        BitMatrix matrix = barcodeWriter.encode(data, BarcodeFormat.CODE_128, 200, 200);
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        Bitmap bitmap = barcodeEncoder.createBitmap(matrix);

                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        byte[] barcodeBytes = outputStream.toByteArray();
                        bitmap.recycle();

                        if (barcodeBytes != null) {
                            Image barcodeImage = Image.getInstance(barcodeBytes);
                            // Scaled into 100 × 40 with proportions kept, so a square bitmap ends
                            // up 40 × 40, with the model text beneath it.
                            barcodeImage.scaleToFit(100, 40);
                            barcodeImage.setAlignment(Element.ALIGN_CENTER);

                            Paragraph textPara = new Paragraph(product.getModel(), smallBlack);
                            textPara.setAlignment(Element.ALIGN_CENTER);
                            // Negative spacing before the model text tucks it up under the barcode
                            // image.
                            textPara.setSpacingBefore(-2);
                            textPara.setSpacingAfter(0);

                            PdfPCell cell7 = new PdfPCell();
                            if (i % 2 == 0){
                                cell7.setBackgroundColor(color2);
                            }else {
                                cell7.setBackgroundColor(color1);
                            }
                            cell7.setBorder(PdfPCell.NO_BORDER);
                            cell7.addElement(barcodeImage);
                            cell7.addElement(textPara);
                            cell7.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            cell7.setHorizontalAlignment(Element.ALIGN_CENTER);
                            border1 = new CellBorderEvent(event,event,event,event);
                            cell7.setCellEvent(border1);
                            col1.addCell(cell7);
                        } else {
                            PdfPCell cell7 = new PdfPCell();
                            cell7.setBorder(PdfPCell.NO_BORDER);
                            if (i % 2 == 0){
                                cell7.setBackgroundColor(color2);
                            }else {
                                cell7.setBackgroundColor(color1);
                            }
                            Paragraph modelParagraph = new Paragraph(product.getModel(), smallBlack);
                            modelParagraph.setAlignment(Element.ALIGN_CENTER);
                            modelParagraph.setSpacingBefore(0);
                            modelParagraph.setSpacingAfter(10);
                            cell7.addElement(modelParagraph);
                            cell7.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            cell7.setHorizontalAlignment(Element.ALIGN_CENTER);
                            border1 = new CellBorderEvent(event,event,event,event);
                            cell7.setCellEvent(border1);
                            col1.addCell(cell7);
                        }
                    } catch (WriterException e) {
                        e.printStackTrace();
                        PdfPCell cell7 = new PdfPCell();
                        cell7.setBorder(PdfPCell.NO_BORDER);
                        if (i % 2 == 0){
                            cell7.setBackgroundColor(color2);
                        }else {
                            cell7.setBackgroundColor(color1);
                        }
                        Paragraph modelParagraph = new Paragraph(product.getModel(), smallBlack);
                        modelParagraph.setAlignment(Element.ALIGN_CENTER);
                        modelParagraph.setSpacingBefore(0);
                        modelParagraph.setSpacingAfter(10);
                        cell7.addElement(modelParagraph);
                        cell7.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell7.setHorizontalAlignment(Element.ALIGN_CENTER);
                        border1 = new CellBorderEvent(event,event,event,event);
                        cell7.setCellEvent(border1);
                        col1.addCell(cell7);
                    }

                }


                if (currentQuantitySelected.equals("1")){
                    PdfPCell cell2 = new PdfPCell();
                    cell2.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        cell2.setBackgroundColor(color2);
                    }else {
                        cell2.setBackgroundColor(color1);
                    }
                    // QTY prints the stock text exactly as stored. The numeric parse below is done
                    // separately.
                    Paragraph cellPara4 = new Paragraph(product.getStock(),actualHeader);
                    cellPara4.setAlignment(Element.ALIGN_CENTER);
                    cellPara4.setSpacingBefore(0);
                    cellPara4.setSpacingAfter(10);
                    cell2.addElement(cellPara4);
                    cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(event,event,event,event);
                    cell2.setCellEvent(border1);
                    col1.addCell(cell2);
                }



                // Each parse below that fails leaves its value at zero. An unparsable stock gives
                // an amount of 0, while the QTY cell still prints the raw stock text. An
                // unparsable getSellingPrice gives a rate of 0.
                double qty = 0.0;
                double gRate = 0;
                double discAmount = 0.0;
                double amtRate=0;
                double amount = 0;
                try {
                    qty =Double.parseDouble(product.getStock());
                }catch (NumberFormatException e){
                }
                try {
                    gRate =Double.parseDouble(product.getSellingPrice());
                }catch (NumberFormatException e){
                }
                // The discount is skipped only for an empty string or exactly "0.0"; "0" still
                // goes through the formula and gives the same result. Example: selling price 1250
                // with "15" gives 1250 − 15 × 1250 / 100 = 1250 − 187.5 = 1062.5. An unparsable
                // discount leaves discAmount at 0, so the rate and amount both show 0.
                if (!currentDiscountPercentage.isEmpty()&& !currentDiscountPercentage.equals("0.0")){
                    try {
                        discAmount =gRate-(Double.parseDouble(currentDiscountPercentage)*gRate/100);
                    }catch (NumberFormatException e){
                    }
                }else {
                    discAmount = gRate;
                }

                // Worked example: with discAmount 1062 and gstPercent "18", multiplyAmount = 118 and
                // amtRate = 1062 − 18 × 1062 / 118 = 1062 − 162 = 900. An empty gstPercent keeps
                // discAmount unchanged. An unparsable gstPercent leaves amtRate at 0.
                if (!gstPercent.isEmpty()) {
                    try {
                        // Remove the GST already included in the rate
                        double multiplyAmount = 100 + Double.parseDouble(gstPercent);
                        // Algebraically the same as discAmount × 100 / (100 + gst), the price
                        // before tax when the price already includes GST.
                        amtRate = discAmount - Double.parseDouble(gstPercent) * discAmount / multiplyAmount;
                    } catch (NumberFormatException e) {
                    }
                }else {
                    amtRate =discAmount;
                }


                // The line amount stays unrounded here; rounding happens only for display. The
                // summary rows print the caller's taxable, gst and totalAmount strings, so they
                // are not sums of these cells. Example: qty 3 at rate 900 gives 2700.
                amount = qty*amtRate;

                if (currentRateSelected.equals("1")){
                    PdfPCell cell3 = new PdfPCell();
                    cell3.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        cell3.setBackgroundColor(color2);
                    }else {
                        cell3.setBackgroundColor(color1);
                    }
                    // Math.round gives a long, which is turned into text and grouped by
                    // formatAmount: 123456.6 becomes 123457 and prints 123,457.
                    Paragraph cellPara3 = new Paragraph(formatAmount(Math.round(amtRate)+""),actualHeader);
                    cellPara3.setAlignment(Element.ALIGN_CENTER);
                    cellPara3.setSpacingBefore(0);
                    cellPara3.setSpacingAfter(10);
                    cell3.addElement(cellPara3);
                    cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(event,event,event,event);
                    cell3.setCellEvent(border1);
                    col1.addCell(cell3);
                }

                if (currentAmountSelected.equals("1")){
                    PdfPCell cell4 = new PdfPCell();
                    cell4.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        cell4.setBackgroundColor(color2);
                    }else {
                        cell4.setBackgroundColor(color1);
                    }
                    // The amount is rounded the same way: qty 3 at rate 900.42 gives 2701.27,
                    // which prints 2,701.
                    Paragraph cellPara4 = new Paragraph(formatAmount(Math.round(amount)+""),actualHeader);
                    cellPara4.setAlignment(Element.ALIGN_CENTER);
                    cellPara4.setSpacingBefore(0);
                    cellPara4.setSpacingAfter(10);
                    cell4.addElement(cellPara4);
                    cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
                    border1 = new CellBorderEvent(event,event,event,event);
                    cell4.setCellEvent(border1);
                    col1.addCell(cell4);
                }
                // Spacer rows: after certain products, a borderless row of fixed height spanning
                // all selectedColumns is added, so cell alignment is untouched. The first spacer
                // follows the fifth product (i == 4). counter then counts products from the sixth
                // on and adds another spacer each time it reaches its limit, then resets to 0.
                // With descriptions and pictures: 50 points after product 5, then 100 points after
                // products 15, 25 and so on.
                if (currentDescriptionSelected.equals("1") && currentPictureSelected.equals("1")) {
                    if (i==4){
                        PdfPCell emptyCell = new PdfPCell();
                        emptyCell.setFixedHeight(50f);
                        emptyCell.setColspan(selectedColumns);
                        emptyCell.setBorder(PdfPCell.NO_BORDER);
                        col1.addCell(emptyCell);
                    }
                    if (i>4){
                        counter=counter+1;
                    }
                    if (counter==10){
                        PdfPCell emptyCell = new PdfPCell();
                        emptyCell.setFixedHeight(100f);
                        emptyCell.setColspan(selectedColumns);
                        emptyCell.setBorder(PdfPCell.NO_BORDER);
                        col1.addCell(emptyCell);
                        counter=0;
                    }
                } else if (currentSpecificationSelected.equals("1") && currentPictureSelected.equals("1")) {
                    if (i==4){
                        PdfPCell emptyCell = new PdfPCell();
                        emptyCell.setFixedHeight(50f);
                        emptyCell.setColspan(selectedColumns);
                        emptyCell.setBorder(PdfPCell.NO_BORDER);
                        col1.addCell(emptyCell);
                    }
                    if (i>4){
                        counter=counter+1;
                    }
                    if (counter==10){
                        PdfPCell emptyCell = new PdfPCell();
                        emptyCell.setFixedHeight(100f);
                        emptyCell.setColspan(selectedColumns);
                        emptyCell.setBorder(PdfPCell.NO_BORDER);
                        col1.addCell(emptyCell);
                        counter=0;
                    }
                }else if (currentPictureSelected.equals("1") && mode.equals("default")) {
                    if (i==4){
                        PdfPCell emptyCell = new PdfPCell();
                        emptyCell.setFixedHeight(50f);
                        emptyCell.setColspan(selectedColumns);
                        emptyCell.setBorder(PdfPCell.NO_BORDER);
                        col1.addCell(emptyCell);
                    }
                    if (i>4){
                        counter=counter+1;
                    }
                    if (counter==11){
                        PdfPCell emptyCell = new PdfPCell();
                        emptyCell.setFixedHeight(60f);
                        emptyCell.setColspan(selectedColumns);
                        emptyCell.setBorder(PdfPCell.NO_BORDER);
                        col1.addCell(emptyCell);
                        counter=0;
                    }
                }else {
                    if (i==4){
                        PdfPCell emptyCell = new PdfPCell();
                        emptyCell.setFixedHeight(60f);
                        emptyCell.setColspan(selectedColumns);
                        emptyCell.setBorder(PdfPCell.NO_BORDER);
                        col1.addCell(emptyCell);
                    }
                    if (i>4){
                        counter=counter+1;
                    }
                    if (counter==11){
                        PdfPCell emptyCell = new PdfPCell();
                        emptyCell.setFixedHeight(60f);
                        emptyCell.setColspan(selectedColumns);
                        emptyCell.setBorder(PdfPCell.NO_BORDER);
                        col1.addCell(emptyCell);
                        counter=0;
                    }
                }

            }
            // Discount rows appear only for a non-null value that, after trimming, is not blank
            // and not exactly "0" or "0.0". Other spellings of zero, such as "0.00", still show
            // the row.
            if (discountAmt!= null) {
                if (!discountAmt.trim().equals("")) {
                    if (!discountAmt.trim().equals("0") && !discountAmt.trim().equals("0.0")) {
                        PdfPCell cellDiscountAppicable = new PdfPCell();
                        // Summary rows share one layout. With RATE and AMOUNT both shown, a wide
                        // cell spans all columns but the last two, and a label and a value sit
                        // under RATE and AMOUNT. Otherwise the wide cell spans the whole row and
                        // no figures are printed. RATE and AMOUNT plus ITEMS make at least three
                        // columns, so selectedColumns − 2 is never below 1.
                        if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                            cellDiscountAppicable.setColspan(selectedColumns - 2);
                        else
                            cellDiscountAppicable.setColspan(selectedColumns);
                        cellDiscountAppicable.setBorder(PdfPCell.NO_BORDER);
                        // The wide discount cell carries no text. Only the label and value cells
                        // show the discount.
                        Paragraph cellDiscountAppicablePara = new Paragraph("", sectionHeader);
                        cellDiscountAppicablePara.setAlignment(Element.ALIGN_CENTER);
                        cellDiscountAppicablePara.setSpacingBefore(0);
                        cellDiscountAppicablePara.setSpacingAfter(10);
                        cellDiscountAppicable.addElement(cellDiscountAppicablePara);
                        cellDiscountAppicable.setCellEvent(new CellBorderEvent(event, event,event, event));
                        col1.addCell(cellDiscountAppicable);

                        if (currentRateSelected.equals("1") && currentAmountSelected.equals("1")) {
                            PdfPCell c2 = new PdfPCell();
                            c2.setBorder(PdfPCell.NO_BORDER);
                            Paragraph c2Text2 = new Paragraph("Discount", addressHeader);
                            c2Text2.setAlignment(Element.ALIGN_CENTER);
                            c2Text2.setSpacingBefore(0);
                            c2Text2.setSpacingAfter(10);
                            c2.addElement(c2Text2);
                            c2.setCellEvent(new CellBorderEvent(event, event, event, event));
                            col1.addCell(c2);

                            PdfPCell c4 = new PdfPCell();
                            c4.setBorder(PdfPCell.NO_BORDER);
                            // discountAmt is printed through formatAmount, so "1500.75" shows
                            // 1,501 and text that does not parse prints as given.
                            Paragraph c2Text4 = new Paragraph(formatAmount(discountAmt), addressHeader);
                            c2Text4.setAlignment(Element.ALIGN_CENTER);
                            c2Text4.setSpacingBefore(0);
                            c2Text4.setSpacingAfter(10);
                            c4.addElement(c2Text4);
                            c4.setCellEvent(new CellBorderEvent(event, event, event, event));
                            col1.addCell(c4);
                        }
                    }
                }
            }
            // The packing row is always added. Its text is the caller's percentage: "5" gives "5%
            // Packing Charges Will Be Applicable".
            PdfPCell cellFreeOfCharges = new PdfPCell();
            if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                cellFreeOfCharges.setColspan(selectedColumns-2);
            else
                cellFreeOfCharges.setColspan(selectedColumns);
            cellFreeOfCharges.setBorder(PdfPCell.NO_BORDER);
            Paragraph cellFreeOfChargesPara = new Paragraph(currentPackingChargesPercentage+"% Packing Charges Will Be Applicable", sectionHeader);
            cellFreeOfChargesPara.setAlignment(Element.ALIGN_CENTER);
            cellFreeOfChargesPara.setSpacingBefore(0);
            cellFreeOfChargesPara.setSpacingAfter(10);
            cellFreeOfCharges.addElement(cellFreeOfChargesPara);
            cellFreeOfCharges.setCellEvent(new CellBorderEvent(event,event,event,event));
            col1.addCell(cellFreeOfCharges);

            if (currentRateSelected.equals("1") && currentAmountSelected.equals("1")) {
                PdfPCell c2 = new PdfPCell();
                c2.setBorder(PdfPCell.NO_BORDER);
                Paragraph c2Text = new Paragraph("P.Charge", addressHeader);
                c2Text.setAlignment(Element.ALIGN_CENTER);
                c2Text.setSpacingBefore(0);
                c2Text.setSpacingAfter(10);
                c2.addElement(c2Text);
                c2.setCellEvent(new CellBorderEvent(event,event,event,event));
                col1.addCell(c2);

                PdfPCell c4 = new PdfPCell();
                c4.setBorder(PdfPCell.NO_BORDER);
                // The packing figure is the caller's string, formatted; nothing here computes it
                // from the item amounts.
                Paragraph c4Text = new Paragraph(formatAmount(currentPackingCharges), addressHeader);
                c4Text.setAlignment(Element.ALIGN_CENTER);
                c4Text.setSpacingBefore(0);
                c4Text.setSpacingAfter(10);
                c4.addElement(c4Text);
                c4.setCellEvent(new CellBorderEvent(event,event,event,event));
                col1.addCell(c4);
            }

            // A hidden note is still drawn in white so the Taxable row keeps its place
            if (currentWarrantySelected.equals("1") || (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))) {
                // A shown warranty line uses the 14 point bold section font. The hidden variant
                // uses white 7 point text that only holds the row's height.
                Font warrantyNoteFont = currentWarrantySelected.equals("1") ? sectionHeader : smallWhite;
                PdfPCell cellWarranty = new PdfPCell();
                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                    cellWarranty.setColspan(selectedColumns-2);
                else
                    cellWarranty.setColspan(selectedColumns);
                cellWarranty.setBorder(PdfPCell.NO_BORDER);
                Paragraph cellFreeOfChargesPara2 = new Paragraph("NO GUARANTEE OR WARRANTY ON ABOVE MENTIONED ITEMS",warrantyNoteFont);
                cellFreeOfChargesPara2.setAlignment(Element.ALIGN_CENTER);
                cellFreeOfChargesPara2.setSpacingBefore(0);
                cellFreeOfChargesPara2.setSpacingAfter(10);
                cellWarranty.addElement(cellFreeOfChargesPara2);
                cellWarranty.setCellEvent(new CellBorderEvent(event,event,event,event));
                col1.addCell(cellWarranty);

                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1")) {
                    PdfPCell c2 = new PdfPCell();
                    c2.setBorder(PdfPCell.NO_BORDER);
                    Paragraph c2Text = new Paragraph("Taxable", addressHeader);
                    c2Text.setAlignment(Element.ALIGN_CENTER);
                    c2Text.setSpacingBefore(0);
                    c2Text.setSpacingAfter(10);
                    c2.addElement(c2Text);
                    c2.setCellEvent(new CellBorderEvent(event,event, event,event));
                    col1.addCell(c2);

                    PdfPCell c4 = new PdfPCell();
                    c4.setBorder(PdfPCell.NO_BORDER);
                    // taxable is the caller's figure, formatted: "98765.4" prints 98,765.
                    Paragraph c4Text = new Paragraph(formatAmount(taxable), addressHeader);
                    c4Text.setAlignment(Element.ALIGN_CENTER);
                    c4Text.setSpacingBefore(0);
                    c4Text.setSpacingAfter(10);
                    c4.addElement(c4Text);
                    c4.setCellEvent(new CellBorderEvent(event,event, event,event));
                    col1.addCell(c4);
                }
            }

            // The insurance row appears only when the percentage parses above zero. The middle
            // cell then prints the percentage as given plus "%", for example "1.5%", and the last
            // cell prints the formatted insuranceAmount.
            if (parseAmount (currentInsuranceChargesPercentage)>0.0){
                PdfPCell insuranceLabelCell = new PdfPCell();
                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                    insuranceLabelCell.setColspan(selectedColumns-2);
                else
                    insuranceLabelCell.setColspan(selectedColumns);
                insuranceLabelCell.setBorder(PdfPCell.NO_BORDER);
                Paragraph insuranceLabel = new Paragraph("Insurance", sectionHeader);
                insuranceLabel.setAlignment(Element.ALIGN_CENTER);
                insuranceLabel.setSpacingBefore(0);
                insuranceLabel.setSpacingAfter(10);
                insuranceLabelCell.addElement(insuranceLabel);
                insuranceLabelCell.setCellEvent(new CellBorderEvent(event,event, event,event));
                col1.addCell(insuranceLabelCell);

                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1")) {
                    PdfPCell c2 = new PdfPCell();
                    c2.setBorder(PdfPCell.NO_BORDER);
                    Paragraph c2Text = new Paragraph(currentInsuranceChargesPercentage+ "%", addressHeader);
                    c2Text.setAlignment(Element.ALIGN_CENTER);
                    c2Text.setSpacingBefore(0);
                    c2Text.setSpacingAfter(10);
                    c2.addElement(c2Text);
                    c2.setCellEvent(new CellBorderEvent(event,event, event,event));
                    col1.addCell(c2);

                    PdfPCell c4 = new PdfPCell();
                    c4.setBorder(PdfPCell.NO_BORDER);
                    Paragraph c4Text = new Paragraph(formatAmount(insuranceAmount), addressHeader);
                    c4Text.setAlignment(Element.ALIGN_CENTER);
                    c4Text.setSpacingBefore(0);
                    c4Text.setSpacingAfter(10);
                    c4.addElement(c4Text);
                    c4.setCellEvent(new CellBorderEvent(event,event, event,event));
                    col1.addCell(c4);

                }

            }

            // The Transport Charges row is always added, like the packing row. Its figures appear
            // only when RATE and AMOUNT are both shown.
            PdfPCell transportLabelCell = new PdfPCell();
            if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                transportLabelCell.setColspan(selectedColumns-2);
            else
                transportLabelCell.setColspan(selectedColumns);
            transportLabelCell.setBorder(PdfPCell.NO_BORDER);
            Paragraph transportLabel = new Paragraph("Transport Charges", sectionHeader);
            transportLabel.setAlignment(Element.ALIGN_CENTER);
            transportLabel.setSpacingBefore(0);
            transportLabel.setSpacingAfter(10);
            transportLabelCell.addElement(transportLabel);
            transportLabelCell.setCellEvent(new CellBorderEvent(event,event, event,event));
            col1.addCell(transportLabelCell);

            if (currentRateSelected.equals("1") && currentAmountSelected.equals("1")) {
                PdfPCell c2 = new PdfPCell();
                c2.setBorder(PdfPCell.NO_BORDER);
                Paragraph c2Text = new Paragraph("T.Charge", addressHeader);
                c2Text.setAlignment(Element.ALIGN_CENTER);
                c2Text.setSpacingBefore(0);
                c2Text.setSpacingAfter(10);
                c2.addElement(c2Text);
                c2.setCellEvent(new CellBorderEvent(event,event, event,event));
                col1.addCell(c2);

                PdfPCell c4 = new PdfPCell();
                c4.setBorder(PdfPCell.NO_BORDER);
                Paragraph c4Text = new Paragraph(formatAmount(transportationCharges), addressHeader);
                c4Text.setAlignment(Element.ALIGN_CENTER);
                c4Text.setSpacingBefore(0);
                c4Text.setSpacingAfter(10);
                c4.addElement(c4Text);
                c4.setCellEvent(new CellBorderEvent(event,event, event,event));
                col1.addCell(c4);

            }

            // A hidden total is still drawn in white so the GST row keeps its place
            if (currentTotalSelected.equals("1") || (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))) {

                PdfPCell c2b = new PdfPCell();
                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                    c2b.setColspan(selectedColumns - 2);
                else
                    c2b.setColspan(selectedColumns);
                c2b.setBorder(PdfPCell.NO_BORDER);
                // The light green background is applied only when the total is meant to be
                // visible.
                if (currentTotalSelected.equals("1")) {
                    BaseColor lightGreen = new BaseColor(127, 194, 65, 60);
                    c2b.setBackgroundColor(lightGreen);
                }
                // Example: totalAmount "123456" prints "TOTAL AMOUNT INR 123,456/-".
                Paragraph c2bText = new Paragraph("TOTAL AMOUNT INR " + formatAmount(totalAmount) + "/-", currentTotalSelected.equals("1") ? sectionHeader : smallWhite);
                c2bText.setAlignment(Element.ALIGN_CENTER);
                c2bText.setSpacingBefore(0);
                c2bText.setSpacingAfter(10);
                c2b.addElement(c2bText);
                c2b.setCellEvent(new CellBorderEvent(event,event, event,event));
                col1.addCell(c2b);

                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1")) {
                    PdfPCell c2 = new PdfPCell();
                    c2.setBorder(PdfPCell.NO_BORDER);
                    // The label is fixed text; the value beside it is the caller's gst string,
                    // formatted.
                    Paragraph c2Text = new Paragraph("GST 18%", addressHeader);
                    c2Text.setAlignment(Element.ALIGN_CENTER);
                    c2Text.setSpacingBefore(0);
                    c2Text.setSpacingAfter(10);
                    c2.addElement(c2Text);
                    c2.setCellEvent(new CellBorderEvent(event,event, event,event));
                    col1.addCell(c2);

                    PdfPCell c4 = new PdfPCell();
                    c4.setBorder(PdfPCell.NO_BORDER);
                    Paragraph c4Text = new Paragraph(formatAmount(gst), addressHeader);
                    c4Text.setAlignment(Element.ALIGN_CENTER);
                    c4Text.setSpacingBefore(0);
                    c4Text.setSpacingAfter(10);
                    c4.addElement(c4Text);
                    c4.setCellEvent(new CellBorderEvent(event,event, event,event));
                    col1.addCell(c4);

                }
            }

            // A hidden amount in words is still drawn in white so the G. TOTAL row keeps its place
            if (currentGrandtotalSelected.equals("1") || (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))) {

                PdfPCell c3 = new PdfPCell();
                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                    c3.setColspan(selectedColumns - 2);
                else
                    c3.setColspan(selectedColumns);
                c3.setBorder(PdfPCell.NO_BORDER);
                // totalAmount must be a plain integer string at this point. A decimal or blank
                // value makes Integer.parseInt throw, the outer catch toasts the error, and no
                // callback fires. The hidden variant still parses the value, so this applies even
                // when the grand total is not selected.
                Paragraph c3Text = currentGrandtotalSelected.equals("1")
                        ? new Paragraph(" Rupees "+numberToWords(Integer.parseInt(totalAmount))+" Only", sectionHeader)
                        : new Paragraph("Rupees "+numberToWords(Integer.parseInt(totalAmount))+" Only", smallWhite);
                c3Text.setAlignment(Element.ALIGN_CENTER);
                c3Text.setSpacingBefore(0);
                c3Text.setSpacingAfter(10);
                c3.addElement(c3Text);
                c3.setCellEvent(new CellBorderEvent(event, event,event, event));
                col1.addCell(c3);

                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1")) {
                    PdfPCell cd3 = new PdfPCell();
                    cd3.setBorder(PdfPCell.NO_BORDER);
                    Paragraph cd3Text = new Paragraph("G. TOTAL", addressHeader);
                    cd3Text.setAlignment(Element.ALIGN_CENTER);
                    cd3Text.setSpacingBefore(0);
                    cd3Text.setSpacingAfter(10);
                    cd3.addElement(cd3Text);
                    cd3.setCellEvent(new CellBorderEvent(event, event,event, event));
                    col1.addCell(cd3);

                    PdfPCell c4 = new PdfPCell();
                    c4.setBorder(PdfPCell.NO_BORDER);
                    // The grand total value is the same totalAmount string as the TOTAL AMOUNT
                    // line, formatted the same way.
                    Paragraph c4Text = new Paragraph(formatAmount(totalAmount), addressHeader);
                    c4Text.setAlignment(Element.ALIGN_CENTER);
                    c4Text.setSpacingBefore(0);
                    c4Text.setSpacingAfter(10);
                    c4.addElement(c4Text);
                    c4.setCellEvent(new CellBorderEvent(event, event,event, event));
                    col1.addCell(c4);

                }
            }

            // The GST note always spans every column, even when RATE and AMOUNT are shown.
            if (currentGstSelected.equals("1")) {
                PdfPCell cell7 = new PdfPCell();
                cell7.setColspan(selectedColumns);
                cell7.setBorder(PdfPCell.NO_BORDER);
                Paragraph cell7Text = new Paragraph("Gst 18% Applicable on Above Mentioned on Price", sectionHeader);
                cell7Text.setAlignment(Element.ALIGN_CENTER);
                cell7Text.setSpacingBefore(0);
                cell7Text.setSpacingAfter(10);
                cell7.addElement(cell7Text);
                cell7.setCellEvent(new CellBorderEvent(event, event,event, event));
                col1.addCell(cell7);
            }

            // The finished item table becomes the content of one outlined outer cell. So the list
            // and all summary rows split across pages as one row of the outer table.
            cell.addElement(col1);
            border1 = new CellBorderEvent(event,event,event,event);
            cell.setCellEvent(border1);
            nestedTable.addCell(cell);

            // Blank gap after the item section. It is 20 points when descriptions or
            // specifications are shown. Otherwise it is 60 for pictures with exactly two products
            // and RATE and AMOUNT shown, 60 for mode "rcustomer", and 40 for everything else.
            if (currentDescriptionSelected.equals("1") || currentSpecificationSelected.equals("1")) {
                cell = new PdfPCell();
                cell.setFixedHeight(20f);
                cell.setBorder(PdfPCell.NO_BORDER);
                nestedTable.addCell(cell);
            } else {
                if (currentPictureSelected.equals("1")
                        && productList.size()==2
                        && currentRateSelected.equals("1") &&
                        currentAmountSelected.equals("1")) {
                     cell = new PdfPCell();
                     cell.setFixedHeight(60f);
                     cell.setBorder(PdfPCell.NO_BORDER);
                     nestedTable.addCell(cell);
                }else if (mode.equals("rcustomer")) {
                    cell = new PdfPCell();
                    cell.setFixedHeight(60f);
                    cell.setBorder(PdfPCell.NO_BORDER);
                    nestedTable.addCell(cell);
                } else {
                    cell = new PdfPCell();
                    cell.setFixedHeight(40f);
                    cell.setBorder(PdfPCell.NO_BORDER);
                    nestedTable.addCell(cell);
                }
            }

            // Per-item delivery table, printed when its flag is set and at least one product's
            // date differs from deliveryDate. Rows list products whose date is not equal to
            // deliveryDate, compared case-sensitively here, and whose stock text is not exactly
            // "0". If every differing product has stock "0", only the header row remains.
            if (currentItemsCreationSelected.equals("1") && hasDifferentValue(productList, deliveryDate).equals("1")){
                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(PdfPCell.NO_BORDER);
                PdfPTable itemTable = new PdfPTable(2);
                itemTable.setWidthPercentage(100);
                itemTable.setWidths(new int[]{65, 35});
                // Twenty points above and below set the table apart from the gap row before it and
                // the bank section after it.
                itemTable.setSpacingBefore(20f);
                itemTable.setSpacingAfter(20f);
                itemTable.setSplitLate(false);

                PdfPCell item = new PdfPCell();
                // Both header cells reuse the dark gray of the column-title row.
                item.setBackgroundColor(dark);
                item.setBorder(PdfPCell.NO_BORDER);
                Paragraph itemText = new Paragraph("Items",addressHeader);
                itemText.setAlignment(Element.ALIGN_CENTER);
                itemText.setSpacingBefore(0);
                itemText.setSpacingAfter(10);
                item.addElement(itemText);
                item.setCellEvent(new CellBorderEvent(event,event,event,event));
                itemTable.addCell(item);

                PdfPCell itemDate = new PdfPCell();
                itemDate.setBackgroundColor(dark);
                itemDate.setBorder(PdfPCell.NO_BORDER);
                Paragraph itemDateText = new Paragraph("Delivery Date",addressHeader);
                itemDateText.setAlignment(Element.ALIGN_CENTER);
                itemDateText.setSpacingBefore(0);
                itemDateText.setSpacingAfter(10);
                itemDate.addElement(itemDateText);
                itemDate.setCellEvent(new CellBorderEvent(event,event,event,event));
                itemTable.addCell(itemDate);
               for (int i=0;i<productList.size();i++){
                   Product product = productList.get(i);
                   if (!deliveryDate.equals(product.getCurrentDate())) {
                       if (!product.getStock().equals("0")) {
                           PdfPCell itemTableCell1 = new PdfPCell();
                           itemTableCell1.setBorder(PdfPCell.NO_BORDER);
                           // Each row reads "model, name", with the product's own date, formatted,
                           // in the second column.
                           Paragraph itemTableCell1Text = new Paragraph(product.getModel()+", "+product.getName(),addressHeader);
                           itemTableCell1Text.setAlignment(Element.ALIGN_CENTER);
                           itemTableCell1Text.setSpacingBefore(0);
                           itemTableCell1Text.setSpacingAfter(10);
                           itemTableCell1.addElement(itemTableCell1Text);
                           itemTableCell1.setCellEvent(new CellBorderEvent(event,event,event,event));
                           itemTable.addCell(itemTableCell1);

                           PdfPCell itemDate1 = new PdfPCell();
                           itemDate1.setBorder(PdfPCell.NO_BORDER);
                           Paragraph itemDateText1 = new Paragraph(formatDate(product.getCurrentDate()),actualHeader);
                           itemDateText1.setAlignment(Element.ALIGN_CENTER);
                           itemDateText1.setSpacingBefore(0);
                           itemDateText1.setSpacingAfter(10);
                           itemDate1.addElement(itemDateText1);
                           itemDate1.setCellEvent(new CellBorderEvent(event,event,event,event));
                           itemTable.addCell(itemDate1);
                       }
                   }
               }
                cell2.addElement(itemTable);
                cell2.setCellEvent(new CellBorderEvent(event,event,event,event));
                nestedTable.addCell(cell2);
            }


            if (currentBankSelected.equals("1")){
                PdfPCell txt1 = new PdfPCell();
                txt1.setBorder(PdfPCell.NO_BORDER);
                txt1.setPaddingLeft(4);
                Paragraph t1 = new Paragraph("Details Of Bank A/C : ",addressHeader);
                t1.setAlignment(Element.ALIGN_LEFT);
                t1.setSpacingBefore(0);
                t1.setSpacingAfter(0);
                txt1.addElement(t1);
                // Bank details are printed as given, under a bold label, with 10 points after
                // them.
                Paragraph bank = new Paragraph(currentBankDetails,warrantyFont);
                bank.setAlignment(Element.ALIGN_LEFT);
                bank.setSpacingBefore(0);
                bank.setSpacingAfter(10);
                txt1.addElement(bank);
                border1 = new CellBorderEvent(event,event,event,event);
                txt1.setCellEvent(border1);
                nestedTable.addCell(txt1);
            }

            if (currentNotesSelected.equals("1")){
                // Notes print only when the flag is "1" and the text is not empty. The 20 points
                // of spacing after them separate them from the terms section.
                if (!notes.isEmpty()){
                    PdfPCell txt1 = new PdfPCell();
                    txt1.setBorder(PdfPCell.NO_BORDER);
                    txt1.setPaddingLeft(4);
                    Paragraph t1 = new Paragraph("Notes : ",addressHeader);
                    t1.setAlignment(Element.ALIGN_LEFT);
                    t1.setSpacingBefore(0);
                    t1.setSpacingAfter(0);
                    txt1.addElement(t1);
                    Paragraph notesText = new Paragraph(notes,warrantyFont);
                    notesText.setAlignment(Element.ALIGN_LEFT);
                    notesText.setSpacingBefore(0);
                    notesText.setSpacingAfter(20);
                    txt1.addElement(notesText);
                    border1 = new CellBorderEvent(event,event,event,event);
                    txt1.setCellEvent(border1);
                    nestedTable.addCell(txt1);
                }
            }

            // This section is controlled by the top-term flag, and its text is the numbered bottom
            // terms from buildBottomTerms.
            if (currentTopTermSelected.equals("1")){
                PdfPCell txt1 = new PdfPCell();
                txt1.setBorder(PdfPCell.NO_BORDER);
                txt1.setPaddingLeft(4);
                Paragraph t1 = new Paragraph("Term & Conditions : ",addressHeader);
                t1.setAlignment(Element.ALIGN_LEFT);
                t1.setSpacingBefore(0);
                t1.setSpacingAfter(0);
                txt1.addElement(t1);
                Paragraph termsText = new Paragraph(buildBottomTerms(),warrantyFont);
                termsText.setAlignment(Element.ALIGN_LEFT);
                termsText.setSpacingBefore(0);
                termsText.setSpacingAfter(20);
                txt1.addElement(termsText);
                border1 = new CellBorderEvent(event,event,event,event);
                txt1.setCellEvent(border1);
                nestedTable.addCell(txt1);
            }

            float pageWidth = PageSize.A4.getWidth(); // Full A4 width
            float marginLeft = 25f; // Left margin
            float marginRight = 25f; // Right margin
            // 595 − 50 = 545 points. The page margins leave 575 points, and the table is centered
            // within them with 15 points on each side. The locked width overrides the earlier 100%
            // width.
            float tableWidth = pageWidth - (marginLeft + marginRight); // Adjusted width

            nestedTable.setTotalWidth(tableWidth);
            nestedTable.setLockedWidth(true);
            // Adding the table lays out every section and ends pages as it goes, so onEndPage
            // writes each footer during this call.
            document.add(nestedTable);
            // The path is delivered on the main thread two seconds after the table is added. When
            // createPdf itself runs on the main thread, this callback cannot run until the
            // method has returned, so the finally block has already closed the document and the
            // file is complete. The path is taken when the callback is posted, so a generation
            // started within those two seconds does not change the file this one reports.
            final String path = pdfFile.getPath();
            // postDelayed on the main looper delivers the path on the UI thread, whatever thread
            // called createPdf.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPdfCreated(path + "");
                    }
                }
            }, 2000);
        } catch (Exception e) {
            // A failed generation makes no callback; the user is told by a toast
            Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            try {
                // Closing ends the last page and fires onCloseDocument, which writes the page
                // count into the footers. It also runs after a failure, so whatever was written
                // before the error stays in the file. Exceptions from close are ignored.
                document.close();
            } catch (Exception ignored) {
            }
        }


    }

    /**
     * Builds the contact-style layout of the same invoice. It contains a header with the logo and
     * company details, a title that reads quotation or proforma invoice by status, the PI number
     * and date, and client rows. The item table with its column titles and the summary rows
     * follow, then optional delivery, bank, notes and terms sections. Flags count as shown only
     * when equal to "1". A DocumentException or any other exception ends in a toast. The outermost
     * handler passes anything else on unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    public void createPdfWithContact(String companyName, String gstNo, String address1, String address2, String phone2,
            String phone1, String email, String website, String contactPerson, String clientName, String clientMobile,
            String clientEmail, String clientAddress, String gymArea, String city, String state, String date,
            String deliveryDate, String piPrefix, String piSerial, String bankDetails, String notes,
            String taxableAmount, String gstAmount, String totalAmount, String showSerial, String showModel,
            String showSpecs, String showDetails, String showPicture, String showQty, String showRate,
            String showAmount, String showWarranty, String showTotal, String showInWords, String showGstNote,
            String showDeliveryDates, String showHeader, String showBank, String showClientDetails, String showNotes,
            String showTerms, String gstPercent, String discountPercent, List<Product> items, String layout,
            String status, String packingPercent, String packingCharge, String insuranceAmount, String quotationBy,
            String transportCharge, String discountAmount, String insurancePercent) {
        try {
            // Unlike createPdf there is no "v" version part: prefix "QT" and serial "7" give
            // "QT-7", which the footer shows after "#".
            this.piNumber = piPrefix + "-" + piSerial;
            // The same status test chooses both the heading below and the footer wording, so the
            // two always agree.
            this.bookingStatus = status;
            // Every font shares baseFont.
            Font titleFont = new Font(baseFont, 22.0F, Font.BOLD, BaseColor.BLACK);
            Font headingFont = new Font(baseFont, 18.0F, Font.BOLD, BaseColor.BLACK);
            Font totalFont = new Font(baseFont, 14.0F, Font.BOLD, BaseColor.BLACK);
            Font normalFont = new Font(baseFont, 12.0F, Font.NORMAL, BaseColor.BLACK);
            Font boldFont = new Font(baseFont, 12.0F, Font.BOLD, BaseColor.BLACK);
            Font smallFont = new Font(baseFont, 10.0F, Font.NORMAL, BaseColor.BLACK);
            Font smallBoldFont = new Font(baseFont, 10.0F, Font.BOLD, BaseColor.BLACK);
            // White 8 point text is invisible on the page but still takes space. It is used for
            // "Blank" lines and for hidden summary rows.
            Font hiddenFont = new Font(baseFont, 8.0F, Font.NORMAL, BaseColor.WHITE);
            Font tinyFont = new Font(baseFont, 8.0F, Font.NORMAL, BaseColor.BLACK);
            DashEvent border = new DashEvent(3);
            // Same folder as createPdf, and it is not created here either. A missing folder makes
            // the FileOutputStream below throw, and the middle catch reports it.
            this.folderPath = context.getExternalFilesDir(null) + "/" + context.getString(R.string.app_name) + "/";
            outputFolder = new File(this.folderPath);
            // The bottom margin is 40 points, smaller than createPdf's 60; the footer still sits
            // below it, at y 35.
            Document document = new Document(PageSize.A4, 10.0F, 10.0F, 10.0F, 40.0F);
            try {
                // Each name part is trimmed and has "/" replaced by "_". Example: client "A/B
                // Gym", prefix "QT/24" and serial "7" give "A_B Gym_QT_24-7.pdf". An existing file
                // with that name is overwritten.
                String clientPart = clientName.trim().replaceAll("/", "_");
                String numberPart = piPrefix.trim().replaceAll("/", "_") + "-" + piSerial.trim().replaceAll("/", "_");
                pdfFile = new File(outputFolder, clientPart + "_" + numberPart + ".pdf");
                PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
                // Registered before open() so the footer template exists for the first page, as in
                // createPdf.
                writer.setPageEvent(new PageEvents());
                writer.setPageEmpty(true);
                // Inner try: a DocumentException from building or adding is toasted here. Any
                // other exception still runs the finally block that closes the document, and then
                // reaches the middle catch.
                try {
                    document.open();
                    PdfPTable mainTable = new PdfPTable(1);
                    mainTable.setWidthPercentage(100.0F);
                    mainTable.setWidths(new int[]{100});
                    mainTable.setSpacingBefore(0.0F);
                    mainTable.setSpacingAfter(0.0F);
                    mainTable.getDefaultCell().setBorder(30);
                    // Late splitting is off, so each section row, including the whole item list,
                    // can break across pages.
                    mainTable.setSplitLate(false);

                    if (showHeader.equals("1")) {
                        PdfPCell headerCell = new PdfPCell();
                        headerCell.setBorder(0);
                        // Logo in the left 40% and company details, right-aligned, in the right
                        // 60%, mirroring createPdf's header.
                        PdfPTable headerTable = new PdfPTable(2);
                        headerTable.setWidthPercentage(100.0F);
                        headerTable.setWidths(new int[]{40, 60});
                        headerTable.setSpacingBefore(0.0F);
                        headerTable.setSpacingAfter(0.0F);
                        headerTable.setSplitLate(false);
                        PdfPCell logoCell = new PdfPCell();
                        logoCell.setBorder(0);
                        logoCell.setPaddingBottom(10.0F);
                        logoCell.setPaddingTop(10.0F);
                        String logoBase64 = VBill.downloadUrlData("https://vendor-portal.example/uploads/logo/"
                                + logoFileName);
                        byte[] logoBytes;
                        // As in createPdf, null, the text "null" or an empty download result means
                        // no logo. Malformed Base64 throws an unchecked exception, so the document
                        // is closed and the middle catch shows the toast.
                        if (logoBase64 != null && !logoBase64.equals("null") && !logoBase64.equals("")) {
                            logoBytes = Base64.decode(logoBase64, 0);
                        } else {
                            logoBytes = null;
                        }
                        if (logoBytes == null) {
                            Paragraph emptyLogo = new Paragraph("", titleFont);
                            emptyLogo.setAlignment(0);
                            emptyLogo.setSpacingBefore(0.0F);
                            emptyLogo.setSpacingAfter(0.0F);
                            logoCell.addElement(emptyLogo);
                        } else {
                            Image logo = Image.getInstance(logoBytes);
                            // Kept within 140 × 140 with its aspect ratio preserved.
                            logo.scaleToFit(140.0F, 140.0F);
                            logo.setAlignment(0);
                            logoCell.addElement(logo);
                        }
                        logoCell.setVerticalAlignment(1);
                        logoCell.setHorizontalAlignment(0);
                        headerTable.addCell(logoCell);
                        PdfPCell companyCell = new PdfPCell();
                        companyCell.setBorder(0);
                        companyCell.setPaddingBottom(10.0F);
                        Paragraph nameParagraph = new Paragraph(companyName, titleFont);
                        nameParagraph.setAlignment(2);
                        nameParagraph.setSpacingBefore(0.0F);
                        nameParagraph.setSpacingAfter(0.0F);
                        companyCell.addElement(nameParagraph);
                        Paragraph gstParagraph = new Paragraph("Gst No.: " + gstNo, smallFont);
                        gstParagraph.setAlignment(2);
                        gstParagraph.setSpacingBefore(0.0F);
                        gstParagraph.setSpacingAfter(0.0F);
                        companyCell.addElement(gstParagraph);
                        Paragraph address1Paragraph = new Paragraph(address1, smallFont);
                        address1Paragraph.setAlignment(2);
                        address1Paragraph.setSpacingBefore(0.0F);
                        address1Paragraph.setSpacingAfter(0.0F);
                        companyCell.addElement(address1Paragraph);
                        Paragraph address2Paragraph = new Paragraph(address2, smallFont);
                        address2Paragraph.setAlignment(2);
                        address2Paragraph.setSpacingBefore(0.0F);
                        address2Paragraph.setSpacingAfter(0.0F);
                        companyCell.addElement(address2Paragraph);
                        // The phone line prints phone1 first, although the signature lists phone2
                        // first.
                        Paragraph phoneParagraph = new Paragraph("P : " + phone1 + ", " + phone2, smallFont);
                        phoneParagraph.setAlignment(2);
                        phoneParagraph.setSpacingBefore(0.0F);
                        phoneParagraph.setSpacingAfter(0.0F);
                        companyCell.addElement(phoneParagraph);
                        Paragraph emailParagraph = new Paragraph("E-Mail : " + email, smallFont);
                        emailParagraph.setAlignment(2);
                        emailParagraph.setSpacingBefore(0.0F);
                        emailParagraph.setSpacingAfter(0.0F);
                        companyCell.addElement(emailParagraph);
                        Paragraph websiteParagraph = new Paragraph("Website : " + website, smallFont);
                        websiteParagraph.setAlignment(2);
                        websiteParagraph.setSpacingBefore(0.0F);
                        websiteParagraph.setSpacingAfter(0.0F);
                        companyCell.addElement(websiteParagraph);
                        Paragraph contactParagraph = new Paragraph("Contact Person : " + contactPerson, smallFont);
                        contactParagraph.setAlignment(2);
                        contactParagraph.setSpacingBefore(0.0F);
                        contactParagraph.setSpacingAfter(0.0F);
                        companyCell.addElement(contactParagraph);
                        companyCell.setVerticalAlignment(1);
                        companyCell.setHorizontalAlignment(1);
                        headerTable.addCell(companyCell);
                        headerCell.addElement(headerTable);
                        headerCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        mainTable.addCell(headerCell);
                    }

                    // Very light gray background, shared by the title, number and client rows.
                    BaseColor lightGray = new BaseColor(246, 246, 246);
                    PdfPCell titleCell = new PdfPCell();
                    titleCell.setBackgroundColor(lightGray);
                    titleCell.setBorder(0);
                    String title;
                    // A non-null status other than "null" in any case selects the quotation
                    // heading; null or "null" selects the proforma invoice heading.
                    if (this.bookingStatus != null && !this.bookingStatus.equalsIgnoreCase("null")) {
                        title = "GYM EQUIPMENT QUOTATION";
                    } else {
                        title = "GYM EQUIPMENT PROFORMA INVOICE";
                    }
                    Paragraph titleParagraph = new Paragraph(title, headingFont);
                    titleParagraph.setAlignment(1);
                    titleParagraph.setSpacingBefore(0.0F);
                    titleParagraph.setSpacingAfter(10.0F);
                    titleCell.addElement(titleParagraph);
                    titleCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    mainTable.addCell(titleCell);

                    PdfPCell numberCell = new PdfPCell();
                    numberCell.setBackgroundColor(lightGray);
                    numberCell.setBorder(0);
                    PdfPTable numberTable = new PdfPTable(2);
                    numberTable.setWidthPercentage(100.0F);
                    numberTable.setWidths(new int[]{50, 50});
                    numberTable.setSpacingBefore(0.0F);
                    numberTable.setSpacingAfter(0.0F);
                    numberTable.setSplitLate(false);
                    PdfPCell piCell = new PdfPCell();
                    piCell.setBorder(0);
                    if (this.bookingStatus != null) {
                        this.bookingStatus.equalsIgnoreCase("null");
                    }
                    // PI number on the left and formatted date on the right, the reverse of
                    // createPdf's arrangement.
                    Paragraph piParagraph = new Paragraph("PI Number :- " + piPrefix + "-" + piSerial, boldFont);
                    piParagraph.setAlignment(0);
                    piParagraph.setSpacingBefore(0.0F);
                    piParagraph.setSpacingAfter(10.0F);
                    piCell.addElement(piParagraph);
                    numberTable.addCell(piCell);
                    PdfPCell dateCell = new PdfPCell();
                    dateCell.setBorder(0);
                    Paragraph dateParagraph = new Paragraph("Date :- " + formatDate(date), boldFont);
                    dateParagraph.setAlignment(2);
                    dateParagraph.setSpacingBefore(0.0F);
                    dateParagraph.setSpacingAfter(10.0F);
                    dateCell.addElement(dateParagraph);
                    numberTable.addCell(dateCell);
                    numberCell.addElement(numberTable);
                    numberCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    mainTable.addCell(numberCell);

                    PdfPCell clientCell = new PdfPCell();
                    clientCell.setBackgroundColor(lightGray);
                    clientCell.setBorder(0);
                    PdfPTable clientTable = new PdfPTable(2);
                    clientTable.setWidthPercentage(100.0F);
                    clientTable.setWidths(new int[]{30, 70});
                    clientTable.setSpacingBefore(0.0F);
                    clientTable.setSpacingAfter(0.0F);
                    clientTable.setSplitLate(false);
                    // Unlike createPdf, every label and value cell here has its own four-sided
                    // dashed outline, so the client block reads as a grid.
                    PdfPCell nameLabelCell = new PdfPCell();
                    nameLabelCell.setPaddingTop(-2.0F);
                    nameLabelCell.setPaddingBottom(6.0F);
                    nameLabelCell.setBorder(0);
                    Paragraph nameLabel = new Paragraph("Client's Name", boldFont);
                    nameLabel.setAlignment(0);
                    nameLabel.setSpacingBefore(0.0F);
                    nameLabel.setSpacingAfter(0.0F);
                    nameLabelCell.addElement(nameLabel);
                    nameLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    clientTable.addCell(nameLabelCell);
                    PdfPCell nameValueCell = new PdfPCell();
                    nameValueCell.setPaddingTop(-2.0F);
                    nameValueCell.setPaddingBottom(6.0F);
                    nameValueCell.setBorder(0);
                    Paragraph nameValue = new Paragraph(clientName, normalFont);
                    nameValue.setAlignment(0);
                    nameValue.setSpacingBefore(0.0F);
                    nameValue.setSpacingAfter(0.0F);
                    nameValueCell.addElement(nameValue);
                    nameValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    clientTable.addCell(nameValueCell);
                    // The address, city, optional delivery date, gym area and quotation-by rows
                    // appear only for flag "1"; the name row above is always present. Cells stay
                    // in label and value pairs, so the two columns never shift.
                    if (showClientDetails.equals("1")) {
                        PdfPCell addressLabelCell = new PdfPCell();
                        addressLabelCell.setPaddingTop(-2.0F);
                        addressLabelCell.setPaddingBottom(6.0F);
                        addressLabelCell.setBorder(0);
                        Paragraph addressLabel = new Paragraph("Address", boldFont);
                        addressLabel.setAlignment(0);
                        addressLabel.setSpacingBefore(0.0F);
                        addressLabel.setSpacingAfter(0.0F);
                        addressLabelCell.addElement(addressLabel);
                        addressLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        clientTable.addCell(addressLabelCell);
                        PdfPCell addressValueCell = new PdfPCell();
                        addressValueCell.setPaddingTop(-2.0F);
                        addressValueCell.setPaddingBottom(6.0F);
                        addressValueCell.setBorder(0);
                        Paragraph addressValue = new Paragraph(clientAddress, normalFont);
                        addressValue.setAlignment(0);
                        addressValue.setSpacingBefore(0.0F);
                        addressValue.setSpacingAfter(0.0F);
                        addressValueCell.addElement(addressValue);
                        addressValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        clientTable.addCell(addressValueCell);
                        PdfPCell cityLabelCell = new PdfPCell();
                        cityLabelCell.setPaddingTop(-2.0F);
                        cityLabelCell.setPaddingBottom(6.0F);
                        cityLabelCell.setBorder(0);
                        Paragraph cityLabel = new Paragraph("City", boldFont);
                        cityLabel.setAlignment(0);
                        cityLabel.setSpacingBefore(0.0F);
                        cityLabel.setSpacingAfter(0.0F);
                        cityLabelCell.addElement(cityLabel);
                        cityLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        clientTable.addCell(cityLabelCell);
                        PdfPCell cityValueCell = new PdfPCell();
                        cityValueCell.setPaddingTop(-2.0F);
                        cityValueCell.setPaddingBottom(6.0F);
                        cityValueCell.setBorder(0);
                        Paragraph cityValue = new Paragraph(city, normalFont);
                        cityValue.setAlignment(0);
                        cityValue.setSpacingBefore(0.0F);
                        cityValue.setSpacingAfter(0.0F);
                        cityValueCell.addElement(cityValue);
                        cityValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        clientTable.addCell(cityValueCell);
                        // The single Delivery Date row appears only when every item's date matches
                        // deliveryDate, ignoring case. Otherwise the per-item delivery table later
                        // takes over.
                        if (hasDifferentValue(items, deliveryDate).equals("0")) {
                            PdfPCell deliveryLabelCell = new PdfPCell();
                            deliveryLabelCell.setPaddingTop(-2.0F);
                            deliveryLabelCell.setPaddingBottom(6.0F);
                            deliveryLabelCell.setBorder(0);
                            Paragraph deliveryLabel = new Paragraph("Delivery Date", boldFont);
                            deliveryLabel.setAlignment(0);
                            deliveryLabel.setSpacingBefore(0.0F);
                            deliveryLabel.setSpacingAfter(0.0F);
                            deliveryLabelCell.addElement(deliveryLabel);
                            deliveryLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            clientTable.addCell(deliveryLabelCell);
                            PdfPCell deliveryValueCell = new PdfPCell();
                            deliveryValueCell.setPaddingTop(-2.0F);
                            deliveryValueCell.setPaddingBottom(6.0F);
                            deliveryValueCell.setBorder(0);
                            Paragraph deliveryValue = new Paragraph(formatDate(deliveryDate), normalFont);
                            deliveryValue.setAlignment(0);
                            deliveryValue.setSpacingBefore(0.0F);
                            deliveryValue.setSpacingAfter(0.0F);
                            deliveryValueCell.addElement(deliveryValue);
                            deliveryValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            clientTable.addCell(deliveryValueCell);
                        }
                        PdfPCell areaLabelCell = new PdfPCell();
                        areaLabelCell.setPaddingTop(-2.0F);
                        areaLabelCell.setPaddingBottom(6.0F);
                        areaLabelCell.setBorder(0);
                        Paragraph areaLabel = new Paragraph("Gym Area", boldFont);
                        areaLabel.setAlignment(0);
                        areaLabel.setSpacingBefore(0.0F);
                        areaLabel.setSpacingAfter(0.0F);
                        areaLabelCell.addElement(areaLabel);
                        areaLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        clientTable.addCell(areaLabelCell);
                        PdfPCell areaValueCell = new PdfPCell();
                        areaValueCell.setPaddingTop(-2.0F);
                        areaValueCell.setPaddingBottom(6.0F);
                        areaValueCell.setBorder(0);
                        Paragraph areaValue = new Paragraph(gymArea, normalFont);
                        areaValue.setAlignment(0);
                        areaValue.setSpacingBefore(0.0F);
                        areaValue.setSpacingAfter(0.0F);
                        areaValueCell.addElement(areaValue);
                        areaValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        clientTable.addCell(areaValueCell);
                        PdfPCell madeByLabelCell = new PdfPCell();
                        madeByLabelCell.setPaddingTop(-2.0F);
                        madeByLabelCell.setPaddingBottom(6.0F);
                        madeByLabelCell.setBorder(0);
                        Paragraph madeByLabel = new Paragraph("Quotation Made  By", boldFont);
                        madeByLabel.setAlignment(0);
                        madeByLabel.setSpacingBefore(0.0F);
                        madeByLabel.setSpacingAfter(0.0F);
                        madeByLabelCell.addElement(madeByLabel);
                        madeByLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        clientTable.addCell(madeByLabelCell);
                        PdfPCell madeByValueCell = new PdfPCell();
                        madeByValueCell.setPaddingTop(-2.0F);
                        madeByValueCell.setPaddingBottom(6.0F);
                        madeByValueCell.setBorder(0);
                        // quotationBy goes through formatDate, so text that is not a
                        // year-month-day date prints unchanged.
                        Paragraph madeByValue = new Paragraph(formatDate(quotationBy), normalFont);
                        madeByValue.setAlignment(0);
                        madeByValue.setSpacingBefore(0.0F);
                        madeByValue.setSpacingAfter(0.0F);
                        madeByValueCell.addElement(madeByValue);
                        madeByValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        clientTable.addCell(madeByValueCell);
                    }
                    // The three saved top terms are joined with newlines, with no bullets and no
                    // emptiness check. So three empty terms still leave blank lines that take up
                    // height in the client block.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("teraSession", 0);
                    String topTerms = "" + sharedPreferences.getString("topterm_1", "") + "\n"
                            + sharedPreferences.getString("topterm_2", "") + "\n"
                            + sharedPreferences.getString("topterm_3", "");
                    PdfPCell topTermsCell = new PdfPCell();
                    // Spans both columns beneath the client rows and is outlined on all four
                    // sides.
                    topTermsCell.setColspan(2);
                    topTermsCell.setPaddingTop(-2.0F);
                    topTermsCell.setPaddingBottom(6.0F);
                    topTermsCell.setBorder(0);
                    Paragraph topTermsParagraph = new Paragraph(topTerms, normalFont);
                    topTermsParagraph.setAlignment(0);
                    topTermsParagraph.setSpacingBefore(0.0F);
                    topTermsParagraph.setSpacingAfter(0.0F);
                    topTermsCell.addElement(topTermsParagraph);
                    topTermsCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    clientTable.addCell(topTermsCell);
                    clientCell.addElement(clientTable);
                    clientCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    mainTable.addCell(clientCell);

                    // Column count as in createPdf: ITEMS plus one for each flag equal to "1".
                    int columns = countFlags(showSerial, showModel, showPicture, showQty, showRate, showAmount);
                    BaseColor gray = new BaseColor(169, 169, 169);
                    PdfPCell columnTitleCell = new PdfPCell();
                    columnTitleCell.setBackgroundColor(gray);
                    columnTitleCell.setBorder(0);
                    PdfPTable columnTitles = new PdfPTable(columns);
                    columnTitles.setWidthPercentage(100.0F);
                    // Widths follow the same column order as createPdf and, for flags of exactly
                    // "0" or "1", the same choices. Each array's length must match columns, or
                    // setWidths throws a DocumentException that the inner catch toasts.
                    // defaultWidths is the fallback for any count outside these branches.
                    float[] defaultWidths = {8.0F, 32.0F, 18.0F, 11.0F, 8.0F, 11.0F, 12.0F};
                    float[] widths;
                    if (columns == 7) {
                        widths = new float[]{8.0F, 32.0F, 18.0F, 11.0F, 8.0F, 11.0F, 12.0F};
                    } else if (columns == 6) {
                        // Six columns: serial off gives ITEMS 40. With a picture, model off gives
                        // 8/43/18, and otherwise 8/40/18/11/11/12. Without a picture, 8/50.
                        if (showSerial.equals("0")) {
                            widths = new float[]{40.0F, 18.0F, 11.0F, 8.0F, 11.0F, 12.0F};
                        } else if (!showPicture.equals("0")) {
                            widths = showModel.equals("0")
                                    ? new float[]{8.0F, 43.0F, 18.0F, 8.0F, 11.0F, 12.0F}
                                    : new float[]{8.0F, 40.0F, 18.0F, 11.0F, 11.0F, 12.0F};
                        } else {
                            widths = new float[]{8.0F, 50.0F, 11.0F, 8.0F, 11.0F, 12.0F};
                        }
                    } else if (columns == 5) {
                        // Five columns, with two flags off: the same choices as createPdf. ITEMS
                        // takes 54, 61 or 50 when the serial is shown, and 57 or 51 without it.
                        if (showSerial.equals("1")) {
                            if (showRate.equals("0") && showAmount.equals("0")) {
                                widths = new float[]{8.0F, 54.0F, 18.0F, 12.0F, 8.0F};
                            } else if (showPicture.equals("0") && showModel.equals("0")) {
                                widths = new float[]{8.0F, 61.0F, 8.0F, 11.0F, 12.0F};
                            } else {
                                widths = new float[]{8.0F, 50.0F, 18.0F, 12.0F, 12.0F};
                            }
                        } else if (showSerial.equals("0") && showPicture.equals("0")) {
                            widths = new float[]{57.0F, 12.0F, 8.0F, 11.0F, 12.0F};
                        } else {
                            widths = new float[]{51.0F, 18.0F, 8.0F, 11.0F, 12.0F};
                        }
                    } else if (columns == 4) {
                        if (showSerial.equals("1")) {
                            widths = new float[]{8.0F, 40.0F, 26.0F, 26.0F};
                        } else {
                            widths = new float[]{40.0F, 20.0F, 20.0F, 20.0F};
                        }
                    } else if (columns == 3) {
                        // Chained conditional: serial and picture give 8/70/22, serial without
                        // picture gives 8/80/12, and no serial gives 64/22/12.
                        widths = showSerial.equals("1") && showPicture.equals("1")
                                ? new float[]{8.0F, 70.0F, 22.0F}
                                : showSerial.equals("1") && showPicture.equals("0")
                                ? new float[]{8.0F, 80.0F, 12.0F}
                                : new float[]{64.0F, 22.0F, 12.0F};
                    } else if (columns == 2) {
                        if (showSerial.equals("1")) {
                            widths = new float[]{12.0F, 88.0F};
                        } else {
                            widths = new float[]{60.0F, 40.0F};
                        }
                    } else if (columns == 1) {
                        widths = new float[]{100.0F};
                    } else {
                        widths = defaultWidths;
                    }
                    columnTitles.setWidths(widths);
                    columnTitles.setSpacingBefore(0.0F);
                    columnTitles.setSpacingAfter(0.0F);
                    // Title and item cells must be added in the same order: S. NO., ITEMS,
                    // PICTURE, MODEL NO., QTY., RATE, AMOUNT.
                    if (showSerial.equals("1")) {
                        PdfPCell serialTitleCell = new PdfPCell();
                        serialTitleCell.setBorder(0);
                        Paragraph serialTitle = new Paragraph("S. NO.", smallBoldFont);
                        serialTitle.setAlignment(1);
                        serialTitle.setSpacingBefore(0.0F);
                        serialTitle.setSpacingAfter(10.0F);
                        serialTitleCell.addElement(serialTitle);
                        // Same divider pattern as createPdf: S. NO. and MODEL NO. draw only their
                        // right side, AMOUNT only its left, and the others both sides.
                        serialTitleCell.setCellEvent(new CellBorderEvent(null, border, null, null));
                        columnTitles.addCell(serialTitleCell);
                    }
                    PdfPCell itemsTitleCell = new PdfPCell();
                    itemsTitleCell.setBorder(0);
                    // ITEMS is always present and, unlike in createPdf, its title is centered.
                    Paragraph itemsTitle = new Paragraph("ITEMS", smallBoldFont);
                    itemsTitle.setAlignment(1);
                    itemsTitle.setSpacingBefore(0.0F);
                    itemsTitle.setSpacingAfter(10.0F);
                    itemsTitleCell.addElement(itemsTitle);
                    itemsTitleCell.setCellEvent(new CellBorderEvent(border, border, null, null));
                    columnTitles.addCell(itemsTitleCell);
                    if (showPicture.equals("1")) {
                        PdfPCell pictureTitleCell = new PdfPCell();
                        pictureTitleCell.setBorder(0);
                        Paragraph pictureTitle = new Paragraph("PICTURE", smallBoldFont);
                        pictureTitle.setAlignment(1);
                        pictureTitle.setSpacingBefore(0.0F);
                        pictureTitle.setSpacingAfter(10.0F);
                        pictureTitleCell.addElement(pictureTitle);
                        pictureTitleCell.setCellEvent(new CellBorderEvent(border, border, null, null));
                        columnTitles.addCell(pictureTitleCell);
                    }
                    if (showModel.equals("1")) {
                        PdfPCell modelTitleCell = new PdfPCell();
                        modelTitleCell.setBorder(0);
                        Paragraph modelTitle = new Paragraph("MODEL NO.", smallBoldFont);
                        modelTitle.setAlignment(1);
                        modelTitle.setSpacingBefore(0.0F);
                        modelTitle.setSpacingAfter(10.0F);
                        modelTitleCell.addElement(modelTitle);
                        modelTitleCell.setCellEvent(new CellBorderEvent(null, border, null, null));
                        columnTitles.addCell(modelTitleCell);
                    }
                    if (showQty.equals("1")) {
                        PdfPCell qtyTitleCell = new PdfPCell();
                        qtyTitleCell.setBorder(0);
                        Paragraph qtyTitle = new Paragraph("QTY.", smallBoldFont);
                        qtyTitle.setAlignment(1);
                        qtyTitle.setSpacingBefore(0.0F);
                        qtyTitle.setSpacingAfter(10.0F);
                        qtyTitleCell.addElement(qtyTitle);
                        qtyTitleCell.setCellEvent(new CellBorderEvent(border, border, null, null));
                        columnTitles.addCell(qtyTitleCell);
                    }
                    if (showRate.equals("1")) {
                        PdfPCell rateTitleCell = new PdfPCell();
                        rateTitleCell.setBorder(0);
                        Paragraph rateTitle = new Paragraph("RATE", smallBoldFont);
                        rateTitle.setAlignment(1);
                        rateTitle.setSpacingBefore(0.0F);
                        rateTitle.setSpacingAfter(10.0F);
                        rateTitleCell.addElement(rateTitle);
                        rateTitleCell.setCellEvent(new CellBorderEvent(border, border, null, null));
                        columnTitles.addCell(rateTitleCell);
                    }
                    if (showAmount.equals("1")) {
                        PdfPCell amountTitleCell = new PdfPCell();
                        amountTitleCell.setBorder(0);
                        Paragraph amountTitle = new Paragraph("AMOUNT", smallBoldFont);
                        amountTitle.setAlignment(1);
                        amountTitle.setSpacingBefore(0.0F);
                        amountTitle.setSpacingAfter(10.0F);
                        amountTitleCell.addElement(amountTitle);
                        amountTitleCell.setCellEvent(new CellBorderEvent(border, null, null, null));
                        columnTitles.addCell(amountTitleCell);
                    }
                    columnTitleCell.addElement(columnTitles);
                    columnTitleCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    mainTable.addCell(columnTitleCell);

                    PdfPCell itemsCell = new PdfPCell();
                    itemsCell.setBorder(0);
                    // The same widths array as the title table keeps the columns lined up. One
                    // cell per shown column per item keeps the rows aligned.
                    PdfPTable itemsTable = new PdfPTable(columns);
                    itemsTable.setWidthPercentage(100.0F);
                    itemsTable.setWidths(widths);
                    itemsTable.setSpacingBefore(0.0F);
                    itemsTable.setSpacingAfter(0.0F);
                    // Counts items for the repeating spacer rows. Its start index, its limit and
                    // whether it is tested before or after counting depend on the branch below.
                    int pageCounter = 0;
                    for (int index = 0; index < items.size(); index++) {
                        int serial = index + 1;
                        Product item = items.get(index);
                        if (showSerial.equals("1")) {
                            PdfPCell serialCell = new PdfPCell();
                            serialCell.setBorder(0);
                            Paragraph serialParagraph = new Paragraph("" + serial, normalFont);
                            serialParagraph.setAlignment(1);
                            serialParagraph.setSpacingBefore(0.0F);
                            serialParagraph.setSpacingAfter(10.0F);
                            serialCell.addElement(serialParagraph);
                            serialCell.setVerticalAlignment(5);
                            serialCell.setHorizontalAlignment(1);
                            serialCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(serialCell);
                        }
                        PdfPCell nameCell = new PdfPCell();
                        nameCell.setBorder(0);
                        Paragraph itemName = new Paragraph(item.getName(), smallBoldFont);
                        itemName.setLeading(11.0F);
                        itemName.setAlignment(4);
                        // If all ten text fields are empty, the name gets 5 points after it,
                        // otherwise 2, as in createPdf. A null field throws and ends the run.
                        if (item.getDescription().isEmpty() && item.getDescription2().isEmpty() && item.getDescription3().isEmpty()
                                && item.getDescription4().isEmpty() && item.getDescription5().isEmpty()
                                && item.getSpecification().isEmpty() && item.getSpecification2().isEmpty()
                                && item.getSpecification3().isEmpty() && item.getSpecification4().isEmpty()
                                && item.getSpecification5().isEmpty()) {
                            itemName.setSpacingAfter(5.0F);
                        } else {
                            itemName.setSpacingAfter(2.0F);
                        }
                        nameCell.addElement(itemName);
                        // The specs flag prints getDescription to getDescription5, and the details
                        // flag below prints getSpecification to getSpecification5.
                        if (showSpecs.equals("1")) {
                            PdfPTable specTable = new PdfPTable(1);
                            specTable.setWidthPercentage(100.0F);
                            specTable.setWidths(new int[]{100});
                            specTable.setSpacingBefore(0.0F);
                            specTable.setSpacingAfter(0.0F);
                            specTable.setSplitLate(false);
                            PdfPCell spec1Cell = new PdfPCell();
                            spec1Cell.setBorder(0);
                            Paragraph spec1;
                            // Five lines are always added, with an invisible white "Blank" for
                            // each empty one, so every item's block keeps the same height.
                            if (!item.getDescription().isEmpty()) {
                                spec1 = new Paragraph(item.getDescription(), tinyFont);
                            } else {
                                spec1 = new Paragraph("Blank", hiddenFont);
                            }
                            spec1.setLeading(11.0F);
                            spec1.setAlignment(4);
                            spec1.setSpacingBefore(2.0F);
                            spec1.setSpacingAfter(1.0F);
                            spec1Cell.addElement(spec1);
                            spec1Cell.setVerticalAlignment(5);
                            spec1Cell.setHorizontalAlignment(1);
                            spec1Cell.setCellEvent(new CellBorderEvent(null, null, border, border));
                            spec1Cell.setPaddingTop(-5.0F);
                            specTable.addCell(spec1Cell);
                            PdfPCell spec2Cell = new PdfPCell();
                            spec2Cell.setBorder(0);
                            Paragraph spec2;
                            if (!item.getDescription2().isEmpty()) {
                                spec2 = new Paragraph(item.getDescription2(), tinyFont);
                            } else {
                                spec2 = new Paragraph("Blank", hiddenFont);
                            }
                            spec2.setLeading(11.0F);
                            spec2.setAlignment(4);
                            spec2.setSpacingBefore(2.0F);
                            spec2.setSpacingAfter(1.0F);
                            spec2Cell.addElement(spec2);
                            spec2Cell.setVerticalAlignment(5);
                            spec2Cell.setHorizontalAlignment(1);
                            spec2Cell.setCellEvent(new CellBorderEvent(null, null, null, border));
                            spec2Cell.setPaddingTop(-5.0F);
                            specTable.addCell(spec2Cell);
                            PdfPCell spec3Cell = new PdfPCell();
                            spec3Cell.setBorder(0);
                            Paragraph spec3;
                            if (!item.getDescription3().isEmpty()) {
                                spec3 = new Paragraph(item.getDescription3(), tinyFont);
                            } else {
                                spec3 = new Paragraph("Blank", hiddenFont);
                            }
                            spec3.setLeading(11.0F);
                            spec3.setAlignment(4);
                            spec3.setSpacingBefore(2.0F);
                            spec3.setSpacingAfter(1.0F);
                            spec3Cell.addElement(spec3);
                            spec3Cell.setVerticalAlignment(5);
                            spec3Cell.setHorizontalAlignment(1);
                            spec3Cell.setCellEvent(new CellBorderEvent(null, null, null, border));
                            spec3Cell.setPaddingTop(-5.0F);
                            specTable.addCell(spec3Cell);
                            PdfPCell spec4Cell = new PdfPCell();
                            spec4Cell.setBorder(0);
                            Paragraph spec4;
                            if (!item.getDescription4().isEmpty()) {
                                spec4 = new Paragraph(item.getDescription4(), tinyFont);
                            } else {
                                spec4 = new Paragraph("Blank", hiddenFont);
                            }
                            spec4.setLeading(11.0F);
                            spec4.setAlignment(4);
                            spec4.setSpacingBefore(2.0F);
                            spec4.setSpacingAfter(1.0F);
                            spec4Cell.addElement(spec4);
                            spec4Cell.setVerticalAlignment(5);
                            spec4Cell.setHorizontalAlignment(1);
                            spec4Cell.setCellEvent(new CellBorderEvent(null, null, null, border));
                            spec4Cell.setPaddingTop(-5.0F);
                            specTable.addCell(spec4Cell);
                            PdfPCell spec5Cell = new PdfPCell();
                            spec5Cell.setBorder(0);
                            Paragraph spec5;
                            if (!item.getDescription5().isEmpty()) {
                                spec5 = new Paragraph(item.getDescription5(), tinyFont);
                            } else {
                                spec5 = new Paragraph("Blank", hiddenFont);
                            }
                            spec5.setLeading(11.0F);
                            spec5.setAlignment(4);
                            spec5.setSpacingBefore(2.0F);
                            spec5.setSpacingAfter(1.0F);
                            spec5Cell.addElement(spec5);
                            spec5Cell.setVerticalAlignment(5);
                            spec5Cell.setHorizontalAlignment(1);
                            spec5Cell.setPaddingTop(-5.0F);
                            specTable.addCell(spec5Cell);
                            nameCell.addElement(specTable);
                        }
                        // Details lines use 11 point leading and -5 top padding, the same as the
                        // spec lines, and the first line draws top and bottom rules. This differs
                        // from createPdf's tighter description block.
                        if (showDetails.equals("1")) {
                            PdfPTable detailTable = new PdfPTable(1);
                            detailTable.setWidthPercentage(100.0F);
                            detailTable.setWidths(new int[]{100});
                            detailTable.setSpacingBefore(0.0F);
                            detailTable.setSpacingAfter(0.0F);
                            detailTable.setSplitLate(false);
                            PdfPCell detail1Cell = new PdfPCell();
                            detail1Cell.setBorder(0);
                            Paragraph detail1;
                            if (!item.getSpecification().isEmpty()) {
                                detail1 = new Paragraph(item.getSpecification(), tinyFont);
                            } else {
                                detail1 = new Paragraph("Blank", hiddenFont);
                            }
                            detail1.setLeading(11.0F);
                            detail1.setAlignment(4);
                            detail1.setSpacingBefore(2.0F);
                            detail1.setSpacingAfter(1.0F);
                            detail1Cell.addElement(detail1);
                            detail1Cell.setVerticalAlignment(5);
                            detail1Cell.setHorizontalAlignment(1);
                            detail1Cell.setCellEvent(new CellBorderEvent(null, null, border, border));
                            detail1Cell.setPaddingTop(-5.0F);
                            detailTable.addCell(detail1Cell);
                            PdfPCell detail2Cell = new PdfPCell();
                            detail2Cell.setBorder(0);
                            Paragraph detail2;
                            if (!item.getSpecification2().isEmpty()) {
                                detail2 = new Paragraph(item.getSpecification2(), tinyFont);
                            } else {
                                detail2 = new Paragraph("Blank", hiddenFont);
                            }
                            detail2.setLeading(11.0F);
                            detail2.setAlignment(4);
                            detail2.setSpacingBefore(2.0F);
                            detail2.setSpacingAfter(1.0F);
                            detail2Cell.addElement(detail2);
                            detail2Cell.setVerticalAlignment(5);
                            detail2Cell.setHorizontalAlignment(1);
                            detail2Cell.setCellEvent(new CellBorderEvent(null, null, null, border));
                            detail2Cell.setPaddingTop(-5.0F);
                            detailTable.addCell(detail2Cell);
                            PdfPCell detail3Cell = new PdfPCell();
                            detail3Cell.setBorder(0);
                            Paragraph detail3;
                            if (!item.getSpecification3().isEmpty()) {
                                detail3 = new Paragraph(item.getSpecification3(), tinyFont);
                            } else {
                                detail3 = new Paragraph("Blank", hiddenFont);
                            }
                            detail3.setLeading(11.0F);
                            detail3.setAlignment(4);
                            detail3.setSpacingBefore(2.0F);
                            detail3.setSpacingAfter(1.0F);
                            detail3Cell.addElement(detail3);
                            detail3Cell.setVerticalAlignment(5);
                            detail3Cell.setHorizontalAlignment(1);
                            detail3Cell.setCellEvent(new CellBorderEvent(null, null, null, border));
                            detail3Cell.setPaddingTop(-5.0F);
                            detailTable.addCell(detail3Cell);
                            PdfPCell detail4Cell = new PdfPCell();
                            detail4Cell.setBorder(0);
                            Paragraph detail4;
                            if (!item.getSpecification4().isEmpty()) {
                                detail4 = new Paragraph(item.getSpecification4(), tinyFont);
                            } else {
                                detail4 = new Paragraph("Blank", hiddenFont);
                            }
                            detail4.setLeading(11.0F);
                            detail4.setAlignment(4);
                            detail4.setSpacingBefore(2.0F);
                            detail4.setSpacingAfter(1.0F);
                            detail4Cell.addElement(detail4);
                            detail4Cell.setVerticalAlignment(5);
                            detail4Cell.setHorizontalAlignment(1);
                            detail4Cell.setCellEvent(new CellBorderEvent(null, null, null, border));
                            detail4Cell.setPaddingTop(-5.0F);
                            detailTable.addCell(detail4Cell);
                            PdfPCell detail5Cell = new PdfPCell();
                            detail5Cell.setBorder(0);
                            Paragraph detail5;
                            if (!item.getSpecification5().isEmpty()) {
                                detail5 = new Paragraph(item.getSpecification5(), tinyFont);
                            } else {
                                detail5 = new Paragraph("Blank", hiddenFont);
                            }
                            detail5.setLeading(11.0F);
                            detail5.setAlignment(4);
                            detail5.setSpacingBefore(2.0F);
                            detail5.setSpacingAfter(1.0F);
                            detail5Cell.addElement(detail5);
                            detail5Cell.setVerticalAlignment(5);
                            detail5Cell.setHorizontalAlignment(1);
                            detail5Cell.setPaddingTop(-5.0F);
                            detailTable.addCell(detail5Cell);
                            nameCell.addElement(detailTable);
                        }
                        nameCell.setVerticalAlignment(5);
                        nameCell.setHorizontalAlignment(1);
                        nameCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(nameCell);
                        if (showPicture.equals("1")) {
                            PdfPCell pictureCell = new PdfPCell();
                            pictureCell.setBorder(0);
                            // The picture cell is always added when the column is shown; without
                            // bytes it stays empty. No fixed scaleToFit is applied here, so the
                            // image size comes from the cell width and the scaling options set on
                            // it.
                            if (item.getImageBytes() != null) {
                                Image picture = Image.getInstance(item.getImageBytes());
                                picture.setScaleToFitLineWhenOverflow(true);
                                picture.setUseVariableBorders(true);
                                picture.setScaleToFitHeight(true);
                                picture.setAlignment(4);
                                pictureCell.addElement(picture);
                            }
                            pictureCell.setVerticalAlignment(4);
                            pictureCell.setHorizontalAlignment(4);
                            pictureCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(pictureCell);
                        }
                        if (showModel.equals("1")) {
                            // Barcode as in createPdf: "000" plus the id encoded as CODE_128,
                            // turned into PNG bytes and scaled within 100 × 40, with the model
                            // text beneath it. The fallback cells use 12 point text instead of 8.
                            String code = "000" + item.getId();
                            try {
                                BitMatrix bitGrid = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 200, 200);
                                Bitmap bitmap = new BarcodeEncoder().createBitmap(bitGrid);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] barcodeBytes = stream.toByteArray();
                                bitmap.recycle();
                                if (barcodeBytes != null) {
                                    Image barcode = Image.getInstance(barcodeBytes);
                                    barcode.scaleToFit(100.0F, 40.0F);
                                    barcode.setAlignment(1);
                                    Paragraph modelParagraph = new Paragraph(item.getModel(), tinyFont);
                                    modelParagraph.setAlignment(1);
                                    modelParagraph.setSpacingBefore(-2.0F);
                                    modelParagraph.setSpacingAfter(0.0F);
                                    PdfPCell modelCell = new PdfPCell();
                                    modelCell.setBorder(0);
                                    modelCell.addElement(barcode);
                                    modelCell.addElement(modelParagraph);
                                    modelCell.setVerticalAlignment(5);
                                    modelCell.setHorizontalAlignment(1);
                                    modelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                                    itemsTable.addCell(modelCell);
                                } else {
                                    PdfPCell modelCell = new PdfPCell();
                                    modelCell.setBorder(0);
                                    Paragraph modelParagraph = new Paragraph(item.getModel(), normalFont);
                                    modelParagraph.setAlignment(1);
                                    modelParagraph.setSpacingBefore(0.0F);
                                    modelParagraph.setSpacingAfter(10.0F);
                                    modelCell.addElement(modelParagraph);
                                    modelCell.setVerticalAlignment(5);
                                    modelCell.setHorizontalAlignment(1);
                                    modelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                                    itemsTable.addCell(modelCell);
                                }
                            } catch (WriterException e) {
                                // A WriterException still yields a MODEL NO. cell with the model
                                // text, so the row keeps its cell count.
                                e.printStackTrace();
                                PdfPCell modelCell = new PdfPCell();
                                modelCell.setBorder(0);
                                Paragraph modelParagraph = new Paragraph(item.getModel(), normalFont);
                                modelParagraph.setAlignment(1);
                                modelParagraph.setSpacingBefore(0.0F);
                                modelParagraph.setSpacingAfter(10.0F);
                                modelCell.addElement(modelParagraph);
                                modelCell.setVerticalAlignment(5);
                                modelCell.setHorizontalAlignment(1);
                                modelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                                itemsTable.addCell(modelCell);
                            }
                        }
                        if (showQty.equals("1")) {
                            PdfPCell qtyCell = new PdfPCell();
                            qtyCell.setBorder(0);
                            Paragraph qtyParagraph = new Paragraph(item.getStock(), normalFont);
                            qtyParagraph.setAlignment(1);
                            qtyParagraph.setSpacingBefore(0.0F);
                            qtyParagraph.setSpacingAfter(10.0F);
                            qtyCell.addElement(qtyParagraph);
                            qtyCell.setVerticalAlignment(5);
                            qtyCell.setHorizontalAlignment(1);
                            qtyCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(qtyCell);
                        }
                        // Same price calculation as createPdf. Example: selling price 1250,
                        // discount "15" and GST "18" give 1250 − 187.5 = 1062.5, then 1062.5 × 100
                        // / 118 ≈ 900.42, shown as 900. With stock "3" the amount is 2701.27 and
                        // shows as 2,701.
                        double qty = 0.0;
                        double rate = 0.0;
                        double discountedRate = 0.0;
                        double netRate = 0.0;
                        try {
                            qty = Double.parseDouble(item.getStock());
                        } catch (NumberFormatException e) {
                        }
                        try {
                            rate = Double.parseDouble(item.getSellingPrice());
                        } catch (NumberFormatException e) {
                        }
                        // Only an empty string or exactly "0.0" skips the discount. An unparsable
                        // one leaves the rate at 0.
                        if (!discountPercent.isEmpty() && !discountPercent.equals("0.0")) {
                            try {
                                discountedRate = rate - Double.parseDouble(discountPercent) * rate / 100.0;
                            } catch (NumberFormatException e) {
                            }
                        } else {
                            discountedRate = rate;
                        }
                        // The rate includes GST, so the GST share is taken out
                        if (!gstPercent.isEmpty()) {
                            try {
                                double gstBase = Double.parseDouble(gstPercent) + 100.0;
                                // Equivalent to discountedRate × 100 / (100 + gst). An unparsable
                                // gst leaves netRate at 0; an empty one keeps the discounted rate.
                                netRate = discountedRate - Double.parseDouble(gstPercent) * discountedRate / gstBase;
                            } catch (NumberFormatException e) {
                            }
                        } else {
                            netRate = discountedRate;
                        }
                        // Unrounded. Only the displayed rate and amount are rounded, and the
                        // summary rows print the caller's totals instead of sums of these cells.
                        double amount = qty * netRate;
                        if (showRate.equals("1")) {
                            PdfPCell rateCell = new PdfPCell();
                            rateCell.setBorder(0);
                            Paragraph rateParagraph = new Paragraph(formatAmount("" + Math.round(netRate)), normalFont);
                            rateParagraph.setAlignment(1);
                            rateParagraph.setSpacingBefore(0.0F);
                            rateParagraph.setSpacingAfter(10.0F);
                            rateCell.addElement(rateParagraph);
                            rateCell.setVerticalAlignment(5);
                            rateCell.setHorizontalAlignment(1);
                            rateCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(rateCell);
                        }
                        if (showAmount.equals("1")) {
                            PdfPCell amountCell = new PdfPCell();
                            amountCell.setBorder(0);
                            Paragraph amountParagraph = new Paragraph(formatAmount("" + Math.round(amount)), normalFont);
                            amountParagraph.setAlignment(1);
                            amountParagraph.setSpacingBefore(0.0F);
                            amountParagraph.setSpacingAfter(10.0F);
                            amountCell.addElement(amountParagraph);
                            amountCell.setVerticalAlignment(5);
                            amountCell.setHorizontalAlignment(1);
                            amountCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(amountCell);
                        }

                        // Fixed-height blank rows, chosen by layout and row position, between item rows
                        if (showHeader.equals("0") && showClientDetails.equals("0")) {
                            if (showDetails.equals("1") && showPicture.equals("1")) {
                                // Details and pictures, layout "price": 80 points after item 5
                                // (index 4). Counting starts after index 7 and is tested before
                                // counting, so 125 points follow items 13, 17, 21 and so on.
                                if (layout.equals("price")) {
                                    if (index == 4) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(80.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (pageCounter == 4) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(125.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                    if (index > 7) {
                                        pageCounter++;
                                    }
                                } else {
                                    // Other layouts: 100 points after item 8, then 130 points
                                    // after items 15, 22, 29 and so on, as pageCounter reaches 7
                                    // counting from index 8.
                                    if (index == 7) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(100.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 7) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 7) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(130.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                }
                            } else if (!showSpecs.equals("1") || !showPicture.equals("1")) {
                                if (showPicture.equals("1") && layout.equals("rcustomer")) {
                                    if (index == 8) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(50.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 8) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 9) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(100.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else if (showPicture.equals("1") && layout.equals("wcustomer")) {
                                    if (index == 10) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(60.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 10) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 12) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(100.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else if (showPicture.equals("1") && layout.equals("default")) {
                                    if (index == 10) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(70.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 10) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 11) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(50.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else if (showDetails.equals("1") && showPicture.equals("0")) {
                                    if (index == 8) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(50.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 8) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 10) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(50.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else if (showSpecs.equals("1") && showPicture.equals("0")) {
                                    if (index == 8) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(80.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 8) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 10) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(80.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else {
                                    if (index == 16) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(80.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 18) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 17) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(80.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                }
                            } else if (!layout.equals("loading")) {
                                if (index == 7) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(100.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 7) {
                                    pageCounter++;
                                }
                                if (pageCounter == 7) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(130.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                            } else {
                                if (index == 8) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(100.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (pageCounter == 8 && index != items.size() - 1) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(130.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                                if (pageCounter == 8 && index == items.size() - 1) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(15.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 8) {
                                    pageCounter++;
                                }
                            }
                        } else if (showHeader.equals("0") || showClientDetails.equals("0")) {
                            if (showDetails.equals("1") && showPicture.equals("1")) {
                                // Details and pictures, layout other than "price": 100 points
                                // after item 6. Item 13 is then followed by 135 points and a
                                // reset, or by 50 points when it is the last item. Later spacers
                                // follow items 20, 27 and so on.
                                if (!layout.equals("price")) {
                                    if (index == 5) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(100.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 5) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 7 && index != items.size() - 1) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(135.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                    if (pageCounter == 7 && index == items.size() - 1) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(50.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                } else {
                                    if (index == 5) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(90.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (pageCounter == 8) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(125.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                    if (index > 5) {
                                        pageCounter++;
                                    }
                                }
                            } else if (!showSpecs.equals("1") || !showPicture.equals("1")) {
                                // Pictures with "rcustomer": 100 points after item 7, then 120
                                // after items 15, 23 and so on.
                                if (showPicture.equals("1") && layout.equals("rcustomer")) {
                                    if (index == 6) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(100.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 6) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 8) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(120.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else if (showPicture.equals("1") && layout.equals("wcustomer")) {
                                    if (index == 7) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(60.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 7) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 11) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(100.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else if (showPicture.equals("1") && layout.equals("default")) {
                                    if (index == 7) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(70.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 7) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 11) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(100.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else if (showDetails.equals("1") && showPicture.equals("0")) {
                                    if (index == 5) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(100.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 5) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 9) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(110.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else if (showSpecs.equals("1") && showPicture.equals("0")) {
                                    if (index == 6) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(110.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 6) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 9) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(110.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                } else {
                                    if (index == 13) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(50.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                    }
                                    if (index > 13) {
                                        pageCounter++;
                                    }
                                    if (pageCounter == 17) {
                                        PdfPCell spacer = new PdfPCell();
                                        spacer.setFixedHeight(50.0F);
                                        spacer.setColspan(columns);
                                        spacer.setBorder(0);
                                        itemsTable.addCell(spacer);
                                        pageCounter = 0;
                                    }
                                }
                            } else if (!layout.equals("loading")) {
                                if (index == 5) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(100.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 5) {
                                    pageCounter++;
                                }
                                if (pageCounter == 8 && index != items.size() - 1) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(130.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                                if (pageCounter == 8 && index == items.size() - 1) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(50.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                            } else {
                                if (index == 6) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(110.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (pageCounter == 8 && index != items.size() - 1) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(125.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                                if (pageCounter == 8 && index == items.size() - 1) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(15.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 6) {
                                    pageCounter++;
                                }
                            }
                        } else if (showDetails.equals("1") && showPicture.equals("1")) {
                            if (!layout.equals("price")) {
                                if (index == 4) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(110.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 4) {
                                    pageCounter++;
                                }
                                if (pageCounter == 7) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(130.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                            } else {
                                if (index == 5) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(80.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (pageCounter == 8) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(125.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                                if (index > 5) {
                                    pageCounter++;
                                }
                            }
                        } else if (!showSpecs.equals("1") || !showPicture.equals("1")) {
                            // Pictures with "rcustomer": 80 points after item 6, then 70 after
                            // items 15, 24 and so on.
                            if (showPicture.equals("1") && layout.equals("rcustomer")) {
                                if (index == 5) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(80.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 5) {
                                    pageCounter++;
                                }
                                if (pageCounter == 9) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(70.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                            } else if (showPicture.equals("1") && layout.equals("wcustomer")) {
                                if (index == 7) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(60.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 7) {
                                    pageCounter++;
                                }
                                if (pageCounter == 11) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(110.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                            } else if (showPicture.equals("1") && layout.equals("default")) {
                                if (index == 6) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(60.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 7) {
                                    pageCounter++;
                                }
                                if (pageCounter == 11) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(80.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                            } else if (showDetails.equals("1") && showPicture.equals("0")) {
                                if (index == 5) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(80.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 5) {
                                    pageCounter++;
                                }
                                if (pageCounter == 9) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(120.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                            } else if (showSpecs.equals("1") && showPicture.equals("0")) {
                                if (index == 5) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(100.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 5) {
                                    pageCounter++;
                                }
                                if (pageCounter == 9) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(140.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                            } else {
                                if (index == 13) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(60.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                }
                                if (index > 13) {
                                    pageCounter++;
                                }
                                if (pageCounter == 17) {
                                    PdfPCell spacer = new PdfPCell();
                                    spacer.setFixedHeight(50.0F);
                                    spacer.setColspan(columns);
                                    spacer.setBorder(0);
                                    itemsTable.addCell(spacer);
                                    pageCounter = 0;
                                }
                            }
                        } else if (!layout.equals("loading")) {
                            if (index == 4) {
                                PdfPCell spacer = new PdfPCell();
                                spacer.setFixedHeight(120.0F);
                                spacer.setColspan(columns);
                                spacer.setBorder(0);
                                itemsTable.addCell(spacer);
                            }
                            if (index > 4) {
                                pageCounter++;
                            }
                            if (pageCounter == 8) {
                                PdfPCell spacer = new PdfPCell();
                                spacer.setFixedHeight(145.0F);
                                spacer.setColspan(columns);
                                spacer.setBorder(0);
                                itemsTable.addCell(spacer);
                                pageCounter = 0;
                            }
                        } else {
                            if (index == 5) {
                                PdfPCell spacer = new PdfPCell();
                                spacer.setFixedHeight(110.0F);
                                spacer.setColspan(columns);
                                spacer.setBorder(0);
                                itemsTable.addCell(spacer);
                            }
                            if (pageCounter == 9) {
                                PdfPCell spacer = new PdfPCell();
                                spacer.setFixedHeight(125.0F);
                                spacer.setColspan(columns);
                                spacer.setBorder(0);
                                itemsTable.addCell(spacer);
                                pageCounter = 0;
                            }
                            if (index > 5) {
                                pageCounter++;
                            }
                        }
                    }

                    // Discount rows follow createPdf's rules. They show only for a non-null value
                    // that, after trimming, is not blank, "0" or "0.0". The label and value sit
                    // under RATE and AMOUNT when both are shown.
                    if (discountAmount != null && !discountAmount.trim().equals("")
                            && !discountAmount.trim().equals("0")
                            && !discountAmount.trim().equals("0.0")) {
                        PdfPCell discountCell = new PdfPCell();
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            discountCell.setColspan(columns - 2);
                        } else {
                            discountCell.setColspan(columns);
                        }
                        discountCell.setBorder(0);
                        Paragraph discountParagraph = new Paragraph("", totalFont);
                        discountParagraph.setAlignment(1);
                        discountParagraph.setSpacingBefore(0.0F);
                        discountParagraph.setSpacingAfter(10.0F);
                        discountCell.addElement(discountParagraph);
                        discountCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(discountCell);
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            PdfPCell discountLabelCell = new PdfPCell();
                            discountLabelCell.setBorder(0);
                            Paragraph discountLabel = new Paragraph("Discount", boldFont);
                            discountLabel.setAlignment(1);
                            discountLabel.setSpacingBefore(0.0F);
                            discountLabel.setSpacingAfter(10.0F);
                            discountLabelCell.addElement(discountLabel);
                            discountLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(discountLabelCell);
                            PdfPCell discountValueCell = new PdfPCell();
                            discountValueCell.setBorder(0);
                            Paragraph discountValue = new Paragraph(formatAmount(discountAmount), boldFont);
                            discountValue.setAlignment(1);
                            discountValue.setSpacingBefore(0.0F);
                            discountValue.setSpacingAfter(10.0F);
                            discountValueCell.addElement(discountValue);
                            discountValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(discountValueCell);
                        }
                    }

                    // The packing row is always present, with the caller's percentage in its wide
                    // cell.
                    PdfPCell packingCell = new PdfPCell();
                    if (showRate.equals("1") && showAmount.equals("1")) {
                        packingCell.setColspan(columns - 2);
                    } else {
                        packingCell.setColspan(columns);
                    }
                    packingCell.setBorder(0);
                    Paragraph packingParagraph = new Paragraph(packingPercent + "% Packing Charges Will Be Applicable",
                            totalFont);
                    packingParagraph.setAlignment(1);
                    packingParagraph.setSpacingBefore(0.0F);
                    packingParagraph.setSpacingAfter(10.0F);
                    packingCell.addElement(packingParagraph);
                    packingCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    itemsTable.addCell(packingCell);
                    if (showRate.equals("1") && showAmount.equals("1")) {
                        PdfPCell packingLabelCell = new PdfPCell();
                        packingLabelCell.setBorder(0);
                        Paragraph packingLabel = new Paragraph("P.Charge", boldFont);
                        packingLabel.setAlignment(1);
                        packingLabel.setSpacingBefore(0.0F);
                        packingLabel.setSpacingAfter(10.0F);
                        packingLabelCell.addElement(packingLabel);
                        packingLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(packingLabelCell);
                        PdfPCell packingValueCell = new PdfPCell();
                        packingValueCell.setBorder(0);
                        Paragraph packingValue = new Paragraph(formatAmount(packingCharge), boldFont);
                        packingValue.setAlignment(1);
                        packingValue.setSpacingBefore(0.0F);
                        packingValue.setSpacingAfter(10.0F);
                        packingValueCell.addElement(packingValue);
                        packingValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(packingValueCell);
                    }

                    // A shown warranty line uses the 14 point bold font. When it is hidden but
                    // RATE and AMOUNT are shown, a white copy spanning columns − 2 keeps the
                    // Taxable label and value in place. With neither, no row is added.
                    if (showWarranty.equals("1")) {
                        PdfPCell warrantyCell = new PdfPCell();
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            warrantyCell.setColspan(columns - 2);
                        } else {
                            warrantyCell.setColspan(columns);
                        }
                        warrantyCell.setBorder(0);
                        Paragraph warrantyParagraph = new Paragraph("NO GUARANTEE OR WARRANTY ON ABOVE MENTIONED ITEMS",
                                totalFont);
                        warrantyParagraph.setAlignment(1);
                        warrantyParagraph.setSpacingBefore(0.0F);
                        warrantyParagraph.setSpacingAfter(10.0F);
                        warrantyCell.addElement(warrantyParagraph);
                        warrantyCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(warrantyCell);
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            PdfPCell taxableLabelCell = new PdfPCell();
                            taxableLabelCell.setBorder(0);
                            Paragraph taxableLabel = new Paragraph("Taxable", boldFont);
                            taxableLabel.setAlignment(1);
                            taxableLabel.setSpacingBefore(0.0F);
                            taxableLabel.setSpacingAfter(10.0F);
                            taxableLabelCell.addElement(taxableLabel);
                            taxableLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(taxableLabelCell);
                            PdfPCell taxableValueCell = new PdfPCell();
                            taxableValueCell.setBorder(0);
                            Paragraph taxableValue = new Paragraph(formatAmount(taxableAmount), boldFont);
                            taxableValue.setAlignment(1);
                            taxableValue.setSpacingBefore(0.0F);
                            taxableValue.setSpacingAfter(10.0F);
                            taxableValueCell.addElement(taxableValue);
                            taxableValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(taxableValueCell);
                        }
                    } else if (showRate.equals("1") && showAmount.equals("1")) {
                        PdfPCell warrantyCell = new PdfPCell();
                        warrantyCell.setColspan(columns - 2);
                        warrantyCell.setBorder(0);
                        Paragraph warrantyParagraph = new Paragraph("NO GUARANTEE OR WARRANTY ON ABOVE MENTIONED ITEMS",
                                hiddenFont);
                        warrantyParagraph.setAlignment(1);
                        warrantyParagraph.setSpacingBefore(0.0F);
                        warrantyParagraph.setSpacingAfter(10.0F);
                        warrantyCell.addElement(warrantyParagraph);
                        warrantyCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(warrantyCell);
                        PdfPCell taxableLabelCell = new PdfPCell();
                        taxableLabelCell.setBorder(0);
                        Paragraph taxableLabel = new Paragraph("Taxable", boldFont);
                        taxableLabel.setAlignment(1);
                        taxableLabel.setSpacingBefore(0.0F);
                        taxableLabel.setSpacingAfter(10.0F);
                        taxableLabelCell.addElement(taxableLabel);
                        taxableLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(taxableLabelCell);
                        PdfPCell taxableValueCell = new PdfPCell();
                        taxableValueCell.setBorder(0);
                        Paragraph taxableValue = new Paragraph(formatAmount(taxableAmount), boldFont);
                        taxableValue.setAlignment(1);
                        taxableValue.setSpacingBefore(0.0F);
                        taxableValue.setSpacingAfter(10.0F);
                        taxableValueCell.addElement(taxableValue);
                        taxableValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(taxableValueCell);
                    }

                    // Insurance appears only when parseAmount(insurancePercent) is above zero; the
                    // middle cell then shows the percentage as given plus "%".
                    if (parseAmount(insurancePercent) > 0.0) {
                        PdfPCell insuranceCell = new PdfPCell();
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            insuranceCell.setColspan(columns - 2);
                        } else {
                            insuranceCell.setColspan(columns);
                        }
                        insuranceCell.setBorder(0);
                        Paragraph insuranceParagraph = new Paragraph("Insurance", totalFont);
                        insuranceParagraph.setAlignment(1);
                        insuranceParagraph.setSpacingBefore(0.0F);
                        insuranceParagraph.setSpacingAfter(10.0F);
                        insuranceCell.addElement(insuranceParagraph);
                        insuranceCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(insuranceCell);
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            PdfPCell insurancePercentCell = new PdfPCell();
                            insurancePercentCell.setBorder(0);
                            Paragraph insurancePercentParagraph = new Paragraph(insurancePercent + "%", boldFont);
                            insurancePercentParagraph.setAlignment(1);
                            insurancePercentParagraph.setSpacingBefore(0.0F);
                            insurancePercentParagraph.setSpacingAfter(10.0F);
                            insurancePercentCell.addElement(insurancePercentParagraph);
                            insurancePercentCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(insurancePercentCell);
                            PdfPCell insuranceValueCell = new PdfPCell();
                            insuranceValueCell.setBorder(0);
                            Paragraph insuranceValue = new Paragraph(formatAmount(insuranceAmount), boldFont);
                            insuranceValue.setAlignment(1);
                            insuranceValue.setSpacingBefore(0.0F);
                            insuranceValue.setSpacingAfter(10.0F);
                            insuranceValueCell.addElement(insuranceValue);
                            insuranceValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(insuranceValueCell);
                        }
                    }

                    // The Transport Charges row is always present; its figures appear only with
                    // RATE and AMOUNT.
                    PdfPCell transportCell = new PdfPCell();
                    if (showRate.equals("1") && showAmount.equals("1")) {
                        transportCell.setColspan(columns - 2);
                    } else {
                        transportCell.setColspan(columns);
                    }
                    transportCell.setBorder(0);
                    Paragraph transportParagraph = new Paragraph("Transport Charges", totalFont);
                    transportParagraph.setAlignment(1);
                    transportParagraph.setSpacingBefore(0.0F);
                    transportParagraph.setSpacingAfter(10.0F);
                    transportCell.addElement(transportParagraph);
                    transportCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    itemsTable.addCell(transportCell);
                    if (showRate.equals("1") && showAmount.equals("1")) {
                        PdfPCell transportLabelCell = new PdfPCell();
                        transportLabelCell.setBorder(0);
                        Paragraph transportLabel = new Paragraph("T.Charge", boldFont);
                        transportLabel.setAlignment(1);
                        transportLabel.setSpacingBefore(0.0F);
                        transportLabel.setSpacingAfter(10.0F);
                        transportLabelCell.addElement(transportLabel);
                        transportLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(transportLabelCell);
                        PdfPCell transportValueCell = new PdfPCell();
                        transportValueCell.setBorder(0);
                        Paragraph transportValue = new Paragraph(formatAmount(transportCharge), boldFont);
                        transportValue.setAlignment(1);
                        transportValue.setSpacingBefore(0.0F);
                        transportValue.setSpacingAfter(10.0F);
                        transportValueCell.addElement(transportValue);
                        transportValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(transportValueCell);
                    }

                    // The visible total sits on light green. The hidden variant, used when RATE
                    // and AMOUNT are shown, keeps the GST label and value row in place with white
                    // text.
                    if (showTotal.equals("1")) {
                        BaseColor green = new BaseColor(127, 194, 65, 60);
                        PdfPCell totalCell = new PdfPCell();
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            totalCell.setColspan(columns - 2);
                        } else {
                            totalCell.setColspan(columns);
                        }
                        totalCell.setBorder(0);
                        totalCell.setBackgroundColor(green);
                        Paragraph totalParagraph = new Paragraph("TOTAL AMOUNT INR " + formatAmount(totalAmount) + "/-",
                                totalFont);
                        totalParagraph.setAlignment(1);
                        totalParagraph.setSpacingBefore(0.0F);
                        totalParagraph.setSpacingAfter(10.0F);
                        totalCell.addElement(totalParagraph);
                        totalCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(totalCell);
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            PdfPCell gstLabelCell = new PdfPCell();
                            gstLabelCell.setBorder(0);
                            Paragraph gstLabel = new Paragraph("GST 18%", boldFont);
                            gstLabel.setAlignment(1);
                            gstLabel.setSpacingBefore(0.0F);
                            gstLabel.setSpacingAfter(10.0F);
                            gstLabelCell.addElement(gstLabel);
                            gstLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(gstLabelCell);
                            PdfPCell gstValueCell = new PdfPCell();
                            gstValueCell.setBorder(0);
                            Paragraph gstValue = new Paragraph(formatAmount(gstAmount), boldFont);
                            gstValue.setAlignment(1);
                            gstValue.setSpacingBefore(0.0F);
                            gstValue.setSpacingAfter(10.0F);
                            gstValueCell.addElement(gstValue);
                            gstValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(gstValueCell);
                        }
                    } else if (showRate.equals("1") && showAmount.equals("1")) {
                        PdfPCell totalCell = new PdfPCell();
                        totalCell.setColspan(columns - 2);
                        totalCell.setBorder(0);
                        Paragraph totalParagraph = new Paragraph("TOTAL AMOUNT INR " + formatAmount(totalAmount) + "/-",
                                hiddenFont);
                        totalParagraph.setAlignment(1);
                        totalParagraph.setSpacingBefore(0.0F);
                        totalParagraph.setSpacingAfter(10.0F);
                        totalCell.addElement(totalParagraph);
                        totalCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(totalCell);
                        PdfPCell gstLabelCell = new PdfPCell();
                        gstLabelCell.setBorder(0);
                        Paragraph gstLabel = new Paragraph("GST 18%", boldFont);
                        gstLabel.setAlignment(1);
                        gstLabel.setSpacingBefore(0.0F);
                        gstLabel.setSpacingAfter(10.0F);
                        gstLabelCell.addElement(gstLabel);
                        gstLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(gstLabelCell);
                        PdfPCell gstValueCell = new PdfPCell();
                        gstValueCell.setBorder(0);
                        Paragraph gstValue = new Paragraph(formatAmount(gstAmount), boldFont);
                        gstValue.setAlignment(1);
                        gstValue.setSpacingBefore(0.0F);
                        gstValue.setSpacingAfter(10.0F);
                        gstValueCell.addElement(gstValue);
                        gstValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(gstValueCell);
                    }

                    // In-words line. The visible and the hidden variant both call Integer.parseInt
                    // on totalAmount.
                    if (showInWords.equals("1")) {
                        PdfPCell wordsCell = new PdfPCell();
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            wordsCell.setColspan(columns - 2);
                        } else {
                            wordsCell.setColspan(columns);
                        }
                        wordsCell.setBorder(0);
                        // totalAmount must be a whole number written as text. "1180" works, but
                        // "1180.50", "" or anything above Integer.MAX_VALUE throws
                        // NumberFormatException. That exception is not a DocumentException, so the
                        // finally still closes the document, the outer catch toasts it, and the
                        // callback is never posted.
                        Paragraph wordsParagraph = new Paragraph("Rupees " + numberToWords(Integer.parseInt(totalAmount))
                                + " Only", totalFont);
                        wordsParagraph.setAlignment(1);
                        wordsParagraph.setSpacingBefore(0.0F);
                        wordsParagraph.setSpacingAfter(10.0F);
                        wordsCell.addElement(wordsParagraph);
                        wordsCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(wordsCell);
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            PdfPCell grandLabelCell = new PdfPCell();
                            grandLabelCell.setBorder(0);
                            Paragraph grandLabel = new Paragraph("G. TOTAL", boldFont);
                            grandLabel.setAlignment(1);
                            grandLabel.setSpacingBefore(0.0F);
                            grandLabel.setSpacingAfter(10.0F);
                            grandLabelCell.addElement(grandLabel);
                            grandLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(grandLabelCell);
                            PdfPCell grandValueCell = new PdfPCell();
                            grandValueCell.setBorder(0);
                            Paragraph grandValue = new Paragraph(formatAmount(totalAmount), boldFont);
                            grandValue.setAlignment(1);
                            grandValue.setSpacingBefore(0.0F);
                            grandValue.setSpacingAfter(10.0F);
                            grandValueCell.addElement(grandValue);
                            grandValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                            itemsTable.addCell(grandValueCell);
                        }
                    } else if (showRate.equals("1") && showAmount.equals("1")) {
                        PdfPCell wordsCell = new PdfPCell();
                        wordsCell.setColspan(columns - 2);
                        wordsCell.setBorder(0);
                        // The hidden variant parses totalAmount too, so a total that is not a
                        // whole number fails even when the words are not shown.
                        Paragraph wordsParagraph = new Paragraph("Rupees " + numberToWords(Integer.parseInt(totalAmount))
                                + " Only", hiddenFont);
                        wordsParagraph.setAlignment(1);
                        wordsParagraph.setSpacingBefore(0.0F);
                        wordsParagraph.setSpacingAfter(10.0F);
                        wordsCell.addElement(wordsParagraph);
                        wordsCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(wordsCell);
                        PdfPCell grandLabelCell = new PdfPCell();
                        grandLabelCell.setBorder(0);
                        Paragraph grandLabel = new Paragraph("G. TOTAL", boldFont);
                        grandLabel.setAlignment(1);
                        grandLabel.setSpacingBefore(0.0F);
                        grandLabel.setSpacingAfter(10.0F);
                        grandLabelCell.addElement(grandLabel);
                        grandLabelCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(grandLabelCell);
                        PdfPCell grandValueCell = new PdfPCell();
                        grandValueCell.setBorder(0);
                        Paragraph grandValue = new Paragraph(formatAmount(totalAmount), boldFont);
                        grandValue.setAlignment(1);
                        grandValue.setSpacingBefore(0.0F);
                        grandValue.setSpacingAfter(10.0F);
                        grandValueCell.addElement(grandValue);
                        grandValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(grandValueCell);
                    }

                    // The GST note spans every column.
                    if (showGstNote.equals("1")) {
                        PdfPCell gstNoteCell = new PdfPCell();
                        gstNoteCell.setColspan(columns);
                        gstNoteCell.setBorder(0);
                        Paragraph gstNote = new Paragraph("Gst 18% Applicable on Above Mentioned on Price", totalFont);
                        gstNote.setAlignment(1);
                        gstNote.setSpacingBefore(0.0F);
                        gstNote.setSpacingAfter(10.0F);
                        gstNoteCell.addElement(gstNote);
                        gstNoteCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        itemsTable.addCell(gstNoteCell);
                    }
                    // The item table becomes one outlined row of the outer table, so with late
                    // splitting off it breaks across pages as needed.
                    itemsCell.addElement(itemsTable);
                    itemsCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    mainTable.addCell(itemsCell);

                    // Gap after the item section: 20 points with details. Without details or
                    // specs, it is 60 when pictures, exactly two items and RATE and AMOUNT are
                    // shown, or whenever the layout is "rcustomer", because && binds tighter than
                    // ||; otherwise 40. With specs but no details, 20.
                    if (showDetails.equals("1")) {
                        PdfPCell gapCell = new PdfPCell();
                        gapCell.setFixedHeight(20.0F);
                        gapCell.setBorder(0);
                        mainTable.addCell(gapCell);
                    } else if (!showSpecs.equals("1")) {
                        PdfPCell gapCell;
                        if (showPicture.equals("1") && items.size() == 2
                                && showRate.equals("1") && showAmount.equals("1")
                                || layout.equals("rcustomer")) {
                            gapCell = new PdfPCell();
                            gapCell.setFixedHeight(60.0F);
                            gapCell.setBorder(0);
                        } else {
                            gapCell = new PdfPCell();
                            gapCell.setFixedHeight(40.0F);
                            gapCell.setBorder(0);
                        }
                        mainTable.addCell(gapCell);
                    } else {
                        PdfPCell gapCell = new PdfPCell();
                        gapCell.setFixedHeight(20.0F);
                        gapCell.setBorder(0);
                        mainTable.addCell(gapCell);
                    }

                    // Per-item delivery table, as in createPdf: flag "1" and at least one
                    // differing date. Rows list items whose date is not equal to deliveryDate,
                    // compared case-sensitively, and whose stock is not exactly "0".
                    if (showDeliveryDates.equals("1") && hasDifferentValue(items, deliveryDate).equals("1")) {
                        PdfPCell deliveryCell = new PdfPCell();
                        deliveryCell.setBorder(0);
                        PdfPTable deliveryTable = new PdfPTable(2);
                        deliveryTable.setWidthPercentage(100.0F);
                        deliveryTable.setWidths(new int[]{65, 35});
                        deliveryTable.setSpacingBefore(20.0F);
                        deliveryTable.setSpacingAfter(20.0F);
                        deliveryTable.setSplitLate(false);
                        PdfPCell itemsHeadCell = new PdfPCell();
                        // The header cells use the same gray as the column titles.
                        itemsHeadCell.setBackgroundColor(gray);
                        itemsHeadCell.setBorder(0);
                        Paragraph itemsHead = new Paragraph("Items", boldFont);
                        itemsHead.setAlignment(1);
                        itemsHead.setSpacingBefore(0.0F);
                        itemsHead.setSpacingAfter(10.0F);
                        itemsHeadCell.addElement(itemsHead);
                        itemsHeadCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        deliveryTable.addCell(itemsHeadCell);
                        PdfPCell dateHeadCell = new PdfPCell();
                        dateHeadCell.setBackgroundColor(gray);
                        dateHeadCell.setBorder(0);
                        Paragraph dateHead = new Paragraph("Delivery Date", boldFont);
                        dateHead.setAlignment(1);
                        dateHead.setSpacingBefore(0.0F);
                        dateHead.setSpacingAfter(10.0F);
                        dateHeadCell.addElement(dateHead);
                        dateHeadCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        deliveryTable.addCell(dateHeadCell);
                        for (int position = 0; position < items.size(); position++) {
                            Product item = items.get(position);
                            if (!deliveryDate.equals(item.getCurrentDate()) && !item.getStock().equals("0")) {
                                PdfPCell itemCell = new PdfPCell();
                                itemCell.setBorder(0);
                                Paragraph itemParagraph = new Paragraph(item.getModel() + ", " + item.getName(),
                                        boldFont);
                                itemParagraph.setAlignment(1);
                                itemParagraph.setSpacingBefore(0.0F);
                                itemParagraph.setSpacingAfter(10.0F);
                                itemCell.addElement(itemParagraph);
                                itemCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                                deliveryTable.addCell(itemCell);
                                PdfPCell itemDateCell = new PdfPCell();
                                itemDateCell.setBorder(0);
                                Paragraph itemDate = new Paragraph(formatDate(item.getCurrentDate()), normalFont);
                                itemDate.setAlignment(1);
                                itemDate.setSpacingBefore(0.0F);
                                itemDate.setSpacingAfter(10.0F);
                                itemDateCell.addElement(itemDate);
                                itemDateCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                                deliveryTable.addCell(itemDateCell);
                            }
                        }
                        deliveryCell.addElement(deliveryTable);
                        deliveryCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        mainTable.addCell(deliveryCell);
                    }

                    // Bank, notes and terms sections follow, each in its own outlined row. Notes
                    // need non-empty text, and terms use the numbered bottom terms.
                    if (showBank.equals("1")) {
                        PdfPCell bankCell = new PdfPCell();
                        bankCell.setBorder(0);
                        Paragraph bankLabel = new Paragraph("Details Of Bank A/C : ", boldFont);
                        bankLabel.setAlignment(0);
                        bankLabel.setSpacingBefore(0.0F);
                        bankLabel.setSpacingAfter(0.0F);
                        bankCell.addElement(bankLabel);
                        Paragraph bankValue = new Paragraph(bankDetails, smallFont);
                        bankValue.setAlignment(0);
                        bankValue.setSpacingBefore(0.0F);
                        bankValue.setSpacingAfter(10.0F);
                        bankCell.addElement(bankValue);
                        bankCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        mainTable.addCell(bankCell);
                    }
                    if (showNotes.equals("1") && !notes.isEmpty()) {
                        PdfPCell notesCell = new PdfPCell();
                        notesCell.setBorder(0);
                        Paragraph notesLabel = new Paragraph("Notes : ", boldFont);
                        notesLabel.setAlignment(0);
                        notesLabel.setSpacingBefore(0.0F);
                        notesLabel.setSpacingAfter(0.0F);
                        notesCell.addElement(notesLabel);
                        Paragraph notesValue = new Paragraph(notes, smallFont);
                        notesValue.setAlignment(0);
                        notesValue.setSpacingBefore(0.0F);
                        notesValue.setSpacingAfter(20.0F);
                        notesCell.addElement(notesValue);
                        notesCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        mainTable.addCell(notesCell);
                    }
                    if (showTerms.equals("1")) {
                        PdfPCell termsCell = new PdfPCell();
                        termsCell.setBorder(0);
                        Paragraph termsLabel = new Paragraph("Term & Conditions : ", boldFont);
                        termsLabel.setAlignment(0);
                        termsLabel.setSpacingBefore(0.0F);
                        termsLabel.setSpacingAfter(0.0F);
                        termsCell.addElement(termsLabel);
                        String bottomTerms = buildBottomTerms();
                        Paragraph termsValue = new Paragraph(bottomTerms, smallFont);
                        termsValue.setAlignment(0);
                        termsValue.setSpacingBefore(0.0F);
                        termsValue.setSpacingAfter(20.0F);
                        termsCell.addElement(termsValue);
                        termsCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        mainTable.addCell(termsCell);
                    }
                    // The A4 width of 595 minus 50 gives a locked 545-point table, centered within
                    // the 575 points between the 10-point margins.
                    mainTable.setTotalWidth(PageSize.A4.getWidth() - 50.0F);
                    mainTable.setLockedWidth(true);
                    // Adding the table lays out all rows and ends pages, so the footers are
                    // written during this call.
                    document.add(mainTable);
                    // The callback is posted to the main thread with a 2000 ms delay, and only
                    // after document.add succeeded. document.close() in the finally runs on this
                    // thread straight after the post. The listener is read when the Runnable runs,
                    // so one set or cleared during the delay is the one that gets called; the path
                    // is the one this run wrote.
                    final String path = InvoicePdf.this.pdfFile.getPath();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InvoiceCallback callback = InvoicePdf.this.listener;
                            if (callback != null) {
                                callback.onPdfCreated("" + path);
                            }
                        }
                    }, 2000L);
                } catch (DocumentException e) {
                    // the document is still closed with what was written so far; the user is told
                    Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    // Closing fires onCloseDocument, which fills in the page count. If close
                    // itself throws, that exception replaces any exception from the try block and
                    // reaches the middle catch.
                    document.close();
                }
            } catch (Exception e) {
                // a PDF that cannot be written is skipped, and the user is told
                Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } catch (Throwable thrown) {
            // Rethrows whatever escaped the inner handlers unchanged and without a throws clause.
            // That includes Errors and failures in the setup before the middle try. The throw
            // keyword only satisfies the compiler's flow analysis, because rethrowUnchecked never
            // returns.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Throws the given Throwable as is. T is inferred as RuntimeException at the call site, so the
     * compiler asks for no throws clause. The cast to T is erased at run time, so checked
     * exceptions pass through without a ClassCastException. The return type lets callers write
     * throw before the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
