/*
 * Shows one bill as a PDF and lets the user reshape it and share it. The activity's fields hold
 * all shared state: the bill's text fields and totals filled by the load chain, the column flags
 * ("1" or "0") and modeName set from the settings sheet, and imageUris and pdfFile used by the
 * share dialogs. Closing the settings sheet reruns computeTotals, so flag and order changes reach
 * InvoicePdf as a fresh PDF at that point. The image dialog builds imageUris from thumbnails held
 * in memory, or downloads full images on a worker thread, while the PDF dialog shares pdfFile;
 * each can go through the system chooser or straight to the com.whatsapp package for a typed
 * number. That number can be picked from call-log or contact dialogs, which call back through
 * fillOneField and its two- and four-field forms and are guarded by callLogState and contactState.
 */
package com.talvaza.crestfitnessapp.vendor.bill.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reorder.DragMenuAdapter;

import app.customer.CallLogAdapter;
import app.customer.CallLogItem;
import app.customer.ClientPopupOwner;
import app.customer.ContactItem;
import app.customer.ContactListAdapter;

import app.reorder.DragStarter;
import app.reorder.DragTouchCallback;
import app.reorder.DragTracker;

import header.HeaderHelper;

import app.invoice.InvoiceCallback;
import app.invoice.InvoicePdf;

import app.order.Product;

import com.talvaza.crestfitnessapp.vendor.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.MQuotationl;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.suke.widget.SwitchButton;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that loads one bill and its products, computes the totals, renders the bill through
 * InvoicePdf and shows it in PDFView. The PDF or the product images can then be shared, optionally
 * to a number picked from the call log or contacts. The load runs as a chain: loadBill,
 * parseBillDetails, loadProducts, parseProducts, processProducts on a worker thread, then
 * computeTotals and generatePdf back on the main thread, and finally onPdfCreated.
 */
public class VBill extends AppCompatActivity implements DragStarter, DragTracker, InvoiceCallback, OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, ClientPopupOwner {
    /**
     * Turns bill text into a number without throwing. Null, blank and unparseable text all give
     * 0.0, and surrounding spaces are trimmed first. For example " 2.5 " gives 2.5, while "null"
     * (what org.json's getString yields for a JSON null) and "abc" give 0.0. parseBillDetails uses
     * it to decide whether packing and insurance apply at all.
     */
    public static double parseDoubleOrZero(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * The bill's product rows in display order. loadProducts replaces the list, parseProducts
     * fills it, and processProducts swaps each entry for a copy that carries thumbnail bytes. The
     * settings sheet's drag list is given this same list object, so the PDF and the image URIs
     * follow whatever order it holds when they are built.
     */
    List<Product> products = new ArrayList<>();
    /**
     * Recreated on every showSettingsSheet call; its dismiss listener is what turns sheet changes
     * into a new PDF.
     */
    BottomSheetDialog settingsSheet;
    DragMenuAdapter settingsAdapter;
    RecyclerView settingsRecycler;
    /**
     * Set in showSettingsSheet and used by startDrag, so a drag can only begin once the sheet has
     * been built.
     */
    ItemTouchHelper itemTouchHelper;
    /**
     * Read from the "billId" intent extra in onCreate; it stays "" when the activity starts with
     * no extras and is sent to the server as it is.
     */
    String billId = "";
    String pdfDirPath = "";
    /**
     * userId and orgId come from the session preferences; userId "1" turns on saving shared
     * numbers as contacts, and orgId is appended to both server requests.
     */
    String userId = "";
    String orgId = "";
    /**
     * One of "default", "price", "rcustomer", "wcustomer" or "loading", written by the settings
     * radios. It is passed to InvoicePdf, and in "price" it unlinks the rate and amount switches.
     */
    String modeName = "default";
    /**
     * Column and section switches, each "1" (shown) or "0" (hidden), passed unchanged to
     * InvoicePdf by generatePdf. These starting values hold until a mode radio writes a preset.
     */
    String numberFlag = "1";
    String modFlag = "1";
    String specFlag = "0";
    String descFlag = "0";
    String picFlag = "1";
    String qtyFlag = "1";
    String rateFlag = "1";
    String amountFlag = "1";
    String guaranteeFlag = "0";
    String taxNumericFlag = "1";
    String taxWordsFlag = "1";
    String gstFlag = "0";
    String dlDateFlag = "1";
    String orgFlag = "1";
    String bankFlag = "1";
    String customerFlag = "1";
    /**
     * No mode preset touches noteFlag or termsFlag; only their own switches change them, and those
     * two switches stay enabled in every mode.
     */
    String noteFlag = "0";
    String termsFlag = "0";
    String remarks = "";
    /**
     * Page shown in pdfView: reset to 0 for each newly loaded PDF and updated by onPageChanged.
     */
    Integer currentPage = 0;
    String fileName = "";
    PDFView pdfView;
    /**
     * Set only by onPdfCreated, so it is null until the first PDF is ready; every PDF share path
     * reads it.
     */
    File pdfFile;
    String pdfPath = "";
    String companyName = "";
    String companyTaxNo = "";
    String companyAddress1 = "";
    String companyAddress2 = "";
    String companyMobile = "";
    String companyPhone = "";
    String companyEmail = "";
    String companyWebsite = "";
    String companyContactPerson = "";
    String clientName = "";
    String clientPhone = "";
    String clientEmail = "";
    String clientAddress = "";
    String clientCity = "";
    String clientGymArea = "";
    String quoHeader = "";
    String quoDate = "";
    String quoDeliveryDate = "";
    String piNumber = "";
    String piSuffix = "";
    String quoNote = "";
    /**
     * quoDisType and quoTax1 hold text such as "excluded" or "included" from the server;
     * computeTotals and calculateTotals branch on these exact, case-sensitive values, and
     * quoDisAmt and quoTaxV1 are the matching numbers as text.
     */
    String quoDisType = "";
    String quoDisAmt = "";
    String quoTax1 = "";
    String quoTaxV1 = "";
    /**
     * Added to the grand total only when the text is a plain decimal such as "500" or "-20.5"; any
     * other text counts as 0.
     */
    String transportCharges = "";
    String trash = "";
    String logbyUsername = "";
    String accountName = "";
    String accountNo = "";
    String bankName = "";
    String ifscCode = "";
    String micrCode = "";
    String branch = "";
    String bankDetails = "";
    /**
     * Packing and insurance percent and amount as server text. parseBillDetails sets each pair to
     * "0" when its percent is not above zero; calculateTotals reads the percents and uses
     * packAmount only to choose which pack percent applies.
     */
    String packPercent = "";
    String packAmount = "0";
    String insPercent = "";
    String insAmount = "0";
    /**
     * Results of the last calculateTotals run. calculateTotals zeroes them first, and generatePdf
     * reads and rounds them.
     */
    double taxPercent = 0.0;
    double discountPercent = 0.0;
    double subTotal = 0.0;
    double discountAmount = 0.0;
    double netTotal = 0.0;
    double taxAmount = 0.0;
    double packAmountValue = 0.0;
    double grandTotal = 0.0;
    double insAmountValue = 0.0;
    /**
     * dismissIcon and searchProgress are shared by both pickers; whichever dialog was built last
     * owns them.
     */
    ImageView dismissIcon;
    RecyclerView.LayoutManager callLogLayoutManager;
    Dialog callLogDialog;
    RecyclerView callLogRecycler;
    CallLogAdapter callLogAdapter;
    ImageButton callLogToggle;
    EditText callLogSearch;
    /**
     * Guard against overlapping call-log loads: "" means none is running or open, "Called" means
     * one is. The call-log buttons set it; it is cleared when the dialog closes, when the loaded
     * list is empty, or when a number is picked.
     */
    String callLogState = "";
    RecyclerView.LayoutManager contactLayoutManager;
    Dialog contactDialog;
    RecyclerView contactRecycler;
    ContactListAdapter contactAdapter;
    EditText contactSearch;
    ProgressBar searchProgress;
    /**
     * Set to "Called" when a contact load starts; cleared when the contact dialog closes or a
     * number is picked.
     */
    String contactState = "";
    /**
     * "normal" shares the thumbnails already held in memory; "hd" downloads full-size images
     * first.
     */
    String printMode = "normal";
    File pdfDir;
    InvoicePdf presenter;
    /**
     * Attachments for the image share intents, rebuilt whenever the image dialog opens or its
     * radios change.
     */
    ArrayList<Uri> imageUris = new ArrayList<>();
    /**
     * Order shown in the call-log dialog: "" for the order of the first load, "Called" for the
     * other reader's order.
     */
    String callLogToggleState = "";
    TextView alertText;
    LinearLayout defaultLayout;

    /**
     * Keeps the rate and amount columns together outside "price" mode: switching amount on or off
     * also sets rateFlag and the rate switch to match. In "price" mode only amountFlag follows the
     * switch, so the two columns can differ.
     */
    private void setAmountChecked(SwitchButton rate, SwitchButton amount, boolean isChecked) {
        if (isChecked) {
            if (modeName.equalsIgnoreCase("price")) {
                amountFlag = "1";
                return;
            } else {
                amountFlag = "1";
                rateFlag = "1";
                rate.setChecked(true);
                return;
            }
        }
        if (modeName.equalsIgnoreCase("price")) {
            amountFlag = "0";
        } else {
            amountFlag = "0";
            rateFlag = "0";
            rate.setChecked(false);
        }
    }

    /**
     * Single-flag setter: the checked state alone decides "1" or "0". The new value reaches the
     * PDF only when the sheet closes and computeTotals runs.
     */
    private void setGuaranteeFlag(SwitchButton gua, boolean isChecked) {
        if (isChecked) {
            guaranteeFlag = "1";
        } else {
            guaranteeFlag = "0";
        }
    }

    /**
     * Same pattern as setGuaranteeFlag, for taxNumericFlag.
     */
    private void setTaxNumericFlag(SwitchButton taxNumeral, boolean isChecked) {
        if (isChecked) {
            taxNumericFlag = "1";
        } else {
            taxNumericFlag = "0";
        }
    }

    /**
     * Adds one local contact in a single batch: a raw contact, then optional name and mobile rows.
     * The data rows point at the raw contact through withValueBackReference(..., 0), the result of
     * the first operation in the same batch, so the raw contact insert must stay first. A null
     * name or number just leaves that row out.
     */
    private void saveContact(String number, String name) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name make the raw contact a device-local one, not tied to any
        // sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        if (name != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        }
        if (number != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        // Any failure, including a missing permission, is printed and swallowed, so the caller
        // cannot tell whether the contact was added.
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for taxWordsFlag.
     */
    private void setTaxWordsFlag(SwitchButton taxWords, boolean isChecked) {
        if (isChecked) {
            taxWordsFlag = "1";
        } else {
            taxWordsFlag = "0";
        }
    }

    /**
     * Same pattern for gstFlag.
     */
    private void setGstFlag(SwitchButton gst, boolean isChecked) {
        if (isChecked) {
            gstFlag = "1";
        } else {
            gstFlag = "0";
        }
    }

    /**
     * Same pattern for dlDateFlag.
     */
    private void setDlDateFlag(SwitchButton dlDate, boolean isChecked) {
        if (isChecked) {
            dlDateFlag = "1";
        } else {
            dlDateFlag = "0";
        }
    }

    /**
     * Same pattern for orgFlag; together with bankFlag and customerFlag it decides which
     * InvoicePdf method generatePdf calls.
     */
    private void setOrgFlag(SwitchButton org, boolean isChecked) {
        if (isChecked) {
            orgFlag = "1";
        } else {
            orgFlag = "0";
        }
    }

    /**
     * Same pattern for bankFlag.
     */
    private void setBankFlag(SwitchButton bank, boolean isChecked) {
        if (isChecked) {
            bankFlag = "1";
        } else {
            bankFlag = "0";
        }
    }

    /**
     * Starts a plain background thread for processProducts, which downloads every thumbnail. No
     * reference to the thread is kept here; processProducts hands control back to the main thread
     * itself when it is done.
     */
    private void loadThumbnailsAsync(List<Product> products) {
        new Thread(() -> processProducts(products)).start();
    }

    /**
     * Same pattern for customerFlag.
     */
    private void setCustomerFlag(SwitchButton customer, boolean isChecked) {
        if (isChecked) {
            customerFlag = "1";
        } else {
            customerFlag = "0";
        }
    }

    /**
     * Same pattern for noteFlag.
     */
    private void setNoteFlag(SwitchButton note, boolean isChecked) {
        if (isChecked) {
            noteFlag = "1";
        } else {
            noteFlag = "0";
        }
    }

    /**
     * Same pattern for termsFlag.
     */
    private void setTermsFlag(SwitchButton terms1, boolean isChecked) {
        if (isChecked) {
            termsFlag = "1";
        } else {
            termsFlag = "0";
        }
    }

    /**
     * Runs for every way the sheet closes: the save button, back, or a tap outside, since the
     * sheet is cancelable. It recomputes the totals from the stored bill values, which ends in
     * generatePdf, so flag and order changes take effect only here.
     */
    private void onSettingsDismissed(DialogInterface dialog) {
        settingsSheet.dismiss();
        computeTotals(products, quoTax1, quoTaxV1, quoDisType, quoDisAmt);
    }

    /**
     * The save button only closes the sheet. The switch listeners have already stored the flags,
     * and onSettingsDismissed does the recompute.
     */
    private void dismissSettingsSheet(View v) {
        settingsSheet.dismiss();
    }

    /**
     * Runs on the main thread after the background load. An empty list clears callLogState so the
     * call-log button works again; otherwise the guard stays set until the dialog is dismissed or
     * a number is picked.
     */
    private void showCallLogResult(List callLog, ProgressDialog progressDialog, ImageButton phoneToggleBtn, EditText clientNo) {
        int size = callLog.size();
        progressDialog.dismiss();
        if (size == 0) {
            callLogState = "";
            Toast.makeText(VBill.this, "No Call History Available!", Toast.LENGTH_SHORT).show();
        } else {
            showCallLogDialog(callLog, phoneToggleBtn, clientNo);
        }
    }

    /**
     * Runs on the worker thread started by startCallLogLoad. With a SIM present it uses
     * getCallLogs, which starts from the provider's last row; without one it uses
     * getCallLogsReverse, which starts from the first row. toggleCallLogList later offers the
     * other order. Both readers return at most 20 entries.
     */
    private void loadCallLogInBackground(ProgressDialog progressDialog, ImageButton phoneToggleBtn, EditText clientNo) {

        TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        List callLog = (mTM.getSimState() != TelephonyManager.SIM_STATE_ABSENT)
                ? new ArrayList<>(getCallLogs(VBill.this))
                : new ArrayList<>(getCallLogsReverse(VBill.this));

        // The dialog must be built on the main thread, so the result is posted there.
        runOnUiThread(() -> showCallLogResult(callLog, progressDialog, phoneToggleBtn, clientNo));
    }

    /**
     * Main-thread counterpart of showCallLogResult for contacts: an empty list only shows a toast,
     * and a non-empty one opens the picker.
     */
    private void showContactResult(List contacts, ProgressDialog progressDialog, ImageButton cntSyncBtn, EditText clientNo) {
        int size = contacts.size();
        progressDialog.dismiss();
        if (size == 0) {
            callLogState = "";
            Toast.makeText(VBill.this, "No Contact Details Available!", Toast.LENGTH_SHORT).show();
        } else {
            showContactDialog(contacts, cntSyncBtn, clientNo);
        }
    }

    /**
     * Worker-thread step of startContactsLoad. getContacts runs one query for the contact list
     * plus three per listed contact, so it stays off the main thread, and the result is posted
     * back.
     */
    private void loadContactsInBackground(ProgressDialog progressDialog, ImageButton cntSyncBtn, EditText clientNo) {
        List contacts = new ArrayList<>(getContacts(VBill.this));

        runOnUiThread(() -> showContactResult(contacts, progressDialog, cntSyncBtn, clientNo));
    }

    /**
     * Copies one bill's fields from the server rows into the activity fields, then starts the
     * product request. Every row overwrites the same fields, so with several rows the last one
     * wins, and with none the fields keep the blanks loadBill set. A row missing any key throws
     * JSONException at that key: fields read before it keep their new values and the rest keep
     * their old ones. loadProducts runs in every case, so the chain continues even after a parse
     * failure.
     */
    private void parseBillDetails(String quoteId, JSONArray jsonArray) {

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject customer = jsonArray.getJSONObject(i);
                companyName = customer.getString("com_name");
                companyTaxNo = customer.getString("com_tax_no");

                companyAddress1 = customer.getString("com_add1");
                companyAddress2 = customer.getString("com_add2");

                companyMobile = customer.getString("com_mob_no");
                companyPhone = customer.getString("com_phn_no");

                companyEmail = customer.getString("com_email");
                companyWebsite = customer.getString("com_website");
                companyContactPerson = customer.getString("com_cont_person");

                clientName = customer.getString("cli_name");
                clientPhone = customer.getString("cli_phone_no");
                clientEmail = customer.getString("cli_email");
                clientAddress = customer.getString("cli_address");
                clientCity = customer.getString("cli_city");
                clientGymArea = customer.getString("cli_gym_area");
                // An empty name stays empty; any other name is stored in upper case before it
                // reaches InvoicePdf.
                if (clientName != null && !clientName.isEmpty()) {
                    clientName = clientName.toUpperCase();
                }

                // Commas are removed from numbers longer than one character, so "12345,67890"
                // becomes "1234567890".
                if (companyMobile.length() > 1) {
                    companyMobile = companyMobile.replaceAll(",", "");
                }
                if (companyPhone.length() > 1) {
                    companyPhone = companyPhone.replaceAll(",", "");
                }

                // The bill's id becomes the PI number used in the PDF and in the "#PI-" share
                // text.
                piNumber = customer.getString("id");
                // pi_suffix defaults to "1" and is replaced only when the server value is not the
                // text "null", which is what getString yields for a JSON null.
                piSuffix = "1";
                if (!customer.getString("pi_suffix").equals("null")) {
                    piSuffix = customer.getString("pi_suffix");
                }
                quoHeader = customer.getString("quo_header");
                quoDate = customer.getString("quo_date");
                quoDeliveryDate = customer.getString("quo_delivery_date");
                quoNote = customer.getString("quo_note");
                quoDisType = customer.getString("quo_dis_type");
                quoDisAmt = customer.getString("quo_dis_amt");
                transportCharges = customer.getString("transport_charges");
                quoTax1 = customer.getString("quo_tax_1");
                quoTaxV1 = customer.getString("quo_tax_v_1");

                packPercent = customer.getString("pack_persent_1");
                packAmount = customer.getString("pack_amount_1");
                // A pack percent that is zero, negative, blank or not a number, such as "0.0" or
                // "null", zeroes both pack fields; the insurance pair below follows the same rule.
                if (parseDoubleOrZero(packPercent) <= 0.0) {
                    packPercent = "0";
                    packAmount = "0";
                }
                insPercent = customer.getString("ins_percent");
                insAmount = customer.getString("ins_amt");
                if (parseDoubleOrZero(insPercent) <= 0.0) {
                    insPercent = "0";
                    insAmount = "0";
                }
                accountName = customer.getString("account_name");
                accountNo = customer.getString("account_no");
                bankName = customer.getString("bank_name");
                ifscCode = customer.getString("ifsc_code");
                micrCode = customer.getString("micr_code");
                branch = customer.getString("branch");
                trash = customer.getString("trash");
                logbyUsername = customer.getString("logby_username");
                // Built here as six labelled lines, one per bank field, each followed by a comma
                // except the branch line; it goes to InvoicePdf as one string.
                bankDetails = "Bank Name - " + bankName + ",\n" +
                        "A/C Name - " + accountName + ", \n" +
                        "A/C No. - " + accountNo + ",\n" +
                        "Ifsc Code - " + ifscCode + ", \n" +
                        "Micr Code - " + micrCode + ",\n" +
                        "Branch - " + branch;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Called once after the loop rather than per row, so one bill load starts exactly one
        // product request.
        loadProducts(quoteId);
    }

    /**
     * On failure the chain stops here: loadProducts is never called, so no totals or PDF follow
     * and defaultLayout stays visible as onCreate left it.
     */
    private static void onBillLoadError(VolleyError e) {
        // Load errors are ignored.
    }

    /**
     * Turns each product row into a Product with no image bytes yet. A row missing any key is
     * skipped whole, since the add comes last. The list then goes to loadThumbnailsAsync, the only
     * way processProducts and the totals are reached; an empty array still leads to a PDF with a
     * zero subtotal.
     */
    private void parseProducts(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject productRow = jsonArray.getJSONObject(i);
                Product product = new Product();
                product.setId(productRow.getString("quo_p_id"));
                product.setModel(productRow.getString("quo_p_model"));
                product.setCategory(productRow.getString("quo_p_code"));
                product.setThumbnail(productRow.getString("quo_p_image"));
                // Null marks "no thumbnail yet"; buildImageUris skips products whose bytes stay
                // null.
                product.setImageBytes(null);
                product.setCurrentDate(productRow.getString("dl_date"));
                product.setName(productRow.getString("quo_p_name"));
                product.setStock(productRow.getString("quo_p_quty"));
                product.setSellingPrice(productRow.getString("quo_p_sell_price"));
                product.setNote(productRow.getString("no_stock"));
                product.setSpecification(productRow.getString("specification"));
                product.setSpecification2(productRow.getString("specification2"));
                product.setSpecification3(productRow.getString("specification3"));
                product.setSpecification4(productRow.getString("specification4"));
                product.setSpecification5(productRow.getString("specification5"));
                product.setDescription(productRow.getString("description"));
                product.setDescription2(productRow.getString("description2"));
                product.setDescription3(productRow.getString("description3"));
                product.setDescription4(productRow.getString("description4"));
                product.setDescription5(productRow.getString("description5"));
                products.add(product);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loadThumbnailsAsync(products);
    }

    /**
     * As with the bill request, a failure here ends the chain before any PDF is made.
     */
    private static void onProductsLoadError(VolleyError e) {
        // Load errors are ignored.
    }

    /**
     * Reads the whole response body into memory and returns it as single-line Base64. Any failure,
     * from a malformed URL to a network error, yields "", which callers treat as "no image".
     */
    private static String downloadBase64(String urlStr) {
        try {
            URL url = new URL(urlStr);
            InputStream input = url.openConnection().getInputStream();
            byte[] data = IOUtils.toByteArray(input);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Blocking helper for worker threads: it runs downloadBase64 on a one-off executor and waits
     * on future.get, so the calling thread is held for the whole download. shutdown right after
     * submit lets the executor's thread end once the task finishes. An interrupt or execution
     * failure also returns "".
     */
    public static String downloadUrlData(final String urlStr) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<String> future = executorService.submit(() -> downloadBase64(urlStr));
        executorService.shutdown();
        try {
            return future.get();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs on a worker thread for the "hd" image mode. It fetches the full-size product images
     * rather than the thumbnails, writes each one to the Images folder and appends its URI to uris
     * (imageUris as this selection left it) on the main thread, so a later mode change that
     * replaces imageUris gets none of them. A product whose download fails gets no URI, so
     * imageUris can be shorter than products. The progress dialog is closed on the main thread
     * after the last product.
     */
    private void downloadProductImages(List<Product> products, ArrayList<Uri> uris, ProgressDialog progressDialog) {
        // Downloads run one after another in list order, each blocking this worker thread until it
        // ends.
        for (int i = 0; i < products.size(); i++) {
            Product pro = products.get(i);
            // The full-size image uses the same file name as the thumbnail, under the product
            // folder rather than the thumbnail folder that processProducts reads.
            String thumImg = "https://billing.example/uploads/product/" + pro.getThumbnail();
            String image = downloadUrlData(thumImg);
            // Only a non-empty result is decoded; a failed download writes no file and adds no
            // URI.
            if (image != null && !image.equals("null") && !image.equals("")) {
                // Base64.DEFAULT decodes the single-line text that downloadBase64 produces.
                byte[] img1 = Base64.decode(image, Base64.DEFAULT);
                saveImage(img1, pro.getModel(), pro.getId());
                // The name must match the one saveImage just used, so the URI points at the
                // written file: the model's digits, or the product id when the model has none.
                // Model "CF-2040 X" gives 2040.jpg; models "A12" and "B12" both give 12.jpg, and
                // the later one overwrites the earlier.
                String assetImageName = pro.getModel().replaceAll("[^0-9]", "");
                if (assetImageName.isEmpty()) {
                    assetImageName = pro.getId();
                }
                String nImg = getExternalFilesDir(null) + "/" + getString(R.string.app_name) + "/Images/" + assetImageName + ".jpg";
                File pImg1 = new File(nImg);
                Uri bmpUri1 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        ? FileProvider.getUriForFile(VBill.this, "com.talvaza.crestfitnessapp.vendor.fileProvider", pImg1)
                        : Uri.fromFile(pImg1);
                // uris is a plain ArrayList, so it is only changed on the main thread.
                runOnUiThread(() -> uris.add(bmpUri1));
            }
        }
        // Posted after the last add, so the main thread handles every queued URI before the wait
        // dialog closes.
        runOnUiThread(progressDialog::dismiss);
    }

    /**
     * Loads the font from assets on each call; onCreate hands this method to HeaderHelper.setup as
     * a callback.
     */
    private void applyAppFont(TextView textView) {
        Typeface appFont = Typeface.createFromAsset(VBill.this.getAssets(), "fonts/app_font.ttf");
        textView.setTypeface(appFont);
    }

    /**
     * The share-image button opens the image dialog.
     */
    private void onShareImageClick(View v) {
        showWhatsAppDefaultDialog();
    }

    /**
     * The export button opens the PDF share dialog.
     */
    private void onExportPdfClick(View v) {
        showWhatsAppSimpleDialog();
    }

    /**
     * Builds a fresh bottom sheet each time from the current flags and modeName. The switches are
     * set before any listener is attached, so opening the sheet changes no flag. After that, each
     * switch writes its flag at once, the mode radios write whole presets, and closing the sheet
     * in any way rebuilds the PDF through onSettingsDismissed.
     */
    @SuppressLint({"SetTextI18n", "NonConstantResourceId"})
    private void showSettingsSheet() {

        View sheetView = getLayoutInflater().inflate(R.layout.setting_dialog, null);
        LinearLayout lin_newclm = sheetView.findViewById(R.id.lin_column);
        LinearLayout lin_arrng = sheetView.findViewById(R.id.lin_arrange);
        RadioGroup rg_set = sheetView.findViewById(R.id.rg_settings);
        settingsRecycler = sheetView.findViewById(R.id.recycler_view);
        settingsRecycler.setHasFixedSize(true);
        settingsRecycler.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager1.setItemPrefetchEnabled(false);
        settingsRecycler.setLayoutManager(layoutManager1);
        // The adapter is given the products list itself rather than a copy, together with this
        // activity, which implements DragStarter and DragTracker.
        settingsAdapter = new DragMenuAdapter(this, products, this, this, "", null);

        DragTouchCallback mergeItemTouchHelper = new DragTouchCallback(settingsAdapter);
        // The touch helper is kept in itemTouchHelper so startDrag can begin a drag from the
        // adapter.
        itemTouchHelper = new ItemTouchHelper(mergeItemTouchHelper);
        itemTouchHelper.attachToRecyclerView(settingsRecycler);
        settingsRecycler.setAdapter(settingsAdapter);

        TextView disp_text_view = sheetView.findViewById(R.id.tv_mode);

        Button saveBtn = sheetView.findViewById(R.id.btn_subm);
        saveBtn.setOnClickListener(v -> dismissSettingsSheet(v));

        SwitchButton num_switch = sheetView.findViewById(R.id.num_details);
        SwitchButton mod_switch = sheetView.findViewById(R.id.mod_details);
        SwitchButton spec_switch = sheetView.findViewById(R.id.spec_details);
        SwitchButton desc_switch = sheetView.findViewById(R.id.desc_details);
        SwitchButton pic_switch = sheetView.findViewById(R.id.pic_details);
        SwitchButton qty_switch = sheetView.findViewById(R.id.qty_details);
        SwitchButton rate_switch = sheetView.findViewById(R.id.rate_details);
        SwitchButton amt_switch = sheetView.findViewById(R.id.amount_details);
        SwitchButton gua_switch = sheetView.findViewById(R.id.guarantee_details);
        SwitchButton tn_switch = sheetView.findViewById(R.id.tinumeric_details);
        SwitchButton tw_switch = sheetView.findViewById(R.id.tiwords_details);
        SwitchButton gst_switch = sheetView.findViewById(R.id.gstappl_details);
        SwitchButton dl_switch = sheetView.findViewById(R.id.dldate_details);
        SwitchButton org_switch = sheetView.findViewById(R.id.org_details);
        SwitchButton bank_switch = sheetView.findViewById(R.id.bank_details);
        SwitchButton cus_switch = sheetView.findViewById(R.id.cus_details);
        SwitchButton nte_switch = sheetView.findViewById(R.id.nte_details);
        SwitchButton TC_switch = sheetView.findViewById(R.id.tc_details);
        RadioButton def = sheetView.findViewById(R.id.rb_default);
        RadioButton plst = sheetView.findViewById(R.id.rb_plist);
        RadioButton rterl = sheetView.findViewById(R.id.rb_rcustomer);
        RadioButton wterl = sheetView.findViewById(R.id.rb_wcustomer);
        RadioButton lod_sheet = sheetView.findViewById(R.id.rb_loading);

        // Every switch starts enabled; the modeName switch below disables all but the note and
        // terms switches in any mode other than default.
        num_switch.setEnabled(true);
        mod_switch.setEnabled(true);
        spec_switch.setEnabled(true);
        desc_switch.setEnabled(true);
        pic_switch.setEnabled(true);
        qty_switch.setEnabled(true);
        rate_switch.setEnabled(true);
        amt_switch.setEnabled(true);
        gua_switch.setEnabled(true);
        tn_switch.setEnabled(true);
        tw_switch.setEnabled(true);
        gst_switch.setEnabled(true);
        dl_switch.setEnabled(true);
        org_switch.setEnabled(true);
        bank_switch.setEnabled(true);
        cus_switch.setEnabled(true);
        nte_switch.setEnabled(true);
        TC_switch.setEnabled(true);

        // Checked states mirror the stored flags. No listener is attached yet, so these calls
        // cannot change any flag or partner switch.
        num_switch.setChecked(numberFlag.equals("1"));
        mod_switch.setChecked(modFlag.equals("1"));
        desc_switch.setChecked(descFlag.equals("1"));
        spec_switch.setChecked(specFlag.equals("1"));
        pic_switch.setChecked(picFlag.equals("1"));
        qty_switch.setChecked(qtyFlag.equals("1"));
        rate_switch.setChecked(rateFlag.equals("1"));
        amt_switch.setChecked(amountFlag.equals("1"));
        gua_switch.setChecked(guaranteeFlag.equals("1"));
        tn_switch.setChecked(taxNumericFlag.equals("1"));
        tw_switch.setChecked(taxWordsFlag.equals("1"));
        gst_switch.setChecked(gstFlag.equals("1"));
        dl_switch.setChecked(dlDateFlag.equals("1"));
        org_switch.setChecked(orgFlag.equals("1"));
        bank_switch.setChecked(bankFlag.equals("1"));
        cus_switch.setChecked(customerFlag.equals("1"));
        nte_switch.setChecked(noteFlag.equals("1"));
        TC_switch.setChecked(termsFlag.equals("1"));

        // Radio button layout Code Started
        switch (modeName) {
            // There is no separate case for "default": that value and any unknown one fall into
            // this branch, which leaves all switches editable.
            default:
                disp_text_view.setText(def.getText().toString() + " Mode Selected");
                def.setChecked(true);
                plst.setChecked(false);
                rterl.setChecked(false);
                wterl.setChecked(false);
                lod_sheet.setChecked(false);
                num_switch.setEnabled(true);
                mod_switch.setEnabled(true);
                spec_switch.setEnabled(true);
                desc_switch.setEnabled(true);
                pic_switch.setEnabled(true);
                qty_switch.setEnabled(true);
                rate_switch.setEnabled(true);
                amt_switch.setEnabled(true);
                gua_switch.setEnabled(true);
                tn_switch.setEnabled(true);
                tw_switch.setEnabled(true);
                gst_switch.setEnabled(true);
                dl_switch.setEnabled(true);
                org_switch.setEnabled(true);
                bank_switch.setEnabled(true);
                cus_switch.setEnabled(true);
                break;
            // Each of the four named modes locks the sheet: its switches show the preset but
            // cannot be changed, and only the note and terms switches stay usable.
            case "price":
                disp_text_view.setText(plst.getText().toString() + " Mode Selected");
                def.setChecked(false);
                plst.setChecked(true);
                rterl.setChecked(false);
                wterl.setChecked(false);
                lod_sheet.setChecked(false);
                num_switch.setEnabled(false);
                mod_switch.setEnabled(false);
                spec_switch.setEnabled(false);
                desc_switch.setEnabled(false);
                pic_switch.setEnabled(false);
                qty_switch.setEnabled(false);
                rate_switch.setEnabled(false);
                amt_switch.setEnabled(false);
                gua_switch.setEnabled(false);
                tn_switch.setEnabled(false);
                tw_switch.setEnabled(false);
                gst_switch.setEnabled(false);
                dl_switch.setEnabled(false);
                org_switch.setEnabled(false);
                bank_switch.setEnabled(false);
                cus_switch.setEnabled(false);
                break;
            case "rcustomer":
                disp_text_view.setText(rterl.getText().toString() + " Mode Selected");
                def.setChecked(false);
                plst.setChecked(false);
                rterl.setChecked(true);
                wterl.setChecked(false);
                lod_sheet.setChecked(false);
                num_switch.setEnabled(false);
                mod_switch.setEnabled(false);
                spec_switch.setEnabled(false);
                desc_switch.setEnabled(false);
                pic_switch.setEnabled(false);
                qty_switch.setEnabled(false);
                rate_switch.setEnabled(false);
                amt_switch.setEnabled(false);
                gua_switch.setEnabled(false);
                tn_switch.setEnabled(false);
                tw_switch.setEnabled(false);
                gst_switch.setEnabled(false);
                dl_switch.setEnabled(false);
                org_switch.setEnabled(false);
                bank_switch.setEnabled(false);
                cus_switch.setEnabled(false);
                break;
            case "wcustomer":
                disp_text_view.setText(wterl.getText().toString() + " Mode Selected");
                def.setChecked(false);
                plst.setChecked(false);
                rterl.setChecked(false);
                wterl.setChecked(true);
                lod_sheet.setChecked(false);
                num_switch.setEnabled(false);
                mod_switch.setEnabled(false);
                spec_switch.setEnabled(false);
                desc_switch.setEnabled(false);
                pic_switch.setEnabled(false);
                qty_switch.setEnabled(false);
                rate_switch.setEnabled(false);
                amt_switch.setEnabled(false);
                gua_switch.setEnabled(false);
                tn_switch.setEnabled(false);
                tw_switch.setEnabled(false);
                gst_switch.setEnabled(false);
                dl_switch.setEnabled(false);
                org_switch.setEnabled(false);
                bank_switch.setEnabled(false);
                cus_switch.setEnabled(false);
                break;
            case "loading":
                disp_text_view.setText(lod_sheet.getText().toString() + " Mode Selected");
                def.setChecked(false);
                plst.setChecked(false);
                rterl.setChecked(false);
                wterl.setChecked(false);
                lod_sheet.setChecked(true);
                num_switch.setEnabled(false);
                mod_switch.setEnabled(false);
                spec_switch.setEnabled(false);
                desc_switch.setEnabled(false);
                pic_switch.setEnabled(false);
                qty_switch.setEnabled(false);
                rate_switch.setEnabled(false);
                amt_switch.setEnabled(false);
                gua_switch.setEnabled(false);
                tn_switch.setEnabled(false);
                tw_switch.setEnabled(false);
                gst_switch.setEnabled(false);
                dl_switch.setEnabled(false);
                org_switch.setEnabled(false);
                bank_switch.setEnabled(false);
                cus_switch.setEnabled(false);
                break;
        }

        SwitchButton finalRate_switch = rate_switch;
        SwitchButton finalAmt_switch = amt_switch;
        RadioButton finalRterl = rterl;
        RadioButton finalPlst = plst;
        TextView finalDisp_text_view = disp_text_view;
        RadioButton finalDef = def;
        LinearLayout finalLin_newclm = lin_newclm;
        LinearLayout finalLin_arrng = lin_arrng;
        SwitchButton finalGst_switch = gst_switch;
        SwitchButton finalQty_switch = qty_switch;
        SwitchButton finalPic_switch = pic_switch;
        SwitchButton finalDesc_switch = desc_switch;
        SwitchButton finalTn_switch = tn_switch;
        SwitchButton finalOrg_switch = org_switch;
        SwitchButton finalTw_switch = tw_switch;
        SwitchButton finalAmt_switch1 = finalAmt_switch;
        SwitchButton finalBank_switch = bank_switch;
        SwitchButton finalCus_switch = cus_switch;
        RadioButton finalWterl = wterl;
        RadioButton finalLod_sheet = lod_sheet;
        // The radios are wired only after the selection above was restored, so reopening the sheet
        // does not rerun a preset and overwrite the user's switch changes.
        rg_set.setOnCheckedChangeListener((group, checkedId) -> onModeChanged(finalDisp_text_view, finalDef, finalLin_newclm, finalLin_arrng, num_switch, mod_switch, spec_switch, finalDesc_switch, finalPic_switch, finalQty_switch, finalRate_switch, finalAmt_switch1, gua_switch, finalTn_switch, finalTw_switch, finalGst_switch, dl_switch, finalOrg_switch, finalBank_switch, finalCus_switch, finalPlst, finalRterl, finalWterl, finalLod_sheet, group, checkedId));
        // Radio button layout Code Ended
        // Switch Code Started
        num_switch.setOnCheckedChangeListener((view, isChecked) -> setNumberFlag(view, isChecked));
        mod_switch.setOnCheckedChangeListener((view, isChecked) -> setModFlag(view, isChecked));
        // Specification and description are exclusive: each listener receives the other switch so
        // that turning one on turns the other off.
        spec_switch.setOnCheckedChangeListener((view, isChecked) -> setSpecFlag(finalDesc_switch, view, isChecked));
        SwitchButton finalSpec_switch1 = spec_switch;
        desc_switch.setOnCheckedChangeListener((view, isChecked) -> setDescFlag(finalSpec_switch1, view, isChecked));
        pic_switch.setOnCheckedChangeListener((view, isChecked) -> setPicFlag(view, isChecked));
        qty_switch.setOnCheckedChangeListener((view, isChecked) -> setQtyFlag(view, isChecked));
        SwitchButton finalAmt_switch11 = amt_switch;
        // Rate and amount are linked both ways outside "price" mode; see setRateChecked and
        // setAmountChecked.
        rate_switch.setOnCheckedChangeListener((view, isChecked) -> setRateChecked(finalAmt_switch11, view, isChecked));
        SwitchButton finalRate_switch1 = rate_switch;
        amt_switch.setOnCheckedChangeListener((view, isChecked) -> setAmountChecked(finalRate_switch1, view, isChecked));
        gua_switch.setOnCheckedChangeListener((view, isChecked) -> setGuaranteeFlag(view, isChecked));
        tn_switch.setOnCheckedChangeListener((view, isChecked) -> setTaxNumericFlag(view, isChecked));
        tw_switch.setOnCheckedChangeListener((view, isChecked) -> setTaxWordsFlag(view, isChecked));
        gst_switch.setOnCheckedChangeListener((view, isChecked) -> setGstFlag(view, isChecked));
        dl_switch.setOnCheckedChangeListener((view, isChecked) -> setDlDateFlag(view, isChecked));
        org_switch.setOnCheckedChangeListener((view, isChecked) -> setOrgFlag(view, isChecked));
        bank_switch.setOnCheckedChangeListener((view, isChecked) -> setBankFlag(view, isChecked));
        cus_switch.setOnCheckedChangeListener((view, isChecked) -> setCustomerFlag(view, isChecked));
        nte_switch.setOnCheckedChangeListener((view, isChecked) -> setNoteFlag(view, isChecked));
        TC_switch.setOnCheckedChangeListener((view, isChecked) -> setTermsFlag(view, isChecked));
        // Switch Code Ended
        settingsSheet = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        settingsSheet.setContentView(sheetView);
        // Cancelable, so back and outside taps also close the sheet, and those still trigger the
        // recompute.
        settingsSheet.setCancelable(true);
        settingsSheet.show();
        // Set after show; this listener is the only path by which the sheet's changes become a new
        // PDF.
        settingsSheet.setOnDismissListener(d -> onSettingsDismissed(d));
    }

    /**
     * Switching back to "normal" rebuilds imageUris on the main thread from the thumbnails in
     * memory; files written for "hd" are overwritten wherever the names match.
     */
    private void selectNormalMode(RadioButton everyDayClient, RadioButton monthlyClient, View v) {
        everyDayClient.setChecked(true);
        monthlyClient.setChecked(false);
        printMode = "normal";
        imageUris = new ArrayList<>(buildImageUris());
    }

    /**
     * The wait dialog is cancelable. Cancelling it hides it but does not stop the worker thread,
     * and showCallLogResult still runs.
     */
    private void startCallLogLoad(ImageButton phoneToggleBtn, EditText clientNo) {
        ProgressDialog progressDialog = ProgressDialog.show(VBill.this, "", "Please Wait...", false, true);
        new Thread(() -> loadCallLogInBackground(progressDialog, phoneToggleBtn, clientNo)).start();
    }

    /**
     * Selecting "hd" empties imageUris and downloads full-size images in the background; a send
     * tapped before the downloads finish shares only the images added so far.
     */
    private void selectBookedMode(RadioButton everyDayClient, RadioButton monthlyClient, View v) {
        everyDayClient.setChecked(false);
        monthlyClient.setChecked(true);
        printMode = "hd";
        imageUris = new ArrayList<>();
        prepareImagesAndDownload(products);
    }

    /**
     * Same as startCallLogLoad, for the contact list.
     */
    private void startContactsLoad(ImageButton cntSyncBtn, EditText clientNo) {
        ProgressDialog progressDialog = ProgressDialog.show(VBill.this, "", "Please Wait...", false, true);
        new Thread(() -> loadContactsInBackground(progressDialog, cntSyncBtn, clientNo)).start();
    }

    /**
     * Call-log button of the image dialog. Without both call-log permissions it only asks for
     * them, so the user has to tap again after granting. With them, the guard stops a second load
     * while one is running or its dialog is open.
     */
    private void onCallLogClick(ImageButton phoneToggleBtn, EditText clientNo, View v) {
        if (hasCallLogPermission()) {
            if (callLogState.isEmpty()) {
                callLogState = "Called";
                startCallLogLoad(phoneToggleBtn, clientNo);
            }
        } else {
            requestCallLogPermission();
        }
    }

    /**
     * Looks the number up through PhoneLookup, which compares stored numbers as phone numbers
     * rather than as exact text, and reports whether any row came back.
     */
    private boolean contactExists(Context context, String number) {
        // number is the phone number
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Contacts counterpart of onCallLogClick; it sets contactState and starts a load on every tap.
     */
    private void onPhoneBookClick(ImageButton cntSyncBtn, EditText clientNo, View v) {
        if (hasContactPermission()) {
            contactState = "Called";
            startContactsLoad(cntSyncBtn, clientNo);
        } else {
            requestContactPermission();
        }
    }

    /**
     * Recomputes every total from scratch and then renders the PDF. All totals are reset first, so
     * repeated calls (one per settings dismissal) do not accumulate. The order matters: the
     * discount is taken from the line subtotal, packing and insurance from subTotal minus the
     * discount, and tax from that value after packing is added.
     */
    @SuppressLint("SetTextI18n")
    private void calculateTotals(List<Product> products, String taxType, String taxValue, String discountType, String discountPercentText, String discountAmountText) {
        // Everything is zeroed first, so the result depends only on the arguments and the stored
        // pack, insurance and transport fields.
        subTotal = 0.0;
        discountAmount = 0.0;
        netTotal = 0.0;
        taxAmount = 0.0;
        grandTotal = 0.0;
        taxPercent = 0.0;
        discountPercent = 0.0;

        // An empty percent text throws NumberFormatException, which leaves discountPercent at 0;
        // generatePdf passes this value to InvoicePdf.
        try {
            discountPercent = Double.parseDouble(discountPercentText);
        } catch (NumberFormatException e) {
        }
        // Parsed here for every tax type, so taxPercent holds the server value even when no tax is
        // applied.
        try {
            taxPercent = Double.parseDouble(taxValue);
        } catch (NumberFormatException e) {
        }
        // Line totals are price times quantity after removing every character except digits and
        // dots: "1,250.00" and "2 pcs" give 1250.00 × 2 = 2500. A product whose value is empty
        // after stripping adds 0; text that is still not a number, such as "1.2.3", throws
        // NumberFormatException out of this method.
        for (Product product : products) {
            double totPrice = 0.0;
            if (!product.getSellingPrice().replaceAll("[^.0-9]", "").isEmpty() && !product.getStock().replaceAll("[^.0-9]", "").isEmpty()) {
                totPrice = Double.parseDouble(product.getSellingPrice().replaceAll("[^.0-9]", "")) * Double.parseDouble(product.getStock().replaceAll("[^.0-9]", ""));
            }
            subTotal += totPrice;
        }
        // With "excluded", the discount is a percentage of subTotal: 10000 at 18 gives 1800.
        // discountPercentText here is text that computeTotals already parsed into a number, so
        // this parse succeeds.
        if (discountType.equals("excluded") && !discountPercentText.isEmpty()) {
            discountAmount = subTotal * Double.parseDouble(discountPercentText) / 100.0;
        }
        // With "included", discountAmountText is taken as an absolute amount. Unparseable text
        // leaves discountAmount at 0.
        if (discountType.equals("included") && !discountAmountText.isEmpty()) {
            try {
                discountAmount = Double.parseDouble(discountAmountText);
            } catch (NumberFormatException e) {
            }
        }
        // With a subtotal of 10000 and an 1800 discount, netTotal is 8200.
        netTotal = subTotal - discountAmount;
        // packAmount only chooses the percent: when it is a plain decimal such as "250",
        // packPercent is used, and otherwise 1 percent. With packPercent "2" and netTotal 8200,
        // packing is 164.
        double packPers = Double.parseDouble(packAmount.matches("-?\\d+(\\.\\d+)?") ? packPercent : "1");
        packAmountValue = netTotal * packPers / 100.0;
        // Insurance uses the value before packing: with insPercent "1.5" and netTotal 8200 it is
        // 123. insPercent is parsed without a guard; parseBillDetails leaves it as a positive
        // number or "0".
        insAmountValue = Double.parseDouble(insPercent) * netTotal / 100.0;
        // Packing is added after insurance is taken, so packing is taxed but not insured: 8200 +
        // 164 = 8364.
        netTotal = netTotal + packAmountValue;
        if (taxType.equals("excluded")) {
            try {
                taxPercent = Double.parseDouble(taxValue);
            } catch (NumberFormatException e) {
            }
            try {
                // "excluded" computes tax on netTotal without changing netTotal. For
                // example, 10 percent of 10000 is 1000.
                taxAmount = netTotal * taxPercent / 100.0;
            } catch (NumberFormatException e) {

            }
        } else if (taxType.equals("included")) {
            try {
                taxPercent = Double.parseDouble(taxValue);
                // "included" treats tax as already inside netTotal and splits it out.
                // With netTotal 11800 and 18, the share is 18 × 11800 / 118 = 1800, leaving
                // netTotal at 10000.
                taxAmount = taxPercent * netTotal / (100.0 + taxPercent);
                netTotal = netTotal - taxAmount;
            } catch (NumberFormatException e) {

            }
        } else {
            // Any other tax type applies no tax, and generatePdf then requests no PDF.
            taxAmount = 0;
        }

        // This runs after packing was computed, so it changes only the text generatePdf passes on
        // and what the next recompute reads.
        if (packPercent.isEmpty()) {
            packPercent = "1.0";
        }
        double tpt = 0.0;
        // Only plain decimals count: "500" and "-20.5" are added, while "1,000", ".5", "" or
        // "null" add 0.
        if (transportCharges.matches("-?\\d+(\\.\\d+)?")) {
            tpt = Double.parseDouble(transportCharges);
        }
        // Continuing the example with 18 percent "excluded" tax and transport "500": 8364 +
        // 1505.52 + 123 + 500 = 10492.52. Insurance and transport are outside the tax base.
        grandTotal = netTotal + taxAmount + insAmountValue + tpt;
        // The transport value is passed on as text, for example "500.0".
        generatePdf(String.valueOf(tpt));
    }

    /**
     * Runs 3000 ms after a send tap for a number other than the bill's client. It closes the wait
     * dialog first, then sends imageUris straight to the com.whatsapp app for that number. If the
     * app is missing, ActivityNotFoundException is caught and the share dialog stays open.
     */
    private void sendImagesToWhatsApp(ProgressDialog progressDialog, String clientNo, Dialog defaultImgMode) {
        progressDialog.dismiss();
        try {
            // Strips - + . ^ : and , from the number. "91" is added only when the typed text is
            // exactly 10 characters long. For example, "9876543210" becomes "919876543210" and
            // "+919876543210" becomes "919876543210", but "98765-43210" (11 characters) becomes
            // "9876543210" with no prefix. Spaces are kept; fillOneField removes them when a number
            // is picked.
            String toNo = clientNo.replaceAll("[-+.^:,]", "");
            if (clientNo.length() == 10) {
                toNo = "91" + toNo;
            }

            // The intent starts as ACTION_MAIN, but setAction below replaces that, so
            // ACTION_SEND_MULTIPLE is what is sent.
            Intent shareIntent = new Intent(Intent.ACTION_MAIN);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            // The "jid" extra, built from the cleaned digits, names the chat to open.
            shareIntent.putExtra("jid", toNo + "@s.whatsapp.net");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "#PI-" + piNumber);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setPackage("com.whatsapp");
            shareIntent.setType("image/jpeg");
            startActivity(shareIntent);
            // Inside the try, so the dialog closes only when the activity actually started.
            defaultImgMode.dismiss();
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Loads the file into pdfView from page 0, with this activity receiving page changes, load
     * completion and page errors.
     */
    private void showPdf(Uri uri) {
        currentPage = 0;
        fileName = getFileName(uri);
        pdfView.fromUri(uri)
                .defaultPage(currentPage)
                .onPageChange(VBill.this)
                .enableAnnotationRendering(true)
                .onLoad(VBill.this)
                .scrollHandle(new DefaultScrollHandle(VBill.this))
                .spacing(0)
                .onPageError(VBill.this)
                .load();
    }

    /**
     * Sends the current imageUris to the number typed in the image dialog; an empty field only
     * shows a toast. A number different from clientPhone is first saved as a contact named with
     * today's date when userId is "1", and the send then runs after 3000 ms behind a wait dialog.
     * The bill's own number is sent at once.
     */
    private void sendTextToWhatsApp(EditText clientNo, Dialog defaultImgMode, View v) {
        String no = clientNo.getText().toString();
        if (no.isEmpty()) {
            Toast.makeText(VBill.this, "Number is empty", Toast.LENGTH_SHORT).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            // Exact text comparison: "+911234567890" does not equal "1234567890", so it counts as
            // a new number.
            if (!no.equals(clientPhone)) {
                if (userId.equalsIgnoreCase("1")) {
                    saveToContacts(no, todayDate());
                }
                // A plain wait dialog, which sendImagesToWhatsApp dismisses when the delay ends.
                final ProgressDialog progressDialog = new ProgressDialog(VBill.this);
                progressDialog.setMessage("Please Wait...");
                progressDialog.show();
                // new Handler() binds to the looper of the thread it is created on, here the main
                // thread, so sendImagesToWhatsApp runs on the main thread.
                new Handler().postDelayed(() -> {
                    sendImagesToWhatsApp(progressDialog, no, defaultImgMode);
                }, 3000);
            } else {
                try {
                    String toNo = no.replaceAll("[-+.^:,]", "");
                    // Same number handling as sendImagesToWhatsApp: whether the prefix is added
                    // depends on the length of the text as typed.
                    if (no.length() == 10) {
                        toNo = "91" + toNo;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_MAIN);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    shareIntent.putExtra("jid", toNo + "@s.whatsapp.net");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "#PI-" + piNumber);
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setPackage("com.whatsapp");
                    shareIntent.setType("image/jpeg");
                    startActivity(shareIntent);
                    defaultImgMode.dismiss();
                } catch (ActivityNotFoundException e) {

                }
            }
        }
    }

    /**
     * Clears the displayed company, client and header fields and requests the bill rows for billID
     * within orgId. Volley calls the response listener on the main thread, which continues the
     * chain in parseBillDetails. Discount, tax, pack, insurance and bank fields are not cleared
     * here; parseBillDetails overwrites them.
     */
    private void loadBill(String billID) {
        companyName = "";
        companyTaxNo = "";
        companyAddress1 = "";
        companyAddress2 = "";
        companyMobile = "";
        companyPhone = "";
        companyEmail = "";
        companyWebsite = "";
        companyContactPerson = "";
        clientName = "";
        clientPhone = "";
        clientEmail = "";
        clientAddress = "";
        clientGymArea = "";
        quoHeader = "";
        quoDate = "";
        quoDeliveryDate = "";
        piNumber = "";
        quoNote = "";
        // Both ids are appended to the query string as they are, without URL encoding.
        Request<JSONArray> req = new JsonArrayRequest("https://billing.example/api_v2/manage_bill.php?id=" + billID + "&org_id=" + orgId, response -> {
            parseBillDetails(billID, response);
        }, error -> {
            onBillLoadError(error);
        });

        req.setRetryPolicy(new RetryPolicy() {
            // Rethrowing ends the request at its first failure: Volley makes no second attempt and
            // calls the error listener.
            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }

            @Override
            public int getCurrentTimeout() {
                // Each attempt may wait up to 50000 ms for a response.
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                // retry() above never reads this count, so no retry happens whatever it returns.
                return 50000;
            }
        });
        // Each request gets its own new queue rather than a shared one.
        Volley.newRequestQueue(this).add(req);
    }

    /**
     * Shares imageUris through the system chooser, with "#PI-" and the bill id as text and no
     * target number. The dialog closes only when the chooser started; ActivityNotFoundException
     * leaves it open.
     */
    private void shareImages(Dialog defaultImgMode, View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        try {
            Intent shareIntent = new Intent(Intent.ACTION_MAIN);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "#PI-" + piNumber);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("image/jpeg");
            // createChooser shows the app picker every time instead of using a default app.
            startActivity(Intent.createChooser(shareIntent, "Share File"));
            defaultImgMode.dismiss();
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Replaces products with an empty list before the request, so the rows of an earlier load are
     * dropped, and parseProducts adds to this new list.
     */
    private void loadProducts(String quoteId) {

        products = new ArrayList<>();
        Request<JSONArray> req = new JsonArrayRequest("https://billing.example/api_v2/bill_product.php?quo_id=" + quoteId + "&org_id=" + orgId, response -> parseProducts(response), error -> onProductsLoadError(error));
        req.setRetryPolicy(new RetryPolicy() {
            // Same policy as in loadBill: no retry, and up to 50000 ms per attempt.
            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }

            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        Volley.newRequestQueue(this).add(req);
    }

    /**
     * Close icon of the image dialog: nothing is sent.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * PDF-dialog copy of onCallLogClick, with the same permission check and load guard.
     */
    private void onCallLogShareClick(ImageButton phoneToggleBtn, EditText clientNo, View v) {
        if (hasCallLogPermission()) {
            if (callLogState.isEmpty()) {
                callLogState = "Called";
                startCallLogLoad(phoneToggleBtn, clientNo);
            }
        } else {
            requestCallLogPermission();
        }
    }

    /**
     * PDF-dialog copy of onPhoneBookClick.
     */
    private void onPhoneBookShareClick(ImageButton cntSyncBtn, EditText clientNo, View v) {
        if (hasContactPermission()) {
            contactState = "Called";
            startContactsLoad(cntSyncBtn, clientNo);
        } else {
            requestContactPermission();
        }
    }

    /**
     * Delayed half of sendPdfToWhatsApp, run 3000 ms after the tap on the main thread. It shares
     * pdfFile as a single application/pdf stream straight to the com.whatsapp app for the typed
     * number. The dialog closes even when the app is missing, because dismiss sits after the try.
     */
    private void sendPdfToWhatsAppLater(ProgressDialog progressDialog, String clientNo, Dialog defaultPdfMode) {
        progressDialog.dismiss();
        try {

            Uri pdfbmpUri;
            // From N on the file goes out as a content URI, and FLAG_GRANT_READ_URI_PERMISSION
            // below lets the receiving app read it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfbmpUri = FileProvider.getUriForFile(VBill.this,
                        "com.talvaza.crestfitnessapp.vendor.fileProvider",
                        pdfFile);
            } else {
                pdfbmpUri = Uri.fromFile(pdfFile);
            }
            // As in sendImagesToWhatsApp, "1234567890" becomes "911234567890", while longer typed
            // text gets no prefix.
            String toNo = clientNo.replaceAll("[-+.^:,]", "");
            if (clientNo.length() == 10) {
                toNo = "91" + toNo;
            }
            Intent shareIntent = new Intent(Intent.ACTION_MAIN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setFlags replaces any flags already on the intent; this is the only flag set.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, pdfbmpUri);
            shareIntent.putExtra("jid", toNo + "@s.whatsapp.net");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage("com.whatsapp");
            shareIntent.setType("application/pdf");
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {

        }
        defaultPdfMode.dismiss();
    }

    /**
     * PDF counterpart of sendTextToWhatsApp, with the same empty check, StrictMode change, contact
     * save for a new number and 3000 ms delay, but it shares pdfFile, which onPdfCreated must have
     * set.
     */
    private void sendPdfToWhatsApp(EditText clientNo, Dialog defaultPdfMode, View v) {
        String no = clientNo.getText().toString();
        if (no.isEmpty()) {
            Toast.makeText(VBill.this, "Number is empty", Toast.LENGTH_SHORT).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An empty VmPolicy turns off every VM-level StrictMode check for the whole process,
            // not only for this share.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            if (!no.equals(clientPhone)) {
                if (userId.equalsIgnoreCase("1")) {
                    saveToContacts(no, todayDate());
                }
                final ProgressDialog progressDialog = new ProgressDialog(VBill.this);
                progressDialog.setMessage("Please Wait...");
                progressDialog.show();
                new Handler().postDelayed(() -> {
                    sendPdfToWhatsAppLater(progressDialog, no, defaultPdfMode);
                }, 3000);
            } else {
                try {
                    Uri pdfUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        pdfUri = FileProvider.getUriForFile(VBill.this,
                                "com.talvaza.crestfitnessapp.vendor.fileProvider",
                                pdfFile);
                    } else {
                        pdfUri = Uri.fromFile(pdfFile);
                    }
                    String toNo = no.replaceAll("[-+.^:,]", "");
                    if (no.length() == 10) {
                        toNo = "91" + toNo;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_MAIN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                    shareIntent.putExtra("jid", toNo + "@s.whatsapp.net");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.whatsapp");
                    shareIntent.setType("application/pdf");
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {

                }
                // As in the delayed path, the dialog closes whether or not the app was found.
                defaultPdfMode.dismiss();
            }
        }
    }

    private void sharePdf(Dialog defaultPdfMode, View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        try {
            String fls = pdfFile.getPath();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            Uri bmpUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                bmpUri = FileProvider.getUriForFile(VBill.this,
                        "com.talvaza.crestfitnessapp.vendor.fileProvider",
                        pdfFile);
            } else {
                bmpUri = Uri.parse("file://" + fls);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            startActivity(Intent.createChooser(shareIntent, "Share File"));
        } catch (ActivityNotFoundException e) {

        }
        defaultPdfMode.dismiss();
    }

    /**
     * Used as the contact name when a new number is saved from a share dialog. The pattern gives
     * the day, the three-letter month name and the four-digit year joined by hyphens, in the
     * device's default locale and time zone.
     */
    private String todayDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        Date date = new Date();
        return formatter.format(date);
    }

    /**
     * Close icon of the PDF dialog: nothing is sent.
     */
    private static void dismissAndClose(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Switches the open call-log dialog between its two row orders. The first tap uses the reader
     * opposite to the one the initial load used, and the next tap goes back. The provider is
     * queried again on the main thread each time, and a new adapter replaces the old one.
     */
    private void toggleCallLogList(EditText clientNo, View v) {
        if (callLogToggleState.isEmpty()) {
            callLogToggleState = "Called";
            callLogToggle.setImageResource(R.drawable.ic_arrow_up);
            TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            List callLog = (mTM.getSimState() != TelephonyManager.SIM_STATE_ABSENT)
                    ? new ArrayList<>(getCallLogsReverse(VBill.this))
                    : new ArrayList<>(getCallLogs(VBill.this));

            // callLogAdapter is reassigned, and the search watcher reads this field when text
            // changes, so filtering applies to the new list.
            callLogAdapter = new CallLogAdapter(callLog, VBill.this, clientNo);
        } else {
            callLogToggleState = "";
            callLogToggle.setImageResource(R.drawable.ic_arrow_down);
            TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            List callLog = (mTM.getSimState() != TelephonyManager.SIM_STATE_ABSENT)
                    ? new ArrayList<>(getCallLogs(VBill.this))
                    : new ArrayList<>(getCallLogsReverse(VBill.this));

            callLogAdapter = new CallLogAdapter(callLog, VBill.this, clientNo);
        }
        callLogRecycler.setAdapter(callLogAdapter);
    }

    /**
     * Prepares the folders for "hd" images and starts downloadProductImages on a worker thread
     * behind a wait dialog that the worker closes.
     */
    private void prepareImagesAndDownload(List<Product> products) {
        imageUris = new ArrayList<>();
        String imgPath1 = getExternalFilesDir(null) + "/" + getString(R.string.app_name) + "/Images";
        File imgFile1 = new File(imgPath1);
        // File.delete removes a directory only when it is empty, so when earlier images exist this
        // fails silently and they stay until a file of the same name replaces them.
        imgFile1.delete();
        String billDirPath = getExternalFilesDir("") + "/" + getString(R.string.app_name) + "/Quotation Bill/";
        File pdfDir1 = new File(billDirPath);
        // The Quotation Bill folder is created here as well, so it exists before any file is
        // written.
        if (!pdfDir1.isDirectory()) {
            pdfDir1.mkdirs();
        }
        String imgPath = getExternalFilesDir(null) + "/" + getString(R.string.app_name) + "/Images";
        File imgFile = new File(imgPath);
        // saveImage needs the Images folder to exist; otherwise FileOutputStream throws
        // FileNotFoundException and that image is skipped.
        if (!imgFile.isDirectory()) {
            imgFile.mkdirs();
        }
        final ProgressDialog progressDialog = new ProgressDialog(VBill.this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        ArrayList<Uri> uris = imageUris;
        new Thread(() -> downloadProductImages(products, uris, progressDialog)).start();
    }

    /**
     * Clearing the guard lets the call-log button start a new load.
     */
    private void onCallLogDismissed(DialogInterface dialog) {
        callLogDialog.dismiss();
        callLogState = "";
    }

    /**
     * True only when both read and write call-log permissions are granted; the buttons then load,
     * and otherwise they request both.
     */
    private boolean hasCallLogPermission() {
        String[] perms = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
        return ContextCompat.checkSelfPermission(VBill.this, perms[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(VBill.this, perms[1]) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The cross icon empties the contact search box.
     */
    private void clearContactSearch(View v) {
        contactSearch.setText("");
    }

    /**
     * Both contact permissions are required; saveContact writes and contactExists reads through
     * the same provider.
     */
    private boolean hasContactPermission() {
        String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        return ContextCompat.checkSelfPermission(VBill.this, perms[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(VBill.this, perms[1]) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clears contactState when the contact picker closes.
     */
    private void onContactDismissed(DialogInterface dialog) {
        contactDialog.dismiss();
        contactState = "";
    }

    /**
     * Applies a mode radio's preset. Each named mode writes modeName and sixteen flags, enables
     * every switch, sets the switches from the flags, disables them again except in default, and
     * then writes the flags once more. The arrange radio only swaps the column panel for the
     * reorder panel and keeps the current mode and flags. noteFlag and termsFlag belong to no
     * preset.
     */
    private void onModeChanged(TextView disp_text_view, RadioButton def, LinearLayout lin_newclm, LinearLayout lin_arrng, SwitchButton num_switch, SwitchButton mod_switch, SwitchButton spec_switch, SwitchButton desc_switch, SwitchButton pic_switch, SwitchButton qty_switch, SwitchButton rate_switch, SwitchButton amt_switch, SwitchButton gua_switch, SwitchButton tn_switch, SwitchButton tw_switch, SwitchButton gst_switch, SwitchButton dl_switch, SwitchButton org_switch, SwitchButton bank_switch, SwitchButton cus_switch, RadioButton plst, RadioButton rterl, RadioButton wterl, RadioButton lod_sheet, RadioGroup rg_set, int checkedId) {
        if (checkedId == R.id.rb_default) {
            disp_text_view.setText(def.getText().toString() + " Mode Selected");
            modeName = "default";
            numberFlag = "1";
            modFlag = "0";
            specFlag = "0";
            descFlag = "0";
            picFlag = "1";
            qtyFlag = "1";
            rateFlag = "1";
            amountFlag = "1";
            guaranteeFlag = "0";
            taxNumericFlag = "1";
            taxWordsFlag = "1";
            gstFlag = "0";
            dlDateFlag = "1";
            orgFlag = "1";
            bankFlag = "1";
            customerFlag = "1";
            // Choosing a mode brings the column panel back in case the arrange radio had hidden
            // it.
            lin_newclm.setVisibility(View.VISIBLE);
            lin_arrng.setVisibility(View.GONE);

            num_switch.setEnabled(true);
            mod_switch.setEnabled(true);
            spec_switch.setEnabled(true);
            desc_switch.setEnabled(true);
            pic_switch.setEnabled(true);
            qty_switch.setEnabled(true);
            rate_switch.setEnabled(true);
            amt_switch.setEnabled(true);
            gua_switch.setEnabled(true);
            tw_switch.setEnabled(true);
            tn_switch.setEnabled(true);
            gst_switch.setEnabled(true);
            dl_switch.setEnabled(true);
            org_switch.setEnabled(true);
            bank_switch.setEnabled(true);
            cus_switch.setEnabled(true);

            num_switch.setChecked(
                    numberFlag.equals("1")
            );
            mod_switch.setChecked(
                    modFlag.equals("1")
            );
            desc_switch.setChecked(
                    descFlag.equals("1")
            );
            spec_switch.setChecked(
                    specFlag.equals("1")
            );
            pic_switch.setChecked(
                    picFlag.equals("1")
            );
            qty_switch.setChecked(
                    qtyFlag.equals("1")
            );
            rate_switch.setChecked(rateFlag.equals("1"));
            amt_switch.setChecked(amountFlag.equals("1")
            );
            gua_switch.setChecked(guaranteeFlag.equals("1"));
            tw_switch.setChecked(taxWordsFlag.equals("1")
            );
            tn_switch.setChecked(
                    taxNumericFlag.equals("1")
            );
            gst_switch.setChecked(
                    gstFlag.equals("1")
            );
            dl_switch.setChecked(dlDateFlag.equals("1"));
            org_switch.setChecked(orgFlag.equals("1"));
            bank_switch.setChecked(
                    bankFlag.equals("1")
            );
            cus_switch.setChecked(
                    customerFlag.equals("1")
            );
            // Sets the preset again after the switches were updated above. Each setChecked fires
            // that switch's listener, and setSpecFlag, setDescFlag, setRateChecked and
            // setAmountChecked also change a partner flag. This block puts back the exact
            // preset whatever those listeners wrote, so it must stay in step with the assignments
            // at the top of this branch.
            numberFlag = "1";
            modFlag = "0";
            specFlag = "0";
            descFlag = "0";
            picFlag = "1";
            qtyFlag = "1";
            rateFlag = "1";
            amountFlag = "1";
            guaranteeFlag = "0";
            taxWordsFlag = "1";
            taxNumericFlag = "1";
            gstFlag = "0";
            dlDateFlag = "1";
            orgFlag = "1";
            bankFlag = "1";
            customerFlag = "1";
        }
        // modeName becomes "price" before the switches change, so the rate and amount listeners
        // already act in price mode and do not pull each other along; the preset can then show
        // rates (rateFlag "1") with no amount column (amountFlag "0").
        if (checkedId == R.id.rb_plist) {
            disp_text_view.setText(plst.getText().toString() + " Mode Selected");
            modeName = "price";
            numberFlag = "1";
            modFlag = "1";
            specFlag = "1";
            descFlag = "0";
            picFlag = "1";
            qtyFlag = "0";
            rateFlag = "1";
            amountFlag = "0";
            guaranteeFlag = "1";
            taxNumericFlag = "0";
            taxWordsFlag = "0";
            gstFlag = "1";
            dlDateFlag = "0";
            orgFlag = "1";
            bankFlag = "1";
            customerFlag = "0";

            // The switches are enabled before setChecked and disabled after it, so they end up
            // showing the preset while locked.
            num_switch.setEnabled(true);
            mod_switch.setEnabled(true);
            spec_switch.setEnabled(true);
            desc_switch.setEnabled(true);
            pic_switch.setEnabled(true);
            qty_switch.setEnabled(true);
            rate_switch.setEnabled(true);
            amt_switch.setEnabled(true);
            gua_switch.setEnabled(true);
            tn_switch.setEnabled(true);
            tw_switch.setEnabled(true);
            gst_switch.setEnabled(true);
            dl_switch.setEnabled(true);
            org_switch.setEnabled(true);
            bank_switch.setEnabled(true);
            cus_switch.setEnabled(true);

            lin_newclm.setVisibility(View.VISIBLE);
            lin_arrng.setVisibility(View.GONE);
            num_switch.setChecked(numberFlag.equals("1"));
            mod_switch.setChecked(modFlag.equals("1"));
            desc_switch.setChecked(descFlag.equals("1"));
            spec_switch.setChecked(specFlag.equals("1"));
            pic_switch.setChecked(picFlag.equals("1"));
            qty_switch.setChecked(qtyFlag.equals("1"));
            rate_switch.setChecked(rateFlag.equals("1"));
            amt_switch.setChecked(amountFlag.equals("1"));
            gua_switch.setChecked(guaranteeFlag.equals("1"));
            tn_switch.setChecked(taxNumericFlag.equals("1"));
            tw_switch.setChecked(taxWordsFlag.equals("1"));
            gst_switch.setChecked(gstFlag.equals("1"));
            dl_switch.setChecked(dlDateFlag.equals("1"));
            org_switch.setChecked(orgFlag.equals("1"));
            bank_switch.setChecked(bankFlag.equals("1"));
            cus_switch.setChecked(customerFlag.equals("1"));

            num_switch.setEnabled(false);
            mod_switch.setEnabled(false);
            spec_switch.setEnabled(false);
            desc_switch.setEnabled(false);
            pic_switch.setEnabled(false);
            qty_switch.setEnabled(false);
            rate_switch.setEnabled(false);
            amt_switch.setEnabled(false);
            gua_switch.setEnabled(false);
            tn_switch.setEnabled(false);
            tw_switch.setEnabled(false);
            gst_switch.setEnabled(false);
            dl_switch.setEnabled(false);
            org_switch.setEnabled(false);
            bank_switch.setEnabled(false);
            cus_switch.setEnabled(false);
            // As in the default branch, the preset is written again after the switch listeners
            // have run, and it must stay in step with the assignments at the top of this branch.
            numberFlag = "1";
            modFlag = "1";
            specFlag = "1";
            descFlag = "0";
            picFlag = "1";
            qtyFlag = "0";
            rateFlag = "1";
            amountFlag = "0";
            guaranteeFlag = "1";
            taxWordsFlag = "0";
            taxNumericFlag = "0";
            gstFlag = "1";
            dlDateFlag = "0";
            orgFlag = "1";
            bankFlag = "1";
            customerFlag = "0";
        }
        // modeName changes before the switches, so the linked listeners follow the new mode's
        // rules; here rate and amount turn off together.
        if (checkedId == R.id.rb_rcustomer) {
            disp_text_view.setText(rterl.getText().toString() + " Mode Selected");
            modeName = "rcustomer";
            numberFlag = "0";
            modFlag = "0";
            specFlag = "0";
            descFlag = "0";
            picFlag = "1";
            qtyFlag = "1";
            rateFlag = "0";
            amountFlag = "0";
            guaranteeFlag = "0";
            taxNumericFlag = "1";
            taxWordsFlag = "1";
            gstFlag = "0";
            dlDateFlag = "0";
            orgFlag = "1";
            bankFlag = "1";
            customerFlag = "1";

            num_switch.setEnabled(true);
            mod_switch.setEnabled(true);
            spec_switch.setEnabled(true);
            desc_switch.setEnabled(true);
            pic_switch.setEnabled(true);
            qty_switch.setEnabled(true);
            rate_switch.setEnabled(true);
            amt_switch.setEnabled(true);
            gua_switch.setEnabled(true);
            tn_switch.setEnabled(true);
            tw_switch.setEnabled(true);
            gst_switch.setEnabled(true);
            dl_switch.setEnabled(true);
            org_switch.setEnabled(true);
            bank_switch.setEnabled(true);
            cus_switch.setEnabled(true);

            lin_newclm.setVisibility(View.VISIBLE);
            lin_arrng.setVisibility(View.GONE);
            num_switch.setChecked(numberFlag.equals("1"));
            mod_switch.setChecked(modFlag.equals("1"));
            desc_switch.setChecked(descFlag.equals("1"));
            spec_switch.setChecked(specFlag.equals("1"));
            pic_switch.setChecked(picFlag.equals("1"));
            qty_switch.setChecked(qtyFlag.equals("1"));
            rate_switch.setChecked(rateFlag.equals("1"));
            amt_switch.setChecked(amountFlag.equals("1"));
            gua_switch.setChecked(guaranteeFlag.equals("1"));
            tn_switch.setChecked(taxNumericFlag.equals("1"));
            tw_switch.setChecked(taxWordsFlag.equals("1"));
            gst_switch.setChecked(gstFlag.equals("1"));
            dl_switch.setChecked(dlDateFlag.equals("1"));
            org_switch.setChecked(orgFlag.equals("1"));
            bank_switch.setChecked(bankFlag.equals("1"));
            cus_switch.setChecked(customerFlag.equals("1"));

            num_switch.setEnabled(false);
            mod_switch.setEnabled(false);
            spec_switch.setEnabled(false);
            desc_switch.setEnabled(false);
            pic_switch.setEnabled(false);
            qty_switch.setEnabled(false);
            rate_switch.setEnabled(false);
            amt_switch.setEnabled(false);
            gua_switch.setEnabled(false);
            tn_switch.setEnabled(false);
            tw_switch.setEnabled(false);
            gst_switch.setEnabled(false);
            dl_switch.setEnabled(false);
            org_switch.setEnabled(false);
            bank_switch.setEnabled(false);
            cus_switch.setEnabled(false);
            numberFlag = "0";
            modFlag = "0";
            specFlag = "0";
            descFlag = "0";
            picFlag = "1";
            qtyFlag = "1";
            rateFlag = "0";
            amountFlag = "0";
            guaranteeFlag = "0";
            taxWordsFlag = "1";
            taxNumericFlag = "1";
            gstFlag = "0";
            dlDateFlag = "0";
            orgFlag = "1";
            bankFlag = "1";
            customerFlag = "1";
        }
        // Same steps as the other named modes; only the preset values differ.
        if (checkedId == R.id.rb_wcustomer) {
            disp_text_view.setText(wterl.getText().toString() + " Mode Selected");
            modeName = "wcustomer";
            numberFlag = "1";
            modFlag = "1";
            specFlag = "0";
            descFlag = "0";
            picFlag = "1";
            qtyFlag = "1";
            rateFlag = "1";
            amountFlag = "1";
            guaranteeFlag = "1";
            taxNumericFlag = "1";
            taxWordsFlag = "1";
            gstFlag = "0";
            dlDateFlag = "0";
            orgFlag = "1";
            bankFlag = "1";
            customerFlag = "1";
            num_switch.setEnabled(true);
            mod_switch.setEnabled(true);
            spec_switch.setEnabled(true);
            desc_switch.setEnabled(true);
            pic_switch.setEnabled(true);
            qty_switch.setEnabled(true);
            rate_switch.setEnabled(true);
            amt_switch.setEnabled(true);
            gua_switch.setEnabled(true);
            tn_switch.setEnabled(true);
            tw_switch.setEnabled(true);
            gst_switch.setEnabled(true);
            dl_switch.setEnabled(true);
            org_switch.setEnabled(true);
            bank_switch.setEnabled(true);
            cus_switch.setEnabled(true);
            lin_newclm.setVisibility(View.VISIBLE);
            lin_arrng.setVisibility(View.GONE);
            num_switch.setChecked(numberFlag.equals("1"));
            mod_switch.setChecked(modFlag.equals("1"));
            desc_switch.setChecked(descFlag.equals("1"));
            spec_switch.setChecked(specFlag.equals("1"));
            pic_switch.setChecked(picFlag.equals("1"));
            qty_switch.setChecked(qtyFlag.equals("1"));
            rate_switch.setChecked(rateFlag.equals("1"));
            amt_switch.setChecked(amountFlag.equals("1"));
            gua_switch.setChecked(guaranteeFlag.equals("1"));
            tn_switch.setChecked(taxNumericFlag.equals("1"));
            tw_switch.setChecked(taxWordsFlag.equals("1"));
            gst_switch.setChecked(gstFlag.equals("1"));
            dl_switch.setChecked(dlDateFlag.equals("1"));
            org_switch.setChecked(orgFlag.equals("1"));
            bank_switch.setChecked(bankFlag.equals("1"));
            cus_switch.setChecked(customerFlag.equals("1"));

            num_switch.setEnabled(false);
            mod_switch.setEnabled(false);
            spec_switch.setEnabled(false);
            desc_switch.setEnabled(false);
            pic_switch.setEnabled(false);
            qty_switch.setEnabled(false);
            rate_switch.setEnabled(false);
            amt_switch.setEnabled(false);
            gua_switch.setEnabled(false);
            tn_switch.setEnabled(false);
            tw_switch.setEnabled(false);
            gst_switch.setEnabled(false);
            dl_switch.setEnabled(false);
            org_switch.setEnabled(false);
            bank_switch.setEnabled(false);
            cus_switch.setEnabled(false);
            numberFlag = "1";
            modFlag = "1";
            specFlag = "0";
            descFlag = "0";
            picFlag = "1";
            qtyFlag = "1";
            rateFlag = "1";
            amountFlag = "1";
            guaranteeFlag = "1";
            taxWordsFlag = "1";
            taxNumericFlag = "1";
            gstFlag = "0";
            dlDateFlag = "0";
            orgFlag = "1";
            bankFlag = "1";
            customerFlag = "1";
        }
        // This preset turns description on and specification off, and turns organisation, bank and
        // customer off, so generatePdf takes the createPdfWithContact path.
        if (checkedId == R.id.rb_loading) {
            disp_text_view.setText(lod_sheet.getText().toString() + " Mode Selected");
            modeName = "loading";
            numberFlag = "1";
            modFlag = "1";
            specFlag = "0";
            descFlag = "1";
            picFlag = "1";
            qtyFlag = "1";
            rateFlag = "0";
            amountFlag = "0";
            guaranteeFlag = "0";
            taxNumericFlag = "0";
            taxWordsFlag = "0";
            gstFlag = "0";
            dlDateFlag = "0";
            orgFlag = "0";
            bankFlag = "0";
            customerFlag = "0";

            num_switch.setEnabled(true);
            mod_switch.setEnabled(true);
            spec_switch.setEnabled(true);
            desc_switch.setEnabled(true);
            pic_switch.setEnabled(true);
            qty_switch.setEnabled(true);
            rate_switch.setEnabled(true);
            amt_switch.setEnabled(true);
            gua_switch.setEnabled(true);
            tn_switch.setEnabled(true);
            tw_switch.setEnabled(true);
            tw_switch.setEnabled(true);
            gst_switch.setEnabled(true);
            dl_switch.setEnabled(true);
            org_switch.setEnabled(true);
            bank_switch.setEnabled(true);
            cus_switch.setEnabled(true);

            lin_newclm.setVisibility(View.VISIBLE);
            lin_arrng.setVisibility(View.GONE);
            num_switch.setChecked(numberFlag.equals("1"));
            mod_switch.setChecked(modFlag.equals("1"));
            desc_switch.setChecked(descFlag.equals("1"));
            spec_switch.setChecked(specFlag.equals("1"));
            pic_switch.setChecked(picFlag.equals("1"));
            qty_switch.setChecked(qtyFlag.equals("1"));
            gua_switch.setChecked(guaranteeFlag.equals("1"));
            amt_switch.setChecked(amountFlag.equals("1"));
            rate_switch.setChecked(rateFlag.equals("1"));
            tn_switch.setChecked(taxNumericFlag.equals("1"));
            tw_switch.setChecked(taxWordsFlag.equals("1"));
            gst_switch.setChecked(gstFlag.equals("1"));
            dl_switch.setChecked(dlDateFlag.equals("1"));
            org_switch.setChecked(orgFlag.equals("1"));
            bank_switch.setChecked(bankFlag.equals("1"));
            cus_switch.setChecked(customerFlag.equals("1"));

            num_switch.setEnabled(false);
            mod_switch.setEnabled(false);
            spec_switch.setEnabled(false);
            desc_switch.setEnabled(false);
            pic_switch.setEnabled(false);
            qty_switch.setEnabled(false);
            rate_switch.setEnabled(false);
            amt_switch.setEnabled(false);
            gua_switch.setEnabled(false);
            tn_switch.setEnabled(false);
            tw_switch.setEnabled(false);
            gst_switch.setEnabled(false);
            dl_switch.setEnabled(false);
            org_switch.setEnabled(false);
            bank_switch.setEnabled(false);
            cus_switch.setEnabled(false);
            numberFlag = "1";
            modFlag = "1";
            specFlag = "0";
            descFlag = "1";
            picFlag = "1";
            qtyFlag = "1";
            rateFlag = "0";
            amountFlag = "0";
            guaranteeFlag = "0";
            taxWordsFlag = "0";
            taxNumericFlag = "0";
            gstFlag = "0";
            dlDateFlag = "0";
            orgFlag = "0";
            bankFlag = "0";
            customerFlag = "0";

        }
        // The arrange radio only swaps panels; modeName and the flags stay as they were.
        if (checkedId == R.id.rb_arrange) {
            lin_newclm.setVisibility(View.GONE);
            lin_arrng.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Main-thread step after the thumbnails. For userId "1" it first saves the bill's client
     * number under the client's name, unless a matching contact exists, and then runs
     * computeTotals from the stored bill values.
     */
    private void processProductsSetup(List<Product> products) {
        if (!clientPhone.isEmpty()) {
            if (userId.equalsIgnoreCase("1")) {
                saveToContacts(clientPhone, clientName);
            }
        }
        computeTotals(products, quoTax1, quoTaxV1, quoDisType, quoDisAmt);
    }

    /**
     * Same single-flag pattern for numberFlag.
     */
    private void setNumberFlag(SwitchButton num_switch, boolean isChecked) {
        if (isChecked) {
            numberFlag = "1";
        } else {
            numberFlag = "0";
        }
    }

    /**
     * Worker-thread step: downloads each product's thumbnail in list order, one blocking download
     * at a time, and replaces the entry at the same index with a copy carrying the decoded bytes,
     * or null when the download failed. When done it posts processProductsSetup to the main
     * thread, which leads to the totals and the PDF.
     */
    private void processProducts(List<Product> products) {
        for (int i = 0; i < products.size(); i++) {
            Product pro = products.get(i);
            // A new Product is built rather than the old one being changed; every field
            // parseProducts set is copied, plus the image bytes.
            Product productToProcess = new Product();
            productToProcess.setId(pro.getId());
            productToProcess.setModel(pro.getModel());
            productToProcess.setCategory(pro.getCategory());
            productToProcess.setCurrentDate(pro.getCurrentDate());
            productToProcess.setThumbnail(pro.getThumbnail());
            byte[] img = null;
            String thumImg = "https://billing.example/uploads/thumbnail/" + pro.getThumbnail();
            String image = downloadUrlData(thumImg);
            // Anything other than a non-empty Base64 string leaves the bytes null, which
            // buildImageUris later skips.
            if (image != null && !image.equals("null") && !image.equals("")) {
                img = Base64.decode(image, Base64.DEFAULT);
            }
            productToProcess.setImageBytes(img);
            productToProcess.setName(pro.getName());
            productToProcess.setStock(pro.getStock());
            productToProcess.setSellingPrice(pro.getSellingPrice());
            productToProcess.setNote(pro.getNote());
            productToProcess.setSpecification(pro.getSpecification());
            productToProcess.setSpecification2(pro.getSpecification2());
            productToProcess.setSpecification3(pro.getSpecification3());
            productToProcess.setSpecification4(pro.getSpecification4());
            productToProcess.setSpecification5(pro.getSpecification5());
            productToProcess.setDescription(pro.getDescription());
            productToProcess.setDescription2(pro.getDescription2());
            productToProcess.setDescription3(pro.getDescription3());
            productToProcess.setDescription4(pro.getDescription4());
            productToProcess.setDescription5(pro.getDescription5());
            // set keeps the list's size and order, so the indexes stay valid while the loop runs.
            products.set(i, productToProcess);
        }
        runOnUiThread(() -> processProductsSetup(products));
    }

    /**
     * Same single-flag pattern for modFlag.
     */
    private void setModFlag(SwitchButton mod_switch, boolean isChecked) {
        if (isChecked) {
            modFlag = "1";
        } else {
            modFlag = "0";
        }
    }

    /**
     * Used by the "normal" image mode. It writes each product's in-memory thumbnail to disk and
     * returns one URI per product that has one, in list order. It runs synchronously on the calling
     * thread, and it adds a URI even when no file could be written.
     */
    private List<Uri> buildImageUris() {
        String imgPath1 = getExternalFilesDir(null) + "/" + getString(R.string.app_name) + "/Images";
        File imgFile1 = new File(imgPath1);
        // As in prepareImagesAndDownload, this delete only succeeds on an empty folder.
        imgFile1.delete();
        List<Uri> list = new ArrayList<>();
        String billDirPath = getExternalFilesDir("") + "/" + getString(R.string.app_name) + "/Quotation Bill/";
        File pdfDir1 = new File(billDirPath);
        if (!pdfDir1.isDirectory()) {
            pdfDir1.mkdirs();
        }
        String imgPath = getExternalFilesDir(null) + "/" + getString(R.string.app_name) + "/Images";
        File imgFile = new File(imgPath);
        // The folder must exist before saveImage writes into it.
        if (!imgFile.isDirectory()) {
            imgFile.mkdirs();
        }

        for (int i = 0; i < products.size(); i++) {
            Product pro = products.get(i);
            // Products whose thumbnail failed or has not loaded yet get no file and no URI.
            if (pro.getImageBytes() == null) {
                continue;
            }
            saveImage(pro.getImageBytes(), pro.getModel(), pro.getId());
            // Same naming rule as saveImage: the model's digits, or the product id when the model
            // has none.
            String assetImageName = pro.getModel().replaceAll("[^0-9]", "");
            if (assetImageName.isEmpty()) {
                assetImageName = pro.getId();
            }
            String nImg = getExternalFilesDir(null) + "/" + getString(R.string.app_name) + "/Images/" + assetImageName + ".jpg";
            File pImg1 = new File(nImg);
            Uri bmpUri1 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ? FileProvider.getUriForFile(VBill.this, "com.talvaza.crestfitnessapp.vendor.fileProvider", pImg1)
                    : Uri.fromFile(pImg1);
            list.add(bmpUri1);
        }
        return list;
    }

    /**
     * Specification and description columns are exclusive: turning specification on clears
     * descFlag and unchecks the description switch. Turning it off leaves description as it is, so
     * both can be off.
     */
    private void setSpecFlag(SwitchButton desc_switch, SwitchButton spec_switch, boolean isChecked) {
        if (isChecked) {
            specFlag = "1";
            descFlag = "0";
            desc_switch.setChecked(false);
        } else {
            specFlag = "0";
        }
    }

    /**
     * Mirror of setSpecFlag: turning description on turns specification off.
     */
    private void setDescFlag(SwitchButton spec_switch, SwitchButton desc_switch, boolean isChecked) {
        if (isChecked) {
            descFlag = "1";
            specFlag = "0";
            spec_switch.setChecked(false);
        } else {
            descFlag = "0";
        }
    }

    /**
     * Same single-flag pattern for picFlag.
     */
    private void setPicFlag(SwitchButton pic_switch, boolean isChecked) {
        if (isChecked) {
            picFlag = "1";
        } else {
            picFlag = "0";
        }
    }

    /**
     * Same single-flag pattern for qtyFlag.
     */
    private void setQtyFlag(SwitchButton qty_switch, boolean isChecked) {
        if (isChecked) {
            qtyFlag = "1";
        } else {
            qtyFlag = "0";
        }
    }

    /**
     * Decides which discount argument calculateTotals receives. With discountType "excluded" and
     * a non-empty discountText, the parsed value becomes the percent argument. With "included",
     * it becomes the amount argument. Any other discountType, or an empty discountText, passes
     * both as "". A non-numeric discountText throws
     * NumberFormatException here, before any total changes.
     */
    @SuppressLint("SetTextI18n")
    private void computeTotals(List<Product> products, String taxType, String taxValue, String discountType, String discountText) {
        for (Product product : products) {
            double totPrice = 0.0;
            if (!product.getSellingPrice().replaceAll("[^.0-9]", "").isEmpty() && !product.getStock().replaceAll("[^.0-9]", "").isEmpty()) {
                totPrice = Double.parseDouble(product.getSellingPrice().replaceAll("[^.0-9]", "")) * Double.parseDouble(product.getStock().replaceAll("[^.0-9]", ""));
            }
        }
        if (taxType.equals("excluded") || !taxType.isEmpty() && taxValue.equals("included")) {
            Double.parseDouble(taxValue);
        }
        String discountPercentText;
        String discountAmountText;
        // For "excluded" the text is a percent, and "18" becomes "18.0" before calculateTotals, so
        // the text it parses again is always numeric.
        if (discountType.equals("excluded") && !discountText.isEmpty()) {
            double discountPercent = Double.parseDouble(discountText);
            discountPercentText = "" + discountPercent;
            discountAmountText = "";
        } else if (discountType.equals("included") && !discountText.isEmpty()) {
            double discountAmount = Double.parseDouble(discountText);
            discountAmountText = "" + discountAmount;
            discountPercentText = "";
        } else {
            // Any other type, or an empty value, calls calculateTotals with two empty strings, so
            // no discount applies.
            calculateTotals(products, taxType, taxValue, discountType, "", "");
            return;
        }
        calculateTotals(products, taxType, taxValue, discountType, discountPercentText, discountAmountText);
    }

    /**
     * Counterpart of setAmountChecked. Outside price mode, switching rate also switches amount;
     * in price mode only rateFlag changes.
     */
    private void setRateChecked(SwitchButton amt, SwitchButton rate, boolean isChecked) {
        // Outside "price", amt.setChecked keeps the amount switch showing the same state as
        // amountFlag.
        if (isChecked) {
            if (modeName.equalsIgnoreCase("price")) {
                rateFlag = "1";
            } else {
                rateFlag = "1";
                amountFlag = "1";
                amt.setChecked(true);
            }
        } else {
            if (modeName.equalsIgnoreCase("price")) {
                rateFlag = "0";
            } else {
                rateFlag = "0";
                amountFlag = "0";
                amt.setChecked(false);
            }
        }
    }

    /**
     * Asks for both contact permissions together when either is missing; nothing here waits for
     * the answer, so the caller's action does not continue.
     */
    public void requestContactPermission() {
        String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (ContextCompat.checkSelfPermission(VBill.this, perms[0]) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(VBill.this, perms[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(VBill.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 19);
        }
    }

    /**
     * Saves a number at most once. With both permissions it adds a contact only when PhoneLookup
     * finds none for the number, using the given name followed by the app's display_name resource
     * and " - APP" in brackets, for example "<name> (<display_name> - APP)". Without them it asks
     * for the permissions and saves nothing this time, while the caller carries on.
     */
    public void saveToContacts(String phone, String name) {
        String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (ContextCompat.checkSelfPermission(VBill.this, perms[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(VBill.this, perms[1]) == PackageManager.PERMISSION_GRANTED) {
            if (!contactExists(VBill.this, phone)) {
                saveContact(phone, name + " (" + getString(R.string.display_name) + " - APP)");
            }
        } else {
            ActivityCompat.requestPermissions(VBill.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 5);
        }
    }

    /**
     * Writes the bytes to <model digits>.jpg, or <product id>.jpg when the model has no digits, in
     * the Images folder, replacing any file of the same name. A missing folder or a write error is
     * printed and skipped, and callers still build a URI for the path.
     */
    public void saveImage(byte[] image, String modelName, String proId) {
        String assetImageName = modelName.replaceAll("[^0-9]", "");
        if (assetImageName.isEmpty()) {
            assetImageName = proId;
        }
        String nImg = getExternalFilesDir(null) + "/" + getString(R.string.app_name) + "/Images/" + assetImageName + ".jpg";
        // try-with-resources closes the stream even when write throws.
        try (FileOutputStream imgFileOS = new FileOutputStream(nImg)) {
            imgFileOS.write(image);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds the call-log picker for the given list and number field; CallLogAdapter receives this
     * activity and the field. The toggle state is reset so the first tap on the order button
     * switches to the other reader's order.
     */
    public void showCallLogDialog(List<CallLogItem> callLog, ImageButton phoneToggleBtn, EditText clientNo) {
        callLogToggleState = "";
        callLogDialog = new Dialog(VBill.this);
        callLogDialog.setContentView(R.layout.call_log_cont_book_popup_2);
        callLogSearch = callLogDialog.findViewById(R.id.search_item);
        callLogSearch.setHint("Search call...");
        // The search box stays hidden until the list and adapter are in place and is shown further
        // down.
        callLogSearch.setVisibility(View.GONE);
        callLogRecycler = callLogDialog.findViewById(R.id.recycler_view);
        callLogToggle = callLogDialog.findViewById(R.id.ib_change);
        searchProgress = callLogDialog.findViewById(R.id.srch_pbar);
        searchProgress.setVisibility(View.GONE);
        dismissIcon = callLogDialog.findViewById(R.id.iv_cross);
        dismissIcon.setVisibility(View.GONE);
        callLogSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters whichever adapter callLogAdapter holds when the text changes, which
                // after a toggle is the new one; before an adapter exists typing does nothing.
                if (callLogAdapter != null) {
                    callLogAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        callLogRecycler.setHasFixedSize(true);
        callLogLayoutManager = new LinearLayoutManager(VBill.this, LinearLayoutManager.VERTICAL, false);
        callLogRecycler.setLayoutManager(callLogLayoutManager);
        callLogAdapter = new CallLogAdapter(callLog, VBill.this, clientNo);
        callLogRecycler.setAdapter(callLogAdapter);
        callLogToggle.setOnClickListener(v -> toggleCallLogList(clientNo, v));
        callLogSearch.setVisibility(View.VISIBLE);
        // Dismissal clears callLogState so the button can load again.
        callLogDialog.setOnDismissListener(d -> onCallLogDismissed(d));
        callLogDialog.show();
        // The size is applied once the dialog is showing.
        callLogDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Contact version of the picker, built from the same layout. Search is handled by a
     * SearchWatcher that receives this activity, the number field and the first list.
     */
    public void showContactDialog(List<ContactItem> contacts, ImageButton cntSyncBtn, EditText clientNo) {
        contactDialog = new Dialog(VBill.this);
        contactDialog.setContentView(R.layout.call_log_cont_book_popup_2);
        contactRecycler = contactDialog.findViewById(R.id.recycler_view);
        contactRecycler.setHasFixedSize(true);
        contactLayoutManager = new LinearLayoutManager(VBill.this, LinearLayoutManager.VERTICAL, false);
        contactRecycler.setLayoutManager(contactLayoutManager);
        contactAdapter = new ContactListAdapter(contacts, VBill.this, clientNo);
        contactRecycler.setAdapter(contactAdapter);
        contactSearch = contactDialog.findViewById(R.id.search_item);
        contactSearch.setVisibility(View.GONE);
        contactSearch.setHint("Search contact by name...");
        searchProgress = contactDialog.findViewById(R.id.srch_pbar);
        searchProgress.setVisibility(View.GONE);
        dismissIcon = contactDialog.findViewById(R.id.iv_cross);
        dismissIcon.setVisibility(View.GONE);
        // The cross starts hidden; tapping it empties the search text.
        dismissIcon.setOnClickListener(v -> clearContactSearch(v));
        contactSearch.addTextChangedListener(new SearchWatcher(VBill.this, clientNo, contacts));
        contactSearch.setVisibility(View.VISIBLE);
        // Dismissal clears contactState.
        contactDialog.setOnDismissListener(d -> onContactDismissed(d));
        contactDialog.show();
        // As in showCallLogDialog, the window size is set after show: full width, height following
        // the content.
        contactDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Called from the arrange list to begin a drag; itemTouchHelper exists only after
     * showSettingsSheet has run.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * The arrange list reports each move here. Nothing is kept: the new order is already in
     * products, which the PDF reads when the settings sheet closes.
     */
    @Override
    public void track(String position) {
    }

    /**
     * Puts two picked numbers into two fields with spaces removed and the cursor at the end, then
     * closes whichever picker dialog exists and clears its guard. Empty strings are set as they
     * are, and dismissing a dialog that is no longer showing has no effect.
     */
    @Override
    public void fillTwoFields(String mobile_1, EditText clientNo1, String mobile_2, EditText clientNo2) {
        String toMobile1 = (mobile_1.length() > 0) ? mobile_1.replaceAll(" ", "") : mobile_1;
        String toMobile2 = (mobile_2.length() > 0) ? mobile_2.replaceAll(" ", "") : mobile_2;
        clientNo1.setText(toMobile1);
        clientNo1.setSelection(clientNo1.getText().length());
        clientNo2.setText(toMobile2);
        clientNo2.setSelection(clientNo2.getText().length());
        if (callLogDialog != null) {
            callLogState = "";
            callLogDialog.dismiss();
        }
        if (contactDialog != null) {
            contactState = "";
            contactDialog.dismiss();
        }
    }

    /**
     * Four-field form of fillTwoFields, with the same space removal, cursor placement and dialog
     * cleanup.
     */
    @Override
    public void fillFourFields(String mobile_1, EditText clientNo1, String mobile_2, EditText clientNo2, String mobile_3, EditText clientNo3, String mobile_4, EditText clientNo4) {
        String toMobile1 = (mobile_1.length() > 0) ? mobile_1.replaceAll(" ", "") : mobile_1;
        String toMobile2 = (mobile_2.length() > 0) ? mobile_2.replaceAll(" ", "") : mobile_2;
        String toMobile3 = (mobile_3.length() > 0) ? mobile_3.replaceAll(" ", "") : mobile_3;
        String toMobile4 = (mobile_4.length() > 0) ? mobile_4.replaceAll(" ", "") : mobile_4;
        clientNo1.setText(toMobile1);
        clientNo1.setSelection(clientNo1.getText().length());
        clientNo2.setText(toMobile2);
        clientNo2.setSelection(clientNo2.getText().length());
        clientNo3.setText(toMobile3);
        clientNo3.setSelection(clientNo3.getText().length());
        clientNo4.setText(toMobile4);
        clientNo4.setSelection(clientNo4.getText().length());
        if (callLogDialog != null) {
            callLogState = "";
            callLogDialog.dismiss();
        }
        if (contactDialog != null) {
            contactState = "";
            contactDialog.dismiss();
        }
    }

    /**
     * Reads up to 20 call-log rows, walking backwards from the provider's last row. Each row
     * becomes a CallLogItem with the cached name or "UNKNOWN", the number, a direction label,
     * date-time text, time text and the duration in the provider's text form. It needs
     * READ_CALL_LOG, which the callers check first.
     */
    public List<CallLogItem> getCallLogs(Context context) {
        List<CallLogItem> list = new ArrayList<>();
        @SuppressLint("MissingPermission") Cursor managedCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (managedCursor.getCount() > 0) {
            int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int name = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
            int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
            int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
            // Starting at the last row and stepping with moveToPrevious gives the provider's order
            // reversed.
            managedCursor.moveToLast();
            do {
                String cName = "UNKNOWN";
                if (managedCursor.getString(name) != null) {
                    cName = managedCursor.getString(name);
                }
                String cNumber = managedCursor.getString(number);
                String callType = managedCursor.getString(type);
                String callDate = managedCursor.getString(date);
                // DATE holds milliseconds since the epoch, read as text and parsed back to a long.
                Date callDayTime = new Date(Long.parseLong(callDate));
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // "HH" is the 24-hour hour, so combined with "aa" a call at 14:05:09 reads
                // "14:05:09 PM".
                DateFormat dFormat = new SimpleDateFormat("HH:mm:ss aa");
                String dateOfCall = dateFormat.format(callDayTime);
                String timeOfCall = dFormat.format(callDayTime);
                String callDuration = managedCursor.getString(duration);
                String dir = null;
                int dircode = Integer.parseInt(callType);
                // Every type other than outgoing, incoming and missed gets the label "REJECTED".
                switch (dircode) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        dir = "OUTGOING";
                        break;

                    case CallLog.Calls.INCOMING_TYPE:
                        dir = "INCOMING";
                        break;

                    case CallLog.Calls.MISSED_TYPE:
                        dir = "MISSED";
                        break;
                    default:
                        dir = "REJECTED";
                        break;
                }

                CallLogItem callLogItem = new CallLogItem(cNumber, cName, dir, dateOfCall, timeOfCall, callDuration);
                list.add(callLogItem);
                // The loop stops at 20 items, and the cursor is still closed after the loop.
                if (list.size() == 20) break;
            } while (managedCursor.moveToPrevious());
            managedCursor.close();
        }
        return list;
    }

    /**
     * Same reader as getCallLogs, walking forward from the first row.
     */
    public List<CallLogItem> getCallLogsReverse(Context context) {
        List<CallLogItem> list = new ArrayList<>();
        @SuppressLint("MissingPermission") Cursor managedCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (managedCursor.getCount() > 0) {
            int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int name = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
            int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
            int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
            managedCursor.moveToFirst();
            do {
                String cName = "UNKNOWN";
                if (managedCursor.getString(name) != null) {
                    cName = managedCursor.getString(name);
                }
                String cNumber = managedCursor.getString(number);
                String callType = managedCursor.getString(type);
                String callDate = managedCursor.getString(date);
                Date callDayTime = new Date(Long.parseLong(callDate));
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DateFormat dFormat = new SimpleDateFormat("HH:mm:ss aa");
                String dateOfCall = dateFormat.format(callDayTime);
                String timeOfCall = dFormat.format(callDayTime);
                String callDuration = managedCursor.getString(duration);
                String dir = null;
                int dircode = Integer.parseInt(callType);
                switch (dircode) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        dir = "OUTGOING";
                        break;

                    case CallLog.Calls.INCOMING_TYPE:
                        dir = "INCOMING";
                        break;

                    case CallLog.Calls.MISSED_TYPE:
                        dir = "MISSED";
                        break;
                    default:
                        dir = "REJECTED";
                        break;
                }

                CallLogItem callLogItem = new CallLogItem(cNumber, cName, dir, dateOfCall, timeOfCall, callDuration);
                list.add(callLogItem);
                if (list.size() == 20) break;
            } while (managedCursor.moveToNext());
            managedCursor.close();
        }
        return list;
    }

    /**
     * Lists up to 20 contacts that have a phone number, highest _ID first. For each it runs three
     * more queries, for phone, email and postal address; each loop keeps the last row it reads, so
     * a contact with several numbers shows the last one returned. Null values or the text "null"
     * become "".
     */
    @SuppressLint("Range")
    public List<ContactItem> getContacts(Context context) {
        List<ContactItem> contactsList = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts._ID + " DESC");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // Contacts without a number are skipped and do not count toward the 20.
                boolean hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0;
                if (hasPhoneNumber) {
                    ContactItem contactItem = new ContactItem();
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    contactItem.name = name;

                    Cursor phones = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id},
                            null);
                    String mob = "";
                    while (phones.moveToNext()) {
                        mob = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phones.close();
                    if (mob == null || mob.equals("null")) {
                        mob = "";
                    }
                    contactItem.mobile = mob;

                    Cursor emails = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{id},
                            null);
                    String email = "";
                    while (emails.moveToNext()) {
                        email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    emails.close();
                    if (email == null || email.equals("null")) {
                        email = "";
                    }
                    contactItem.email = email;

                    Cursor addresses = contentResolver.query(
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                            new String[]{id},
                            null);
                    String address = "";
                    while (addresses.moveToNext()) {
                        address = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    }
                    addresses.close();
                    if (address == null || address.equals("null")) {
                        address = "";
                    }
                    contactItem.address = address;

                    contactsList.add(contactItem);
                    if (contactsList.size() == 20) break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contactsList;
    }

    /**
     * Same as getContacts, limited to display names that contain searchQuery. The query goes in as
     * a selection argument, so quotes in it are plain text, but % and _ still act as LIKE
     * wildcards, and an empty query matches every name.
     */
    @SuppressLint("Range")
    public List<ContactItem> searchContacts(Context context, String searchQuery) {
        List<ContactItem> contacts = new ArrayList<>();
        String selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
        String[] selectionArgs = new String[]{"%" + searchQuery + "%"};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, selection, selectionArgs, ContactsContract.Contacts._ID + " DESC");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                boolean hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0;
                if (hasPhoneNumber) {
                    ContactItem contact = new ContactItem();
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    contact.name = name;

                    Cursor phones = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id},
                            null);
                    String mobileNumber = "";
                    while (phones.moveToNext()) {
                        mobileNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phones.close();
                    if (mobileNumber == null || mobileNumber.equals("null")) {
                        mobileNumber = "";
                    }
                    contact.mobile = mobileNumber;

                    Cursor emails = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{id},
                            null);
                    String email = "";
                    while (emails.moveToNext()) {
                        email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    emails.close();
                    if (email == null || email.equals("null")) {
                        email = "";
                    }
                    contact.email = email;
                    Cursor addresses = contentResolver.query(
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                            new String[]{id},
                            null);
                    String address = "";
                    while (addresses.moveToNext()) {
                        address = addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    }
                    addresses.close();
                    if (address == null || address.equals("null")) {
                        address = "";
                    }
                    contact.address = address;
                    contacts.add(contact);
                    if (contacts.size() == 20) break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contacts;
    }

    /**
     * For a content URI it asks the provider for DISPLAY_NAME; for any other scheme, or when that
     * gives nothing, it uses the last path segment.
     */
    @SuppressLint("Range")
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    /**
     * Back only finishes this screen; unlike the home button it does not open MQuotationl.
     */
    @Override
    public void onBackPressed() {
        VBill.this.finish();
    }

    /**
     * Sets up the screen and starts the load chain. The waiting overlay is shown here and hidden
     * only by onPdfCreated. The user and organisation ids come from the "teraSession" preferences
     * and the bill id from the "billId" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_view_bill);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar)
                .setTitle("View PI");
        alertText = findViewById(R.id.tv_alert);
        defaultLayout = findViewById(R.id.lin_default);
        defaultLayout.setVisibility(View.VISIBLE);
        // InvoicePdf receives this activity both as its context and as the InvoiceCallback that
        // gets onPdfCreated.
        presenter = new InvoicePdf(VBill.this, VBill.this);
        HeaderHelper.setup(
                VBill.this,
                "View PI",
                this::applyAppFont
        );
        SharedPreferences session = VBill.this.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        userId = session.getString("uId", "");
        orgId = session.getString("orgId", "");
        if (VBill.this.getIntent().getExtras() != null) {
            Intent i = VBill.this.getIntent();
            billId = i.getStringExtra("billId");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        pdfView = findViewById(R.id.pdfView);
        // A fresh list for now; loadProducts replaces it again once the bill arrives.
        products = new ArrayList<>();
        TextView shareImage = findViewById(R.id.share_img);
        shareImage.setOnClickListener(this::onShareImageClick);
        TextView exportPDF = findViewById(R.id.export_pdf);
        exportPDF.setOnClickListener(this::onExportPdfClick);

        // Everything after this happens in callbacks; onCreate returns before any data arrives.
        loadBill(billId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies the settings item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.oth_menu, menu);
        return true;
    }

    /**
     * Home finishes this screen and opens MQuotationl; the settings item opens the sheet. Both
     * still pass the item on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            VBill.this.finish();
            VBill.this.startActivity(new Intent(VBill.this.getBaseContext(), MQuotationl.class));
        }
        if (item.getItemId() == R.id.setting) {
            showSettingsSheet();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Single-field callback from the pickers: it puts the number in with spaces removed, so "12345
     * 67890" becomes "1234567890", moves the cursor to the end and closes any picker dialog with
     * its guard cleared.
     */
    @Override
    public void fillOneField(String mobile_1, EditText clientNo) {
        String toMobile1 = (mobile_1.length() > 0) ? mobile_1.replaceAll(" ", "") : mobile_1;
        clientNo.setText(toMobile1);
        clientNo.setSelection(clientNo.getText().length());
        if (callLogDialog != null) {
            callLogState = "";
            callLogDialog.dismiss();
        }
        if (contactDialog != null) {
            contactState = "";
            contactDialog.dismiss();
        }
    }

    /**
     * InvoicePdf's callback with the path of the written file. pdfFile is set before the overlay
     * is hidden, and each new PDF replaces the one on screen, starting again from page 0.
     */
    @Override
    public void onPdfCreated(String filePath) {
        pdfPath = filePath;
        pdfFile = new File(pdfPath);
        defaultLayout.setVisibility(View.GONE);
        showPdf(Uri.fromFile(pdfFile));
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Records the page on screen; showPdf resets it for each new document.
        currentPage = page;
    }

    /**
     * Nothing is done when the document finishes loading.
     */
    @Override
    public void loadComplete(int nbPages) {
    }

    /**
     * Shows the waiting overlay, makes sure the output folder exists, and hands every field to
     * InvoicePdf. onPdfCreated hides the overlay once the file is ready. When quoTax1 is neither
     * "excluded" nor "included", no PDF is requested and the overlay stays.
     */
    @SuppressLint("SetTextI18n")
    public void generatePdf(String transportCharge) {
        // The overlay switches to the generating message on every recompute, including the ones
        // after the settings sheet closes.
        alertText.setText("Hold on, pdf generating...");
        defaultLayout.setVisibility(View.VISIBLE);

        // The folder is created on demand if it does not exist yet.
        pdfDirPath = getExternalFilesDir("") + "/" + getString(R.string.app_name) + "/Quotation Bill/";
        pdfDir = new File(pdfDirPath);
        if (!pdfDir.isDirectory()) {
            pdfDir.mkdirs();
        }

        // These locals shadow the fields of the same name. The one called subTotal holds the
        // rounded netTotal, which is after discount and packing and, for "included", with tax
        // split out; it is not the field subTotal. Math.round rounds halves up, so 1505.52 becomes
        // 1506 and 10492.52 becomes 10493.
        String subTotal = "" + Math.round(netTotal);
        String taxAmount = "" + Math.round(this.taxAmount);
        String pack_amount = "" + Math.round(packAmountValue);
        String ins_amount = "" + Math.round(insAmountValue);
        String grandTotal = "" + Math.round(this.grandTotal);

        String packPercentText = "" + packPercent;
        // The discount goes on unrounded, for example "1800.0".
        String discountAmountText = "" + discountAmount;
        // With the organisation, bank and customer sections all on, createPdf is used; if any of
        // them is off, createPdfWithContact is used, which also receives clientPhone and
        // clientEmail. The "price" and "loading" presets therefore take the second form.
        if (orgFlag.equals("1") && bankFlag.equals("1") && customerFlag.equals("1")) {
            // The tax-percent argument is "" for "excluded" and the percent for "included"; the
            // discount percent goes as text such as "18.0".
            if (quoTax1.equals("excluded")) {
                presenter.createPdf(
                        companyName, companyTaxNo, companyAddress1, companyAddress2, companyMobile, companyPhone, companyEmail, companyWebsite, companyContactPerson,
                        clientName, clientAddress, clientGymArea, clientCity, quoHeader, quoDate, quoDeliveryDate,
                        piNumber, piSuffix, bankDetails, quoNote, subTotal, taxAmount, grandTotal,
                        numberFlag, modFlag, descFlag, specFlag, picFlag, qtyFlag, rateFlag,
                        amountFlag, guaranteeFlag, taxNumericFlag, taxWordsFlag, gstFlag, dlDateFlag, orgFlag,
                        bankFlag, customerFlag, noteFlag, termsFlag, "", "" + discountPercent,
                        products, modeName, trash, packPercentText, pack_amount, ins_amount,
                        logbyUsername, transportCharge, discountAmountText, insPercent
                );
            }
            // Same as the excluded call, except that the tax percent replaces the empty
            // string.
            if (quoTax1.equals("included")) {
                presenter.createPdf(
                        companyName, companyTaxNo, companyAddress1, companyAddress2, companyMobile, companyPhone, companyEmail, companyWebsite, companyContactPerson,
                        clientName, clientAddress, clientGymArea, clientCity, quoHeader, quoDate, quoDeliveryDate,
                        piNumber, piSuffix, bankDetails, quoNote, subTotal, taxAmount, grandTotal,
                        numberFlag, modFlag, descFlag, specFlag, picFlag, qtyFlag, rateFlag,
                        amountFlag, guaranteeFlag, taxNumericFlag, taxWordsFlag, gstFlag, dlDateFlag, orgFlag,
                        bankFlag, customerFlag, noteFlag, termsFlag, "" + taxPercent, "" + discountPercent, products,
                        modeName, trash, packPercentText, pack_amount, ins_amount, logbyUsername,
                        transportCharge, discountAmountText, insPercent
                );
            }
        } else {
            // Mirror of the branch above for the contact form.
            if (quoTax1.equals("excluded")) {
                presenter.createPdfWithContact(
                        companyName, companyTaxNo, companyAddress1, companyAddress2, companyMobile, companyPhone, companyEmail, companyWebsite, companyContactPerson,
                        clientName, clientPhone, clientEmail, clientAddress, clientGymArea, clientCity, quoHeader, quoDate, quoDeliveryDate,
                        piNumber, piSuffix, bankDetails, quoNote, subTotal, taxAmount, grandTotal,
                        numberFlag, modFlag, descFlag, specFlag, picFlag, qtyFlag, rateFlag,
                        amountFlag, guaranteeFlag, taxNumericFlag, taxWordsFlag, gstFlag, dlDateFlag, orgFlag,
                        bankFlag, customerFlag, noteFlag, termsFlag, "", "" + discountPercent,
                        products, modeName, trash, packPercentText, pack_amount, ins_amount,
                        logbyUsername, transportCharge, discountAmountText, insPercent
                );
            }
            if (quoTax1.equals("included")) {
                // Same as the excluded call above, except that the tax percent replaces the
                // empty string.
                presenter.createPdfWithContact(
                        companyName, companyTaxNo, companyAddress1, companyAddress2, companyMobile, companyPhone, companyEmail, companyWebsite, companyContactPerson,
                        clientName, clientPhone, clientEmail, clientAddress, clientGymArea, clientCity, quoHeader, quoDate, quoDeliveryDate,
                        piNumber, piSuffix, bankDetails, quoNote, subTotal, taxAmount, grandTotal,
                        numberFlag, modFlag, descFlag, specFlag, picFlag, qtyFlag, rateFlag,
                        amountFlag, guaranteeFlag, taxNumericFlag, taxWordsFlag, gstFlag, dlDateFlag, orgFlag,
                        bankFlag, customerFlag, noteFlag, termsFlag, "" + taxPercent, "" + discountPercent, products,
                        modeName, trash, packPercentText, pack_amount, ins_amount, logbyUsername,
                        transportCharge, discountAmountText, insPercent
                );
            }
        }
    }

    /**
     * Dialog for sending the product images. imageUris is built for the "normal" mode as the
     * dialog opens, and the radios can switch to "hd". Both picker guards are cleared so the
     * call-log and contact buttons work in a fresh dialog. Passing MATCH_PARENT for both
     * dimensions makes the window fill the screen.
     */
    public void showWhatsAppDefaultDialog() {
        callLogState = "";
        contactState = "";
        Dialog defaultImgMode = new Dialog(VBill.this);
        defaultImgMode.setContentView(R.layout.whatsapp_dialog_2);
        EditText clientNo = defaultImgMode.findViewById(R.id.et_wnum);
        ImageView iv_close = defaultImgMode.findViewById(R.id.iv_close);
        // The number field starts with the bill's client number, so sending it unchanged skips the
        // contact save and the delay.
        clientNo.setText(clientPhone);
        Button bt_send = defaultImgMode.findViewById(R.id.bt_send);
        Button bt_default = defaultImgMode.findViewById(R.id.bt_default);
        ImageButton phoneToggleBtn = defaultImgMode.findViewById(R.id.ib_clog);
        ImageButton cntSyncBtn = defaultImgMode.findViewById(R.id.ib_pbook);
        RadioButton everyDayClient = defaultImgMode.findViewById(R.id.rb_normal);
        RadioButton monthlyClient = defaultImgMode.findViewById(R.id.rb_booked);
        // Built on the main thread, writing each thumbnail to disk before the dialog appears.
        imageUris = new ArrayList<>(buildImageUris());
        everyDayClient.setOnClickListener(v -> selectNormalMode(everyDayClient, monthlyClient, v));
        monthlyClient.setOnClickListener(v -> selectBookedMode(everyDayClient, monthlyClient, v));
        phoneToggleBtn.setOnClickListener(v -> onCallLogClick(phoneToggleBtn, clientNo, v));
        cntSyncBtn.setOnClickListener(v -> onPhoneBookClick(cntSyncBtn, clientNo, v));
        // bt_send sends the images to the typed number; bt_default opens the system chooser
        // without one.
        bt_send.setOnClickListener(v -> sendTextToWhatsApp(clientNo, defaultImgMode, v));
        bt_default.setOnClickListener(v -> shareImages(defaultImgMode, v));
        iv_close.setOnClickListener(v -> dismissDialog(defaultImgMode, v));
        defaultImgMode.show();
        defaultImgMode.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Like the image dialog, but it shares pdfFile, so onPdfCreated must have run before any
     * send button is used.
     */
    public void showWhatsAppSimpleDialog() {
        callLogState = "";
        contactState = "";
        Dialog defaultPdfMode = new Dialog(VBill.this);
        defaultPdfMode.setContentView(R.layout.whatsapp_dialog_1);
        EditText clientNo = defaultPdfMode.findViewById(R.id.et_wnum);
        ImageView iv_close = defaultPdfMode.findViewById(R.id.iv_close);
        // Prefilled with the client number, as in the image dialog.
        clientNo.setText(clientPhone);
        Button bt_send = defaultPdfMode.findViewById(R.id.bt_send);
        Button bt_default = defaultPdfMode.findViewById(R.id.bt_default);
        ImageButton phoneToggleBtn = defaultPdfMode.findViewById(R.id.ib_clog);
        ImageButton cntSyncBtn = defaultPdfMode.findViewById(R.id.ib_pbook);
        phoneToggleBtn.setOnClickListener(v -> onCallLogShareClick(phoneToggleBtn, clientNo, v));
        cntSyncBtn.setOnClickListener(v -> onPhoneBookShareClick(cntSyncBtn, clientNo, v));
        // bt_send shares the PDF to the typed number; bt_default shares it through the system
        // chooser.
        bt_send.setOnClickListener(v -> sendPdfToWhatsApp(clientNo, defaultPdfMode, v));
        bt_default.setOnClickListener(v -> sharePdf(defaultPdfMode, v));
        iv_close.setOnClickListener(v -> dismissAndClose(defaultPdfMode, v));
        defaultPdfMode.show();
        defaultPdfMode.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * A page that fails to render is not reported to the user from here.
     */
    @Override
    public void onPageError(int page, Throwable t) {
    }

    /**
     * Asks for both call-log permissions together when either is missing; the tap that led here
     * loads nothing, so the user taps again after granting.
     */
    public void requestCallLogPermission() {
        String[] perms = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
        if (ContextCompat.checkSelfPermission(VBill.this, perms[0]) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(VBill.this, perms[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(VBill.this, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 18);
        }
    }
}
