package app.invoice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import barcode.BarcodeException;
import barcode.BarcodeFormat;
import barcode.BarcodeWriter;
import grid.BitGrid;
import app.order.Product;
import render.BitmapRenderer;

import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.bill.activity.VBill;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class InvoicePdf {
    /**
     * Indexed directly by value 0 to 19. Index 0 is "" so a zero part adds no word.
     */
    private static final String[] ONES_WORDS = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
            "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen",
            "Nineteen"};
    /**
     * Indexed by the tens digit. Entries 0 and 1 are "" because every value below 20 is in
     * ONES_WORDS. The words for 45 sit at TENS_WORDS[4] and ONES_WORDS[5].
     */
    public static final String[] TENS_WORDS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty",
            "Ninety"};
    /**
     * Holds the output folder, not a file. pdfFile is the written PDF, and the delayed callback
     * reads its path.
     */
    private File cacheFile;
    private File pdfFile;
    private String folderPath;
    private PdfTemplate pageTemplate;
    private Image logoImage;
    BaseFont baseFont;
    String logoName;
    String bookingStatus;
    String piNumber;
    private final Context context;
    /**
     * Left null, no callback is made. It is read only when the delayed Runnable runs.
     */
    InvoiceCallback listener;

    /**
     * Holds one dash length that apply() sets on the content byte. generatePdf makes one and hands
     * it to CellBorderEvent for each side it passes.
     */
    class DashedLine implements DashStyle {
        int dash;

        DashedLine(int dash) {
            this.dash = dash;
        }

        @Override
        public void apply(PdfContentByte pdfContentByte) {
            pdfContentByte.setLineDash(dash);
        }
    }

    /**
     * An inner class, not static, so it can set pageTemplate and logoImage and call writeFooter on
     * the instance that is writing the PDF.
     */
    public class PageEvents extends PdfPageEventHelper {
        @Override
        public void onCloseDocument(PdfWriter writer, Document document) {
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // Runs as each page is finished, the last page included.
            InvoicePdf.this.writeFooter(writer);
        }

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            // Created once when the document opens: a 30 × 16 pt template on the page content,
            // wrapped as an Image so it can be placed like a picture. The ARTIFACT role marks it
            // as page decoration rather than content for tagged-PDF readers.
            InvoicePdf.this.pageTemplate = writer.getDirectContent().createTemplate(30.0F, 16.0F);
            try {
                InvoicePdf.this.logoImage = Image.getInstance(InvoicePdf.this.pageTemplate);
                InvoicePdf.this.logoImage.setRole(PdfName.ARTIFACT);
            } catch (DocumentException de) {
                // ExceptionConverter carries the checked DocumentException out of an override that
                // cannot declare it.
                throw new ExceptionConverter(de);
            }
        }
    }

    /**
     * Writes one quotation or proforma invoice PDF into the app folder and, on success, reports
     * its path to the listener on the main thread after 2 s. Sections are drawn when their flag
     * equals "1". Some width and spacer choices test for "0", so the show flags are expected to be
     * "1" or "0", and a null flag throws and skips the PDF. Totals, GST, packing, transport and
     * insurance amounts are printed as given. Only the per-item rate and amount are calculated
     * here.
     */
    @SuppressLint("SimpleDateFormat")
    public void generatePdf(String companyName, String gstNo, String address1, String address2, String phone2,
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
            // "PI" and "12" give "PI-12". bookingStatus is kept because it picks the title below.
            this.piNumber = piPrefix + "-" + piSerial;
            this.bookingStatus = status;
            // Style 1 is bold and 0 normal. Every font shares baseFont.
            Font titleFont = new Font(baseFont, 22.0F, 1, BaseColor.BLACK);
            Font headingFont = new Font(baseFont, 18.0F, 1, BaseColor.BLACK);
            Font totalFont = new Font(baseFont, 14.0F, 1, BaseColor.BLACK);
            Font normalFont = new Font(baseFont, 12.0F, 0, BaseColor.BLACK);
            Font boldFont = new Font(baseFont, 12.0F, 1, BaseColor.BLACK);
            Font smallFont = new Font(baseFont, 10.0F, 0, BaseColor.BLACK);
            Font smallBoldFont = new Font(baseFont, 10.0F, 1, BaseColor.BLACK);
            // White 8 pt text on a white page takes up space but does not show. It holds row
            // heights where a value is empty or switched off.
            Font hiddenFont = new Font(baseFont, 8.0F, 0, BaseColor.WHITE);
            Font tinyFont = new Font(baseFont, 8.0F, 0, BaseColor.BLACK);
            DashedLine border = new DashedLine(R.color.Black);
            // The app's external files folder plus the app name. It is not created here, so if it
            // does not exist the FileOutputStream below fails and the catch skips the PDF.
            this.folderPath = context.getExternalFilesDir(null) + "/" + context.getString(R.string.app_name) + "/";
            cacheFile = new File(this.folderPath);
            // A4 with 10 pt margins on the left, right and top and 40 pt at the bottom. onEndPage
            // calls writeFooter on every page, so page content stops 40 pt above the bottom edge.
            Document document = new Document(PageSize.A4, 10.0F, 10.0F, 10.0F, 40.0F);
            try {
                // Slashes in the client name, prefix and serial become underscores so they cannot
                // open subfolders. Client "A/B", prefix "PI/24" and serial "7" give
                // "A_B_PI_24-7.pdf". A null client name, prefix or serial throws here, and the PDF
                // is skipped.
                String clientPart = clientName.trim().replaceAll("/", "_");
                String numberPart = piPrefix.trim().replaceAll("/", "_") + "-" + piSerial.trim().replaceAll("/", "_");
                pdfFile = new File(cacheFile, clientPart + "_" + numberPart + ".pdf");
                // Opening the stream replaces any earlier file of the same name, so regenerating
                // the same client and PI number overwrites that file.
                PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
                // Set before document.open() so that onOpenDocument runs and onEndPage fires for
                // every page.
                writer.setPageEvent(new PageEvents());
                writer.setPageEmpty(true);
                try {
                    document.open();
                    // One column: each section below is one cell, added top to bottom in print
                    // order.
                    PdfPTable mainTable = new PdfPTable(1);
                    mainTable.setWidthPercentage(100.0F);
                    mainTable.setWidths(new int[]{100});
                    mainTable.setSpacingBefore(0.0F);
                    mainTable.setSpacingAfter(0.0F);
                    mainTable.getDefaultCell().setBorder(30);
                    // Lets a row that does not fit the rest of the page split right there, instead
                    // of first being moved whole to the next page. Every section below is a single
                    // row of this one-column table, and the entire item list is one of those rows.
                    // Without this, a tall items cell would start on a fresh page and leave the
                    // first page mostly empty.
                    mainTable.setSplitLate(false);

                    if (showHeader.equals("1")) {
                        PdfPCell headerCell = new PdfPCell();
                        headerCell.setBorder(0);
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
                        String logoBase64 = VBill.fetchImageBase64("https://vendor-portal.example/uploads/logo/"
                                + logoName);
                        byte[] logoBytes;
                        // The literal text "null" and the empty string both count as no logo. Flag
                        // 0 is Base64.DEFAULT. Text that is not valid Base64 throws, and the PDF
                        // is skipped.
                        if (logoBase64 != null && !logoBase64.equals("null") && !logoBase64.equals("")) {
                            logoBytes = Base64.decode(logoBase64, 0);
                        } else {
                            logoBytes = null;
                        }
                        if (logoBytes == null) {
                            // The logo cell is always added, empty when there is no logo, so the
                            // company cell lands in the second column and the two-column header
                            // row is complete.
                            Paragraph emptyLogo = new Paragraph("", titleFont);
                            emptyLogo.setAlignment(0);
                            emptyLogo.setSpacingBefore(0.0F);
                            emptyLogo.setSpacingAfter(0.0F);
                            logoCell.addElement(emptyLogo);
                        } else {
                            Image logo = Image.getInstance(logoBytes);
                            // Keeps the aspect ratio inside a 140 × 140 pt box.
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

                    BaseColor lightGray = new BaseColor(246, 246, 246);
                    PdfPCell titleCell = new PdfPCell();
                    titleCell.setBackgroundColor(lightGray);
                    titleCell.setBorder(0);
                    String title;
                    // A null bookingStatus, or the text "null" in any letter case, gives the
                    // proforma invoice title. Any other status, even "", gives the quotation
                    // title.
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
                    // Uses the raw prefix and serial, while the file name uses trimmed ones with
                    // slashes replaced, so "PI/24" prints here with its slash.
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
                    PdfPCell nameLabelCell = new PdfPCell();
                    // The negative top padding pulls each label and value 2 pt up, toward the
                    // cell's top edge.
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
                        // The single Delivery Date row appears only when hasDifferentValue returns
                        // "0". The per-item delivery table near the end needs "1" from the same
                        // call with the same arguments, so at most one of the two appears.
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
                        Paragraph madeByValue = new Paragraph(formatDate(quotationBy), normalFont);
                        madeByValue.setAlignment(0);
                        madeByValue.setSpacingBefore(0.0F);
                        madeByValue.setSpacingAfter(0.0F);
                        madeByValueCell.addElement(madeByValue);
                        madeByValueCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                        clientTable.addCell(madeByValueCell);
                    }
                    // Mode 0 is MODE_PRIVATE. Missing keys give "", so with nothing stored the
                    // text is just two line breaks and the row still takes three lines of height.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("teraSession", 0);
                    String topTerms = "" + sharedPreferences.getString("topterm_1", "") + "\n"
                            + sharedPreferences.getString("topterm_2", "") + "\n"
                            + sharedPreferences.getString("topterm_3", "");
                    PdfPCell topTermsCell = new PdfPCell();
                    // Spans both client columns so this row is complete on its own. It is added
                    // whether or not client details are shown.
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

                    // Number of item columns. Spec and detail lines are not counted because they
                    // sit inside the ITEMS cell. The widths chosen below must have exactly this
                    // many entries: setWidths rejects an array of any other length with a
                    // DocumentException, and that ends writing before mainTable is added, with no
                    // callback.
                    int columns = countFlags(showSerial, showModel, showPicture, showQty, showRate, showAmount);
                    BaseColor gray = new BaseColor(169, 169, 169);
                    PdfPCell columnTitleCell = new PdfPCell();
                    columnTitleCell.setBackgroundColor(gray);
                    columnTitleCell.setBorder(0);
                    PdfPTable columnTitles = new PdfPTable(columns);
                    columnTitles.setWidthPercentage(100.0F);
                    // Used for any column count not matched below, including 0. Its 7 entries fit
                    // only a 7-column table.
                    float[] defaultWidths = {8.0F, 32.0F, 18.0F, 11.0F, 8.0F, 11.0F, 12.0F};
                    float[] widths;
                    // Widths are relative weights in draw order. The 7-column set sums to 100, so
                    // ITEMS gets 32% of the table.
                    if (columns == 7) {
                        widths = new float[]{8.0F, 32.0F, 18.0F, 11.0F, 8.0F, 11.0F, 12.0F};
                    } else if (columns == 6) {
                        // No serial column: ITEMS takes the serial's 8 and widens to 40, and the
                        // set still sums to 100.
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
                    // The same widths array also goes to the item table below, so each heading
                    // sits over its column.
                    columnTitles.setWidths(widths);
                    columnTitles.setSpacingBefore(0.0F);
                    columnTitles.setSpacingAfter(0.0F);
                    if (showSerial.equals("1")) {
                        // Headings are added in the same order as each item row's cells: serial,
                        // items, picture, model, qty, rate, amount. Changing one order without the
                        // other moves headings off their columns.
                        PdfPCell serialTitleCell = new PdfPCell();
                        serialTitleCell.setBorder(0);
                        Paragraph serialTitle = new Paragraph("S. NO.", smallBoldFont);
                        serialTitle.setAlignment(1);
                        serialTitle.setSpacingBefore(0.0F);
                        serialTitle.setSpacingAfter(10.0F);
                        serialTitleCell.addElement(serialTitle);
                        serialTitleCell.setCellEvent(new CellBorderEvent(null, border, null, null));
                        columnTitles.addCell(serialTitleCell);
                    }
                    PdfPCell itemsTitleCell = new PdfPCell();
                    itemsTitleCell.setBorder(0);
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
                    PdfPTable itemsTable = new PdfPTable(columns);
                    itemsTable.setWidthPercentage(100.0F);
                    itemsTable.setWidths(widths);
                    itemsTable.setSpacingBefore(0.0F);
                    itemsTable.setSpacingAfter(0.0F);
                    // Declared outside the loop so it survives from item to item. Every condition
                    // choosing a spacer branch comes from parameters, so one branch runs for the
                    // whole document and the counter is never shared between branches.
                    int pageCounter = 0;
                    for (int index = 0; index < items.size(); index++) {
                        // serial is 1-based for printing. index stays 0-based and is what the
                        // spacer thresholds compare against.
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
                            // 5 is Element.ALIGN_MIDDLE, which centres the number vertically in a
                            // row as tall as its tallest cell.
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
                        // An item with no spec or detail text gets 5 pt under its name, otherwise
                        // 2 pt before those lines. A null from any of these getters throws, and
                        // the PDF is skipped.
                        if (item.getPrice().isEmpty() && item.getExtraOne().isEmpty() && item.getExtraTwo().isEmpty()
                                && item.getExtraThree().isEmpty() && item.getExtraFour().isEmpty()
                                && item.getExtraFive().isEmpty() && item.getExtraSix().isEmpty()
                                && item.getExtraSeven().isEmpty() && item.getExtraEight().isEmpty()
                                && item.getExtraNine().isEmpty()) {
                            itemName.setSpacingAfter(5.0F);
                        } else {
                            itemName.setSpacingAfter(2.0F);
                        }
                        nameCell.addElement(itemName);
                        if (showSpecs.equals("1")) {
                            // When specs are on, all five lines are always built, one per spec
                            // field. The -5 pt top padding keeps them tight under the name.
                            PdfPTable specTable = new PdfPTable(1);
                            specTable.setWidthPercentage(100.0F);
                            specTable.setWidths(new int[]{100});
                            specTable.setSpacingBefore(0.0F);
                            specTable.setSpacingAfter(0.0F);
                            specTable.setSplitLate(false);
                            PdfPCell spec1Cell = new PdfPCell();
                            spec1Cell.setBorder(0);
                            Paragraph spec1;
                            if (!item.getPrice().isEmpty()) {
                                spec1 = new Paragraph(item.getPrice(), tinyFont);
                            } else {
                                // An empty spec still gets a line of invisible "Blank" text. That
                                // keeps all five spec lines the same height for every item, so
                                // items with fewer specs are not shorter.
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
                            if (!item.getExtraOne().isEmpty()) {
                                spec2 = new Paragraph(item.getExtraOne(), tinyFont);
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
                            if (!item.getExtraTwo().isEmpty()) {
                                spec3 = new Paragraph(item.getExtraTwo(), tinyFont);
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
                            if (!item.getExtraThree().isEmpty()) {
                                spec4 = new Paragraph(item.getExtraThree(), tinyFont);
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
                            if (!item.getExtraFour().isEmpty()) {
                                spec5 = new Paragraph(item.getExtraFour(), tinyFont);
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
                        // Same five-line layout for details, added after the specs so details
                        // print beneath them.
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
                            if (!item.getExtraFive().isEmpty()) {
                                detail1 = new Paragraph(item.getExtraFive(), tinyFont);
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
                            if (!item.getExtraSix().isEmpty()) {
                                detail2 = new Paragraph(item.getExtraSix(), tinyFont);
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
                            if (!item.getExtraSeven().isEmpty()) {
                                detail3 = new Paragraph(item.getExtraSeven(), tinyFont);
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
                            if (!item.getExtraEight().isEmpty()) {
                                detail4 = new Paragraph(item.getExtraEight(), tinyFont);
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
                            if (!item.getExtraNine().isEmpty()) {
                                detail5 = new Paragraph(item.getExtraNine(), tinyFont);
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
                            // The picture cell is added even without an image, so the row keeps
                            // its column count.
                            if (item.getImageBytes() != null) {
                                Image picture = Image.getInstance(item.getImageBytes());
                                // Lets iText shrink the image to fit the cell rather than let it
                                // overflow.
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
                            // The barcode content is "000" followed by the id, so id 42 encodes
                            // "00042". It is drawn at 200 × 200 and then scaled into a 100 × 40 pt
                            // box with the aspect ratio kept.
                            String code = "000" + item.getId();
                            try {
                                BitGrid bitGrid = new BarcodeWriter().encode(code, BarcodeFormat.CODE_128, 200, 200);
                                Bitmap bitmap = new BitmapRenderer().createBitmap(bitGrid);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] barcodeBytes = stream.toByteArray();
                                // The bitmap is freed once its PNG bytes are in the stream;
                                // nothing reads it afterwards.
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
                            } catch (BarcodeException e) {
                                // If encoding fails, the model number prints as plain 12 pt text.
                                // A cell is still added, so the row stays complete.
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
                            // Printed as the raw text, while the amount uses the parsed value.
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
                        double qty = 0.0;
                        double rate = 0.0;
                        double discountedRate = 0.0;
                        double netRate = 0.0;
                        try {
                            // A quantity that is not a number leaves qty at 0.0, so the amount
                            // prints 0 while the QTY column still shows the raw text.
                            qty = Double.parseDouble(item.getStock());
                        } catch (NumberFormatException e) {
                        }
                        try {
                            // A rate that is not a number leaves rate at 0.0, so the rate and
                            // amount both print 0.
                            rate = Double.parseDouble(item.getExtraEleven());
                        } catch (NumberFormatException e) {
                        }
                        if (!discountPercent.isEmpty() && !discountPercent.equals("0.0")) {
                            try {
                                // Percentage discount taken off the gross rate: rate 1000 with
                                // discountPercent "10" gives 1000 − 10·1000/100 = 900. Only "" and
                                // "0.0" skip the calculation; "0" parses and gives the same rate
                                // anyway. An unparseable percent leaves discountedRate at 0.0, so
                                // netRate and the amount also come out as 0.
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
                                // Removes the tax that is already inside a GST-inclusive price:
                                // net = d − g·d/(100+g), which is the same as d·100/(100+g). With
                                // discountedRate 1180 and gstPercent "18", gstBase is 118 and
                                // 18·1180/118 = 180, so netRate is 1000. If gstPercent is not a
                                // number, netRate stays 0.0 and the row prints a rate and amount
                                // of 0.
                                netRate = discountedRate - Double.parseDouble(gstPercent) * discountedRate / gstBase;
                            } catch (NumberFormatException e) {
                            }
                        } else {
                            netRate = discountedRate;
                        }
                        // amount uses the unrounded netRate, and rounding happens only for
                        // display. So qty 3 at netRate 333.4 prints a rate of 333 and an amount of
                        // 1000, not 999.
                        double amount = qty * netRate;
                        if (showRate.equals("1")) {
                            PdfPCell rateCell = new PdfPCell();
                            rateCell.setBorder(0);
                            // Math.round gives a long, and "" + turns it into a digit string for
                            // formatAmount; half values round up, so 999.5 gives "1000".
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
                            // Details and picture both on. For layout "price": 80 pt after index
                            // 4. The counter counts items from index 8 and is tested before it is
                            // incremented, so 125 pt spacers follow indices 12, 16, 20 and so on,
                            // every 4 items.
                            if (showDetails.equals("1") && showPicture.equals("1")) {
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
                                    // Other layouts: 100 pt after index 7. The counter counts from
                                    // index 8 and is tested after the increment, so 130 pt spacers
                                    // follow indices 14, 21, 28 and so on.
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
                                    // 50 pt after index 8. Counting from index 9, 100 pt spacers
                                    // follow indices 17, 26 and so on, every 9 items.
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
                                    // 60 pt after index 10. Counting from index 11, 100 pt spacers
                                    // follow indices 22, 34 and so on, every 12 items.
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
                                    // 70 pt after index 10. Counting from index 11, 50 pt spacers
                                    // follow indices 21, 32 and so on, every 11 items.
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
                                    // 50 pt after index 8. Counting from index 9, 50 pt spacers
                                    // follow indices 18, 28 and so on, every 10 items.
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
                                    // 80 pt after index 8. Counting from index 9, 80 pt spacers
                                    // follow indices 18, 28 and so on.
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
                                    // 80 pt after index 16. The counter only starts after index
                                    // 18, so the next 80 pt spacers follow indices 35, 52 and so
                                    // on.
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
                                // Specs and picture both on, details not: 100 pt after index 7.
                                // Counting from index 8, 130 pt spacers follow indices 14, 21 and
                                // so on.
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
                                // Layout "loading": 100 pt after index 8. The counter counts from
                                // index 9 and is tested before the increment, so 130 pt spacers
                                // follow indices 17, 25 and so on, every 8 items. If that item is
                                // the last one, a 15 pt spacer ends the table instead and the
                                // counter is not reset.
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
                            // Exactly one of header and client details is "0". Details and picture
                            // both on here.
                            if (showDetails.equals("1") && showPicture.equals("1")) {
                                // Non-"price" layouts: 100 pt after index 5. Counting from index
                                // 6, 135 pt spacers follow indices 12, 19 and so on. If that item
                                // is the last one, 50 pt is added instead and the counter is not
                                // reset.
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
                                    // Layout "price": 90 pt after index 5. The counter is tested
                                    // before the increment, so 125 pt spacers follow indices 14,
                                    // 22 and so on, every 8 items.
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
                                if (showPicture.equals("1") && layout.equals("rcustomer")) {
                                    // 100 pt after index 6. Counting from index 7, 120 pt spacers
                                    // follow indices 14, 22 and so on.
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
                                    // 60 pt after index 7. Counting from index 8, 100 pt spacers
                                    // follow indices 18, 29 and so on, every 11 items.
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
                                    // 70 pt after index 7, then 100 pt after indices 18, 29 and so
                                    // on.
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
                                    // 100 pt after index 5. Counting from index 6, 110 pt spacers
                                    // follow indices 14, 23 and so on.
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
                                    // 110 pt after index 6. Counting from index 7, 110 pt spacers
                                    // follow indices 15, 24 and so on.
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
                                    // 50 pt after index 13. Counting from index 14, 50 pt spacers
                                    // follow indices 30, 47 and so on, every 17 items.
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
                                // Specs and picture on, layout not "loading": 100 pt after index
                                // 5. Counting from index 6, 130 pt spacers follow indices 13, 21
                                // and so on. If that item is the last one, 50 pt is added instead.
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
                                // Layout "loading": 110 pt after index 6. The counter counts from
                                // index 7 and is tested before the increment, so 125 pt spacers
                                // follow indices 15, 23 and so on. If that item is the last one,
                                // 15 pt is added instead.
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
                                // Non-"price" layouts: 110 pt after index 4. Counting from index
                                // 5, 130 pt spacers follow indices 11, 18 and so on.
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
                                // Layout "price": 80 pt after index 5. The counter is tested
                                // before the increment, so 125 pt spacers follow indices 14, 22
                                // and so on.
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
                            if (showPicture.equals("1") && layout.equals("rcustomer")) {
                                // 80 pt after index 5. Counting from index 6, 70 pt spacers follow
                                // indices 14, 23 and so on.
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
                                // 60 pt after index 7. Counting from index 8, 110 pt spacers
                                // follow indices 18, 29 and so on.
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
                                // 60 pt after index 6, but the counter starts after index 7, so 80
                                // pt spacers follow indices 18, 29 and so on.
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
                                // 80 pt after index 5. Counting from index 6, 120 pt spacers
                                // follow indices 14, 23 and so on.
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
                                // 100 pt after index 5. Counting from index 6, 140 pt spacers
                                // follow indices 14, 23 and so on.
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
                                // 60 pt after index 13. Counting from index 14, 50 pt spacers
                                // follow indices 30, 47 and so on.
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
                            // Specs and picture on, layout not "loading": 120 pt after index 4.
                            // Counting from index 5, 145 pt spacers follow indices 12, 20 and so
                            // on.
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
                            // Layout "loading": 110 pt after index 5. The counter counts from
                            // index 6 and is tested before the increment, so 125 pt spacers follow
                            // indices 15, 24 and so on.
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

                    // Shown only when discountAmount is non-null and, after trimming, is not "",
                    // "0" or "0.0"; "0.00" still shows the row. The wide cell holds an empty
                    // paragraph, so only the label and value carry text.
                    if (discountAmount != null && !discountAmount.trim().equals("")
                            && !discountAmount.trim().equals("0")
                            && !discountAmount.trim().equals("0.0")) {
                        PdfPCell discountCell = new PdfPCell();
                        if (showRate.equals("1") && showAmount.equals("1")) {
                            // Every summary row follows one rule. When RATE and AMOUNT are both
                            // shown, the text cell spans columns − 2 and a label cell and a value
                            // cell fill the last two columns. Otherwise the text spans the full
                            // width. With 7 columns the text covers 5. Each row must add up to
                            // exactly `columns` cells, because iText does not print a row that is
                            // left incomplete.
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

                    // Always added. The percent is printed as given, so "5" reads "5% Packing
                    // Charges Will Be Applicable".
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
                        // With the warranty text switched off, this row is still built, using the
                        // invisible font. That way the Taxable label and value keep their
                        // left-hand neighbour and the row stays complete.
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

                    // Shown only when the insurance percent parses to more than zero. The middle
                    // cell prints the percent as given, so "2" reads "2%".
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

                    // Always added, whatever the transport charge is.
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

                    if (showTotal.equals("1")) {
                        // The fourth argument is alpha 60 out of 255, making the green a light
                        // tint behind the total.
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
                        // Invisible twin of the total row, without the green background. It keeps
                        // the GST label and value in a complete row when the total text is
                        // switched off.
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
                        // finally still closes the document, the outer catch drops it, and the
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
                        // The in-words text is still built here even though it is invisible, so
                        // totalAmount must parse as a whole number in this branch too.
                        PdfPCell wordsCell = new PdfPCell();
                        wordsCell.setColspan(columns - 2);
                        wordsCell.setBorder(0);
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

                    // Always spans the full width, whatever the rate and amount flags are.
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
                    // The whole item list, summary rows included, goes into one cell of mainTable
                    // and so forms one outer row.
                    itemsCell.addElement(itemsTable);
                    itemsCell.setCellEvent(new CellBorderEvent(border, border, border, border));
                    mainTable.addCell(itemsCell);

                    // The gap before the delivery, bank and terms sections is 20 pt when details
                    // are on, and also when specs are on without details.
                    if (showDetails.equals("1")) {
                        PdfPCell gapCell = new PdfPCell();
                        gapCell.setFixedHeight(20.0F);
                        gapCell.setBorder(0);
                        mainTable.addCell(gapCell);
                    } else if (!showSpecs.equals("1")) {
                        PdfPCell gapCell;
                        // && binds tighter than ||, so layout "rcustomer" on its own gives the 60
                        // pt gap. Otherwise 60 pt needs the picture shown, exactly two items, and
                        // both rate and amount shown.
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
                            // An item is listed when its delivery date differs from the main date
                            // and its quantity is not exactly the text "0" ("0.0" is still
                            // listed). Each listed item adds two cells, so the two-column rows
                            // stay complete.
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
                    // Needs the flag and some text. The flag is tested first, so a null notes only
                    // throws when the flag is "1".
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
                    // 595 pt A4 width minus 50 gives 545 pt, and locking it overrides the 100% set
                    // above. The content area between the 10 pt margins is 575 pt, so the centred
                    // table sits 15 pt inside each margin.
                    mainTable.setTotalWidth(PageSize.A4.getWidth() - 50.0F);
                    mainTable.setLockedWidth(true);
                    document.add(mainTable);
                    // The callback is posted to the main thread with a 2000 ms delay, and only
                    // after document.add succeeded. document.close() in the finally runs on this
                    // thread straight after the post. The listener is read when the Runnable runs,
                    // so one set or cleared during the delay is the one that gets called.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InvoiceCallback callback = InvoicePdf.this.listener;
                            if (callback != null) {
                                callback.onPdfCreated("" + InvoicePdf.this.pdfFile.getPath());
                            }
                        }
                    }, 2000L);
                } catch (DocumentException e) {
                    // the document is still closed with what was written so far
                } finally {
                    // Runs on every way out of the inner try, including a NumberFormatException
                    // from the in-words row. Closing also finishes and closes the file stream.
                    document.close();
                }
            } catch (Exception e) {
                // a PDF that cannot be written is skipped
            }
        } catch (Throwable thrown) {
            // Reached only by what the inner catch cannot see: anything thrown while fonts and
            // paths are being set up before the file is opened, and Errors. The throw keyword ends
            // the method for the compiler, whatever rethrowUnchecked returns.
            throw rethrowUnchecked(thrown);
        }
    }
}
