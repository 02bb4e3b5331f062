/*
 * Shows a fixed list of ten gym products in a RecyclerView and turns either one tapped product or
 * the whole list into a PDF price sheet, which is then offered to other apps through a send
 * intent. onCreate reads the header strings and fills productList. An item click copies one entry
 * into selectedList, and the select-all menu item copies every entry. generatePdfAsync shows a
 * blocking progress dialog and runs createPdf on a new thread, which builds the document with
 * iText and then posts the share intent back to the UI thread. The inner DashBorder and
 * BorderCellEvent classes draw light grey lines under cells while the table is laid out.
 */
package com.talvaza.crestfitnessapp.vendor.product_price.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.invoice.InvoiceCallback;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.product_catelogue.activity.SubCChildProduct;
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

import listener.ItemClickListener;
import adapter.PriceAdapter;
import model.ProductItem;

/**
 * Implements InvoiceCallback with an empty onPdfCreated, so the PDF flow here reports its outcome
 * only through the share sheet or an error toast.
 */
public class SubChildPriceActivity extends AppCompatActivity implements InvoiceCallback {
    /**
     * Read from the "subChildPrice" intent extra in onCreate and copied into the "Price"
     * preferences under the key "price"; null when the extra is absent.
     */
    public String subChildPrice;
    /**
     * Set when the options menu is inflated, so it stays null until onCreateOptionsMenu has run.
     */
    MenuItem selectAllItem;
    /**
     * Comes from the "Header" extra and serves as the action bar title and as the second part of
     * the PDF file name and heading.
     */
    String headerTitle;
    /**
     * Read from the "HeaderName" preferences key "header" and used as the first part of the PDF
     * file name and heading path.
     */
    String headerName;
    /**
     * Catalogue rebuilt in onCreate; the adapter shows it, and click positions index straight into
     * it.
     */
    private final List<ProductItem> productList = new ArrayList<>();
    /**
     * Cleared and refilled before each PDF run, then handed by reference to generatePdfAsync.
     */
    private final List<ProductItem> selectedList = new ArrayList<>();
    /**
     * Output folder, built as the app's external files folder plus app_name plus "/Price/"; it is
     * re-derived before each PDF run.
     */
    private File pdfDir;
    /**
     * Holds the file most recently written by createPdf; the share runnable reads it on the UI
     * thread.
     */
    private File pdfFile;
    private String pdfDirPath;

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it starts the system
     * request with code 1 and returns false at once without waiting; the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean requestStoragePermission() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> list = new ArrayList<>();
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!list.isEmpty()) {
            ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Does nothing when the activity is finishing, so no dialog is attached to a window that is
     * going away.
     */
    private void showStorageRationale(DialogInterface.OnClickListener onClickListener) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("Storage Permission Required For this App")
                .setPositiveButton("OK", onClickListener)
                .create()
                .show();
    }

    /**
     * Runs on the worker thread from generatePdfAsync. The file is named savedHeader + "_" + pdfTitle +
     * ".pdf" inside pdfDir, so "Main" and "Chest" give Main_Chest.pdf. A later run with the same
     * names writes over that file.
     */
    public void createPdf(String savedHeader, String pdfTitle, List<ProductItem> list) {

        // A4 with zero margins on every side; the visible spacing comes from cell padding and the
        // data table's fixed width set further down.
        Document document = new Document(PageSize.A4, 0, 0, 0, 0);

        try {
            // Loads the font from the APK's assets path with embedding turned on, so the text
            // renders in that font on any viewer; a failure here lands in the outer catch and is
            // shown as a toast.
            BaseFont custom = BaseFont.createFont("assets/fonts/robotolight.ttf", "UTF-8", true);

            pdfFile = new File(pdfDir, savedHeader + "_" + pdfTitle + ".pdf");
            // The writer has to be attached before document.open(); after open, elements added to
            // the document are written to this stream.
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            document.open();
            // Header table with two columns at 30% and 70% of its width, so the logo cell sits to
            // the left of the title cell.
            PdfPTable parentTable = new PdfPTable(2);
            parentTable.setWidthPercentage(100);
            parentTable.setWidths(new float[]{30f, 70f});
            parentTable.setSpacingBefore(0f);
            parentTable.setSpacingAfter(0f);
            try {

                Font titleFont = new Font(custom, 24, Font.BOLD, BaseColor.BLACK);
                Font titleFont1 = new Font(custom, 16, Font.BOLD, BaseColor.BLUE);
                Font titleFont2 = new Font(custom, 13, Font.BOLD, BaseColor.DARK_GRAY);
                {
                    // This empty cell spans both columns and fills the first row on its own, so
                    // the logo and title start on the second row.
                    PdfPCell emptyCell = new PdfPCell();
                    emptyCell.setColspan(2);
                    emptyCell.setBorder(Rectangle.NO_BORDER);
                    parentTable.addCell(emptyCell);
                }
                {
                    PdfPCell imageCell = new PdfPCell();
                    imageCell.setColspan(1);
                    imageCell.setBorder(Rectangle.NO_BORDER);
                    try {
                        // The launcher drawable is cast to BitmapDrawable; a drawable of another
                        // type throws ClassCastException, which the outer catch reports as a
                        // toast.
                        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The bitmap is re-encoded as PNG at quality 100 because iText's Image
                        // takes encoded bytes, not an Android Bitmap.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        Image img = Image.getInstance(stream.toByteArray());
                        // Fixed at 90 by 80 points whatever the bitmap's pixel size.
                        img.scaleAbsolute(90, 80);
                        imageCell.addElement(img);
                        imageCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        imageCell.setVerticalAlignment(Element.ALIGN_TOP);
                        imageCell.setPaddingBottom(5);
                        imageCell.setPaddingTop(5);
                        imageCell.addElement(new Paragraph("Bluepeak Gym"));
                    } catch (IOException ignore) {
                        // When the image cannot be read, the method returns early; the finally
                        // block below still closes the document, and no share intent is posted.
                        return;
                    }
                    parentTable.addCell(imageCell);
                }

                // A single DashBorder is shared by every number cell. The 3 goes to setLineDash as
                // the dash length with phase 0, giving 3-point dashes with 3-point gaps.
                DashBorder dashBorder = new DashBorder(3);
                // title cell with the heading and the header path
                {
                    PdfPCell titleCell = new PdfPCell();
                    titleCell.setBorder(Rectangle.NO_BORDER);
                    Paragraph title = new Paragraph("Product Price", titleFont);
                    title.setAlignment(Element.ALIGN_CENTER);
                    titleCell.addElement(title);
                    Paragraph priceName = new Paragraph(savedHeader + "/" + pdfTitle, titleFont1);
                    priceName.setAlignment(Element.ALIGN_CENTER);
                    priceName.setPaddingTop(15);
                    titleCell.addElement(priceName);
                    titleCell.setPaddingTop(10);
                    titleCell.setPaddingBottom(10);
                    parentTable.addCell(titleCell);
                }

                // The header table is wrapped in a one-column table, which then sits in a cell
                // spanning all three data columns. That way the header prints as the first row of
                // dataTable and gets the 20-point padding set below.
                PdfPTable tempTable = new PdfPTable(1);
                tempTable.setWidthPercentage(100);
                tempTable.setSpacingBefore(0f);
                tempTable.setSpacingAfter(0f);

                {
                    PdfPCell wrapperCell = new PdfPCell();
                    wrapperCell.setColspan(1);
                    wrapperCell.setBorder(Rectangle.NO_BORDER);
                    wrapperCell.addElement(parentTable);
                    tempTable.addCell(wrapperCell);
                }


                // Relative widths 2:58:40 give the number, image and name columns. With the locked
                // total width of A4 width minus 50 (595 - 50 = 545 points), the columns come to
                // about 11, 316 and 218 points.
                PdfPTable dataTable = new PdfPTable(3);
                dataTable.setWidths(new float[]{2, 58, 40});
                dataTable.setSpacingBefore(5f);
                dataTable.setSpacingAfter(8f);


                {
                    PdfPCell wrapperCell = new PdfPCell();
                    wrapperCell.setColspan(3);
                    wrapperCell.setBorder(Rectangle.NO_BORDER);
                    wrapperCell.setPadding(20f);
                    wrapperCell.addElement(tempTable);
                    dataTable.addCell(wrapperCell);
                }

                // Each product adds exactly three cells and so fills one full row of dataTable; an
                // empty list leaves only the header row.
                for (int i = 0; i < list.size(); i++) {
                    {
                        PdfPCell numberCell = new PdfPCell();
                        numberCell.setBorder(Rectangle.NO_BORDER);

                        Phrase numberPhrase = new Paragraph(String.valueOf(i + 1), titleFont2);
                        // Only the bottom style is set, so a dashed grey line is drawn under each
                        // number while the cell's own border stays off.
                        numberCell.setCellEvent(new BorderCellEvent(null, null, null, dashBorder));
                        // Zero fixed and relative leading, so no line height is added above the
                        // number inside its cell.
                        numberPhrase.setLeading(0, 0);
                        numberCell.setVerticalAlignment(Element.ALIGN_TOP);
                        numberCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        numberCell.addElement(numberPhrase);
                        numberCell.setPaddingBottom(10);
                        numberCell.setPaddingLeft(5f);
                        dataTable.addCell(numberCell);
                    }
                    {
                        PdfPCell imgProduct = new PdfPCell();
                        // getImageRes is decoded as a resource id. decodeResource returns null for
                        // a resource it cannot decode; bm.compress then throws, and the outer
                        // catch shows the error.
                        Bitmap bm = BitmapFactory.decodeResource(getApplication().getResources(),
                                list.get(i).getImageRes());
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        Image img = Image.getInstance(stream.toByteArray());
                        img.setAlignment(Image.TEXTWRAP);
                        // Every product image is drawn at 200 by 200 points whatever its aspect
                        // ratio, which fits inside the roughly 316-point image column.
                        img.scaleAbsolute(200, 200);
                        imgProduct.addElement(img);
                        imgProduct.setBorder(Rectangle.NO_BORDER);
                        imgProduct.setPaddingTop(15);
                        imgProduct.setPaddingBottom(15);
                        dataTable.addCell(imgProduct);
                    }
                    {
                        PdfPCell nameProduct = new PdfPCell();
                        nameProduct.setBorder(Rectangle.NO_BORDER);
                        // All four styles are null, so cellLayout draws nothing for the name cell.
                        nameProduct.setCellEvent(new BorderCellEvent(null, null, null, null));
                        Phrase phraseProductName = new Paragraph(list.get(i).getName(), titleFont1);
                        // A fixed leading of 30 points pushes the name's baseline down from the
                        // top of the cell.
                        phraseProductName.setLeading(30, 0);
                        nameProduct.addElement(phraseProductName);
                        nameProduct.setVerticalAlignment(Element.ALIGN_TOP);
                        nameProduct.setHorizontalAlignment(Element.ALIGN_LEFT);
                        nameProduct.setPaddingBottom(10);
                        nameProduct.setPaddingLeft(5f);
                        dataTable.addCell(nameProduct);
                    }
                }

                // Locking the total width makes the table ignore a percentage width. The table is
                // centred by default, which leaves about 25 points on each side of the page.
                dataTable.setTotalWidth(PageSize.A4.getWidth() - 50);
                dataTable.setLockedWidth(true);

                document.add(dataTable);
                // Closing here writes out and closes the file before the UI thread shares it.
                document.close();


                // The share intent is started on the UI thread, so it is posted there; by then the
                // file on disk is complete.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // allow sharing file:// URIs on newer Android versions
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                // The method is looked up by reflection because it is hidden from
                                // the public SDK. If the lookup fails, the stack trace is printed
                                // and sharing still goes on.
                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                m.invoke(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Installs a VM policy built with no options, so no VM policy checks stay
                        // active for the rest of the process.
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());
                        try {
                            String strPdf = pdfFile.getPath();
                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("application/pdf");
                            Uri uri;
                            // From Android 7.0 a content URI from the FileProvider authority is
                            // shared, and the read flag gives the receiving app access. Older
                            // versions get a plain file URI built from the path.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                uri = FileProvider.getUriForFile(SubChildPriceActivity.this, "com.talvaza.crestfitnessapp.vendor.fileProvider", pdfFile);
                            } else {
                                uri = Uri.parse("file://" + strPdf);
                            }
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.putExtra(Intent.EXTRA_SUBJECT, "Bluepeak");
                            // When no app can handle the intent, the exception is caught and the
                            // user sees nothing.
                            startActivity(share);
                        } catch (android.content.ActivityNotFoundException ex) {
                        }
                    }
                });


            } catch (DocumentException de) {
                // Layout errors are only logged; the finally block still closes the document, and
                // no share intent is posted.
                Log.e("PDFCreator", "DocumentException:2" + de.getMessage());
            } finally {
                document.close();
            }
        } catch (Exception e) {
            // Any failure, including not being able to open the output file, is printed and
            // shown to the user.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SubChildPriceActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

    }


    /**
     * Shows a progress dialog that cannot be cancelled, then runs createPdf on a new plain thread
     * with headerName as the first file-name part and headerTitle as the second. The worker
     * dismisses the dialog once createPdf returns. Because createPdf catches Exception itself, it
     * also returns on its error paths.
     */
    public void generatePdfAsync(List<ProductItem> list) {
        final ProgressDialog progressDialog = ProgressDialog.show(SubChildPriceActivity.this, "Generating Pdf...", "Please Wait", false, false);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    createPdf(headerName, headerTitle, list);
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(task).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_child_price);
        // Either extra may be missing and leave null; a null headerTitle gives an empty action bar
        // title and the text "null" in the PDF file name.
        subChildPrice = getIntent().getStringExtra("subChildPrice");
        headerTitle = getIntent().getStringExtra("Header");

        // requireNonNull throws if the activity's theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(headerTitle);
        RecyclerView priceRecyclerView = findViewById(R.id.rvSubPrice);

        SharedPreferences preference = getSharedPreferences("HeaderName", MODE_PRIVATE);
        // A missing key yields an empty string, so the file name starts with an underscore: header
        // title "Chest" gives "_Chest.pdf".
        headerName = preference.getString("header", "");

        SharedPreferences Prefer = getSharedPreferences("Price", MODE_PRIVATE);
        SharedPreferences.Editor editor = Prefer.edit();
        editor.putString("price", subChildPrice);
        editor.apply();

        // getExternalFilesDir("") is the app-specific external folder. If it returns null, string
        // concatenation makes the path begin with "null".
        pdfDirPath = getExternalFilesDir("") + "/"
                + getString(R.string.app_name) + "/Price/";
        pdfDir = new File(pdfDirPath);
        if (!pdfDir.exists()) {
            pdfDir.mkdirs();
        }
        // The order of these entries fixes the adapter positions that the click listener below
        // uses.
        productList.clear();
        productList.add(new ProductItem(R.mipmap.adjestbrach, "960 ", "Adjustable bench"));
        productList.add(new ProductItem(R.mipmap.barbell, "1000", "Barbell stand"));
        productList.add(new ProductItem(R.mipmap.cabel, "960", "Cable Crossover or Functional Trainer"));
        productList.add(new ProductItem(R.mipmap.dumbell, "980", "Dumbbells stand"));
        productList.add(new ProductItem(R.mipmap.benchpress, "600", "Decline Bench press"));
        productList.add(new ProductItem(R.mipmap.ball, "1050", "Exercise ball"));
        productList.add(new ProductItem(R.mipmap.benchcoll, "1200", "Incline bench press"));
        productList.add(new ProductItem(R.mipmap.pulling, "700", "Lat Pulling Down"));
        productList.add(new ProductItem(R.mipmap.keydumbell, "1600", "LKey Dumbbells"));
        productList.add(new ProductItem(R.mipmap.olympic_bar, "1800", "Olympic bar"));
        PriceAdapter priceAdapter = new PriceAdapter(productList, this);
        priceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        priceRecyclerView.setAdapter(priceAdapter);

        // Each tap rebuilds the folder path and recreates the directory if it has gone missing
        // since onCreate, then builds a PDF for that single product.
        priceAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                pdfDirPath = getExternalFilesDir("") + "/"
                        + getString(R.string.app_name) + "/Price/";
                pdfDir = new File(pdfDirPath);
                if (!pdfDir.exists()) {
                    pdfDir.mkdirs();
                }
                // A tap at position 3 leaves only "Dumbbells stand" in selectedList, so the PDF
                // has a single data row numbered 1.
                selectedList.clear();
                selectedList.add(productList.get(position));
                generatePdfAsync(selectedList);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_all, menu);
        selectAllItem = menu.findItem(R.id.menu_select_all);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Select all builds one PDF of all ten products, numbered 1 to 10 in list order.
        if (item.getItemId() == R.id.menu_select_all) {
            pdfDirPath = getExternalFilesDir("") + "/"
                    + getString(R.string.app_name) + "/Price/";
            pdfDir = new File(pdfDirPath);
            if (!pdfDir.exists()) {
                pdfDir.mkdirs();
            }
            selectedList.clear();
            selectedList.addAll(productList);
            generatePdfAsync(selectedList);


        } else if (item.getItemId() == android.R.id.home) {
            // The home button moves up to the parent activity declared for this one.
            NavUtils.navigateUpFromSameTask(this);
        }
        // Returns true for every item, so the system treats each menu selection as handled.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                Map<String, Integer> perms = new HashMap<>();
                // The map starts with the permission marked as granted, so a result that leaves it
                // out counts as granted; only an explicit denial reaches the branches below.
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // An empty result array, which the system sends when the request is interrupted,
                // skips all handling.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    if (!(perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        // If the system still allows a rationale, a dialog asks again and OK
                        // re-requests the permission. Otherwise, for example after the user chose
                        // not to be asked again, the app details settings screen is opened so the
                        // permission can be granted by hand.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showStorageRationale(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        requestStoragePermission();
                                    }

                                }
                            });
                        } else {
                            Toast.makeText(this, "Enable Permission", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            final Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 1);

                        }
                    }

                }

            }

        }

    }

    /**
     * Left empty, so a callback that arrives here has no effect.
     */
    @Override
    public void onPdfCreated(String link) {

    }

    /**
     * A style that sets a dash pattern on the canvas before a border line is stroked; dash is both
     * the dash length and the gap length, in points.
     */
    class DashBorder implements SubCChildProduct.ContentStyle {

        int dash;

        DashBorder(int dash) {
            this.dash = dash;
        }

        @Override
        public void apply(PdfContentByte canvas) {
            canvas.setLineDash(dash, 0);
        }

    }

    /**
     * After a cell is laid out, draws up to four borders in light grey #e0e0e0, one for each style
     * that is not null.
     */
    private class BorderCellEvent implements PdfPCellEvent {

        protected SubCChildProduct.ContentStyle leftBorder;
        protected SubCChildProduct.ContentStyle rightBorder;
        protected SubCChildProduct.ContentStyle topBorder;
        protected SubCChildProduct.ContentStyle bottomBorder;

        BorderCellEvent(SubCChildProduct.ContentStyle leftBorder, SubCChildProduct.ContentStyle rightBorder, SubCChildProduct.ContentStyle topBorder, SubCChildProduct.ContentStyle bottomBorder) {
            this.leftBorder = leftBorder;
            this.rightBorder = rightBorder;
            this.topBorder = topBorder;
            this.bottomBorder = bottomBorder;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle rect,
                               PdfContentByte[] canvas) {
            // Lines go on the table's line canvas, which is drawn over cell backgrounds and under
            // text.
            PdfContentByte cb = canvas[PdfPTable.LINECANVAS];
            BaseColor base = WebColors.getRGBColor("#e0e0e0");
            if (topBorder != null) {
                // saveState and restoreState keep the colour and dash to this one line, so the
                // next border and any later drawing start from the previous settings.
                cb.saveState();
                cb.setColorFill(base);
                cb.setColorStroke(base);
                topBorder.apply(cb);
                cb.moveTo(rect.getRight(), rect.getTop());
                cb.lineTo(rect.getLeft(), rect.getTop());
                cb.stroke();
                cb.restoreState();
            }
            if (bottomBorder != null) {
                cb.saveState();
                cb.setColorFill(base);
                cb.setColorStroke(base);
                bottomBorder.apply(cb);
                cb.moveTo(rect.getRight(), rect.getBottom());
                cb.lineTo(rect.getLeft(), rect.getBottom());
                cb.stroke();
                cb.restoreState();
            }
            if (rightBorder != null) {
                cb.saveState();
                cb.setColorFill(base);
                cb.setColorStroke(base);
                rightBorder.apply(cb);
                cb.moveTo(rect.getRight(), rect.getTop());
                cb.lineTo(rect.getRight(), rect.getBottom());
                cb.stroke();
                cb.restoreState();
            }
            if (leftBorder != null) {
                cb.saveState();
                // Here the style is applied before the colours are set, unlike the other three
                // sides; colour and dash are separate settings, so the line comes out the same.
                leftBorder.apply(cb);
                cb.setColorFill(base);
                cb.setColorStroke(base);
                cb.moveTo(rect.getLeft(), rect.getTop());
                cb.lineTo(rect.getLeft(), rect.getBottom());
                cb.stroke();
                cb.restoreState();
            }
        }
    }
}
