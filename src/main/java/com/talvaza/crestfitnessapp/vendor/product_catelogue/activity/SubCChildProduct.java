/*
 * Shows a two-column grid of products for one series and turns a tapped product, or the whole list
 * via the select-all menu item, into a PDF catalogue that is then offered through the system share
 * sheet. Every path refills selectedProducts, makes sure the Catelogue folder exists, and calls
 * startPdfGeneration, which shows a blocking progress dialog and runs createPdf on a new thread.
 * createPdf names the file from the category saved in preferences and the series passed in the
 * intent, nests a header table inside the first row of the items table, then writes one row per
 * product. Once the document is closed it posts back to the UI thread to build and launch an
 * ACTION_SEND intent for the file. The permission methods handle a storage request result and
 * route the rationale dialog back into a fresh request.
 */
package com.talvaza.crestfitnessapp.vendor.product_catelogue.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import adapter.ProductAdapter;
import app.invoice.InvoiceCallback;
import model.ProductItem;

public class SubCChildProduct extends AppCompatActivity implements InvoiceCallback {
    /**
     * headerName is the series from the "Header" intent extra and savedHeader the category from
     * preferences; both feed the file name and the second heading line of the PDF.
     */
    private String headerName, savedHeader;
    /**
     * Fixed list shown in the grid; adapter positions index into it, and several names repeat with
     * different images, so a name alone does not identify an entry.
     */
    private final List<ProductItem> products = new ArrayList<>();
    private String catalogueDirPath;
    /**
     * Assigned inside createPdf before the share step is posted, and read by that posted lambda,
     * so it refers to the file the latest createPdf call opened.
     */
    private File pdfFile;
    private File catalogueDir;
    /**
     * Reused for every export: each trigger clears and refills it before it is handed to the
     * worker thread.
     */
    List<ProductItem> selectedProducts = new ArrayList<>();
    MenuItem selectAllItem;


    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_cchild_product);
        // Requires the "Header" extra that SubCatelogActivity puts; getExtras() returns null if
        // the intent carries no extras at all.
        headerName = getIntent().getExtras().getString("Header");

        SharedPreferences sharedPreferences = getSharedPreferences("HeaderName", MODE_PRIVATE);
        // Category saved by ProductCatelog; defaults to an empty string, in which case the file
        // name starts with an underscore.
        savedHeader = sharedPreferences.getString("header", "");

        Objects.requireNonNull(getSupportActionBar()).setTitle(headerName);

        // Folder under the app-specific external files directory, named after the app; mkdirs
        // creates every missing level in one call.
        catalogueDirPath = getExternalFilesDir("") + "/" + getString(R.string.app_name) + "/Catelogue/";
        catalogueDir = new File(catalogueDirPath);
        if (!catalogueDir.exists()) {
            catalogueDir.mkdirs();
        }
        products.clear();
        // Twenty entries built from bundled mipmap images; the grid shows them in this order and
        // select-all exports all twenty.
        products.add(new ProductItem(R.mipmap.ball, "BOLD SERIES"));
        products.add(new ProductItem(R.mipmap.pulling, "BOX SERIES"));
        products.add(new ProductItem(R.mipmap.benchcoll, "ALTRA SERIES"));
        products.add(new ProductItem(R.mipmap.barbell, "DELUXE SERIES"));
        products.add(new ProductItem(R.mipmap.ball, "HAMMER SERIES"));
        products.add(new ProductItem(R.mipmap.adjestbrach, "MANUAL JOGGERS"));
        products.add(new ProductItem(R.mipmap.cabel, "RAFALE SERIES"));
        products.add(new ProductItem(R.mipmap.dumbell, "BOLD SERIES"));
        products.add(new ProductItem(R.mipmap.keydumbell, "BOX SERIES"));
        products.add(new ProductItem(R.mipmap.olympic_bar, "ALTRA SERIES"));
        products.add(new ProductItem(R.mipmap.olympic_bar, "BOLD SERIES"));
        products.add(new ProductItem(R.mipmap.pulling, "BOX SERIES"));
        products.add(new ProductItem(R.mipmap.benchcoll, "ALTRA SERIES"));
        products.add(new ProductItem(R.mipmap.barbell, "DELUXE SERIES"));
        products.add(new ProductItem(R.mipmap.ball, "HAMMER SERIES"));
        products.add(new ProductItem(R.mipmap.adjestbrach, "MANUAL JOGGERS"));
        products.add(new ProductItem(R.mipmap.cabel, "RAFALE SERIES"));
        products.add(new ProductItem(R.mipmap.dumbell, "BOLD SERIES"));
        products.add(new ProductItem(R.mipmap.keydumbell, "BOX SERIES"));
        products.add(new ProductItem(R.mipmap.olympic_bar, "ALTRA SERIES"));

        RecyclerView recyclerView = findViewById(R.id.rv_pcChild);
        ProductAdapter adapter = new ProductAdapter(this, products);
        // Two columns, so item i is placed in row i / 2, column i % 2; item 5 sits in row 2, right
        // column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        // A tap exports only that product; the adapter position it receives is used directly as an
        // index into products.
        adapter.setOnItemClickListener(SubCChildProduct.this::onProductSelected);
    }

    @Override
    public void onPdfCreated(String downloadLink) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_select_all, menu);
        selectAllItem = menu.findItem(R.id.menu_select_all);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Select-all copies the whole products list, so its PDF has one numbered row per product,
        // 1 through 20.
        if (item.getItemId() == R.id.menu_select_all) {
            catalogueDirPath = getExternalFilesDir("") + "/" + getString(R.string.app_name) + "/Catelogue/";
            catalogueDir = new File(catalogueDirPath);
            if (!catalogueDir.exists()) {
                catalogueDir.mkdirs();
            }
            selectedProducts.clear();
            selectedProducts.addAll(products);
            startPdfGeneration(selectedProducts);
        } else if (item.getItemId() == android.R.id.home) {
            // Navigates to the parent activity declared for this screen and ends this one.
            NavUtils.navigateUpFromSameTask(this);
        }

        // Returning true marks every item as handled, including ones neither branch recognises.
        return true;
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE only when it is not already granted; request code 1 routes
     * the answer back to onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            // The map is seeded with the permission as granted and then overwritten from the
            // result arrays, so a result that omits WRITE_EXTERNAL_STORAGE counts as granted;
            // permissions=[WRITE], grantResults=[-1] leaves it denied and reaches the branches
            // below.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            // An empty grantResults means the request was interrupted, and nothing further
            // happens.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // shouldShowRequestPermissionRationale is true when the user declined without
                    // choosing never ask again, so a dialog explains and its OK button asks again;
                    // otherwise the app's system settings page is opened so the user can grant it
                    // there.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show an explanation to the user asynchronously
                        showStoragePermissionDialog((dialogInterface, i) -> onPermissionDialogResult(dialogInterface, i));
                    } else {
                        // Permission was denied or request was cancelled
                        Toast.makeText(this, "Enable Permission", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", SubCChildProduct.this.getPackageName(), null);
                        intent.setData(uri);
                        SubCChildProduct.this.startActivityForResult(intent, 1);
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread from startPdfGeneration; the dialog closes only after createPdf
     * returns, whether it wrote the file or caught an error.
     */
    private void generatePdfInBackground(List<ProductItem> selectedProducts, ProgressDialog progressDialog) {
        createPdf(savedHeader, headerName, selectedProducts);
        progressDialog.dismiss();
    }

    /**
     * Repeats the folder check from onCreate so the folder exists at export time; the list then
     * holds exactly the tapped product.
     */
    private void onProductSelected(int position) {
        catalogueDirPath = getExternalFilesDir("") + "/" + getString(R.string.app_name) + "/Catelogue/";
        catalogueDir = new File(catalogueDirPath);
        if (!catalogueDir.exists()) {
            catalogueDir.mkdirs();
        }
        selectedProducts.clear();
        selectedProducts.add(products.get(position));
        startPdfGeneration(selectedProducts);
    }


    /**
     * Only the positive button starts a new permission request; the dialog offers no other button.
     */
    private void onPermissionDialogResult(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            requestStoragePermission();
        }
    }

    /**
     * Skipped while the activity is finishing, so no dialog is attached to a closing window.
     */
    private void showStoragePermissionDialog(DialogInterface.OnClickListener onPermissionDialogResult) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setMessage("Storage Permission Required For this App")
                    .setPositiveButton("OK", onPermissionDialogResult).create().show();
        }
    }

    /**
     * Builds the whole PDF on the calling thread and, once it is written, posts the share intent
     * to the UI thread. A failure to load the font, open the file or decode an image reaches the
     * outer catch, which prints the trace and shows a toast. A DocumentException from the layout
     * is only logged.
     */
    public void createPdf(String savedHeader, String headerName, List<ProductItem> selectedProducts) {
        // Zero margins on all sides; horizontal spacing comes instead from the locked table width
        // below and the 20-point padding of the header cell.
        Document document = new Document(PageSize.A4, 0, 0, 0, 0);

        try {
            // Define the font
            BaseFont font = BaseFont.createFont("assets/fonts/robotolight.ttf", "UTF-8", true);

            // Joins category and series, so "TREADMILLS" and "BOX SERIES" give TREADMILLS_BOX
            // SERIES.pdf. A later export of the same pair overwrites the earlier file, because
            // FileOutputStream truncates by default.
            pdfFile = new File(catalogueDir, savedHeader + "_" + headerName + ".pdf");
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            document.open();
            // Header table with relative widths 30 and 70, so the logo column gets 30% of the
            // width and the title column 70%.
            PdfPTable tableA = new PdfPTable(2);
            tableA.setWidthPercentage(100);
            float[] columnWidths = {30f, 70f}; // Adjust column widths as needed
            tableA.setWidths(columnWidths);
            tableA.setSpacingBefore(0f); // Adjust top spacing
            tableA.setSpacingAfter(0f);  // Adjust bottom spacing

            // Spanning cell to fill the width for Table A
            PdfPCell spanningCellA = new PdfPCell();
            spanningCellA.setColspan(2); // Span across both columns
            spanningCellA.setBorder(Rectangle.NO_BORDER); // No border for Table A
            tableA.addCell(spanningCellA);

            try {

                // Three styles of the same embedded font: 24 for the main title, 16 blue for the
                // category/series line and product names, 13 gray for serial numbers.
                Font companyNameFont = new Font(font, 24, Font.BOLD, BaseColor.BLACK);
                Font brochureNameFont = new Font(font, 16, Font.BOLD, BaseColor.BLUE);
                Font fontNumber = new Font(font, 13, Font.BOLD, BaseColor.DARK_GRAY);

                PdfPCell logoCell = new PdfPCell();
                logoCell.setColspan(1);
                logoCell.setBorder(Rectangle.NO_BORDER);
                try {
                    // The cast needs the launcher drawable to be a BitmapDrawable. The bitmap is
                    // re-encoded as PNG bytes because iText's Image.getInstance takes encoded
                    // image data, not an Android Bitmap.
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_launcher);
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();


                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                    Image logoImage = Image.getInstance(outputStream.toByteArray());
                    // Forced to 90 by 80 points whatever the source size, so the aspect ratio can
                    // change.
                    logoImage.scaleAbsolute(90, 80);
                    logoCell.addElement(logoImage);
                    logoCell.setHorizontalAlignment(Element.ALIGN_MIDDLE);
                    logoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    logoCell.setPaddingBottom(5.0f); // Adjust the bottom padding
                    logoCell.setPaddingTop(5.0f); // Adjust the top padding
                    logoCell.addElement(new Paragraph("Oakridge Supply"));

                    tableA.addCell(logoCell);


                } catch (IOException e) {
                    // If the logo bytes cannot be read, the method returns before any share step;
                    // the finally block still closes the document.
                    return;
                }
                // One dash style shared by every serial-number cell: 3 units drawn, then 3 units
                // of gap.
                DashedLine lineDash = new DashedLine(3);
                PdfPCell headerNameCell = new PdfPCell();
                headerNameCell.setBorder(Rectangle.NO_BORDER);
                Paragraph productCatalogParagraph = new Paragraph("PRODUCT CATALOGUE", companyNameFont);
                productCatalogParagraph.setAlignment(Element.ALIGN_CENTER);
                headerNameCell.addElement(productCatalogParagraph);

                // Second title line joining the two names with a slash, e.g. TREADMILLS/BOX
                // SERIES.
                Paragraph headerParagraph = new Paragraph(savedHeader + "/" + headerName, brochureNameFont);
                headerParagraph.setAlignment(Element.ALIGN_CENTER);
                headerParagraph.setPaddingTop(15.0f); // Adjust the top padding
                headerNameCell.addElement(headerParagraph);

                headerNameCell.setPaddingTop(10.0f); // Adjust the top padding
                headerNameCell.setPaddingBottom(10.0f); // Adjust the bottom padding
                tableA.addCell(headerNameCell);

                // Wraps the header table in a single full-width cell so it can go into the items
                // table's first row as one element.
                PdfPTable tableB = new PdfPTable(1);
                tableB.setWidthPercentage(100);
                tableB.setSpacingBefore(0f); // Adjust top spacing
                tableB.setSpacingAfter(0f);  // Adjust bottom spacing

                PdfPCell spanningCellB = new PdfPCell();
                spanningCellB.setColspan(1);
                spanningCellB.setBorder(Rectangle.NO_BORDER);
                spanningCellB.addElement(tableA); // Add the nested table
                tableB.addCell(spanningCellB);

                // Columns in the ratio 2:58:40. With the locked width of A4 minus 50 (595 - 50 =
                // 545 points), that gives about 10.9, 316.1 and 218 points for number, image and
                // name.
                PdfPTable items = new PdfPTable(3);
                float[] colW = {2f, 58f, 40f};
                items.setWidths(colW);
                items.setSpacingBefore(5);
                items.setSpacingAfter(8);

                // First row of the items table: the nested header, spanning all three columns,
                // with 20 points of padding on every side.
                PdfPCell cell = new PdfPCell();
                cell.setColspan(3);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPadding(20.0f);
                cell.addElement(tableB);
                items.addCell(cell);

                // Each product adds exactly three cells (number, image, name), so every product
                // fills one full row of the three-column table.
                for (int i = 0; i < selectedProducts.size(); i++) {
                    PdfPCell productNumber = new PdfPCell();
                    productNumber.setBorder(Rectangle.NO_BORDER);
                    // Serial numbers count from 1, so index 0 prints as 1.
                    Phrase serialNumber = new Paragraph(String.valueOf(i + 1), fontNumber);
                    // Draws only the bottom edge of the number cell, dashed; the other three
                    // styles are null, so those edges stay blank.
                    productNumber.setCellEvent(new CellBorders(null, null, null, lineDash));
                    serialNumber.setLeading(0, 0);
                    productNumber.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    productNumber.setHorizontalAlignment(Element.ALIGN_LEFT);
                    productNumber.addElement(serialNumber);
                    productNumber.setPaddingBottom(10.0f);
                    productNumber.setPaddingLeft(5.0f);
                    items.addCell(productNumber);

                    PdfPCell productImg = new PdfPCell();
                    // Decodes the product's mipmap and re-encodes it as JPEG bytes for iText; the
                    // image is then forced to 200 by 200 points.
                    Bitmap bitmap = BitmapFactory.decodeResource(getApplication().getResources(), selectedProducts.get(i).getImageRes());
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    Image image1 = Image.getInstance(outputStream.toByteArray());
                    image1.setAlignment(Image.TEXTWRAP);
                    image1.scaleAbsolute(200, 200);
                    productImg.addElement(image1);
                    productImg.setBorder(Rectangle.NO_BORDER);
                    productImg.setPaddingTop(15.0f);
                    productImg.setPaddingBottom(15.0f);
                    items.addCell(productImg);

                    PdfPCell productName = new PdfPCell();
                    productName.setBorder(Rectangle.NO_BORDER);
                    // All four styles are null, so this event draws no edge at all.
                    productName.setCellEvent(new CellBorders(null, null, null, null));
                    Phrase name = new Paragraph(selectedProducts.get(i).getName(), brochureNameFont);
                    // A fixed leading of 30 points with no multiplied part sets the line height of
                    // the name.
                    name.setLeading(30, 0);
                    productName.addElement(name);
                    productName.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    productName.setHorizontalAlignment(Element.ALIGN_LEFT);
                    productName.setPaddingBottom(10.0f);
                    productName.setPaddingLeft(5.0f);
                    items.addCell(productName);
                }
                // Locked width makes iText use exactly 545 points rather than a percentage. The
                // table's default centre alignment then leaves 25 points on each side of the
                // zero-margin page.
                items.setTotalWidth(PageSize.A4.getWidth() - 50);
                items.setLockedWidth(true);
                // The whole catalogue is one table; iText splits its rows across pages when they
                // overflow a page.
                document.add(items);
                document.close();

                // The share intent is started on the UI thread, because this method runs on the
                // worker thread.
                runOnUiThread(() -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                            m.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    try {
                        String shareFilePath = pdfFile.getPath();
                        Intent pdfShareIntent = new Intent(Intent.ACTION_SEND);
                        pdfShareIntent.setType("application/pdf");

                        Uri uri;
                        // From Android N the file is exposed through a FileProvider content URI
                        // with a read grant for the receiving app; older versions use a plain file
                        // URI built from the same path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            pdfShareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The authority must match a declared FileProvider whose configured
                            // paths include the Catelogue folder, or getUriForFile throws.
                            uri = FileProvider.getUriForFile(SubCChildProduct.this, "com.talvaza.crestfitnessapp.vendor.fileProvider", pdfFile);
                        } else {
                            uri = Uri.parse("file://" + shareFilePath);
                        }

                        pdfShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        pdfShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Oakridge");
                        // Started without a chooser. If no installed app can handle a PDF send,
                        // the ActivityNotFoundException is swallowed and nothing is shown.
                        startActivity(pdfShareIntent);
                    } catch (ActivityNotFoundException ignored) {

                    }
                });

            } catch (DocumentException de) {
                // Layout errors reach only the log; the user sees neither a toast nor the share
                // sheet.
                Log.e("PDFCreator", "DocumentException:2" + de.getMessage());
            } finally {
                document.close();

            }

        } catch (Exception d) {
            d.printStackTrace();
            // The toast is posted to the UI thread, because this catch runs on the worker thread.
            runOnUiThread(() -> Toast.makeText(this, "Error: " + d.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then runs generation on a new thread so
     * the UI thread stays responsive. The same list object is passed, so it must not change until
     * that thread finishes.
     */
    public void startPdfGeneration(List<ProductItem> selectedProducts) {
        final ProgressDialog progressDialog = ProgressDialog.show(SubCChildProduct.this, "Generating Pdf...", "Please Wait", false, false);
        new Thread(() -> generatePdfInBackground(selectedProducts, progressDialog)).start();
    }



    /**
     * Line style that sets a dash pattern of dashLength units drawn and the same length skipped,
     * starting at phase 0.
     */
    public static class DashedLine implements ContentStyle {
        int dashLength;

        DashedLine(int dashLength) {
            this.dashLength = dashLength;
        }

        @Override
        public void apply(PdfContentByte cb) {
            cb.setLineDash(dashLength, 0);
        }
    }

    /**
     * Applied to the content stream just before one border edge is stroked; CellBorders draws an
     * edge only when its style is non-null.
     */
    public interface ContentStyle {
        void apply(PdfContentByte cb);
    }

    /**
     * Cell event that draws each requested edge after the cell is laid out, in one fixed gray.
     * saveState and restoreState wrap each edge so its dash pattern and colours do not carry into
     * the next edge or into later drawing.
     */
    public static class CellBorders implements PdfPCellEvent {
        protected ContentStyle leftLine;
        protected ContentStyle rightLine;
        protected ContentStyle topLine;
        protected ContentStyle bottomLine;

        CellBorders(ContentStyle leftLine, ContentStyle rightLine, ContentStyle topLine, ContentStyle bottomLine) {
            this.leftLine = leftLine;
            this.rightLine = rightLine;
            this.topLine = topLine;
            this.bottomLine = bottomLine;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            // LINECANVAS lies above cell backgrounds and below text, so the edges do not cover the
            // cell's content.
            PdfContentByte cb = canvases[PdfPTable.LINECANVAS];
            BaseColor borderColor = WebColors.getRGBColor("#e0e0e0");

            if (topLine != null) {
                cb.saveState();
                cb.setColorFill(borderColor);
                cb.setColorStroke(borderColor);
                topLine.apply(cb);
                // Top edge, stroked right to left along the cell's upper bound.
                cb.moveTo(position.getRight(), position.getTop());
                cb.lineTo(position.getLeft(), position.getTop());
                cb.stroke();
                cb.restoreState();
            }
            if (bottomLine != null) {
                cb.saveState();
                cb.setColorFill(borderColor);
                cb.setColorStroke(borderColor);
                bottomLine.apply(cb);
                cb.moveTo(position.getRight(), position.getBottom());
                cb.lineTo(position.getLeft(), position.getBottom());
                cb.stroke();
                cb.restoreState();
            }
            if (rightLine != null) {
                cb.saveState();
                cb.setColorFill(borderColor);
                cb.setColorStroke(borderColor);
                rightLine.apply(cb);
                cb.moveTo(position.getRight(), position.getTop());
                cb.lineTo(position.getRight(), position.getBottom());
                cb.stroke();
                cb.restoreState();
            }
            if (leftLine != null) {
                cb.saveState();
                // Here the style is applied before the colours, unlike the other edges; the style
                // only sets the dash, so the stroke is the same.
                leftLine.apply(cb);
                cb.setColorFill(borderColor);
                cb.setColorStroke(borderColor);
                cb.moveTo(position.getLeft(), position.getTop());
                cb.lineTo(position.getLeft(), position.getBottom());
                cb.stroke();
                cb.restoreState();
            }
        }
    }
}
