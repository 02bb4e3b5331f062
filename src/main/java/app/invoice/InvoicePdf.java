package app.invoice;

import android.content.Context;
import android.content.SharedPreferences;
import app.order.Product;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InvoicePdf {
    private final Context context;
    String documentTitle;
    BaseFont baseFont;
    private File pdfFile, cacheFile;
    private String documentType;
    private PdfTemplate pageTemplate;

    InvoiceCallback listener;
    private Image logoImage;
    String bookingStatus, piNumber;


    public InvoicePdf(Context context, InvoiceCallback listener) {
        try {
            // Embedded with Identity-H encoding so glyphs outside Latin-1 render. On failure
            // baseFont stays null.
            baseFont = BaseFont.createFont("assets/fonts/nunito.ttf", BaseFont.IDENTITY_H, true);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
        }
        this.documentTitle="";
        this.bookingStatus="";
        this.piNumber="";
        this.context = context;
        this.listener = listener;
        this.documentTitle = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE).getString("orgLogo", "");
    }

    private void writeFooter(PdfWriter writer) {
        Font font = new Font(baseFont, 10, Font.NORMAL, BaseColor.BLACK);

        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);

        float totalWidth = PageSize.A4.getWidth() - 60;
        float[] columnWidths = {100f}; // Single column taking full width

        try {
            table.setWidths(columnWidths);
            table.setTotalWidth(totalWidth);
            table.setLockedWidth(true);
            table.setSpacingBefore(0f);
            table.setSpacingAfter(0f);

            PdfPCell cell = new PdfPCell();
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(PdfPCell.NO_BORDER);

            String footerText;
            // Any status other than null or the literal text "null" (any case) gives the Quotation
            // / Booking Pending wording. Otherwise the footer says Proforma Invoice / Booked.
            if (bookingStatus != null && !bookingStatus.equalsIgnoreCase("null")) {
                footerText = "This is a computer Generated " + "Quotation" + ", Page " + writer.getPageNumber() + " of " + writer.getPageNumber() +
                        " for #" + piNumber + ", Booking Pending";
            } else {
                footerText = "This is a computer Generated " + "Proforma Invoice" + ", Page " + writer.getPageNumber() + " of " + writer.getPageNumber() +
                        " for #" + piNumber + ", Booked";
            }
            Paragraph paragraph = new Paragraph(footerText, font);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            cell.addElement(paragraph);

            table.addCell(cell);

            // Writes all rows with the table's top-left corner 34 points from the left and 35
            // points up from the page bottom, below the normal content. This needs the locked
            // total width set above.
            table.writeSelectedRows(0, -1, 34, 35, writer.getDirectContent());
        } catch (DocumentException e) {
            // Wraps the checked exception so page-event callers need not declare it.
            throw new ExceptionConverter(e);
        }
    }

    private static String formatDate(String inputDate) {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
        Date date = null;
        try {
            date = inputFormat.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Text that fails the yyyy-MM-dd parse is returned as given. The month abbreviation
        // follows the default locale.
        return (date != null) ? outputFormat.format(date) : inputDate;
    }

    private int countFlags(String cw, String mWeight, String mVolume, String ulc, String uevg, String nofh) {
        // Starts at 1 and adds one for each argument that is exactly "1", so the result is 1 to 7.
        // Arguments must be non-null.
        int count = 1;
        if (cw.equals("1")) {
            count++;
        }
        if (mWeight.equals("1")) {
            count++;
        }
        if (mVolume.equals("1")) {
            count++;
        }
        if (ulc.equals("1")) {
            count++;
        }
        if (uevg.equals("1")) {
            count++;
        }
        if (nofh.equals("1")) {
            count++;
        }
        return count;
    }

    // Spells out a number in words using the Indian system (Thousand, Lakh, Crore)
    private static String numberToWords(int num) {
        // Zero yields an empty string, since ONES_WORDS[0] is "". Example: 1,234,567 gives "Twelve
        // Lakh Thirty Four Thousand Five Hundred Sixty Seven".
        if (num < 0){
            return "Minus " + numberToWords(-num); }

        if (num < 20){
            return ONES_WORDS[num];}

        // The separating space is added only when a lower part follows, so 40 gives "Forty" with
        // no trailing space.
        if (num < 100){return TENS_WORDS[num / 10] + (num % 10 == 0 ? "" : " ") + ONES_WORDS[num % 10];}
        if (num < 1_000){return ONES_WORDS[num / 100] + " Hundred" + (num % 100 == 0 ? "" : " ") + numberToWords(num % 100);}
        if (num < 100_000){return numberToWords(num / 1_000) + " Thousand" + (num % 1_000 == 0 ? "" : " ") + numberToWords(num % 1_000);}
        if (num < 10_000_000){return numberToWords(num / 100_000) + " Lakh" + (num % 100_000 == 0 ? "" : " ") + numberToWords(num % 100_000);}
        return numberToWords(num / 10_000_000) + " Crore" + (num % 10_000_000 == 0 ? "" : " ") + numberToWords(num % 10_000_000);
    }


    /**
     * Returns "1" if any product's date differs from validTo, ignoring case. An empty list gives
     * "0".
     */
    private String hasDifferentValue(List<Product> list, String validTo) {
        String res = "0";
        for (Product p : list) {
            if (!p.getCurrentDate().equalsIgnoreCase(validTo)) {
                res = "1";
            }
        }
        return res;
    }

    private String buildBottomTerms() {
        SharedPreferences prefs = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        String s9 = prefs.getString("bottomterm_9", "");
        String s10 = prefs.getString("bottomterm_10", "");
        // The first eight terms always appear; a missing preference shows only its number prefix.
        String terms = "1] " + prefs.getString("bottomterm_1", "") + "\n" + "2] " + prefs.getString("bottomterm_2", "") + "\n" +
                "3] " + prefs.getString("bottomterm_3", "") + "\n" + "4] " + prefs.getString("bottomterm_4", "") + "\n" +
                "5] " + prefs.getString("bottomterm_5", "") + "\n" + "6] " + prefs.getString("bottomterm_6", "") + "\n" +
                "7] " + prefs.getString("bottomterm_7", "") + "\n" + "8] " + prefs.getString("bottomterm_8", "");
        // Terms 9 and 10 are added together, and only when term 9 is non-empty. Term 10 may then
        // print blank after its number.
        if (!s9.isEmpty()) {
            terms = terms + "\n" + "9] " + s9 + "\n" + "10] " + s10;
        } else if (!s9.isEmpty()) {
            s10.isEmpty();
        }
        return terms;
    }

    private static String formatAmount(String amount) {
        try {
            // This pattern groups every three digits, so 1234567.6 becomes "1,234,568". Fractions
            // are dropped with half-even rounding.
            DecimalFormat df = new DecimalFormat("#,##,###");
            return df.format(Double.valueOf(amount));
        } catch (NumberFormatException e) {
            // Non-numeric text is shown unchanged.
            return amount; // if parsing fails, return raw
        }
    }

    public static double parseAmount(String amount) {
        // Null, blank and non-numeric input all give 0.0, and surrounding whitespace is ignored.
        if (amount == null || amount.trim().isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(amount.trim());
        } catch (NumberFormatException e) {
            return 0.0; // return default value
        }
    }

    private static final String[] ONES_WORDS = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
            "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen",
            "Nineteen"};

    public static final String[] TENS_WORDS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty",
            "Ninety"};

}
