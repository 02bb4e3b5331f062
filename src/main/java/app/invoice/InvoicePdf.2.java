package app.invoice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.order.Product;

import b5.l_2;
import b5.v_2;

import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.bill.activity.VBill;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class InvoicePdf {
    /**
     * Indexed 0 to 19. Index 0 is empty, so a zero unit digit adds no word. For example, 40 reads
     * as "Forty" followed by "".
     */
    private static final String[] ONES_WORDS = {
            "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
            "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen",
            "Seventeen", "Eighteen", "Nineteen"
    };

    /**
     * Indexed by the tens digit. Indexes 0 and 1 are empty because 0 to 19 come from ONES_WORDS.
     * For example, 47 reads as TENS_WORDS[4] "Forty" followed by ONES_WORDS[7] "Seven".
     */
    public static final String[] TENS_WORDS = {
            "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"
    };
    private File cacheFile, pdfFile;
    BaseFont baseFont;
    InvoiceCallback listener;
    private final Context context;
    String documentTitle,bookingStatus,piNumber;

    /**
     * Holds the single value passed to setLineDash. One instance is created per document and
     * shared by every border event.
     */
    class DashEvent implements DashStyle {
        int dashPhase;

        DashEvent(int dashPhase) {
            this.dashPhase = dashPhase;
        }

        @Override
        public void apply(PdfContentByte canvas) {
            canvas.setLineDash(dashPhase);
        }
    }

    /**
     * Page events registered on the writer. They create the shared template when the document
     * opens and draw the footer at the end of each page.
     */
    public class PageEvents extends PdfPageEventHelper {
        @Override
        public void onOpenDocument(com.itextpdf.text.pdf.PdfWriter writer, Document document) {
            // A 30 × 16 pt template is created once when the document opens and is wrapped as an
            // Image, so the same object can be placed on every page.
            pageTemplate = writer.getDirectContent().createTemplate(30, 16);
            try {
                logoImage = Image.getInstance(pageTemplate);
                // Marking the image as an artifact keeps it out of the tagged content structure of
                // the PDF.
                logoImage.setRole(PdfName.ARTIFACT);

            } catch (DocumentException de) {
                // onOpenDocument cannot throw the checked DocumentException, so it is rethrown
                // wrapped in iText's unchecked ExceptionConverter.
                throw new com.itextpdf.text.ExceptionConverter(de);
            }

        }
        @Override
        public void onEndPage(com.itextpdf.text.pdf.PdfWriter writer, Document document) {
            // Runs once for every finished page, including the last one, so the footer appears on
            // all pages.
            writeFooter(writer);
        }

        @Override
        public void onCloseDocument(com.itextpdf.text.pdf.PdfWriter writer, Document document) {
            // no-op here
        }
    }

    private String folderPath;
    private PdfTemplate pageTemplate;
    private Image logoImage;

    /**
     * Builds the proforma invoice as an A4 PDF and, on success, reports the file path to listener.
     * Flag parameters are compared against "1" (shown) and "0". The strings this method
     * dereferences must be non-null: the flags, clientName, currentProformaInvoice,
     * currentDiscountPercentage, gst1, mode, notes, deliveryDate and totalAmount. A null value
     * throws inside the try, and the run ends silently.
     */
    @SuppressLint("SimpleDateFormat")
    public void generatePdf(String currentCompany, String currentGst, String currentAddress1, String currentAddress2, String currentPhone2, String currentPhone1, String currentEmail, String currentWebsite, String currentContact, String clientName, String clientAddress, String clientGymArea, String clientCity, String clientGymOpeningDate, String currentDate, String deliveryDate, String currentProformaInvoice, String currentProformaVersion, String currentBankDetails, String notes, String taxable, String gst, String totalAmount, String currentNumberSelected, String currentModelSelected, String currentSpecificationSelected, String currentDescriptionSelected, String currentPictureSelected, String currentQuantitySelected, String currentRateSelected, String currentAmountSelected, String currentWarrantySelected, String currentTotalSelected, String currentGrandtotalSelected, String currentGstSelected, String currentItemsCreationSelected, String currentLogoSelected, String currentBankSelected, String currentAddressSelected, String currentNotesSelected, String currentTopTermSelected, String gst1, String currentDiscountPercentage, List<Product> productList, String mode, String bookingStatus, String currentPackingChargesPercentage, String currentPackingCharges, String ins, String name, String transportationCharges, String discountAmt, String currentInsuranceChargesPercentage) {
        // Worked example: proforma "PI/12" with version "3" gives piNumber "PI/12-v3". The slash
        // is kept here and is replaced only in the file name.
        String version = "v"+currentProformaVersion;
        String number = currentProformaInvoice+"-"+version;
        // piNumber and bookingStatus are stored on the instance before the writer exists, so they
        // are already set when page events fire during document.add.
        piNumber = number;
        this.bookingStatus=bookingStatus;

        Font companyHeader = new Font(baseFont, 18, Font.BOLD, BaseColor.BLACK);
        Font sectionHeader = new Font(baseFont, 14, Font.BOLD, BaseColor.BLACK);
        Font actualHeader = new Font(baseFont, 12, Font.NORMAL, BaseColor.BLACK);
        Font addressHeader = new Font(baseFont, 12, Font.BOLD, BaseColor.BLACK);
        Font warrantyFont = new Font(baseFont, 10, Font.NORMAL, BaseColor.BLACK);
        Font bigWhite = new Font(baseFont, 10, Font.BOLD, BaseColor.BLACK);
        Font smallWhite = new Font(baseFont, 7, Font.NORMAL, BaseColor.WHITE);
        Font smallBlack = new Font(baseFont, 7, Font.NORMAL, BaseColor.BLACK);
        Font smallWhiteShadow = new Font(baseFont, 10, Font.BOLD, BaseColor.WHITE);
        DashEvent event=new DashEvent(R.color.gray_light);
        // cacheFile is the output folder, under the app's external files directory and named after
        // app_name. The folder is not created here. FileOutputStream fails if it is missing, and
        // the catch ends the run without a callback.
        folderPath = context.getExternalFilesDir(null) + "/" +
                context.getString(R.string.app_name) + "/";
        cacheFile = new File(folderPath);

        // The bottom margin of 60 pt, against 10 pt on the other sides, keeps flowing content out
        // of the lowest 60 pt of each page.
        Document document = new Document(PageSize.A4, 10, 10, 10, 60);
        try {
            // The file name is the trimmed client name, then "_", then the PI number and version,
            // with every "/" turned into "_" so it cannot create a subfolder. For example, client
            // "Iron Gym" with PI "PI/12" and version "3" gives "Iron Gym_PI_12-v3.pdf". The same
            // name overwrites an earlier file.
            String docName = clientName.trim();
            docName = docName.replaceAll("/", "_");
            String docNo = currentProformaInvoice.trim() + "-" +
                    version.trim();
            docNo = docNo.replaceAll("/", "_");
            docName = docName + "_" + docNo;
            pdfFile = new File(cacheFile, docName + ".pdf");
            com.itextpdf.text.pdf.PdfWriter writer =
                    com.itextpdf.text.pdf.PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            PageEvents event_dash = new PageEvents();
            writer.setPageEvent(event_dash);
            writer.setPageEmpty(true);




            document.open();
            PdfPTable nestedTable = new PdfPTable(1);
            nestedTable.setWidthPercentage(100);
            nestedTable.setWidths(new int[]{100});
            nestedTable.setSpacingBefore(0f);
            nestedTable.setSpacingAfter(0f);
            nestedTable.getDefaultCell().setBorder(30);
            // With late splitting off, a row that does not fit starts on the current page and is
            // split there, rather than being moved whole to the next page.
            nestedTable.setSplitLate(false);

            // The header block with the logo and company details is drawn only when the logo flag
            // is "1". With any other value, the invoice starts at the title row.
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
                cellImage.setPaddingBottom(10);
                cellImage.setPaddingTop(10);

                // Download and add logo
                String logoImageFile = "https://vendor-portal.example/uploads/logo/" + documentTitle;
                byte[] logoBytes = null;
                String logoData = VBill.downloadUrlData(logoImageFile);

                // The downloaded text is treated as Base64. null, the literal "null" and the empty
                // string all count as having no logo. Malformed Base64 makes decode throw, which
                // ends the run through the outer catch.
                if (logoData != null && !logoData.equals("null") && !logoData.equals("")) {
                    logoBytes = Base64.decode(logoData, Base64.DEFAULT);
                }

                // Without a logo an empty paragraph is added, so the 40% column still takes its
                // place and the company details stay on the right.
                if (logoBytes == null) {
                    Paragraph textParagraph = new Paragraph("", companyHeader);
                    textParagraph.setAlignment(Element.ALIGN_LEFT);
                    textParagraph.setSpacingBefore(0);
                    textParagraph.setSpacingAfter(0);
                    cellImage.addElement(textParagraph);
                } else {
                    Image logo = com.itextpdf.text.Image.getInstance(logoBytes);
                    // scaleToFit keeps the aspect ratio, so neither side of the logo exceeds 140
                    // pt.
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
                innerRow0.addElement(logoTable);
                PdfPCellEvent border = new CellBorderEvent(event,event,event,event);
                innerRow0.setCellEvent(border);
                nestedTable.addCell(innerRow0);
            }

            PdfPCell innerRow1 = new PdfPCell();
            // The negative top padding pulls the first line up against the paragraph's leading,
            // making the band tighter than zero padding would.
            innerRow1.setPaddingTop(-4);
            innerRow1.setPaddingBottom(6);
            innerRow1.setPaddingLeft(4);
            innerRow1.setPaddingRight(4);
            // Rows 1 to 3 share the light grey background 236, 236, 236. The item header row below
            // uses the darker 80, 80, 80.
            innerRow1.setBackgroundColor(new BaseColor(236, 236, 236));
            innerRow1.setBorder(PdfPCell.NO_BORDER);
            Paragraph cellRow1Para1 = new Paragraph("PROFORMA INVOICE",sectionHeader);
            cellRow1Para1.setAlignment(Element.ALIGN_CENTER);
            cellRow1Para1.setSpacingBefore(0);
            cellRow1Para1.setSpacingAfter(0);
            innerRow1.addElement(cellRow1Para1);
            PdfPCellEvent border1 = new CellBorderEvent(event,event,event,event);
            innerRow1.setCellEvent(border1);
            nestedTable.addCell(innerRow1);

            PdfPCell innerRow2 = new PdfPCell();
            innerRow2.setPaddingTop(-4);
            innerRow2.setPaddingBottom(6);
            innerRow2.setBackgroundColor(new BaseColor(236, 236, 236));
            innerRow2.setBorder(PdfPCell.NO_BORDER);
            PdfPTable innerDetails = new PdfPTable(2);
            innerDetails.setWidthPercentage(100);
            innerDetails.setWidths(new int[]{50, 50});
            innerDetails.setSpacingBefore(0f);
            innerDetails.setSpacingAfter(0f);
            innerDetails.setSplitLate(false);

            PdfPCell w1c1r1innerDetail = new PdfPCell();
            w1c1r1innerDetail.setBorder(PdfPCell.NO_BORDER);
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
            PdfPTable innerDetails1 = new PdfPTable(2);
            innerDetails1.setWidthPercentage(100);
            innerDetails1.setWidths(new int[]{30, 70});
            innerDetails1.setSpacingBefore(0f);
            innerDetails1.setSpacingAfter(0f);
            innerDetails1.setSplitLate(false);

            PdfPCell w2c1r2innerDetail1 = new PdfPCell();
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


                // The single delivery date row is shown only when hasDifferentValue returns "0".
                // Its counterpart, the per-item delivery table further down, is drawn only when it
                // returns "1".
                String c = hasDifferentValue(productList, deliveryDate);
                if (c.equals("0")) {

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
                Paragraph dueNameDetail3 = new Paragraph(formatDate(name),addressHeader);
                dueNameDetail3.setAlignment(Element.ALIGN_LEFT);
                dueNameDetail3.setSpacingBefore(0);
                dueNameDetail3.setSpacingAfter(0);
                w6c2r6innerDetail2.addElement(dueNameDetail3);
                innerDetails1.addCell(w6c2r6innerDetail2);

            }

            // Top terms saved in the session
            SharedPreferences sharedPreferences = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);

            // The terms read from preferences are joined as " • t1", newline " • t2", newline " •
            // t3". A missing key reads as "", so an empty second or third term still leaves a bare
            // bullet.
            String term1 = " • "+sharedPreferences.getString("topterm_1","");
            String term2 = "\n • "+sharedPreferences.getString("topterm_2","");
            String term3 = "\n • "+sharedPreferences.getString("topterm_3","");

            String allTerms = term1 + term2 + term3;

            // Only the first term decides whether the block appears. If it is empty, terms 2 and 3
            // are dropped even when they are set.
            if (sharedPreferences.getString("topterm_1","").isEmpty()){
                allTerms = "";
            }

            PdfPCell innerRow3Detail = new PdfPCell();
            // Spans both columns of innerDetails1, so the terms run below the label/value pairs
            // across the full width.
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
            selectedColumns = countFlags(currentNumberSelected, currentModelSelected, currentPictureSelected, currentQuantitySelected, currentRateSelected, currentAmountSelected);
            PdfPCell innerRow4 = new PdfPCell();
            BaseColor dark = new BaseColor(80, 80, 80);
            innerRow4.setBackgroundColor(dark);
            innerRow4.setBorder(PdfPCell.NO_BORDER);
            PdfPCell cell;
            // The table has selectedColumns columns, and columnWidths must have exactly that many
            // entries, or setWidths rejects it. The header row and every product row must also
            // fill exactly that many cells.
            PdfPTable col = new PdfPTable(selectedColumns);
            col.setWidthPercentage(100);
            // Widths are relative and each set adds up to 100. For seven columns: 8 + 32 + 18 + 11
            // + 8 + 11 + 12 = 100. The branch taken depends on which flags are "0" and which are
            // "1", so every flag must be exactly one of those two strings for the chosen widths to
            // match the cells added.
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
            if (currentNumberSelected.equals("1")){
                cell = new PdfPCell();
                cell.setBorder(PdfPCell.NO_BORDER);
                Paragraph cellPara = new Paragraph("S.NO",head);
                cellPara.setAlignment(Element.ALIGN_CENTER);
                cellPara.setSpacingBefore(0);
                cellPara.setSpacingAfter(10);
                cell.addElement(cellPara);
                border1 = new CellBorderEvent(null,event,null,null);
                cell.setCellEvent(border1);
                col.addCell(cell);
            }
            cell = new PdfPCell();
            // The ITEMS header uses the same 5 pt left padding as each product name cell, so the
            // text lines up with the column.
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
            nestedTable.addCell(innerRow4);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.NO_BORDER);
            PdfPTable col1 = new PdfPTable(selectedColumns);
            col1.setWidthPercentage(100);
            col1.setWidths(columnWidths);
            col1.setSpacingBefore(0f);
            col1.setSpacingAfter(0f);
            int num = 0;
            int counter=0;
            // Each product must add exactly one cell per visible column, in the same order as the
            // header: number, items, picture, model, quantity, rate, amount. A branch that skips a
            // cell shifts every later cell into the wrong column. For that reason the picture and
            // model branches below always add a cell, even when they have nothing to draw.
            for (int i=0;i<productList.size();i++){
                Product product = productList.get(i);
                num = i + 1;
                // Both colours have alpha 0, so the even and odd branches below give the same
                // transparent background, and the page shows through.
                BaseColor color2 = new BaseColor(127, 194, 65, 0);
                BaseColor color1 = new BaseColor(127, 194, 65, 0);

                if (currentNumberSelected.equals("1")){
                    PdfPCell cell4 = new PdfPCell();
                    cell4.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        cell4.setBackgroundColor(color2);
                    }else {
                        cell4.setBackgroundColor(color1);
                    }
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
                Paragraph cellPara5 = new Paragraph(product.getName(),bigWhite);
                cellPara5.setLeading(11);
                cellPara5.setAlignment(Element.ALIGN_TOP);
                // When the price and all nine extra fields are empty, the name gets 5 pt of space
                // after it instead of 2.
                if (product.getPrice().isEmpty()&& product.getExtraOne().isEmpty()&& product.getExtraTwo().isEmpty() &&
                        product.getExtraThree().isEmpty()&& product.getExtraFour().isEmpty() && product.getExtraFive().isEmpty()&&
                        product.getExtraSix().isEmpty()&& product.getExtraSeven().isEmpty() && product.getExtraEight().isEmpty()&&
                        product.getExtraNine().isEmpty()){
                    cellPara5.setSpacingAfter(5);
                }else{
                    cellPara5.setSpacingAfter(2);
                }
                cell5.addElement(cellPara5);

                // Specification lines come from getPrice and getExtraOne to getExtraFour, with 11
                // pt leading.
                if (currentSpecificationSelected.equals("1")){
                    PdfPTable sub_6 = new PdfPTable(1);
                    sub_6.setWidthPercentage(100);
                    sub_6.setWidths(new int[]{100});
                    sub_6.setSpacingBefore(0f);
                    sub_6.setSpacingAfter(0f);
                    sub_6.setSplitLate(false);

                    PdfPCell spec_1 = new PdfPCell();
                    spec_1.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        spec_1.setBackgroundColor(color2);
                    }else {
                        spec_1.setBackgroundColor(color1);
                    }
                    Paragraph spec_para1;
                    if (!product.getPrice().isEmpty()) {
                        spec_para1 = new Paragraph(product.getPrice(), smallBlack);
                        spec_para1.setLeading(11);
                    } else {
                        // An empty specification line is still printed, as the word "Blank" in
                        // white, so that each of the five lines keeps its height. On the
                        // transparent background this shows nothing on the white page.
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
                    sub_6.addCell(spec_1);

                    PdfPCell spec_2 = new PdfPCell();
                    spec_2.setBorder(PdfPCell.NO_BORDER);
                    Paragraph spec_para2;
                    if (!product.getExtraOne().isEmpty()) {
                        spec_para2 = new Paragraph(product.getExtraOne(), smallBlack);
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
                    sub_6.addCell(spec_2);

                    PdfPCell spec_3 = new PdfPCell();
                    spec_3.setBorder(PdfPCell.NO_BORDER);
                    Paragraph spec_para3;
                    if (!product.getExtraTwo().isEmpty()) {
                        spec_para3 = new Paragraph(product.getExtraTwo(), smallBlack);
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
                    sub_6.addCell(spec_3);

                    PdfPCell spec_4 = new PdfPCell();
                    spec_4.setBorder(PdfPCell.NO_BORDER);
                    Paragraph spec_para4;
                    if (!product.getExtraThree().isEmpty()) {
                        spec_para4 = new Paragraph(product.getExtraThree(), smallBlack);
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
                    sub_6.addCell(spec_4);

                    PdfPCell spec_5 = new PdfPCell();
                    spec_5.setBorder(PdfPCell.NO_BORDER);
                    Paragraph spec_para5;
                    if (!product.getExtraFour().isEmpty()) {
                        spec_para5 = new Paragraph(product.getExtraFour(), smallBlack);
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
                    sub_6.addCell(spec_5);
                    cell5.addElement(sub_6);
                }
                // Description lines come from getExtraFive to getExtraNine and use a tighter 8 pt
                // leading. Empty lines follow the same white "Blank" rule as the specification
                // lines.
                if (currentDescriptionSelected.equals("1")){
                    PdfPTable sub_6 = new PdfPTable(1);
                    sub_6.setWidthPercentage(100);
                    sub_6.setWidths(new int[]{100});
                    sub_6.setSpacingBefore(0f);
                    sub_6.setSpacingAfter(0f);
                    sub_6.setSplitLate(false);

                    PdfPCell desc_1 = new PdfPCell();
                    desc_1.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        desc_1.setBackgroundColor(color2);
                    }else {
                        desc_1.setBackgroundColor(color1);
                    }
                    Paragraph desc_para1;
                    if (!product.getExtraFive().isEmpty()) {
                        desc_para1 = new Paragraph(product.getExtraFive(), smallBlack);
                    } else {
                        desc_para1 = new Paragraph("Blank", smallWhite);
                    }
                    // Descriptions use 8 pt leading against 11 pt for specifications, so five
                    // description lines take less height than five specification lines.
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
                    sub_6.addCell(desc_1);

                    PdfPCell desc_2 = new PdfPCell();
                    desc_2.setBorder(PdfPCell.NO_BORDER);
                    Paragraph desc_para2;
                    if (!product.getExtraSix().isEmpty()) {
                        desc_para2 = new Paragraph(product.getExtraSix(), smallBlack);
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
                    sub_6.addCell(desc_2);

                    PdfPCell desc_3 = new PdfPCell();
                    desc_3.setBorder(PdfPCell.NO_BORDER);
                    Paragraph desc_para3;
                    if (!product.getExtraSeven().isEmpty()) {
                        desc_para3 = new Paragraph(product.getExtraSeven(), smallBlack);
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
                    sub_6.addCell(desc_3);

                    PdfPCell desc_4 = new PdfPCell();
                    desc_4.setBorder(PdfPCell.NO_BORDER);
                    Paragraph desc_para4;
                    if (!product.getExtraEight().isEmpty()) {
                        desc_para4 = new Paragraph(product.getExtraEight(), smallBlack);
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
                    sub_6.addCell(desc_4);

                    PdfPCell desc_5 = new PdfPCell();
                    desc_5.setBorder(PdfPCell.NO_BORDER);
                    Paragraph desc_para5;
                    if (!product.getExtraNine().isEmpty()) {
                        desc_para5 = new Paragraph(product.getExtraNine(), smallBlack);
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
                    sub_6.addCell(desc_5);
                    cell5.addElement(sub_6);
                }
                cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
                border1 = new CellBorderEvent(event,event,event,event);
                cell5.setCellEvent(border1);
                col1.addCell(cell5);

                if (currentPictureSelected.equals("1")) {
                    PdfPCell cell6 = new PdfPCell();
                    cell6.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        cell6.setBackgroundColor(color2);
                    }else {
                        cell6.setBackgroundColor(color1);
                    }
                    // A product without image bytes still gets an empty picture cell, so the later
                    // columns stay aligned.
                    if (product.getImageBytes() != null) {
                        Image productImage = Image.getInstance(product.getImageBytes());
                        // The product picture is scaled to fit 80 × 60 pt with its aspect ratio
                        // kept, and may shrink further to fit the line.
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
                    // The model column value is "000" followed by the product id. For id 42 this
                    // is "00042".
                    String data ="000"+ product.getId();
                    try {
                        l_2 barcodeWriter = new l_2();
                        // The returned matrix is rendered to a Bitmap and then PNG-encoded so that
                        // iText can load it as an image. The quality argument 100 has no effect on
                        // PNG, which is lossless.
                        j5.b_2 matrix = barcodeWriter.b(data, b5.a_2.CODE_128, 200, 200);
                        f6.b_2 barcodeEncoder = new f6.b_2();
                        Bitmap bitmap = barcodeEncoder.a(matrix);

                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        byte[] barcodeBytes = outputStream.toByteArray();
                        // The bitmap is recycled only after its bytes have been copied into
                        // barcodeBytes. From here on, only those bytes are used.
                        bitmap.recycle();

                        if (barcodeBytes != null) {
                            Image barcodeImage = Image.getInstance(barcodeBytes);
                            // The encoded image is scaled to at most 100 × 40 pt. The model text
                            // sits 2 pt closer underneath it.
                            barcodeImage.scaleToFit(100, 40);
                            barcodeImage.setAlignment(Element.ALIGN_CENTER);

                            Paragraph textPara = new Paragraph(product.getModel(), smallBlack);
                            textPara.setAlignment(Element.ALIGN_CENTER);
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
                    } catch (v_2 e) {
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
                    // The QTY cell prints the stock string exactly as given. The parsed value is
                    // used only for the amount.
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
                // unparsable getExtraEleven gives a rate of 0.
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
                    gRate =Double.parseDouble(product.getExtraEleven());
                }catch (NumberFormatException e){
                }
                // The discount comes off the gross rate first. With gRate 1180 and a discount of
                // "10", discAmount = 1180 − 10 × 1180 / 100 = 1062. An empty value or exactly
                // "0.0" keeps the full rate. "0" goes through the parse and gives the same result.
                // An unparsable percentage leaves discAmount at 0.0, so the line prices at zero.
                if (!currentDiscountPercentage.isEmpty()&& !currentDiscountPercentage.equals("0.0")){
                    try {
                        discAmount =gRate-(Double.parseDouble(currentDiscountPercentage)*gRate/100);
                    }catch (NumberFormatException e){
                    }
                }else {
                    discAmount = gRate;
                }

                // Worked example: with discAmount 1062 and gst1 "18", multiplyAmount = 118 and
                // amtRate = 1062 − 18 × 1062 / 118 = 1062 − 162 = 900. An empty gst1 keeps
                // discAmount unchanged. An unparsable gst1 leaves amtRate at 0.
                if (!gst1.isEmpty()) {
                    try {
                        // Remove the GST already included in the rate
                        double multiplyAmount = 100 + Double.parseDouble(gst1);
                        amtRate = discAmount - Double.parseDouble(gst1) * discAmount / multiplyAmount;
                    } catch (NumberFormatException e) {
                    }
                }else {
                    amtRate =discAmount;
                }


                // The amount uses the unrounded rate, and both values are rounded only when
                // printed. With amtRate 99.6 and qty 3, RATE shows 100 but AMOUNT shows
                // round(298.8) = 299, not 300.
                amount = qty*amtRate;

                if (currentRateSelected.equals("1")){
                    PdfPCell cell3 = new PdfPCell();
                    cell3.setBorder(PdfPCell.NO_BORDER);
                    if (i % 2 == 0){
                        cell3.setBackgroundColor(color2);
                    }else {
                        cell3.setBackgroundColor(color1);
                    }
                    // Both RATE and AMOUNT are rounded to whole units before formatAmount sees
                    // them.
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
                // Empty full-width spacer rows are inserted at fixed product positions. The first
                // comes after the fifth product (i == 4). After that, counter counts products from
                // i == 5 on. In the first two branches it adds a 100 pt spacer on reaching 10,
                // giving spacers after products 5, 15, 25 and so on. The last two branches wait
                // for 11, giving products 5, 16, 27. counter resets to 0 after each spacer and is
                // shared by all four branches.
                if (currentDescriptionSelected.equals("1") && currentPictureSelected.equals("1")) {
                    if (i==4){
                        // The colspan must equal selectedColumns so that the spacer fills exactly
                        // one whole row and does not offset the next product's cells.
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
            // The discount row appears only when discountAmt is non-null, not blank, and not
            // exactly "0" or "0.0" after trimming. A value such as "0.00" still shows the row.
            if (discountAmt!= null) {
                if (!discountAmt.trim().equals("")) {
                    if (!discountAmt.trim().equals("0") && !discountAmt.trim().equals("0.0")) {
                        PdfPCell cellDiscountAppicable = new PdfPCell();
                        // With both RATE and AMOUNT shown, this cell spans selectedColumns − 2 and
                        // the two cells added below fill the row. For example, with 7 columns it
                        // takes 5 + 1 + 1. Otherwise it spans the full width alone. The same split
                        // is used by every summary row that follows.
                        if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                            cellDiscountAppicable.setColspan(selectedColumns - 2);
                        else
                            cellDiscountAppicable.setColspan(selectedColumns);
                        cellDiscountAppicable.setBorder(PdfPCell.NO_BORDER);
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
            // The packing row is always drawn. It shows the percentage text even when it is empty
            // or "0", in which case it reads "% Packing Charges" or "0% Packing Charges".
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
                    Paragraph c4Text = new Paragraph(formatAmount(taxable), addressHeader);
                    c4Text.setAlignment(Element.ALIGN_CENTER);
                    c4Text.setSpacingBefore(0);
                    c4Text.setSpacingAfter(10);
                    c4.addElement(c4Text);
                    c4.setCellEvent(new CellBorderEvent(event,event, event,event));
                    col1.addCell(c4);
                }
            }

            // The insurance row appears only when the parsed percentage is above zero.
            if (parseAmount (currentInsuranceChargesPercentage)>0.0){
                PdfPCell insi3 = new PdfPCell();
                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                    insi3.setColspan(selectedColumns-2);
                else
                    insi3.setColspan(selectedColumns);
                insi3.setBorder(PdfPCell.NO_BORDER);
                Paragraph insi33 = new Paragraph("Insurance", sectionHeader);
                insi33.setAlignment(Element.ALIGN_CENTER);
                insi33.setSpacingBefore(0);
                insi33.setSpacingAfter(10);
                insi3.addElement(insi33);
                insi3.setCellEvent(new CellBorderEvent(event,event, event,event));
                col1.addCell(insi3);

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
                    Paragraph c4Text = new Paragraph(formatAmount(ins), addressHeader);
                    c4Text.setAlignment(Element.ALIGN_CENTER);
                    c4Text.setSpacingBefore(0);
                    c4Text.setSpacingAfter(10);
                    c4.addElement(c4Text);
                    c4.setCellEvent(new CellBorderEvent(event,event, event,event));
                    col1.addCell(c4);

                }

            }

            // The transport row is always drawn, whatever transportationCharges holds.
            PdfPCell insi2 = new PdfPCell();
            if (currentRateSelected.equals("1") && currentAmountSelected.equals("1"))
                insi2.setColspan(selectedColumns-2);
            else
                insi2.setColspan(selectedColumns);
            insi2.setBorder(PdfPCell.NO_BORDER);
            Paragraph insi22 = new Paragraph("Transport Charges", sectionHeader);
            insi22.setAlignment(Element.ALIGN_CENTER);
            insi22.setSpacingBefore(0);
            insi22.setSpacingAfter(10);
            insi2.addElement(insi22);
            insi2.setCellEvent(new CellBorderEvent(event,event, event,event));
            col1.addCell(insi2);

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
                // Only a visible total gets the light green band, which has alpha 60. A hidden
                // total keeps a plain background.
                if (currentTotalSelected.equals("1")) {
                    BaseColor lightGreen = new BaseColor(127, 194, 65, 60);
                    c2b.setBackgroundColor(lightGreen);
                }
                Paragraph c2bText = new Paragraph("TOTAL AMOUNT INR " + formatAmount(totalAmount) + "/-", currentTotalSelected.equals("1") ? sectionHeader : smallWhite);
                c2bText.setAlignment(Element.ALIGN_CENTER);
                c2bText.setSpacingBefore(0);
                c2bText.setSpacingAfter(10);
                c2b.addElement(c2bText);
                c2b.setCellEvent(new CellBorderEvent(event,event, event,event));
                col1.addCell(c2b);

                // The label text is fixed. The figure printed next to it is the caller's gst
                // string and is not computed here.
                if (currentRateSelected.equals("1") && currentAmountSelected.equals("1")) {
                    PdfPCell c2 = new PdfPCell();
                    c2.setBorder(PdfPCell.NO_BORDER);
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
                // value makes Integer.parseInt throw, the outer catch drops the run, and no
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
                    Paragraph c4Text = new Paragraph(formatAmount(totalAmount), addressHeader);
                    c4Text.setAlignment(Element.ALIGN_CENTER);
                    c4Text.setSpacingBefore(0);
                    c4Text.setSpacingAfter(10);
                    c4.addElement(c4Text);
                    c4.setCellEvent(new CellBorderEvent(event, event,event, event));
                    col1.addCell(c4);

                }
            }

            // This note always spans the full width, even when RATE and AMOUNT are shown.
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

            cell.addElement(col1);
            border1 = new CellBorderEvent(event,event,event,event);
            cell.setCellEvent(border1);
            nestedTable.addCell(cell);

            // The spacer height after the item table depends on the flags: 20 pt with descriptions
            // or specifications, 60 pt for pictures with exactly two products and both price
            // columns, 60 pt in "rcustomer" mode, and otherwise 40 pt.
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

            // This table is drawn only when creation dates are enabled and hasDifferentValue
            // returns "1". It lists only the products whose date differs from deliveryDate.
            if (currentItemsCreationSelected.equals("1") && hasDifferentValue(productList, deliveryDate).equals("1")){
                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(PdfPCell.NO_BORDER);
                PdfPTable itemTable = new PdfPTable(2);
                itemTable.setWidthPercentage(100);
                itemTable.setWidths(new int[]{65, 35});
                itemTable.setSpacingBefore(20f);
                itemTable.setSpacingAfter(20f);
                itemTable.setSplitLate(false);

                PdfPCell item = new PdfPCell();
                // The delivery table header reuses the dark grey of the main item header, though
                // its text is drawn in black.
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
                       // Products with a stock of exactly "0" are left out of the delivery table.
                       if (!product.getStock().equals("0")) {
                           PdfPCell itemTableCell1 = new PdfPCell();
                           itemTableCell1.setBorder(PdfPCell.NO_BORDER);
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


            // Bank details print exactly as passed, under a fixed heading.
            if (currentBankSelected.equals("1")){
                PdfPCell txt1 = new PdfPCell();
                txt1.setBorder(PdfPCell.NO_BORDER);
                txt1.setPaddingLeft(4);
                Paragraph t1 = new Paragraph("Details Of Bank A/C : ",addressHeader);
                t1.setAlignment(Element.ALIGN_LEFT);
                t1.setSpacingBefore(0);
                t1.setSpacingAfter(0);
                txt1.addElement(t1);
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
                // An empty notes string drops the whole block, heading included, even when notes
                // are selected.
                if (!notes.isEmpty()){
                    PdfPCell txt1 = new PdfPCell();
                    txt1.setBorder(PdfPCell.NO_BORDER);
                    txt1.setPaddingLeft(4);
                    Paragraph t1 = new Paragraph("Notes : ",addressHeader);
                    t1.setAlignment(Element.ALIGN_LEFT);
                    t1.setSpacingBefore(0);
                    t1.setSpacingAfter(0);
                    txt1.addElement(t1);
                    Paragraph bank = new Paragraph(notes,warrantyFont);
                    bank.setAlignment(Element.ALIGN_LEFT);
                    bank.setSpacingBefore(0);
                    bank.setSpacingAfter(20);
                    txt1.addElement(bank);
                    border1 = new CellBorderEvent(event,event,event,event);
                    txt1.setCellEvent(border1);
                    nestedTable.addCell(txt1);
                }
            }

            if (currentTopTermSelected.equals("1")){
                PdfPCell txt1 = new PdfPCell();
                txt1.setBorder(PdfPCell.NO_BORDER);
                txt1.setPaddingLeft(4);
                Paragraph t1 = new Paragraph("Term & Conditions : ",addressHeader);
                t1.setAlignment(Element.ALIGN_LEFT);
                t1.setSpacingBefore(0);
                t1.setSpacingAfter(0);
                txt1.addElement(t1);
                // The bottom terms come from buildBottomTerms, separate from the top terms read
                // from preferences above.
                String t2 = buildBottomTerms();
                Paragraph bank = new Paragraph(t2,warrantyFont);
                bank.setAlignment(Element.ALIGN_LEFT);
                bank.setSpacingBefore(0);
                bank.setSpacingAfter(20);
                txt1.addElement(bank);
                border1 = new CellBorderEvent(event,event,event,event);
                txt1.setCellEvent(border1);
                nestedTable.addCell(txt1);
            }

            // A4 is 595 pt wide, so the table is locked at 595 − 50 = 545 pt. This is narrower
            // than the 575 pt left by the document's 10 pt margins. Locking the width overrides
            // the earlier setWidthPercentage(100).
            float pageWidth = PageSize.A4.getWidth(); // Full A4 width
            float marginLeft = 25f; // Left margin
            float marginRight = 25f; // Right margin
            float tableWidth = pageWidth - (marginLeft + marginRight); // Adjusted width

            nestedTable.setTotalWidth(tableWidth);
            nestedTable.setLockedWidth(true);
            document.add(nestedTable);
            // The path is delivered on the main thread two seconds after the table is added. When
            // generatePdf itself runs on the main thread, this callback cannot run until the
            // method has returned, so the finally block has already closed the document and the
            // file is complete. pdfFile is read when the callback runs, not when it is posted. If
            // another generation starts within those two seconds, both callbacks report the newer
            // file.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPdfCreated(pdfFile.getPath() + "");
                    }
                }
            }, 2000);
        } catch (Exception e) {
            // A failed generation is dropped without notifying the listener
        } finally {
            // Closing in finally releases the output stream even after a failure. An exception
            // from close is ignored as well.
            try {
                document.close();
            } catch (Exception ignored) {
            }
        }


    }
}
