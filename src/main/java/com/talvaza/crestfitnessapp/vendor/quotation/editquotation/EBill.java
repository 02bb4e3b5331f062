/*
 * Screen for editing a stored bill: it loads the bill, its lines, the product catalogue for the
 * delivery date, the customer list and the organization rows from the server, lets the user change
 * them, and posts the result back as a save or a booking. The lines are kept in the "Item" shared
 * preferences through ItemStore, which onCreate empties; many methods reload from there instead of
 * trusting the in-memory items list. Loading runs loadBillDetails, then dec_product, then
 * refreshItem and calculateTotals. Saving copies the screen into fields, validates, and reaches
 * saveOrBook, which serialises the lines for saveBillToServer or saveBookedBill.
 */
package com.talvaza.crestfitnessapp.vendor.quotation.editquotation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.bill.activity.VBill;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.MQuotationl;
import com.google.android.material.snackbar.Snackbar;
import com.suke.widget.SwitchButton;

import app.selectproduct.SelectProductActivity;

import app.reorder.DragMenuAdapter;
import app.reorder.DragStarter;
import app.reorder.DragTouchCallback;
import app.reorder.DragTracker;

import app.store.ItemStore;
import organization.OrgInfo;
import organization.OrgAdapter;
import organization.OrgSelectListener;
import app.order.Product;
import util.JsonResponseParser;
import util.NetworkChecker;
import app.touch.OutsideTouchListener;

import app.productsearch.ProductAdapter;
import app.productsearch.ProductChangeListener;
import app.productsearch.ProductSearchPopup;
import app.productsearch.StockUpdater;

import app.customer.ClientItem;
import app.customer.CustomerFormListener;
import app.customer.CustomerPopups;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EBill extends AppCompatActivity implements ProductChangeListener, CustomerFormListener, StockUpdater, DragStarter, DragTracker, OrgSelectListener {
    /**
     * Bill endpoint. loadBillDetails appends the bill id to the trailing "id=" and then
     * "&org_id="; the reply is an array of bill rows read by response_dec_ViewBillCompanyDetails.
     */
    private static final String BILL_URL = "https://vendor-api.example/api_v2/manage_bill.php?id=";
    /**
     * Product-by-date endpoint ending in "date=". loadProductsOnDate adds "&page=1" to fetch the
     * whole catalogue, while loadDateContent adds a comma separated "&product_id=" list to fetch
     * stock for the stored lines only.
     */
    private static final String PRODUCT_URL = "https://vendor-api.example/api_v2/product_by_date.php?date=";
    /**
     * Customer list endpoint ending in "u_id="; loadCustomers appends the user id, a fixed first
     * page and the organization id.
     */
    private static final String CUSTOMER_URL = "https://vendor-api.example/api_v2/manage_customer.php?u_id=";
    /**
     * One POST target for both saving and booking; the two requests differ only in the "status"
     * form field, "unbook" or "book".
     */
    private static final String ENTRY_URL = "https://vendor-api.example/api_v2/edit_bill.php";

    //BASIC HEADER SETTING VARIABLE
    ImageView logoImage;
    /**
     * Both start checked in onCreate and drive packingEnabled and insuranceEnabled through their
     * change listeners. A loaded bill whose stored packing or insurance percent is a number equal
     * to zero unchecks the matching box.
     */
    CheckBox packingCheckBox, insuranceCheckBox;
    /**
     * Shown whenever NetworkChecker reports no connection, both by the lifecycle callbacks and by
     * every action that needs the server.
     */
    TextView noInternetText;
    /**
     * Each load turns its spinner on and each response or error callback turns it off, so with
     * several loads in flight the first one to finish hides it.
     */
    SwipeRefreshLayout refreshLayout;
    /**
     * Scrolled back to the top by scrollToTop when the stock check before booking finds a line
     * short.
     */
    NestedScrollView scrollView;

    /**
     * Refreshed from NetworkChecker.isOnline inside each connectivity check; the checks branch on
     * the value of that assignment directly.
     */
    boolean internetAvailable;

    //INITIALIZATION
    String userId = "";
    /**
     * Session values read once in onCreate from the "teraSession" preferences. The user id
     * declared above goes into the customer request and every save, and when it equals "1"
     * onClientAction also saves new clients as phone contacts.
     */
    String userName = "";
    String userMobile = "";
    /**
     * Id of the bill being edited, taken from the "billId" intent extra. It stays "" when the
     * intent carries no extras, and it is sent as "id" in both the save and the booking form.
     */
    String billId = "";
    /**
     * Organization id appended as "org_id" to every request this screen makes.
     */
    String orgId = "";
    /**
     * File name of the organization logo; onCreate appends it to the logo upload path and hands
     * the resulting URL to Glide.
     */
    String orgLogo = "";

    /**
     * The discount pair and the tax pair are checked and unchecked by hand in their click
     * handlers, so each pair acts as one choice with at most one radio on.
     */
    RadioButton discountIncludedRadio, discountExcludedRadio, taxIncludedRadio, taxExcludedRadio;
    LinearLayout discountTypeLayout;

    /**
     * Opens the reorder popup, but only when the store holds at least two lines.
     */
    ImageView rearrangeImage;
    /**
     * serialNumberText ends up as "<bill id>-<suffix>" after loading. The amount views, subtotal
     * through total, hold rounded values formatted with grouping commas, which the save paths
     * strip back to digits and dots before sending.
     */
    TextView companyNameText, companyGstText, companyAddressText, companyAddress2Text, companyPhoneText, companyMobileText, companyEmailText, companyWebsiteText, companyContactText, clearText, serialNumberText, billDateText, deliveryDateText, gymDateText, totalText, taxText, discountText, taxableText, subtotalText, packingText, insuranceText;
    /**
     * The five client fields are disabled in onCreate and filled only by onClientAction. The gym
     * area, note, discount and transport fields are typed by the user; discount and transport feed
     * the totals on every keystroke.
     */
    EditText clientNameEdit, clientAddressEdit, clientCityEdit, clientEmailEdit, clientMobileEdit, gymAreaEdit, noteEdit, discountEdit, transportEdit;

    /**
     * Switches stockMode between "0" and "1". A loaded bill sets it from its trash value, and a
     * bill with trashStatus "1" also disables it.
     */
    SwitchButton stockSwitch;
    /**
     * discardButton and previewButton reuse layout buttons with new labels. previewButton starts
     * the save path and bookButton the booking path, which is visible only while stockMode is "1".
     */
    Button discardButton, previewButton, addItemButton, bookButton;
    /**
     * Rows whose visibility onClientAction sets per client field, plus the containers of the
     * totals section.
     */
    LinearLayout clientDetailsLayout, gymDateLayout, nameLayout, emailLayout, mobileLayout, addressLayout, cityLayout, areaLayout, productDetailsLayout, piNumberLayout, subtotalLayout, discountLayout, taxableLayout, taxLayout, packingLayout,
            totalLayout;

    /**
     * Open the new-client and existing-client popups of customerPicker.
     */
    TextView addCustomerText, chooseCustomerText;

    //VARIABLE FOR PRODUCTS ADAPTER
    ItemStore itemStore;
    /**
     * Product picker popup; productDialogState keeps a second one from opening until notifyReset
     * clears the state.
     */
    ProductSearchPopup previewHelper;
    /**
     * One-column list of organization rows. Its adapter gets this activity as OrgSelectListener,
     * and applyOrganization puts a chosen row into the header and the totals.
     */
    RecyclerView orgRecyclerView;
    /**
     * Customer popups, built with this activity as their CustomerFormListener so a choice or a new
     * client comes back through onClientAction.
     */
    CustomerPopups customerPicker;
    /**
     * Main list of bill lines. Its adapter is replaced, not updated, each time refreshItem or
     * reloadItemsLocal rebuilds it from the store.
     */
    RecyclerView itemRecycler;
    RecyclerView.LayoutManager itemLayoutManager;
    Drawable addItemIcon;
    /**
     * Current ProductAdapter; the swipe handling removes and reinserts rows through it directly
     * before the list is rebuilt from the store.
     */
    ProductAdapter itemAdapter;
    /**
     * Filled by onPreviewPdfClick with one flag per line, "1" for an empty selling price and "0"
     * otherwise; a single "1" blocks the save.
     */
    List<String> priceFlags = new ArrayList<>();
    /**
     * In-memory copy of the stored lines. It is reassigned to a fresh list rather than changed in
     * place, so an adapter built earlier keeps the list it was given; methods that need current
     * data reload from ItemStore first.
     */
    List<Product> items = new ArrayList<>();
    /**
     * Customers of the user, rebuilt by loadCustomers; the choose-customer control refuses to open
     * its popup while this list is empty.
     */
    private List<ClientItem> clients = new ArrayList<>();
    /**
     * Catalogue for the current delivery date, rebuilt by loadProductsOnDate. Adding a line or
     * swiping a line right needs it non-empty; otherwise the action only starts a load and has to
     * be repeated once the reply has arrived.
     */
    List<Product> products = new ArrayList<>();
    //VARIABLES FOR COMPANY DETAILS
    String companyName = "", companyAddress2 = "", companyAddress = "", companyPhone = "", companyPhone2 = "", companyEmail = "", companyWebsite = "", companyContactPerson = "",
            companyBillId = "", companyGst = "", taxPercent = "18", packingPercent = "", insurancePercent = "", accountName = "", accountNo = "", bankName = "", ifscCode = "", micrCode = "", branch = "";

    //VARIABLES FOR SAVING COMPANY DETAILS
    String saveCompanyName = "", saveCompanyTax = "", saveCompanyAddress = "", saveCompanyAddress2 = "", saveCompanyPhone = "", saveCompanyMobile = "",
            saveCompanyEmail = "", saveCompanyWebsite = "", saveCompanyContact = "";
    //VARIABLES FOR SAVING BILL PREVIEW PDF
    String quoHeader = "", quoSerialNo = "", quoDate = "", quoDeliveryDate = "";
    //VARIABLES FOR SAVING CLIENT DETAILS
    String clientId = "";
    /**
     * Client and note values copied from the screen by onPreviewPdfClick and onBookClick at the
     * moment of the tap and sent as the cli_* and quo_note form fields.
     */
    String clientName = "";
    String clientEmail = "";
    String clientPhone = "";
    String clientAddress = "";
    String clientCity = "";
    String clientGymArea = "";
    String quoNote = "";
    //VARIABLES FOR SAVING ITEM DETAILS
    String discountAmount = "";
    /**
     * Amounts copied from the formatted totals with every character except digits and dots
     * removed, e.g. "3,113" becomes "3113". The typed discount goes to discountAmount and the
     * computed discount to discountAmountValue.
     */
    String quoTotal = "";
    String taxAmount = "";
    String discountAmountValue = "";
    /**
     * Serialised lines built by saveOrBook and read later by the save requests' getParams.
     */
    String prodDetails = "";

    /**
     * Set from the loaded bill's transport_charges and, at save time, from the transport field
     * with everything but digits and dots removed.
     */
    String transportCharges = "";
    /**
     * Computed packing and insurance amounts copied from their totals views; the forms send "0"
     * instead whenever the matching checkbox is off.
     */
    String packingAmount = "", insuranceAmount = "";

    /**
     * Values of the loaded bill row. loadBillDetails clears the client, date, serial and note
     * fields before each request, so they stay "" if the reply has no rows.
     */
    String fetchedClientNameRemote = "";
    String fetchedClientPhoneRemote = "";
    String fetchedClientEmailRemote = "";
    String fetchedClientAddressRemote = "";
    String fetchedClientCityRemote = "";
    String fetchedClientGymAreaRemote = "";
    String fetchedBillExtraRemote = "";
    /**
     * Bill and delivery dates as the server sends them. toDisplayDate turns them into dd/MM/yyyy
     * for the date views, and fetchedDeliveryDate is passed unchanged to the catalogue and
     * bill-line requests.
     */
    String fetchedQuoteDate = "";
    String fetchedDeliveryDate = "";
    /**
     * The shown serial is fetchedBillSerial + "-" + fetchedPiSuffix, with the suffix "1" whenever
     * the server sends null.
     */
    String fetchedBillSerial = "";
    String fetchedPiSuffix = "";
    String fetchedQuoteNote = "";
    /**
     * Discount and tax settings of the loaded bill. loadBillDetails does not clear these four, and
     * an empty discount type is turned into "excluded" before use.
     */
    String fetchedDiscountType = "";
    String fetchedDiscountAmount = "";
    String fetchedTaxType = "";
    String fetchedTaxValue = "";
    /**
     * Raw trash value of the loaded bill; the text "null" sets stockMode and trashStatus to "1",
     * any other value sets both to "0".
     */
    String fetchedTrash = "";
    /**
     * Organization rows collected by response_dec_org and shown in orgRecyclerView.
     */
    List<OrgInfo> billSummaries = new ArrayList<>();
    /**
     * Terms text from the organization; applyOrganization also writes them to "teraSession" under
     * topterm_N and bottomterm_N keys.
     */
    String topTerm1 = "", topTerm2 = "", topTerm3 = "", bottomTerm1 = "", bottomTerm2 = "", bottomTerm3 = "", bottomTerm4 = "", bottomTerm5 = "", bottomTerm6 = "", bottomTerm7 = "", bottomTerm8 = "", bottomTerm9 = "", bottomTerm10 = "";
    /**
     * Whether packing and insurance are added to the total and sent with the bill; the two
     * checkbox listeners keep them equal to the boxes.
     */
    boolean packingEnabled = true, insuranceEnabled = true;

    /**
     * Set to "Not Available" by response_dec_product_id when any line asks for more than its
     * stock; loadProductsByDateAndId clears it before each check.
     */
    String notAvailableFlag = "";
    /**
     * "Called" while the product popup is open and "" otherwise; notifyReset clears it.
     */
    String productDialogState = "";
    /**
     * "0" or "1". It decides the book button's visibility and how stock replies rewrite lines, and
     * it is passed to each new ProductAdapter and to SelectProductActivity.
     */
    String stockMode = "0";
    /**
     * "1" for a bill whose trash value is the text "null". Booking then skips the stock check, and
     * loaded lines keep their own quantity as their stock.
     */
    String trashStatus = "0";
    /**
     * "Called" while a customer popup is open; dismissPopups and onClientAction clear it.
     */
    String customerDialogState = "";

    //VARIABLES FOR REARRANGING ITEMS
    String sortStatus = "";
    /**
     * Reorder popup list together with its adapter and the ItemTouchHelper that startDrag forwards
     * to; each mode switch in the popup builds a new adapter and helper for the same list.
     */
    RecyclerView sortRecycler;
    DragMenuAdapter sortAdapter;
    ItemTouchHelper touchHelper;

    /**
     * Tax mode: "included", "excluded", or "" for no tax. It starts as "" and is replaced by the
     * loaded bill's quo_tax_1.
     */
    String taxType = "";
    /**
     * Discount mode: "included" treats the entry as a flat amount, "excluded" as a percentage of
     * the subtotal. It starts as "included" and is replaced by the loaded bill's value.
     */
    String discountType = "included";

    /**
     * Returns whether Double.parseDouble accepts the text, so "18" and "12.5" pass while "" and
     * "18%" fail. A null argument throws NullPointerException instead of returning false.
     * response_dec_org uses it to keep a usable tax rate.
     */
    public static boolean isNumeric(String strNum) {
        try {
            Double.parseDouble(strNum);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    // Load the locally stored items
    private void loadItemsFromStorage() {
        // The file path must match the package and the "Item" preferences name. loadItems is reached
        // only when the stored "item" string is non-empty.
        items = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml").exists()
                ? getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()
                ? new ArrayList<>()
                : new ArrayList<>(itemStore.loadItems(this))
                : new ArrayList<>();
    }

    /**
     * Called when a line in the list changes. Only the in-memory copy and the totals are
     * refreshed; the adapter is left as it is, so the rows themselves are not rebuilt here.
     */
    @Override
    public void onItemsChanged() {
        // A missing preferences file or an empty "item" string both give an empty list without
        // touching ItemStore.
        items = (new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml").exists()
                ? (getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()
                ? new ArrayList<>()
                : new ArrayList<>(itemStore.loadItems(this)))
                : new ArrayList<>());
        // Uses the current mode fields, so the totals follow whatever tax and discount choices are
        // selected at that moment.
        updateTotalAmount(taxType, discountType);
    }

    /**
     * Rebuilds the list from the store without scrolling. dec_product calls it after storing the
     * bill's lines, and the stock switch calls it when turned off.
     */
    @Override
    public void notifyShown() {
        refreshItem("");
    }

    /**
     * Called by the customer popups and by the bill loader with one client. It fills the disabled
     * client fields, shows each field's row only when its value is non-empty, and reloads the
     * customer list.
     */
    @Override
    public void onClientAction(String clientId, String clientName, String city, String address, String email, String phone, String clientAction) {
        // Clearing the state lets the add-customer popup open again.
        customerDialogState = "";

        // Reloaded so that a client just added through the popup is in the list for the next
        // choose-customer tap.
        loadCustomers(userId);

        // Kept for the cli_id form field sent with both the save and the booking.
        this.clientId = clientId;

        // Both client blocks become visible even when every single field row ends up hidden.
        clientDetailsLayout.setVisibility(View.VISIBLE);
        gymDateLayout.setVisibility(View.VISIBLE);
        if (!clientName.isEmpty()) {
            nameLayout.setVisibility(View.VISIBLE);
            clientNameEdit.setText(clientName);
        } else {
            nameLayout.setVisibility(View.GONE);
        }
        if (!email.isEmpty()) {
            emailLayout.setVisibility(View.VISIBLE);
            clientEmailEdit.setText(email);
        } else {
            emailLayout.setVisibility(View.GONE);
        }
        if (!address.isEmpty()) {
            addressLayout.setVisibility(View.VISIBLE);
            clientAddressEdit.setText(address);
        } else {
            addressLayout.setVisibility(View.GONE);
        }
        if (!city.isEmpty()) {
            cityLayout.setVisibility(View.VISIBLE);
            clientCityEdit.setText(city);
        } else {
            cityLayout.setVisibility(View.GONE);
        }

        if (!phone.isEmpty()) {
            mobileLayout.setVisibility(View.VISIBLE);
            clientMobileEdit.setText(phone);
        } else {
            mobileLayout.setVisibility(View.GONE);
        }

        // Contact saving runs only for a client just created ("added") and only for user id "1",
        // compared without regard to case.
        if (clientAction.equals("added") && userId.equalsIgnoreCase("1")) {
            saveContactIfNeeded(phone, clientName);
        }
    }

    /**
     * Saves the client as a phone contact when both contact permissions are granted and the number
     * is not already known. Without them it only requests both permissions under request code 5
     * and returns, so nothing is saved on that call.
     */
    public void saveContactIfNeeded(String contactPhone, String offerName) {
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            if (!contactExists(this, contactPhone)) {
                // The stored display name is the client name followed by the app's display_name
                // string and "- APP" in parentheses, e.g. "Client A (<app name> - APP)".
                saveContact(contactPhone, offerName + " (" + getString(R.string.display_name) + " - APP)");
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 5);
        }
    }

    /**
     * Looks the number up through PhoneLookup, which matches stored numbers against the given one;
     * any returned row counts as an existing contact.
     */
    private boolean contactExists(Context context, String number) {
        // Uri.encode keeps characters such as "+" or spaces in the number from breaking the path
        // segment of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};

        // try-with-resources closes the cursor on both the match and the no-match path.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor.moveToFirst()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the contact as a list of insert operations applied in one applyBatch call; any
     * exception from the batch is printed and swallowed, so the caller never learns of a failure.
     */
    private void saveContact(String phoneNo, String name) {
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();

        // The first operation creates the raw contact with a null account type and name; the data
        // rows below hang off it.
        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // withValueBackReference(RAW_CONTACT_ID, 0) fills in the id produced by operation 0, the
        // raw contact insert, so this name row belongs to that contact. That insert has to stay
        // first in the list.
        if (name != null) {
            contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        }

        // Same back reference for the phone row, stored as a mobile number. A null phone or null
        // name just leaves that row out of the batch.
        if (phoneNo != null) {
            contentProviderOperations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNo)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }

        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the totals for the given modes. It reloads the stored lines, checks that each
     * price and quantity parses, checks the tax rate, then reads the discount field and hands the
     * number to calculateTotals in the parameter that matches the discount mode.
     */
    @SuppressLint("SetTextI18n")
    private void updateTotalAmount(String taxType, String discountType) {
        List<Product> newItems = new ArrayList<>();
        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        // Without the preferences file the list stays empty and the subtotal will be 0.
        if (file.exists()) {
            newItems = getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()
                    ? new ArrayList<>()
                    : new ArrayList<>(itemStore.loadItems(this));
        }

        // values are only parsed here; malformed numbers fail before the totals are shown
        for (Product item : newItems) {
            // The filter keeps only digits and dots, so "₹1,200" becomes "1200"; text with two
            // dots such as "1.2.3" survives it and then throws NumberFormatException.
            if (!item.getSellingPrice().replaceAll("[^.0-9]", "").isEmpty() && !item.getStock().replaceAll("[^.0-9]", "").isEmpty()) {
                Double.parseDouble(item.getSellingPrice().replaceAll("[^.0-9]", ""));
                Double.parseDouble(item.getStock().replaceAll("[^.0-9]", ""));
            }
        }
        // For excluded tax the exception is swallowed here, but calculateTotals parses the same
        // rate again in its excluded branch without a catch.
        if (taxType.equals("excluded")) {
            try {
                Double.parseDouble(taxPercent);
            } catch (NumberFormatException ignored) {
            }
        } else if (taxType.equals("included")) {
            // This parse is not caught, so a non-numeric taxPercent with included tax ends the
            // call with NumberFormatException before any total changes.
            Double.parseDouble(taxPercent);
        }

        // Same digit-and-dot filter as the lines, e.g. "1,500" gives "1500"; an empty result means
        // no discount.
        String discount = discountEdit.getText().toString().replaceAll("[^.0-9]", "");
        if (discountType.equals("excluded") && !discount.isEmpty()) {
            // Percent mode: the value goes in discountPercent as text such as "10.0" and the flat
            // slot stays empty.
            calculateTotals(taxType, discountType, "" + Double.parseDouble(discount), "");
        } else if (discountType.equals("included") && !discount.isEmpty()) {
            // Flat mode: the value goes in discountFlat as text such as "1500.0".
            calculateTotals(taxType, discountType, "", "" + Double.parseDouble(discount));
        } else {
            // Empty field, or a mode other than the two known strings: no discount is applied.
            calculateTotals(taxType, discountType, "", "");
        }
    }

    @SuppressLint("SetTextI18n")
    private void calculateTotals(String taxType, String discountType, String discountPercent, String discountFlat) {
        List<Product> newItems = new ArrayList<>();
        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        if (file.exists()) {
            newItems = getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()
                    ? new ArrayList<>()
                    : new ArrayList<>(itemStore.loadItems(this));
        }

        // A line with an empty price or quantity adds 0, so one unpriced line does not stop the
        // sum.
        double subtotal = 0.0;
        for (Product item : newItems) {
            subtotal += !item.getSellingPrice().replaceAll("[^.0-9]", "").isEmpty()
                    && !item.getStock().replaceAll("[^.0-9]", "").isEmpty()
                    ? Double.parseDouble(item.getSellingPrice().replaceAll("[^.0-9]", ""))
                    * Double.parseDouble(item.getStock().replaceAll("[^.0-9]", ""))
                    : 0.0;
        }

        double discountAmt;
        // Discount type "included" uses the value as a flat amount and "excluded" as a percentage
        // of the subtotal. updateTotalAmount passes the value in whichever of the two
        // parameters matches the type, so at most one of these branches applies.
        if (discountType.equals("included") && !discountFlat.isEmpty()) {
            discountAmt = Double.parseDouble(discountFlat);
        } else {
            discountAmt = 0.0;
        }
        if (discountType.equals("excluded") && !discountPercent.isEmpty()) {
            // Percent example: 10 on a subtotal of 2500 gives 250.
            discountAmt = Double.valueOf(discountPercent) * subtotal / 100.0;
        }

        // Nothing bounds this at zero: a discount above the subtotal makes it negative, and the
        // totalText watcher then resets the discount field to "0".
        double preTaxAmount = subtotal - discountAmt;
        double packing;
        // parseDoubleSafe turns "" (before any organization data) or text into 0, which skips the
        // charge; the second parse only runs after the first has shown the value is a number.
        if (packingEnabled && parseDoubleSafe(packingPercent) > 0.0) {
            packing = Double.parseDouble(packingPercent) * preTaxAmount / 100.0;
        } else {
            packing = 0.0;
        }
        double insurance;
        // Insurance uses the same discounted base as packing but is added after tax, so it is
        // never taxed.
        if (insuranceEnabled && parseDoubleSafe(insurancePercent) > 0.0) {
            insurance = Double.parseDouble(insurancePercent) * preTaxAmount / 100.0;
        } else {
            insurance = 0.0;
        }

        // Packing joins the taxed base; insurance does not.
        double beforeGstAmountTotal = preTaxAmount + packing;
        double gstAmount;
        if (taxType.equals("excluded")) {
            // Excluded tax adds the rate on top: 18% of 2448 is 440.64.
            gstAmount = Double.parseDouble(taxPercent) * beforeGstAmountTotal / 100.0;
        } else if (taxType.equals("included")) {
            // Included tax treats the base as already containing tax and splits it out: 18 × 2448
            // / 118 ≈ 373.42, leaving about 2074.58 taxable. The total stays 2448 plus insurance
            // and transport, e.g. 2672 with the numbers above.
            double rate = Double.parseDouble(taxPercent);
            gstAmount = rate * beforeGstAmountTotal / (100.0 + rate);
            beforeGstAmountTotal -= gstAmount;
        } else {
            // No tax for "" (set by the remove control) or any unrecognised mode string.
            gstAmount = 0.0;
        }

        // Transport counts only when it is a plain decimal such as "200" or "12.5"; "1,000",
        // "200." or "" add nothing.
        String transportStr = transportEdit.getText().toString();
        double totalAmount = beforeGstAmountTotal + gstAmount + insurance
                + (transportStr.matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(transportStr) : 0.0);

        // Each amount is rounded on its own before formatting, so the shown parts can differ by
        // one from the shown total. Setting totalText fires its watcher, which resets the discount
        // when the total has gone negative.
        subtotalText.setText(formatAmount("" + Math.round(subtotal)));
        taxableText.setText(formatAmount("" + Math.round(beforeGstAmountTotal)));
        packingText.setText(formatAmount("" + Math.round(packing)));
        insuranceText.setText(formatAmount("" + Math.round(insurance)));
        discountText.setText(formatAmount("" + Math.round(discountAmt)));
        taxText.setText(formatAmount("" + Math.round(gstAmount)));
        totalText.setText(formatAmount("" + Math.round(totalAmount)));
    }

    /**
     * Opens a date picker on today's date and writes the chosen day back as zero-padded
     * dd/MM/yyyy. It only sets the text; unlike the delivery picker it triggers no reload.
     */
    @SuppressLint("SimpleDateFormat")
    public void showDatePicker(TextView textView) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_DARK,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    @SuppressLint("SimpleDateFormat")
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months count from 0, so index 2 becomes month "03".
                        month = month + 1;
                        // Padding keeps both parts at two digits, e.g. day 5 becomes "05",
                        // matching the dd/MM/yyyy pattern toDbDate reads back.
                        String dayStr = day < 10 ? "0" + day : "" + day;
                        String monthStr = month < 10 ? "0" + month : "" + month;

                        String date = dayStr + "/" + monthStr + "/" + year;

                        textView.setText(date);
                    }
                }, year, month, day).show();
    }

    /**
     * Same picker for the delivery date, with onDeliveryDateSet doing the reload work once a date
     * is chosen.
     */
    @SuppressLint("SimpleDateFormat")
    public void pickDeliveryDate(TextView textView) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_DARK,
                (view, year1, month1, day1) -> onDeliveryDateSet(textView, view, year1, month1, day1),
                year, month, day).show();
    }

    /**
     * Writes the new delivery date, reloads the catalogue for it, and when lines are stored merges
     * duplicate lines and fetches their stock again for that date, so availability follows the new
     * date.
     */
    private void onDeliveryDateSet(TextView textView, DatePicker view, int year, int month, int day) {
        month = month + 1;
        String dayStr = day < 10 ? "0" + day : "" + day;
        String monthStr = month < 10 ? "0" + month : "" + month;

        String date = dayStr + "/" + monthStr + "/" + year;

        textView.setText(date);
        // toDbDate turns the dd/MM/yyyy text into yyyy-MM-dd, the form the product request takes.
        loadProductsOnDate(toDbDate(date));

        // Guarded the same way as the other store reads, so mergeDuplicatedata only runs with
        // stored lines.
        if (new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml").exists()
                && !getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()) {
            mergeDuplicatedata(toDbDate(date));
        }
    }

    /**
     * Back asks whether to save when any line is stored; with none the activity just finishes.
     * super.onBackPressed is not called, so the dialog's three choices decide what happens.
     */
    @Override
    public void onBackPressed() {
        // Reloaded first because items can lag behind the store.
        loadItemsFromStorage();
        if (items.size() > 0) {
            showAppExitDialog("Would you like to save " + serialNumberText.getText().toString().trim() + "?");
        } else {
            finish();
        }
    }

    /**
     * Builds the screen: reads the session, empties the line store, wires every view listener, and
     * posts the first load so it runs after onCreate returns. Today's dates, serial "001" and
     * stockMode "0" set here are shown until the bill reply replaces them.
     */
    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_bill);

        logoImage = findViewById(R.id.ivLogo);
        packingCheckBox = findViewById(R.id.chkPacking);
        // Checked here to agree with packingEnabled and insuranceEnabled, which start true;
        // because the listeners are attached later, these calls trigger no recompute while other
        // views are still unassigned.
        packingCheckBox.setChecked(true);
        insuranceCheckBox = findViewById(R.id.chkIns);
        insuranceCheckBox.setChecked(true);

        // requireNonNull throws NullPointerException if the theme gives no action bar; the bar is
        // then hidden, and the layout's own title and back arrow are used instead.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).hide();

        scrollView = findViewById(R.id.nested_scroll_view);
        noInternetText = findViewById(R.id.internet_not);

        refreshLayout = findViewById(R.id.s_refresh_layout);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        TextView headerText = findViewById(R.id.tv_title);
        headerText.setText("Update PI");

        // Session keys written elsewhere in the app; any key that is not present reads as "".
        SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);

        userId = preferences.getString("uId", "");
        userName = preferences.getString("uName", "");
        userMobile = preferences.getString("uMobile", "");
        orgId = preferences.getString("orgId", "");
        orgLogo = preferences.getString("orgLogo", "");
        // Glide loads the logo asynchronously into the header image.
        Glide.with(this).load("https://vendor-api.example/uploads/logo/" + orgLogo).into(logoImage);

        // Without extras billId stays "" and the bill request is sent with an empty id.
        if (getIntent().getExtras() != null) {
            billId = getIntent().getStringExtra("billId");
        }

        // The line store is emptied on every entry, so lines left from another screen never mix
        // into this bill; dec_product refills it from the server.
        SharedPreferences preferences1 = getSharedPreferences("Item", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences1.edit();
        editor.clear();
        editor.apply();

        // The "type" entry is written with a new editor after the clear; writing it before the
        // clear would let the clear remove it.
        SharedPreferences.Editor editor2 = preferences1.edit();
        editor2.putString("type", "Update");
        editor2.apply();

        // ItemStore reads and writes the lines in the "Item" preferences; several methods below
        // also create their own instance just for reads.
        itemStore = new ItemStore();

        previewHelper = new ProductSearchPopup(this, this);
        customerPicker = new CustomerPopups(this, this);

        piNumberLayout = findViewById(R.id.lin_pi_number);
        serialNumberText = findViewById(R.id.bl_sr_num);
        billDateText = findViewById(R.id.bl_date);
        deliveryDateText = findViewById(R.id.del_date);
        gymDateText = findViewById(R.id.gym_date);
        // The layout's save and continue buttons are relabelled for editing: the first reloads the
        // bill and drops local changes, the second runs the save path.
        discardButton = findViewById(R.id.bttn_save);
        discardButton.setText("Discard Changes");
        previewButton = findViewById(R.id.bttn_continue);
        previewButton.setText("Preview Pdf");
        bookButton = findViewById(R.id.bttn_booked);

        companyNameText = findViewById(R.id.com_detals_line_1);
        companyGstText = findViewById(R.id.com_detals_line_2);
        companyAddressText = findViewById(R.id.com_detals_line_3);
        companyAddress2Text = findViewById(R.id.com_detals_line_4);
        companyPhoneText = findViewById(R.id.com_detals_line_5);
        companyMobileText = findViewById(R.id.com_detals_line_6);
        companyEmailText = findViewById(R.id.com_detals_line_7);
        companyWebsiteText = findViewById(R.id.com_detals_line_8);
        companyContactText = findViewById(R.id.com_detals_line_9);
        ImageView backImage = findViewById(R.id.iv_back);
        // The toolbar arrow takes the same path as the system back button, including the save
        // prompt.
        backImage.setOnClickListener(view -> onBackClicked(view));

        clearText = findViewById(R.id.tv_clear);

        clientDetailsLayout = findViewById(R.id.lin_cli_dtl);
        gymDateLayout = findViewById(R.id.llGymDate);
        addCustomerText = findViewById(R.id.add_customer);
        chooseCustomerText = findViewById(R.id.choose_customer);
        clientNameEdit = findViewById(R.id.bl_name);
        clientAddressEdit = findViewById(R.id.bl_address);
        clientCityEdit = findViewById(R.id.bl_city);
        clientEmailEdit = findViewById(R.id.bl_email);
        clientMobileEdit = findViewById(R.id.bl_mobile);
        // The client fields are filled only from customer choices; being disabled also makes
        // showKeyboardOnFocus return early for them.
        clientNameEdit.setEnabled(false);
        clientAddressEdit.setEnabled(false);
        clientCityEdit.setEnabled(false);
        clientEmailEdit.setEnabled(false);
        clientMobileEdit.setEnabled(false);
        gymAreaEdit = findViewById(R.id.bl_gym_area);

        noteEdit = findViewById(R.id.bl_note);
        subtotalLayout = findViewById(R.id.lin_subtotal);
        subtotalText = findViewById(R.id.subtotal_price);

        discountLayout = findViewById(R.id.lin_discount);
        discountText = findViewById(R.id.discount_price);
        taxableLayout = findViewById(R.id.lin_taxable);
        taxableText = findViewById(R.id.taxable_price);
        taxLayout = findViewById(R.id.lin_tax);
        taxText = findViewById(R.id.tax_price);
        totalLayout = findViewById(R.id.lin_total);
        totalText = findViewById(R.id.total_price);
        packingLayout = findViewById(R.id.lin_packing);
        packingText = findViewById(R.id.packing_price);
        insuranceText = findViewById(R.id.insurance_price);

        nameLayout = findViewById(R.id.lin_name);
        emailLayout = findViewById(R.id.lin_email);
        mobileLayout = findViewById(R.id.lin_mobile);
        addressLayout = findViewById(R.id.lin_address);
        cityLayout = findViewById(R.id.lin_city);
        areaLayout = findViewById(R.id.lin_area);
        productDetailsLayout = findViewById(R.id.lin_product_details);
        addItemButton = findViewById(R.id.add_item);

        itemRecycler = findViewById(R.id.recycler_view);

        // Each toggle updates the flag read by the totals and the save forms, then recomputes with
        // the current modes.
        packingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                packingEnabled = isChecked;
                updateTotalAmount(taxType, discountType);
            }
        });

        insuranceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                insuranceEnabled = isChecked;
                updateTotalAmount(taxType, discountType);
            }
        });

        // Asks for confirmation before emptying the whole line store.
        clearText.setOnClickListener(view -> confirmDeleteAll(view));

        // Requests the camera permission under request code 1 when it is not granted; the screen
        // carries on whether or not it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 1);
        }

        // Today's date in dd/MM/yyyy is shown for both dates and "001" as the serial until the
        // bill reply overwrites them.
        @SuppressLint("SimpleDateFormat") String currentDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_date);
        billDateText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        deliveryDateText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        gymDateText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        billDateText.setText(currentDate);
        deliveryDateText.setText(currentDate);
        serialNumberText.setText("001");

        // The gym date only records a date; it goes through showDatePicker, which triggers no
        // reload.
        gymDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(gymDateText);
            }
        });
        // The delivery date goes through onDeliveryDateClick, which warns first when lines are
        // stored.
        deliveryDateText.setOnClickListener(view -> onDeliveryDateClick(view));

        addCustomerText.setOnClickListener(view -> onAddCustomerClick(view));

        chooseCustomerText.setOnClickListener(view -> onChooseCustomerClick(view));

        addItemIcon = AppCompatResources.getDrawable(this, R.drawable.ic_add_item_1);
        addItemButton.setCompoundDrawablesWithIntrinsicBounds(addItemIcon, null, null, null);

        addItemButton.setOnClickListener(view -> onAddItemClick(view));

        // The first adapter is built on this empty list with stockMode and trashStatus both "0";
        // refreshItem replaces it once the bill's lines are stored.
        items = new ArrayList<>();

        // Nested scrolling is off so the list moves with the surrounding NestedScrollView instead
        // of scrolling on its own.
        itemRecycler.setHasFixedSize(true);
        itemRecycler.setNestedScrollingEnabled(false);
        itemLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        itemLayoutManager.setItemPrefetchEnabled(false);
        itemRecycler.setLayoutManager(itemLayoutManager);
        itemAdapter = new ProductAdapter(this, items, this, this, stockMode, trashStatus);
        itemRecycler.setAdapter(itemAdapter);

        discountTypeLayout = findViewById(R.id.ln_dis_type);
        discountIncludedRadio = findViewById(R.id.rb_dis_included);
        discountExcludedRadio = findViewById(R.id.rb_dis_excluded);
        // Each discount and tax choice goes through a handler that sets both radios of its pair,
        // stores the mode and recomputes.
        discountIncludedRadio.setOnClickListener(view -> onIncludedDiscountClick(view));
        discountExcludedRadio.setOnClickListener(view -> onExcludedDiscountClick(view));
        // This control clears the tax choice; onRemoveDiscountClick leaves the discount untouched.
        findViewById(R.id.tv_remove).setOnClickListener(view -> onRemoveDiscountClick(view));
        taxIncludedRadio = findViewById(R.id.rb_tax_included);
        taxExcludedRadio = findViewById(R.id.rb_tax_excluded);
        taxIncludedRadio.setOnClickListener(view -> onIncludedTaxClick(view));
        taxExcludedRadio.setOnClickListener(view -> onExcludedTaxClick(view));

        discountEdit = findViewById(R.id.ed_discount);
        transportEdit = findViewById(R.id.et_transport);
        // Every change to the discount recomputes the totals. A lone "." (after other characters
        // are removed) is replaced by "0" with the cursor at the end; that setText fires this
        // watcher again, which recomputes with 0.
        discountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String tmpPrice = discountEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
                if (tmpPrice.equals(".")) {
                    discountEdit.setText("0");
                    discountEdit.setSelection(discountEdit.getText().length());
                }
                updateTotalAmount(taxType, discountType);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Same handling for transport; calculateTotals then only counts the text when it is a
        // plain number.
        transportEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String tmpPrice = transportEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
                if (tmpPrice.equals(".")) {
                    transportEdit.setText("0");
                    transportEdit.setSelection(transportEdit.getText().length());
                }
                updateTotalAmount(taxType, discountType);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Watches the shown total to catch a negative result, which happens when the discount
        // exceeds the amount it is taken from.
        totalText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The grouping commas added by formatAmount are stripped before parsing, and the
                // minus sign is kept so that a negative total is caught here. An empty store is
                // skipped: a loading bill gets its discount before its lines.
                double totalPrice = Double.parseDouble(totalText.getText().toString().trim().replaceAll("[^-.0-9]", ""));

                // Setting the discount to "0" fires the discount watcher, which recomputes and
                // brings the total back to the undiscounted figure; the keyboard is then hidden so
                // the reset is visible.
                if (totalPrice < 0 && !itemStore.loadItems(EBill.this).isEmpty()) {
                    Toast.makeText(EBill.this, "Discount Amount can't be more than total", Toast.LENGTH_SHORT).show();

                    discountEdit.setText("0");
                    discountEdit.setSelection(discountEdit.getText().length());
                    hideKeyboard();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Discard reloads the bill from the server, preview runs the save path, book runs the
        // booking path.
        discardButton.setOnClickListener(view -> onDiscardClick(view));
        previewButton.setOnClickListener(view -> onPreviewPdfClick(view));
        bookButton.setOnClickListener(view -> onBookClick(view));

        // Reordering needs at least two lines; the list is reloaded from the store first because
        // items may be stale.
        rearrangeImage = findViewById(R.id.ivRearrange);
        rearrangeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                items = (new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml").exists()
                        ? (getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()
                        ? new ArrayList<>()
                        : new ArrayList<>(itemStore.loadItems(EBill.this)))
                        : new ArrayList<>());

                if (items.size() > 1) {
                    showArrangePopup();
                } else {
                    Toast.makeText(EBill.this, "Please add at least two item", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Turning stock mode on shows the book button and refreshes stock for the stored lines;
        // turning it off hides the button and redraws the list.
        stockSwitch = findViewById(R.id.stock_status);
        stockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onStockSwitchChanged(buttonView, isChecked));

        // stockMode is still "0" here, so the book button starts hidden;
        // response_dec_ViewBillCompanyDetails sets it again from the loaded bill.
        if (stockMode.equals("0")) {
            bookButton.setVisibility(View.GONE);
        } else if (stockMode.equals("1")) {
            bookButton.setVisibility(View.VISIBLE);
        }

        // touching a field shows the soft keyboard
        clientNameEdit.setOnTouchListener((view, event) -> onNameTouch(view, event));
        clientEmailEdit.setOnTouchListener((view, event) -> onEmailTouch(view, event));
        clientMobileEdit.setOnTouchListener((view, event) -> onMobileTouch(view, event));
        clientAddressEdit.setOnTouchListener((view, event) -> onAddressTouch(view, event));
        gymAreaEdit.setOnTouchListener((view, event) -> onAreaTouch(view, event));
        discountEdit.setOnTouchListener((view, event) -> onDiscountTouch(view, event));
        transportEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same as the other field touch handlers: ask for the keyboard, then return false
                // so the EditText still handles the touch itself.
                showKeyboardOnFocus(transportEdit);
                return false;
            }
        });
        noteEdit.setOnTouchListener((view, event) -> onNoteTouch(view, event));

        // Pull-to-refresh reloads organization rows, customers and products, and reloads the bill
        // only when no lines are held.
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        // Posted so the first load starts after onCreate returns and the layout is attached, when
        // the refresh spinner can be shown.
        refreshLayout.post(() -> onInitialLoad());

        orgRecyclerView = findViewById(R.id.org_recycler_view);
        // A grid of one column, i.e. one organization row per line.
        orgRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
    }

    /**
     * Each of these lifecycle steps re-checks connectivity and shows or hides the offline banner
     * with the same block of code.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!(internetAvailable = NetworkChecker.isOnline(getBaseContext()))) {
            noInternetText.setVisibility(View.VISIBLE);
        } else {
            noInternetText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!(internetAvailable = NetworkChecker.isOnline(getBaseContext()))) {
            noInternetText.setVisibility(View.VISIBLE);
        } else {
            noInternetText.setVisibility(View.GONE);
        }
    }

    /**
     * Resume also runs when the user comes back from SelectProductActivity, so the banner is
     * current after that return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!(internetAvailable = NetworkChecker.isOnline(getBaseContext()))) {
            noInternetText.setVisibility(View.VISIBLE);
        } else {
            noInternetText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view there is nothing
     * to hide.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Combines stored lines that share a product id into the first of them, summing the
     * quantities, then asks the server for the stock of every remaining line on the given
     * yyyy-MM-dd date.
     */
    private void mergeDuplicatedata(String dlDate) {
        items = new ArrayList<>(itemStore.loadItems(this));
        Product mergedProduct;
        for (int i = 0; i < items.size(); i++) {
            Product item1 = items.get(i);

            for (int j = i + 1; j < items.size(); j++) {
                Product item2 = items.get(j);
                if (item1.getId().equals(item2.getId())) {
                    // Quantities are summed with Integer.parseInt, so a non-integer quantity such
                    // as "2.5" throws here. The merged line keeps both parts as text in its last
                    // two arguments, e.g. "2 | 3".
                    int stock = Integer.parseInt(item1.getStock()) + Integer.parseInt(item2.getStock());

                    mergedProduct = new Product(
                            item1.getId(),
                            item1.getModel(),
                            item1.getCategory(),
                            item1.getThumbnail(),
                            item1.getName(),
                            item1.getSpecification(),
                            item1.getCurrentStock(),
                            item1.getSellingPrice(),
                            "" + stock,
                            item1.getColor(),
                            item1.getNextStock(),
                            item1.getNextDate(),
                            item1.getCurrentDate(),
                            item1.getFutureStock(),
                            item1.getFutureDate(),
                            item1.getStockNote(),
                            item1.getStockDate(),
                            item1.getQuantityLabel(),
                            item1.getStockTitle(),
                            item1.getImages(),
                            item1.getStock() + " | " + item2.getStock(),
                            item1.getCurrentDate() + " | " + item2.getCurrentDate()
                    );

                    // The store and items change at the same indices, an update at i and a removal
                    // at j, which keeps the two lists aligned for the rest of the loop.
                    itemStore.updateItem(this, mergedProduct, i);
                    // Later duplicates add to the running line: quantities 2, 3 and 4 give 5 and
                    // then 9, and the joined text then reads "5 | 4".
                    item1 = mergedProduct;
                    items.remove(j);
                    itemStore.removeItem(this, j);
                    // Stepping back after the removal keeps the line that has shifted into slot j
                    // from being skipped.
                    j--;
                }
            }
        }

        // Reloaded so items matches the store after all merges.
        items = new ArrayList<>(itemStore.loadItems(this));

        // An empty position tells updateProductStockView to refresh every matching line rather
        // than one.
        loadDateContent(dlDate, buildProductId(), "");
    }

    /**
     * Shows a progress dialog and requests stock for the given product ids on the given date; the
     * reply goes to updateProductStockView, and an error only closes the dialog.
     */
    private void loadDateContent(String date, String productId, String position) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        Request<JSONArray> request = new JsonArrayRequest(PRODUCT_URL + date + "&product_id=" + productId + "&org_id=" + orgId,
                array -> updateProductStockView(position, progressDialog, array),
                error -> dismissProgress(progressDialog, error));
        // Timeout is 50000 ms. retry rethrows the error, so a timed-out or failed attempt is not
        // repeated whatever getCurrentRetryCount reports; every request in this screen uses this
        // same policy.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        // Volley.newRequestQueue creates and starts a new queue for this one request; every
        // request method here does the same.
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * The error itself is dropped after the dialog closes; the user sees no message.
     */
    private static void dismissProgress(ProgressDialog progressDialog, VolleyError error) {
        progressDialog.dismiss();
    }

    /**
     * Stock refresh for one line: the callback supplies a product id, the list position and a
     * dd/MM/yyyy date. items is reloaded first because updateProductStockView reads the line at
     * that position from it.
     */
    @Override
    public void update(String productId, String position, String date) {
        items = new ArrayList<>(itemStore.loadItems(this));
        loadDateContent(toDbDate(date), productId, position);
    }

    /**
     * Result of SelectProductActivity, started with request code 720 by a right swipe. On
     * RESULT_OK its "result" extra is used as the scroll position; any other outcome rebuilds the
     * list without scrolling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 720 && resultCode == RESULT_OK) {
            refreshItem(data.getStringExtra("result"));
        } else {
            refreshItem("");
        }
    }

    /**
     * The field touch handlers below all ask for the keyboard and return false, so the EditText
     * still processes the touch, gains focus and places the cursor.
     */
    private boolean onNameTouch(View view, MotionEvent event) {
        showKeyboardOnFocus(clientNameEdit);
        return false;
    }

    private boolean onEmailTouch(View view, MotionEvent event) {
        showKeyboardOnFocus(clientEmailEdit);
        return false;
    }

    private boolean onMobileTouch(View view, MotionEvent event) {
        showKeyboardOnFocus(clientMobileEdit);
        return false;
    }

    private boolean onAddressTouch(View view, MotionEvent event) {
        showKeyboardOnFocus(clientAddressEdit);
        return false;
    }

    private boolean onAreaTouch(View view, MotionEvent event) {
        showKeyboardOnFocus(gymAreaEdit);
        return false;
    }

    private boolean onDiscountTouch(View view, MotionEvent event) {
        showKeyboardOnFocus(discountEdit);
        return false;
    }

    private boolean onNoteTouch(View view, MotionEvent event) {
        showKeyboardOnFocus(noteEdit);
        return false;
    }

    /**
     * Skips disabled or non-focusable fields such as the client fields. The keyboard request is
     * posted so it runs after the EditText's own touch handling has given it focus, which
     * showSoftInput needs.
     */
    private void showKeyboardOnFocus(final EditText editText) {
        if (!editText.isEnabled() || !editText.isFocusable()) {
            return;
        }

        editText.post(() -> showKeyboardFor(editText));
    }

    private void showKeyboardFor(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
        // decline it.
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    // dd/MM/yyyy -> yyyy-MM-dd, or the input unchanged when it does not parse
    public static String toDbDate(String inputDateStr) {
        // SimpleDateFormat is lenient by default, so an out-of-range day such as 31 in month 02
        // rolls into the next month instead of failing, and text after the date is ignored. A
        // yyyy-MM-dd string does not match and comes back unchanged.
        DateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date inputDate;
        try {
            inputDate = inputFormat.parse(inputDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            inputDate = null;
        }
        return inputDate != null ? outputFormat.format(inputDate) : inputDateStr;
    }

    // yyyy-MM-dd -> dd/MM/yyyy, or the input unchanged when it does not parse
    public static String toDisplayDate(String inputDateStr) {
        // Server values such as "N/A" fail to parse and are returned as they are, so an absent
        // delivery date is shown as "N/A".
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date inputDate;
        try {
            inputDate = inputFormat.parse(inputDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            inputDate = null;
        }
        return inputDate != null ? outputFormat.format(inputDate) : inputDateStr;
    }

    /**
     * Removes "~" and "|" because saveOrBook uses them as field and record separators, e.g.
     * "Bench~Pro|X" becomes "BenchProX". A null value throws NullPointerException.
     */
    public static String stripSeparators(String value) {
        return value.replaceAll("[~|]", "");
    }

    /**
     * Never throws: null, blank or non-numeric text gives 0.0, and surrounding spaces are trimmed
     * first, so " 2.5 " gives 2.5. Callers use it to treat an absent or zero percentage as no
     * charge.
     */
    public static double parseDoubleSafe(String value) {
        double result = 0.0;

        if (value != null && !value.trim().isEmpty()) {
            try {
                result = Double.parseDouble(value.trim());
            } catch (NumberFormatException ignored) {
            }
        }

        return result;
    }

    /**
     * Exit prompt with three choices: save runs the preview button's save path, discard empties
     * the store and opens MQuotationl, cancel keeps editing.
     */
    @SuppressLint("SetTextI18n")
    private void showAppExitDialog(String msg) {
        Dialog d = new Dialog(this, R.style.MyCustomTheme);
        d.setContentView(R.layout.alert_app);
        d.show();

        TextView tvTitle = d.findViewById(R.id.tv_title);
        TextView tvSave = d.findViewById(R.id.tv_save);
        TextView tvDis = d.findViewById(R.id.tv_discard);
        TextView tvCancel = d.findViewById(R.id.tv_cancel);

        tvTitle.setText(msg);

        tvSave.setOnClickListener(view -> confirmSaveAndPreview(d, view));
        tvDis.setOnClickListener(view -> onDiscardConfirmed(d, view));
        tvCancel.setOnClickListener(view -> dismissDialog(d, view));
    }

    /**
     * Confirmation before clearing all lines; the dialog can also be dismissed with back or an
     * outside tap.
     */
    private void confirmDeleteAll(View view) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Delete Data")
                .setMessage("Do you want to delete all selected data  ?")
                .setPositiveButton("Yes", (dialog, which) -> clearItemsAndReload(dialog, which))
                .setNegativeButton("No", (dialog, which) -> dismissDialogInterface(dialog, which))
                .setCancelable(true)
                .show();
    }

    /**
     * clear() removes every key of the "Item" preferences, the "type" entry from onCreate
     * included; the list and totals are then rebuilt empty.
     */
    private void clearItemsAndReload(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = getSharedPreferences("Item", MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        refreshItem("");
    }

    private static void dismissDialogInterface(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onAddCustomerClick(View view) {
        // "Called" blocks a second add-customer popup until dismissPopups or
        // onClientAction resets it.
        if (customerDialogState.isEmpty()) {
            customerDialogState = "Called";
            customerPicker.showNewClientPopup(this);
        }
    }

    /**
     * Unlike adding, choosing does not check customerDialogState before setting it. The list comes
     * from loadCustomers; before its reply arrives the list is empty and only a toast is shown.
     */
    private void onChooseCustomerClick(View view) {
        if (clients.size() > 0) {
            customerDialogState = "Called";
            customerPicker.showClientPopup(this, chooseCustomerText, clients);
        } else {
            Toast.makeText(this, "Client not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the product picker for the delivery date, or starts loading the catalogue when it has
     * not arrived yet; in that case nothing opens and the user has to tap again.
     */
    private void onAddItemClick(View view) {
        addItemButton.setVisibility(View.VISIBLE);
        // The yyyy-MM-dd form goes to the popup together with the dd/MM/yyyy text of the view.
        String addItemDate = toDbDate(deliveryDateText.getText().toString().trim());

        if (products.size() > 0) {
            // "Called" blocks a second popup until notifyReset resets the state.
            if (productDialogState.equals("")) {
                productDialogState = "Called";
                previewHelper.showProductPopup(addItemButton, addItemDate, products, deliveryDateText.getText().toString().trim(), stockMode);
            }
        } else {
            // The value is already yyyy-MM-dd, which does not match toDbDate's pattern, so the
            // second conversion returns it unchanged.
            loadProductsOnDate(toDbDate(addItemDate));
        }
    }

    /**
     * With lines stored, a change of delivery date must be confirmed first, since
     * onDeliveryDateSet then merges the lines and fetches their stock again. If the stored string
     * is non-empty but holds no lines, the store is cleared and the picker opens directly.
     */
    private void onDeliveryDateClick(View view) {
        if (new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml").exists()
                && !getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()) {
            if (itemStore.loadItems(this).size() > 0) {
                new AlertDialog.Builder(this)
                        .setTitle("Alert Delivery Date!")
                        .setMessage("If you change global date, its effect on selected quantity and individual delivery date of product.")
                        .setPositiveButton("Yes", (dialog, which) -> onDeliveryResetConfirmed(dialog, which))
                        .setNegativeButton("No", (dialog, which) -> onDialogNoop(dialog, which))
                        .setCancelable(false)
                        .show();
                return;
            }
            // clear() also drops the "type" entry; this only runs when no line is stored.
            SharedPreferences.Editor editor = getSharedPreferences("Item", MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();
        }
        pickDeliveryDate(deliveryDateText);
    }

    private static void onDialogNoop(DialogInterface dialog, int which) {
    }

    /**
     * Yes keeps the lines and opens the picker; No leaves everything unchanged.
     */
    private void onDeliveryResetConfirmed(DialogInterface dialog, int which) {
        pickDeliveryDate(deliveryDateText);
    }

    /**
     * Tax added on top of the amount. The field is set before the recompute so later
     * recalculations keep this choice.
     */
    private void onExcludedTaxClick(View view) {
        taxIncludedRadio.setChecked(false);
        taxExcludedRadio.setChecked(true);
        taxType = "excluded";
        updateTotalAmount("excluded", discountType);
    }

    /**
     * Tax already contained in the amount, split out by calculateTotals.
     */
    private void onIncludedTaxClick(View view) {
        taxIncludedRadio.setChecked(true);
        taxExcludedRadio.setChecked(false);
        taxType = "included";
        updateTotalAmount("included", discountType);
    }

    /**
     * Unchecks both tax radios and sets taxType to "", so calculateTotals adds no tax and the save
     * sends an empty quo_tax_1; the discount choice is not touched.
     */
    private void onRemoveDiscountClick(View view) {
        taxIncludedRadio.setChecked(false);
        taxExcludedRadio.setChecked(false);
        taxType = "";
        updateTotalAmount("", discountType);
    }

    /**
     * Discount read as a percentage of the subtotal.
     */
    private void onExcludedDiscountClick(View view) {
        discountIncludedRadio.setChecked(false);
        discountExcludedRadio.setChecked(true);
        discountType = "excluded";
        updateTotalAmount(taxType, "excluded");
    }

    /**
     * Discount read as a flat amount.
     */
    private void onIncludedDiscountClick(View view) {
        discountIncludedRadio.setChecked(true);
        discountExcludedRadio.setChecked(false);
        discountType = "included";
        updateTotalAmount(taxType, "included");
    }

    /**
     * Throws away local edits by emptying the store and reloading the bill from the server;
     * offline, only the banner changes and the lines stay.
     */
    private void onDiscardClick(View view) {
        if (!(internetAvailable = NetworkChecker.isOnline(getBaseContext()))) {
            noInternetText.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        } else {
            noInternetText.setVisibility(View.GONE);
            SharedPreferences preferences = getSharedPreferences("Item", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();

            // The "type" entry is written again after the clear, as in onCreate.
            SharedPreferences.Editor editor2 = preferences.edit();
            editor2.putString("type", "Update");
            editor2.apply();

            // dec_product refills the store when the bill's lines arrive.
            loadBillDetails(billId);
        }
    }

    /**
     * Save path. It copies the screen into the save fields, then, only when lines are stored,
     * checks in order: every line has a price, connection, bill date, delivery date, serial
     * number, at least one line. Passing all calls saveOrBook with "save"; each failure shows a
     * toast or the offline banner and stops.
     */
    private void onPreviewPdfClick(View view) {
        saveCompanyName = companyNameText.getText().toString();
        // The prefixes removed here must match the ones set in applyOrganization and
        // response_dec_ViewBillCompanyDetails. Otherwise the label text is sent as part of the
        // value.
        saveCompanyTax = companyGstText.getText().toString().replaceAll("Gst No.: ", "").trim();
        saveCompanyAddress = companyAddressText.getText().toString();
        saveCompanyAddress2 = companyAddress2Text.getText().toString();
        // Phones come from the fields rather than the header view, whose text joins both numbers
        // as "P : a, b".
        saveCompanyPhone = companyPhone;
        saveCompanyMobile = companyPhone2;
        saveCompanyEmail = companyEmailText.getText().toString().replaceAll("E-Mail : ", "").trim();
        saveCompanyWebsite = companyWebsiteText.getText().toString().replaceAll("Website : ", "").trim();
        saveCompanyContact = companyContactText.getText().toString().replaceAll("Contact Person : ", "").trim();

        // The same fixed header text is sent with every save and booking.
        quoHeader = "GYM EQUIPMENT QUOTATION";
        quoSerialNo = serialNumberText.getText().toString().trim();
        quoDate = billDateText.getText().toString().trim();
        quoDeliveryDate = deliveryDateText.getText().toString().trim();

        clientName = clientNameEdit.getText().toString().trim();
        clientEmail = clientEmailEdit.getText().toString().trim();
        clientPhone = clientMobileEdit.getText().toString().trim();
        clientAddress = clientAddressEdit.getText().toString().trim();
        clientCity = clientCityEdit.getText().toString().trim();
        clientGymArea = gymAreaEdit.getText().toString().trim();
        quoNote = noteEdit.getText().toString().trim();

        discountAmount = discountEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
        transportCharges = transportEdit.getText().toString().trim().replaceAll("[^.0-9]", "");

        // Formatting is stripped from the computed totals, e.g. "3,113" becomes "3113"; a minus
        // sign is removed as well.
        quoTotal = totalText.getText().toString().trim().replaceAll("[^.0-9]", "");
        taxAmount = taxText.getText().toString().trim().replaceAll("[^.0-9]", "");
        discountAmountValue = discountText.getText().toString().trim().replaceAll("[^.0-9]", "");

        packingAmount = packingText.getText().toString().trim().replaceAll("[^.0-9]", "");
        insuranceAmount = insuranceText.getText().toString().trim().replaceAll("[^.0-9]", "");
        // With no stored lines the method ends quietly, without any toast.
        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");
        if (file.exists() && !getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()) {
            items = new ArrayList<>(itemStore.loadItems(this));

            priceFlags.clear();
            for (int j = 0; j < items.size(); j++) {
                Product item = items.get(j);
                // An empty selling price marks the line; quantities are not checked here.
                priceFlags.add(item.getSellingPrice().equalsIgnoreCase("") ? "1" : "0");
            }

            String priceErrorMsg;
            if (Collections.frequency(priceFlags, "1") > 0) {
                priceErrorMsg = "Please Select Price";
            } else {
                // Being offline stops the save without a toast; only the banner shows.
                if (!(internetAvailable = NetworkChecker.isOnline(getBaseContext()))) {
                    noInternetText.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);
                    return;
                }
                noInternetText.setVisibility(View.GONE);

                if (quoDate.isEmpty()) {
                    priceErrorMsg = "Select Date";
                } else if (quoDeliveryDate.isEmpty()) {
                    priceErrorMsg = "Select Delivery Date";
                } else {
                    // An empty serial number stops the save and moves focus to the serial view.
                    if (quoSerialNo.isEmpty()) {
                        Toast.makeText(this, "Enter Serial Number", Toast.LENGTH_SHORT).show();
                        serialNumberText.requestFocus();
                        return;
                    }
                    if (items.size() != 0) {
                        saveOrBook(items, "save");
                        return;
                    }
                    priceErrorMsg = "Please add atleast one item";
                }
            }
            Toast.makeText(this, priceErrorMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        items = new ArrayList<>();
    }

    /**
     * Booking path. It takes the same snapshot as the save path but skips the price check. After
     * the date, serial and line checks, a bill with trashStatus "1" is booked directly; any other
     * bill first has its stock checked again and is booked from response_dec_product_id only if
     * every line is available.
     */
    private void onBookClick(View view) {
        saveCompanyName = companyNameText.getText().toString();
        saveCompanyTax = companyGstText.getText().toString().replaceAll("Gst No.: ", "").trim();
        saveCompanyAddress = companyAddressText.getText().toString();
        saveCompanyAddress2 = companyAddress2Text.getText().toString();
        saveCompanyPhone = companyPhone;
        saveCompanyMobile = companyPhone2;
        saveCompanyEmail = companyEmailText.getText().toString().replaceAll("E-Mail : ", "").trim();
        saveCompanyWebsite = companyWebsiteText.getText().toString().replaceAll("Website : ", "").trim();
        saveCompanyContact = companyContactText.getText().toString().replaceAll("Contact Person : ", "").trim();

        quoHeader = "GYM EQUIPMENT QUOTATION";
        quoSerialNo = serialNumberText.getText().toString().trim();
        quoDate = billDateText.getText().toString().trim();
        quoDeliveryDate = deliveryDateText.getText().toString().trim();

        clientName = clientNameEdit.getText().toString().trim();
        clientEmail = clientEmailEdit.getText().toString().trim();
        clientPhone = clientMobileEdit.getText().toString().trim();
        clientAddress = clientAddressEdit.getText().toString().trim();
        clientCity = clientCityEdit.getText().toString().trim();
        clientGymArea = gymAreaEdit.getText().toString().trim();
        quoNote = noteEdit.getText().toString().trim();

        discountAmount = discountEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
        transportCharges = transportEdit.getText().toString().trim().replaceAll("[^.0-9]", "");

        quoTotal = totalText.getText().toString().trim().replaceAll("[^.0-9]", "");
        taxAmount = taxText.getText().toString().trim().replaceAll("[^.0-9]", "");
        discountAmountValue = discountText.getText().toString().trim().replaceAll("[^.0-9]", "");

        packingAmount = packingText.getText().toString().trim().replaceAll("[^.0-9]", "");
        insuranceAmount = insuranceText.getText().toString().trim().replaceAll("[^.0-9]", "");

        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");
        // Unlike the save path this reads the store even when it is empty, so the "Please add
        // atleast one item" toast can appear.
        items = file.exists()
                ? (getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()
                ? new ArrayList<>()
                : new ArrayList<>(itemStore.loadItems(this)))
                : new ArrayList<>();

        if (!(internetAvailable = NetworkChecker.isOnline(getBaseContext()))) {
            noInternetText.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        } else {
            noInternetText.setVisibility(View.GONE);

            String priceErrorMsg;
            if (quoDate.isEmpty()) {
                priceErrorMsg = "Select Date";
            } else if (quoDeliveryDate.isEmpty()) {
                priceErrorMsg = "Select Delivery Date";
            } else {
                if (quoSerialNo.isEmpty()) {
                    Toast.makeText(this, "Enter Serial Number", Toast.LENGTH_SHORT).show();
                    serialNumberText.requestFocus();
                    return;
                }
                if (items.size() != 0) {
                    if (trashStatus.equals("1")) {
                        saveOrBook(items, "book");
                        return;
                    }
                    // buildDates and buildProductId walk the store in the same order, so the nth
                    // date belongs to the line with the nth id.
                    String productId = buildProductId();
                    loadProductsByDateAndId(buildDates(), productId);
                    return;
                }
                priceErrorMsg = "Please add atleast one item";
            }
            Toast.makeText(this, priceErrorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stock mode on: shows booking and, with stored lines, merges duplicates and refreshes their
     * stock for the delivery date. Off: hides booking and redraws the list with stockMode "0".
     */
    private void onStockSwitchChanged(SwitchButton buttonView, boolean isChecked) {
        if (isChecked) {
            stockMode = "1";
            bookButton.setVisibility(View.VISIBLE);

            if (new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml").exists()
                    && !getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()) {
                mergeDuplicatedata(toDbDate(deliveryDateText.getText().toString().trim()));
            }
        } else {
            stockMode = "0";
            bookButton.setVisibility(View.GONE);
            notifyShown();
        }
    }

    /**
     * Full-screen popup for ordering the lines, either by dragging (custom) or in the order the
     * server returns (auto). When the popup closes after a change, signalled by a non-empty
     * sortStatus, the main list is rebuilt from the store.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showArrangePopup() {
        // Cleared so that closing the popup without any change skips the rebuild.
        sortStatus = "";
        final PopupWindow popup = new PopupWindow(this);
        View layout = View.inflate(this, R.layout.arrange_dialog, null);
        popup.setContentView(layout);
        popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.Animation);

        // Skips showing the popup if the activity is already finishing, since a popup needs a live
        // window to attach to.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    popup.showAtLocation(layout, 49, 0, 0);
                }
            }
        });

        final RadioButton rbCustom = layout.findViewById(R.id.rb_custom);
        final RadioButton rbAuto = layout.findViewById(R.id.rb_auto);

        sortRecycler = layout.findViewById(R.id.recycler_view);
        sortRecycler.setHasFixedSize(true);
        sortRecycler.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        layoutManager.setItemPrefetchEnabled(false);
        sortRecycler.setLayoutManager(layoutManager);

        rbCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbCustom.setChecked(true);
                rbAuto.setChecked(false);
                // Custom mode shows the current lines for dragging; the adapter gets this activity
                // for its drag and tracking callbacks.
                sortAdapter = new DragMenuAdapter(EBill.this, items, EBill.this, EBill.this, "");
                DragTouchCallback touchCallback = new DragTouchCallback(sortAdapter);
                touchHelper = new ItemTouchHelper(touchCallback);
                touchHelper.attachToRecyclerView(sortRecycler);
                sortRecycler.setAdapter(sortAdapter);
            }
        });
        rbAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbCustom.setChecked(false);
                rbAuto.setChecked(true);
                List<Product> tmpItem = new ArrayList<>();
                // Auto mode starts with an empty list until fetchProductToSort replies and
                // applySortOrder installs the ordered lines.
                sortAdapter = new DragMenuAdapter(EBill.this, tmpItem, EBill.this, EBill.this, "Auto");
                DragTouchCallback touchCallback = new DragTouchCallback(sortAdapter);
                touchHelper = new ItemTouchHelper(touchCallback);
                touchHelper.attachToRecyclerView(sortRecycler);
                sortRecycler.setAdapter(sortAdapter);
                String productIds = buildProductId();
                fetchProductToSort(productIds);
            }
        });

        // Custom mode is what the popup shows first.
        sortAdapter = new DragMenuAdapter(this, items, this, this, "");
        DragTouchCallback touchCallback = new DragTouchCallback(sortAdapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(sortRecycler);
        sortRecycler.setAdapter(sortAdapter);

        RelativeLayout rellay = layout.findViewById(R.id.rel_main);
        // A touch outside the content closes the popup, which then runs the dismiss listener
        // below.
        rellay.setOnTouchListener(new OutsideTouchListener(this) {
            @Override
            public void onTouchOutside() {
                popup.dismiss();
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup.dismiss();

                if (!sortStatus.isEmpty()) {
                    reloadItemsLocal();
                }
            }
        });
    }

    /**
     * Asks the server to order the stored product ids and collects the ids in the order returned;
     * rows without an "id" key are skipped.
     */
    private void fetchProductToSort(String productId) {
        List<String> id = new ArrayList<>();

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait");
        progressDialog.show();
        Request<JSONArray> request = new JsonArrayRequest("https://vendor-api.example/api_v2/product_sort.php?product_id=" + productId + "&org_id=" + orgId, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray array) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject obj = array.getJSONObject(i);
                        id.add(obj.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs after the loop so the whole order is known before the store is rewritten.
                applySortOrder(id, progressDialog);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        });
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    // Re-stores the local items in the order returned by the server
    private void applySortOrder(List<String> id, ProgressDialog progressDialog) {
        // Rewrites the store in server order: the store is emptied, then for each returned id
        // every local line with that id is added in its original order. Lines whose id the server
        // does not return are not written back. Example: local C, A, B with server A, B, C gives
        // A, B, C.
        ItemStore sortedStore = new ItemStore();

        List<Product> tmpLocalItem = new ArrayList<>(itemStore.loadItems(this));
        // The clear must come after the copy above, because that copy is the only source for the
        // lines added back.
        SharedPreferences.Editor editor = getSharedPreferences("Item", MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        for (int i = 0; i < id.size(); i++) {
            String name1 = id.get(i);

            for (int j = 0; j < tmpLocalItem.size(); j++) {
                Product item2 = tmpLocalItem.get(j);
                if (name1.equals(item2.getId())) {
                    sortedStore.addItem(this, item2);
                }
            }
        }

        // The writes went through sortedStore and this read goes through itemStore, so the reload
        // relies on both using the same preferences.
        items = new ArrayList<>(itemStore.loadItems(this));
        sortAdapter = new DragMenuAdapter(this, items, this, this, "Auto");
        DragTouchCallback touchCallback = new DragTouchCallback(sortAdapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(sortRecycler);
        sortRecycler.setAdapter(sortAdapter);
        // "find" makes the popup's dismiss listener rebuild the main list.
        sortStatus = "find";
        progressDialog.dismiss();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Forwards to the helper most recently created by the reorder popup.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void track(String text) {
        // Any non-empty text marks the order as changed for the dismiss listener.
        sortStatus = text;
    }

    /**
     * Rebuilds the main list from the store after reordering, without recomputing totals or
     * scrolling, since the order of lines does not change the sums.
     */
    private void reloadItemsLocal() {
        sortStatus = "";

        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        if (file.exists()) {
            String itemString = getSharedPreferences("Item", MODE_PRIVATE).getString("item", "");

            if (!itemString.isEmpty()) {
                items = new ArrayList<>(itemStore.loadItems(this));
                itemAdapter = new ProductAdapter(this, items, this, this, stockMode, trashStatus);
                itemRecycler.setVisibility(View.VISIBLE);
                itemRecycler.setAdapter(itemAdapter);
                if (items.size() > 0) {
                    clearText.setVisibility(View.VISIBLE);
                    return;
                }
            } else {
                items = new ArrayList<>();
                itemAdapter = new ProductAdapter(this, items, this, this, stockMode, trashStatus);
                itemRecycler.setAdapter(itemAdapter);
            }
        } else {
            items = new ArrayList<>();
            itemAdapter = new ProductAdapter(this, items, this, this, stockMode, trashStatus);
            itemRecycler.setAdapter(itemAdapter);
        }

        clearText.setVisibility(View.GONE);
    }

    @Override
    public void dismissPopups() {
        // Lets the add-customer popup open again.
        customerDialogState = "";
    }

    // Comma separated delivery dates of the stored items
    private String buildDates() {
        // Comma separated yyyy-MM-dd dates, one per stored line in store order, e.g. two lines
        // give "d1,d2"; no lines give "".
        StringBuilder tmpDateSet = new StringBuilder();

        List<Product> tmpItem = new ArrayList<>();
        ItemStore itemStore = new ItemStore();

        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        if (file.exists() && !getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").equals("")) {
            tmpItem = itemStore.loadItems(this);
        }

        for (int j = 0; j < tmpItem.size(); j++) {
            Product item = tmpItem.get(j);

            // The last index is recomputed on each pass; it only decides that no comma follows the
            // final entry.
            int index = tmpItem.size() - 1;
            tmpDateSet.append(toDbDate(item.getCurrentDate()));
            if (j != index) {
                tmpDateSet.append(",");
            }
        }

        return tmpDateSet.toString();
    }

    // Comma separated ids of the stored items
    private String buildProductId() {
        // Ids joined in store order without spaces, e.g. "7,12"; with an empty store the result is
        // "" and the product_id parameter goes out empty.
        StringBuilder tmpIdSet = new StringBuilder();

        List<Product> tmpItem = new ArrayList<>();
        ItemStore itemStore = new ItemStore();

        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        if (file.exists() && !getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").equals("")) {
            tmpItem = itemStore.loadItems(this);
        }

        for (int j = 0; j < tmpItem.size(); j++) {
            Product item = tmpItem.get(j);

            int index = tmpItem.size() - 1;
            tmpIdSet.append(item.getId());
            if (j != index) {
                tmpIdSet.append(",");
            }
        }

        return tmpIdSet.toString();
    }

    @Override
    public void notifyReset() {
        // Lets the product popup open again.
        productDialogState = "";
    }

    /**
     * Pull-to-refresh. Offline it only stops the spinner. Online it reloads organization rows,
     * customers and the catalogue, and reloads the bill only when items is empty, so lines being
     * edited are not replaced.
     */
    private void onRefresh() {
        if (!(internetAvailable = NetworkChecker.isOnline(getBaseContext()))) {
            noInternetText.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        } else {
            noInternetText.setVisibility(View.GONE);

            loadOrganizationDetails();
            loadCustomers(userId);
            loadProductsOnDate(fetchedDeliveryDate.isEmpty() ? fetchedDeliveryDate : toDbDate(deliveryDateText.getText().toString().trim()));
            if (items.isEmpty()) {
                loadBillDetails(billId);
            }
        }
    }

    /**
     * First load, posted from onCreate: spinner on, then organization rows, customers and the
     * bill, whose handler chains the catalogue and bill-line loads.
     */
    private void onInitialLoad() {
        refreshLayout.setRefreshing(true);
        if (!(internetAvailable = NetworkChecker.isOnline(getBaseContext()))) {
            noInternetText.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        } else {
            noInternetText.setVisibility(View.GONE);
            loadOrganizationDetails();
            loadCustomers(userId);
            loadBillDetails(billId);
        }
    }

    /**
     * Clears the organization list and shows it empty while the request runs; response_dec_org
     * fills it and shows it again.
     */
    private void loadOrganizationDetails() {
        refreshLayout.setRefreshing(true);
        billSummaries = new ArrayList<>();
        orgRecyclerView.setAdapter(new OrgAdapter(this, billSummaries, this));

        Request<JSONArray> request = new JsonArrayRequest("https://vendor-api.example/api_v2/organization_details.php?org_id=" + orgId,
                array -> response_dec_org(array), error -> onOrganizationError(error));
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Errors only stop the spinner; the organization list stays empty.
     */
    private void onOrganizationError(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * clients is replaced before the request, so until the reply arrives the choose-customer
     * control sees an empty list.
     */
    private void loadCustomers(String uId) {
        refreshLayout.setRefreshing(true);
        clients = new ArrayList<>();
        Request<JSONArray> request = new JsonArrayRequest(CUSTOMER_URL + uId + "&page=1&org_id=" + orgId,
                array -> response_dec_customer(array), error -> onCustomersError(error));
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void onCustomersError(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Adds one ClientItem per row. A row without any of the six keys throws JSONException and is
     * skipped; the other rows are kept.
     */
    private void response_dec_customer(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);

                ClientItem clientItem = new ClientItem();
                clientItem.setId(obj.getString("id"));
                clientItem.setName(obj.getString("name"));
                clientItem.setAddress(obj.getString("address"));
                clientItem.setCity(obj.getString("city"));
                clientItem.setEmail(obj.getString("email"));
                clientItem.setMobile(obj.getString("mobile"));

                clients.add(clientItem);
            } catch (JSONException e) {
                e.printStackTrace();
                refreshLayout.setRefreshing(false);
            }
        }

        refreshLayout.setRefreshing(false);
    }

    /**
     * Replaces the catalogue with an empty list and refills it from the reply for the given
     * yyyy-MM-dd date.
     */
    private void loadProductsOnDate(String date) {
        refreshLayout.setRefreshing(true);
        products = new ArrayList<>();
        Request<JSONArray> request = new JsonArrayRequest(PRODUCT_URL + date + "&page=1&org_id=" + orgId,
                array -> response_dec_product(array), error -> onProductsError(error));
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void onProductsError(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Builds one catalogue Product per row. Any absent key throws JSONException and skips that row
     * only; earlier rows stay in products.
     */
    private void response_dec_product(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                Product product = new Product();
                product.setId(obj.getString("id"));
                product.setModel(obj.getString("model_no"));
                product.setCategory(obj.getString("product_code"));
                product.setThumbnail(obj.getString("p_image"));
                product.setName(obj.getString("product"));
                product.setSpecification(obj.getString("specification"));
                product.setSellingPrice(obj.getString("selling_price"));
                // The server's price2 to price5 fields are stored through setStockDate,
                // setQuantityLabel, setStockNote and setStockTitle, in that order.
                product.setStockDate(obj.getString("price2"));
                product.setQuantityLabel(obj.getString("price3"));
                product.setStockNote(obj.getString("price4"));
                product.setStockTitle(obj.getString("price5"));
                // Catalogue products start with quantity "-1" and take the current delivery text
                // as their date.
                product.setStock("-1");
                product.setColor(obj.getString("stock_color"));
                product.setCurrentDate(deliveryDateText.getText().toString().trim());
                // The bare getString calls throw when a key is absent, so such a row is skipped.
                // Android's org.json returns a JSON null as the text "null", which the checks
                // below replace with "0" or "N/A".
                obj.getString("stock_bal");
                product.setCurrentStock(obj.getString("stock_bal"));
                obj.getString("next_stock");
                String nextStock2 = "0";
                if (!obj.getString("next_stock").equals("null")) {
                    product.setNextStock(obj.getString("next_stock"));
                } else {
                    product.setNextStock("0");
                }
                obj.getString("next_avl");
                if (!obj.getString("next_avl").equals("null")) {
                    product.setNextDate(obj.getString("next_avl"));
                } else {
                    product.setNextDate("N/A");
                }
                obj.getString("next_stock2");
                if (!obj.getString("next_stock2").equals("null")) {
                    nextStock2 = obj.getString("next_stock2");
                }
                product.setFutureStock(nextStock2);
                obj.getString("next_avl2");
                if (!obj.getString("next_avl2").equals("null")) {
                    product.setFutureDate(obj.getString("next_avl2"));
                } else {
                    product.setFutureDate("N/A");
                }

                // only names with an extension are kept as images
                List<String> imageUrls = new ArrayList<>();
                // The last dot needs at least one character after it: "a.jpg" gives ".jpg" and is
                // kept, "a." gives "." and is dropped, and a name without any dot is dropped.
                if (obj.getString("p_image").contains(".") && obj.getString("p_image")
                        .substring(obj.getString("p_image").lastIndexOf(".")).length() >= 2) {
                    imageUrls.add(obj.getString("p_image"));
                }
                if (obj.getString("p_image1").contains(".") && obj.getString("p_image1")
                        .substring(obj.getString("p_image1").lastIndexOf(".")).length() >= 2) {
                    imageUrls.add(obj.getString("p_image1"));
                }
                if (obj.getString("p_image2").contains(".") && obj.getString("p_image2")
                        .substring(obj.getString("p_image2").lastIndexOf(".")).length() >= 2) {
                    imageUrls.add(obj.getString("p_image2"));
                }
                if (obj.getString("p_image3").contains(".") && obj.getString("p_image3")
                        .substring(obj.getString("p_image3").lastIndexOf(".")).length() >= 2) {
                    imageUrls.add(obj.getString("p_image3"));
                }
                if (obj.getString("p_image4").contains(".") && obj.getString("p_image4")
                        .substring(obj.getString("p_image4").lastIndexOf(".")).length() >= 2) {
                    imageUrls.add(obj.getString("p_image4"));
                }
                if (obj.getString("p_image5").contains(".") && obj.getString("p_image5")
                        .substring(obj.getString("p_image5").lastIndexOf(".")).length() >= 2) {
                    imageUrls.add(obj.getString("p_image5"));
                }
                product.setImages(imageUrls);
                products.add(product);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The spinner stops only after the whole array has been read.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Stock check before booking for all stored lines at once, sending their dates and ids as two
     * parallel comma lists; the flag is cleared first so an earlier failure does not block this
     * check.
     */
    private void loadProductsByDateAndId(String dates, String ids) {
        notAvailableFlag = "";
        refreshLayout.setRefreshing(true);

        Request<JSONArray> request = new JsonArrayRequest("https://vendor-api.example/api_v2/product_by_date.php?product_date=" + dates + "&product_id=" + ids + "&org_id=" + orgId,
                array -> response_dec_product_id(array), error -> onStockCheckError(error));
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void onStockCheckError(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    // Checks the stock of every item before booking; books only when all are available
    private void response_dec_product_id(JSONArray array) {
        // For each row it finds the last stored line with that id and rewrites it: a positive
        // quantity within stock_bal stays; a larger one is zeroed, keeps the old quantity and date
        // in its display form, and sets the flag; zero or less is zeroed. Example: 5 ordered with
        // stock 8 stays, with stock 3 fails the booking.
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);

                obj.getString("stock_bal");
                String tmpStock = obj.getString("stock_bal");
                obj.getString("next_stock");
                String nextStock;
                if (!obj.getString("next_stock").equals("null")) {
                    nextStock = obj.getString("next_stock");
                } else {
                    nextStock = "0";
                }
                obj.getString("next_avl");
                String nextAvailable;
                if (!obj.getString("next_avl").equals("null")) {
                    nextAvailable = obj.getString("next_avl");
                } else {
                    nextAvailable = "N/A";
                }
                obj.getString("next_stock2");
                String nextStock2;
                if (!obj.getString("next_stock2").equals("null")) {
                    nextStock2 = obj.getString("next_stock2");
                } else {
                    nextStock2 = "0";
                }
                obj.getString("next_avl2");
                String nextAvailable2;
                if (!obj.getString("next_avl2").equals("null")) {
                    nextAvailable2 = obj.getString("next_avl2");
                } else {
                    nextAvailable2 = "N/A";
                }

                int k = findItemIndex(obj.getString("id"));
                if (k != -1) {
                    Product tmpProduct1 = items.get(k);
                    int poId = Integer.parseInt(tmpProduct1.getStock());
                    int stockBal = 0;
                    // A balance that is not a whole number counts as 0, so any positive quantity
                    // is then short.
                    try {
                        stockBal = Integer.parseInt(tmpStock);
                    } catch (NumberFormatException ignored) {
                    }
                    // Values recorded earlier by a merge or a failed check take priority, so
                    // repeated checks carry the first recorded quantity and date forward.
                    String tmpQty = tmpProduct1.getOriginalStock() != null && !tmpProduct1.getOriginalStock().isEmpty()
                            ? tmpProduct1.getOriginalStock()
                            : tmpProduct1.getStock();
                    String tmpDate = tmpProduct1.getOriginalDate() != null && !tmpProduct1.getOriginalDate().isEmpty()
                            ? tmpProduct1.getOriginalDate()
                            : tmpProduct1.getCurrentDate();

                    Product tmpProduct;
                    if (poId > 0 && poId <= stockBal) {
                        tmpProduct = new Product(
                                tmpProduct1.getId(),
                                tmpProduct1.getModel(),
                                tmpProduct1.getCategory(),
                                tmpProduct1.getThumbnail(),
                                tmpProduct1.getName(),
                                tmpProduct1.getSpecification(),
                                tmpStock,
                                tmpProduct1.getSellingPrice(),
                                tmpProduct1.getStock(),
                                tmpProduct1.getColor(),
                                nextStock,
                                nextAvailable,
                                tmpProduct1.getCurrentDate(),
                                nextStock2,
                                nextAvailable2,
                                tmpProduct1.getStockNote(),
                                tmpProduct1.getStockDate(),
                                tmpProduct1.getQuantityLabel(),
                                tmpProduct1.getStockTitle(),
                                tmpProduct1.getImages()
                        );
                        if (findItemIndex(tmpProduct1.getId()) == -1) {
                            continue;
                        }
                    } else if (poId > 0) {
                        // One short line is enough to stop the whole booking.
                        notAvailableFlag = "Not Available";
                        tmpProduct = new Product(
                                tmpProduct1.getId(),
                                tmpProduct1.getModel(),
                                tmpProduct1.getCategory(),
                                tmpProduct1.getThumbnail(),
                                tmpProduct1.getName(),
                                tmpProduct1.getSpecification(),
                                tmpStock,
                                tmpProduct1.getSellingPrice(),
                                "0",
                                tmpProduct1.getColor(),
                                nextStock,
                                nextAvailable,
                                tmpProduct1.getCurrentDate(),
                                nextStock2,
                                nextAvailable2,
                                tmpProduct1.getImages(),
                                tmpQty,
                                tmpDate,
                                "display"
                        );
                        if (findItemIndex(tmpProduct1.getId()) == -1) {
                            continue;
                        }
                    } else {
                        tmpProduct = new Product(
                                tmpProduct1.getId(),
                                tmpProduct1.getModel(),
                                tmpProduct1.getCategory(),
                                tmpProduct1.getThumbnail(),
                                tmpProduct1.getName(),
                                tmpProduct1.getSpecification(),
                                tmpStock,
                                tmpProduct1.getSellingPrice(),
                                "0",
                                tmpProduct1.getColor(),
                                nextStock,
                                nextAvailable,
                                tmpProduct1.getCurrentDate(),
                                nextStock2,
                                nextAvailable2,
                                tmpProduct1.getStockNote(),
                                tmpProduct1.getStockDate(),
                                tmpProduct1.getQuantityLabel(),
                                tmpProduct1.getStockTitle(),
                                tmpProduct1.getImages()
                        );
                        if (findItemIndex(tmpProduct1.getId()) == -1) {
                            continue;
                        }
                    }
                    // k is a store index, so the update lands on the stored line with that id.
                    itemStore.updateItem(this, tmpProduct, k);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        refreshLayout.setRefreshing(false);

        // On failure the page scrolls up, the device vibrates for one second and the list is
        // redrawn with the zeroed lines; nothing is sent. Otherwise items is reloaded and the
        // whole bill is booked.
        if (notAvailableFlag.equals("Not Available")) {
            scrollView.post(() -> scrollToTop());
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000L);
            refreshItem("");
        } else {
            loadItemsFromStorage();
            saveOrBook(items, "book");
        }
    }

    /**
     * Reads organization rows into billSummaries and shows them. A non-numeric tax rate becomes
     * "18", and a packing or insurance percent that is not above zero becomes "0". The header and
     * totals are left alone; they change only when a row is chosen, through applyOrganization.
     */
    private void response_dec_org(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);

                companyName = obj.getString("name");
                companyGst = obj.getString("gst");
                companyAddress = obj.getString("address");
                companyAddress2 = obj.getString("address2");
                // Commas are removed from both phone numbers, e.g. "1, 2" becomes "1 2".
                companyPhone = obj.getString("phone").replaceAll(",", "");
                companyPhone2 = obj.getString("phone2").replaceAll(",", "");
                companyEmail = obj.getString("email");
                companyWebsite = obj.getString("website");
                companyContactPerson = obj.getString("contact_person");
                companyBillId = obj.getString("bill_id");
                String tmpTaxPercent = obj.getString("tax_p");

                if (!isNumeric(tmpTaxPercent)) {
                    tmpTaxPercent = "18";
                }
                taxPercent = tmpTaxPercent;

                if (parseDoubleSafe(obj.getString("packing_percentage")) > 0) {
                    packingPercent = obj.getString("packing_percentage");
                } else {
                    packingPercent = "0";
                }
                if (parseDoubleSafe(obj.getString("insurance_percent")) > 0) {
                    insurancePercent = obj.getString("insurance_percent");
                } else {
                    insurancePercent = "0";
                }
                accountName = obj.getString("account_name");
                accountNo = obj.getString("account_no");
                bankName = obj.getString("bank_name");
                ifscCode = obj.getString("ifsc_code");
                micrCode = obj.getString("micr_code");
                branch = obj.getString("branch");

                topTerm1 = obj.getString("topterm_1");
                topTerm2 = obj.getString("topterm_2");
                topTerm3 = obj.getString("topterm_3");

                bottomTerm1 = obj.getString("bottom_1");
                bottomTerm2 = obj.getString("bottom_2");
                bottomTerm3 = obj.getString("bottom_3");
                bottomTerm4 = obj.getString("bottom_4");
                bottomTerm5 = obj.getString("bottom_5");
                bottomTerm6 = obj.getString("bottom_6");
                bottomTerm7 = obj.getString("bottom_7");
                bottomTerm8 = obj.getString("bottom_8");
                bottomTerm9 = obj.getString("bottom_9");
                bottomTerm10 = obj.getString("bottom_10");

                OrgInfo billDetails = new OrgInfo("" + companyName, "" + companyGst, "" + companyAddress, "" + companyAddress2, "" + companyPhone, "" + companyPhone2, "" + companyEmail, "" + companyWebsite, "" + companyContactPerson,
                        "" + companyBillId, "" + taxPercent, "" + packingPercent, "" + accountName, "" + accountNo, "" + bankName, "" + ifscCode, "" + micrCode, "" + branch, "" + topTerm1, "" + topTerm2, "" + topTerm3,
                        "" + bottomTerm1, "" + bottomTerm2, "" + bottomTerm3, "" + bottomTerm4, "" + bottomTerm5, "" + bottomTerm6, "" + bottomTerm7, "" + bottomTerm8, "" + bottomTerm9, "" + bottomTerm10, "" + insurancePercent);
                billSummaries.add(billDetails);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        refreshLayout.setRefreshing(false);

        // A new adapter is set after the loop, so the list shows all rows at once.
        orgRecyclerView.setAdapter(new OrgAdapter(this, billSummaries, this));
    }

    private void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    /**
     * Applies a chosen organization row: copies its values into the fields, rewrites the header
     * with label prefixes, stores the terms in the "teraSession" preferences, and recomputes the
     * totals because the tax, packing and insurance rates may have changed.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void applyOrganization(OrgInfo billDetails) {
        companyName = billDetails.getOrgName();
        companyGst = billDetails.getGst();
        companyAddress = billDetails.getAddress();
        companyAddress2 = billDetails.getAddress2();
        companyPhone = billDetails.getPhone();
        companyPhone2 = billDetails.getPhone2();
        companyEmail = billDetails.getEmail();
        companyWebsite = billDetails.getWebsite();
        companyContactPerson = billDetails.getContactPerson();
        companyBillId = billDetails.getBillId();
        taxPercent = billDetails.getTaxPercent();
        packingPercent = billDetails.getPackingPercent();
        insurancePercent = billDetails.getInsurancePercent();
        accountName = billDetails.getAccountName();
        accountNo = billDetails.getAccountNo();
        bankName = billDetails.getBankName();
        ifscCode = billDetails.getIfscCode();
        micrCode = billDetails.getMicrCode();
        branch = billDetails.getBranch();

        topTerm1 = billDetails.getTopTerm1();
        topTerm2 = billDetails.getTopTerm2();
        topTerm3 = billDetails.getTopTerm3();

        bottomTerm1 = billDetails.getBottomTerm1();
        bottomTerm2 = billDetails.getBottomTerm2();
        bottomTerm3 = billDetails.getBottomTerm3();
        bottomTerm4 = billDetails.getBottomTerm4();
        bottomTerm5 = billDetails.getBottomTerm5();
        bottomTerm6 = billDetails.getBottomTerm6();
        bottomTerm7 = billDetails.getBottomTerm7();
        bottomTerm8 = billDetails.getBottomTerm8();
        bottomTerm9 = billDetails.getBottomTerm9();
        bottomTerm10 = billDetails.getBottomTerm10();

        companyNameText.setText(companyName);
        companyGstText.setText("Gst No.: " + companyGst);
        companyAddressText.setText(companyAddress);
        companyAddress2Text.setText(companyAddress2);
        companyPhoneText.setText("P : " + companyPhone + ", " + companyPhone2);
        companyMobileText.setText("M : " + companyPhone2);
        companyEmailText.setText("E-Mail : " + companyEmail);
        companyWebsiteText.setText("Website : " + companyWebsite);
        companyContactText.setText("Contact Person : " + companyContactPerson);

        // The terms are stored under topterm_1 to topterm_3 and bottomterm_1 to bottomterm_10 in
        // the session preferences.
        SharedPreferences.Editor editor = getSharedPreferences("teraSession", MODE_PRIVATE).edit();
        editor.putString("topterm_1", topTerm1);
        editor.putString("topterm_2", topTerm2);
        editor.putString("topterm_3", topTerm3);

        editor.putString("bottomterm_1", bottomTerm1);
        editor.putString("bottomterm_2", bottomTerm2);
        editor.putString("bottomterm_3", bottomTerm3);
        editor.putString("bottomterm_4", bottomTerm4);
        editor.putString("bottomterm_5", bottomTerm5);
        editor.putString("bottomterm_6", bottomTerm6);
        editor.putString("bottomterm_7", bottomTerm7);
        editor.putString("bottomterm_8", bottomTerm8);
        editor.putString("bottomterm_9", bottomTerm9);
        editor.putString("bottomterm_10", bottomTerm10);
        editor.apply();
        updateTotalAmount(taxType, discountType);
    }

    /**
     * Loads one bill. The client, date, serial and note fields are cleared first, so an empty
     * reply leaves them "" and the follow-up requests go out with an empty date.
     */
    private void loadBillDetails(String billId) {
        fetchedClientNameRemote = "";
        fetchedClientPhoneRemote = "";
        fetchedClientEmailRemote = "";
        fetchedClientAddressRemote = "";
        fetchedClientCityRemote = "";
        fetchedClientGymAreaRemote = "";
        fetchedBillExtraRemote = "";
        fetchedQuoteDate = "";
        fetchedDeliveryDate = "";
        fetchedBillSerial = "";
        fetchedQuoteNote = "";

        refreshLayout.setRefreshing(true);

        Request<JSONArray> request = new JsonArrayRequest(BILL_URL + billId + "&org_id=" + orgId,
                array -> response_dec_ViewBillCompanyDetails(billId, array), error -> onBillDetailsError(error));
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void onBillDetailsError(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    @SuppressLint("SetTextI18n")
    private void response_dec_ViewBillCompanyDetails(String billid, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);

                fetchedClientNameRemote = obj.getString("cli_name");
                fetchedClientPhoneRemote = obj.getString("cli_phone_no");
                fetchedClientEmailRemote = obj.getString("cli_email");
                fetchedClientAddressRemote = obj.getString("cli_address");
                fetchedClientCityRemote = obj.getString("cli_city");
                fetchedClientGymAreaRemote = obj.getString("cli_gym_area");
                fetchedBillSerial = obj.getString("id");
                // The suffix defaults to "1"; e.g. id "245" with a null suffix shows "245-1".
                fetchedPiSuffix = "1";
                obj.getString("pi_suffix");
                if (!obj.getString("pi_suffix").equals("null")) {
                    fetchedPiSuffix = obj.getString("pi_suffix");
                }
                fetchedQuoteDate = obj.getString("quo_date");
                fetchedDeliveryDate = obj.getString("quo_delivery_date");
                fetchedQuoteNote = obj.getString("quo_note");
                fetchedDiscountType = obj.getString("quo_dis_type");
                fetchedDiscountAmount = obj.getString("quo_dis_amt");
                transportCharges = obj.getString("transport_charges");
                fetchedTaxType = obj.getString("quo_tax_1");
                fetchedTaxValue = obj.getString("quo_tax_v_1");

                // An empty stored discount type is read as percent mode.
                if (fetchedDiscountType.isEmpty()) {
                    fetchedDiscountType = "excluded";
                }

                fetchedTrash = obj.getString("trash");
                // A trash value of JSON null ("null" as text) turns on stock mode with trashStatus
                // "1"; any other value turns it off and installs the swipe actions on the main
                // list.
                if (fetchedTrash.equalsIgnoreCase("null")) {
                    stockMode = "1";
                    trashStatus = "1";
                    bookButton.setVisibility(View.VISIBLE);
                    stockSwitch.setChecked(true);
                } else {
                    stockMode = "0";
                    trashStatus = "0";
                    bookButton.setVisibility(View.GONE);
                    stockSwitch.setChecked(false);
                    swipeToClearItems();
                }
                // With trashStatus "1", preview, the delivery date and the stock switch are
                // locked, and the book button reads "Update Data".
                if (trashStatus.equals("1")) {
                    previewButton.setBackground(getDrawable(R.drawable.buttonbackground_2));
                    previewButton.setEnabled(false);
                    deliveryDateText.setEnabled(false);
                    stockSwitch.setEnabled(false);
                    bookButton.setText("Update Data");
                }

                // The header shows the company values stored with the bill, not the current
                // organization settings.
                companyName = obj.getString("com_name");
                companyGst = obj.getString("com_tax_no");
                companyAddress = obj.getString("com_add1");
                companyAddress2 = obj.getString("com_add2");
                companyPhone = obj.getString("com_phn_no");
                companyPhone2 = obj.getString("com_mob_no");
                companyEmail = obj.getString("com_email");
                companyWebsite = obj.getString("com_website");
                companyContactPerson = obj.getString("com_cont_person");
                companyNameText.setText(companyName);
                companyGstText.setText("Gst No.: " + companyGst);
                companyAddressText.setText(companyAddress);
                companyAddress2Text.setText(companyAddress2);
                companyPhoneText.setText("P : " + companyPhone + ", " + companyPhone2);
                companyMobileText.setText("M : " + companyPhone2);
                companyEmailText.setText("E-Mail : " + companyEmail);
                companyWebsiteText.setText("Website : " + companyWebsite);
                companyContactText.setText("Contact Person : " + companyContactPerson);

                serialNumberText.setText(fetchedBillSerial + "-" + fetchedPiSuffix);

                piNumberLayout.setVisibility(View.VISIBLE);
                gymAreaEdit.setText(fetchedClientGymAreaRemote);
                // Server dates in yyyy-MM-dd are shown as dd/MM/yyyy; text that does not parse is
                // shown as it is.
                billDateText.setText(toDisplayDate(fetchedQuoteDate));
                deliveryDateText.setText(toDisplayDate(fetchedDeliveryDate));

                clientDetailsLayout.setVisibility(View.VISIBLE);
                gymDateLayout.setVisibility(View.VISIBLE);
                clientId = obj.getString("cli_id");

                // The empty action keeps the contact-saving path in onClientAction from
                // running for a loaded bill. The call also reloads the customer list.
                onClientAction(clientId, fetchedClientNameRemote, fetchedClientCityRemote, fetchedClientAddressRemote, fetchedClientEmailRemote, fetchedClientPhoneRemote, "");
                if (!fetchedDiscountAmount.isEmpty()) {
                    discountEdit.setText(fetchedDiscountAmount);
                }

                if (!transportCharges.isEmpty()) {
                    transportEdit.setText(transportCharges);
                }
                // Only the two known strings set the radios; another value leaves them as they
                // were but still becomes discountType.
                discountType = fetchedDiscountType;
                if (discountType.equals("included")) {
                    discountIncludedRadio.setChecked(true);
                    discountExcludedRadio.setChecked(false);
                } else if (discountType.equals("excluded")) {
                    discountIncludedRadio.setChecked(false);
                    discountExcludedRadio.setChecked(true);
                }
                taxType = fetchedTaxType;
                if (taxType.equals("included")) {
                    taxIncludedRadio.setChecked(true);
                    taxExcludedRadio.setChecked(false);
                } else if (taxType.equals("excluded")) {
                    taxIncludedRadio.setChecked(false);
                    taxExcludedRadio.setChecked(true);
                }
                if (!taxType.equals("included") && taxType.equals("excluded")) {
                    taxType = "excluded";
                }
                noteEdit.setText(fetchedQuoteNote);

                // Only a plain number equal to zero, e.g. "0" or "0.00", unchecks packing or
                // insurance, and the checkbox listener then recomputes. Text such as "" or "null"
                // leaves the boxes as they were.
                if (obj.getString("pack_persent_1").matches("-?\\d+(\\.\\d+)?")
                        && Double.parseDouble(obj.getString("pack_persent_1")) == 0.0) {
                    packingCheckBox.setChecked(false);
                    packingEnabled = false;
                }
                if (obj.getString("ins_percent").matches("-?\\d+(\\.\\d+)?")
                        && Double.parseDouble(obj.getString("ins_percent")) == 0.0) {
                    insuranceCheckBox.setChecked(false);
                    insuranceEnabled = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refreshLayout.setRefreshing(false);

        // The server's delivery date is already in the yyyy-MM-dd form that the other calls
        // produce with toDbDate, so it is passed without conversion.
        loadProductsOnDate(fetchedDeliveryDate);
        // Uses the id this handler was given, the same one the bill request was made for.
        loadBillProducts(billid, fetchedDeliveryDate);
    }

    /**
     * Rebuilds the main list from the store and recomputes totals. position is "" for no scroll or
     * a whole number as text, such as "3", which scrolls to that line; the clear-all control shows
     * only when lines exist.
     */
    private void refreshItem(String position) {
        if (new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml").exists()) {
            if (!getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()) {
                items = new ArrayList<>(itemStore.loadItems(this));
                itemAdapter = new ProductAdapter(this, items, this, this, stockMode, trashStatus);
                itemRecycler.setVisibility(View.VISIBLE);
                itemRecycler.setAdapter(itemAdapter);
                if (items.size() > 0) {
                    clearText.setVisibility(View.VISIBLE);
                    if (!position.isEmpty()) {
                        // A position that is not a whole number throws NumberFormatException here.
                        itemRecycler.scrollToPosition(Integer.parseInt(position));
                    }
                } else {
                    clearText.setVisibility(View.GONE);
                }
            } else {
                items = new ArrayList<>();
                itemAdapter = new ProductAdapter(this, items, this, this, stockMode, trashStatus);
                itemRecycler.setAdapter(itemAdapter);
                clearText.setVisibility(View.GONE);
            }
        } else {
            items = new ArrayList<>();
            itemAdapter = new ProductAdapter(this, items, this, this, stockMode, trashStatus);
            itemRecycler.setAdapter(itemAdapter);
            clearText.setVisibility(View.GONE);
        }

        // Totals are recomputed on every path, even for an empty store.
        updateTotalAmount(taxType, discountType);
    }

    /**
     * Requests the lines of the bill for the given id and yyyy-MM-dd date; dec_product stores
     * them.
     */
    private void loadBillProducts(String quoId, String date) {
        refreshLayout.setRefreshing(true);
        Request<JSONArray> request = new JsonArrayRequest("https://vendor-api.example/api_v2/bill_product.php?quo_id=" + quoId + "&date=" + date + "&org_id=" + orgId,
                array -> dec_product(array), error -> onBillProductsError(error));
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void onBillProductsError(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    // Stores the products of the bill locally
    private void dec_product(JSONArray array) {
        // Adds each returned line to the store in reply order. With trashStatus "1" the ordered
        // quantity is also used as stock; in stockMode "0", or when the quantity fits the balance,
        // the line is kept as stored; a larger quantity gets the display form carrying the ordered
        // quantity and date; zero or less becomes "0".
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                String tmpId = obj.getString("quo_p_id");
                String tmpModel = obj.getString("quo_p_model");
                String tmpCode = obj.getString("quo_p_code");
                String tmpImage = obj.getString("quo_p_image");
                String tmpName = obj.getString("quo_p_name");
                String tmpSpecification = obj.getString("quo_p_description");
                String tmpSelectedQty = obj.getString("quo_p_quty");
                // All five price values are read from the same quo_p_sell_price field.
                String tmpPrice = obj.getString("quo_p_sell_price");
                String tmpPrice2 = obj.getString("quo_p_sell_price");
                String tmpPrice3 = obj.getString("quo_p_sell_price");
                String tmpPrice4 = obj.getString("quo_p_sell_price");
                String tmpPrice5 = obj.getString("quo_p_sell_price");
                String colourCode;
                // JSON nulls arrive as the text "null" and are replaced: colour "", stock "0",
                // dates "N/A", next stock "0".
                obj.getString("stock_color");
                if (!obj.getString("stock_color").equals("null")) {
                    colourCode = obj.getString("stock_color");
                } else {
                    colourCode = "";
                }
                String tmpStock;
                obj.getString("stock_bal");
                if (!obj.getString("stock_bal").equals("null")) {
                    tmpStock = obj.getString("stock_bal");
                } else {
                    tmpStock = "0";
                }
                String tmpDlDate;
                obj.getString("dl_date");
                if (!obj.getString("dl_date").equals("null")) {
                    tmpDlDate = obj.getString("dl_date");
                } else {
                    tmpDlDate = "N/A";
                }
                String nextStock;
                obj.getString("next_stock");
                if (!obj.getString("next_stock").equals("null")) {
                    nextStock = obj.getString("next_stock");
                } else {
                    nextStock = "0";
                }
                String nextDelDate;
                obj.getString("next_avl");
                if (!obj.getString("next_avl").equals("null")) {
                    nextDelDate = obj.getString("next_avl");
                } else {
                    nextDelDate = "N/A";
                }
                String nextStock2;
                obj.getString("next_stock2");
                if (!obj.getString("next_stock2").equals("null")) {
                    nextStock2 = obj.getString("next_stock2");
                } else {
                    nextStock2 = "0";
                }
                String nextDelDate2;
                obj.getString("next_avl2");
                if (!obj.getString("next_avl2").equals("null")) {
                    nextDelDate2 = obj.getString("next_avl2");
                } else {
                    nextDelDate2 = "N/A";
                }

                List<String> imageUrls = new ArrayList<>();
                // Only the main image is kept, under the same extension rule as the catalogue.
                if (obj.getString("quo_p_image").contains(".") && obj.getString("quo_p_image").substring(obj.getString("quo_p_image").lastIndexOf(".")).length() >= 2) {
                    imageUrls.add(obj.getString("quo_p_image"));
                }

                int selectedQty = Integer.parseInt(tmpSelectedQty);

                // A balance that is not a whole number, such as "N/A", counts as 0, so any
                // positive quantity then takes the display form.
                int currentStockValue = 0;
                try {
                    currentStockValue = Integer.parseInt(tmpStock);
                } catch (NumberFormatException ignored) {
                }

                String productDelDate = deliveryDateText.getText().toString().trim();
                String orderQty = !tmpSelectedQty.isEmpty() ? tmpSelectedQty : "0";
                // A non-empty dl_date, "N/A" included, replaces the header date; toDisplayDate
                // leaves "N/A" unchanged.
                if (!tmpDlDate.isEmpty()) {
                    productDelDate = toDisplayDate(tmpDlDate);
                }

                Product tmpProduct1;
                if (trashStatus.equals("1")) {
                    tmpProduct1 = new Product(
                            tmpId,
                            tmpModel,
                            tmpCode,
                            tmpImage,
                            tmpName,
                            tmpSpecification,
                            tmpSelectedQty,
                            tmpPrice,
                            tmpSelectedQty,
                            colourCode,
                            nextStock,
                            nextDelDate,
                            toDisplayDate(tmpDlDate),
                            nextStock2,
                            nextDelDate2,
                            tmpPrice2,
                            tmpPrice3,
                            tmpPrice4,
                            tmpPrice5,
                            imageUrls
                    );
                } else if (stockMode.equals("0")) {
                    tmpProduct1 = new Product(
                            tmpId,
                            tmpModel,
                            tmpCode,
                            tmpImage,
                            tmpName,
                            tmpSpecification,
                            tmpStock,
                            tmpPrice,
                            tmpSelectedQty,
                            colourCode,
                            nextStock,
                            nextDelDate,
                            toDisplayDate(tmpDlDate),
                            nextStock2,
                            nextDelDate2,
                            tmpPrice2,
                            tmpPrice3,
                            tmpPrice4,
                            tmpPrice5,
                            imageUrls
                    );
                } else if (selectedQty > 0 && selectedQty <= currentStockValue) {
                    tmpProduct1 = new Product(
                            tmpId,
                            tmpModel,
                            tmpCode,
                            tmpImage,
                            tmpName,
                            tmpSpecification,
                            tmpStock,
                            tmpPrice,
                            tmpSelectedQty,
                            colourCode,
                            nextStock,
                            nextDelDate,
                            toDisplayDate(tmpDlDate),
                            nextStock2,
                            nextDelDate2,
                            tmpPrice2,
                            tmpPrice3,
                            tmpPrice4,
                            tmpPrice5,
                            imageUrls
                    );
                } else if (selectedQty > 0) {
                    tmpProduct1 = new Product(
                            tmpId,
                            tmpModel,
                            tmpCode,
                            tmpImage,
                            tmpName,
                            tmpSpecification,
                            tmpStock,
                            tmpPrice,
                            tmpSelectedQty,
                            colourCode,
                            nextStock,
                            nextDelDate,
                            toDisplayDate(tmpDlDate),
                            nextStock2,
                            nextDelDate2,
                            imageUrls,
                            orderQty,
                            productDelDate,
                            "display"
                    );
                } else {
                    tmpProduct1 = new Product(
                            tmpId,
                            tmpModel,
                            tmpCode,
                            tmpImage,
                            tmpName,
                            tmpSpecification,
                            tmpStock,
                            tmpPrice,
                            "0",
                            colourCode,
                            nextStock,
                            nextDelDate,
                            toDisplayDate(tmpDlDate),
                            nextStock2,
                            nextDelDate2,
                            tmpPrice2,
                            tmpPrice3,
                            tmpPrice4,
                            tmpPrice5,
                            imageUrls,
                            orderQty,
                            productDelDate
                    );
                }
                // Appended in reply order; onCreate and onDiscardClick empty the store before
                // these loads, so lines are not doubled.
                itemStore.addItem(this, tmpProduct1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refreshLayout.setRefreshing(false);

        // Redraws the list and recomputes totals once all lines are stored.
        notifyShown();
    }

    /**
     * Returns the position only if the stored line at exactly that position has the given id,
     * otherwise -1; the swipe handler uses it to confirm that a swiped row still matches the
     * store. Example: selectedPos "2" with the swiped id at store index 2 gives 2.
     */
    private int findItemPosition(String itemId, String selectedPos) {
        List<Product> tmpItem = new ArrayList<>();
        ItemStore itemStore = new ItemStore();

        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        if (file.exists() && !getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()) {
            tmpItem = itemStore.loadItems(getBaseContext());
        }

        int position = -1;

        for (int j = 0; j < tmpItem.size(); j++) {
            if (tmpItem.get(j).getId().equals(itemId) && String.valueOf(j).equals(selectedPos)) {
                position = j;
            }
        }

        return position;
    }

    /**
     * Returns the last store index with this product id, or -1 when there is none or the store is
     * empty; e.g. ids A, B, A searched for "A" give 2. Each call reloads the store.
     */
    private int findItemIndex(String productId) {
        List<Product> tmpItem = new ArrayList<>();
        ItemStore itemStore = new ItemStore();

        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        if (file.exists() && !getSharedPreferences("Item", MODE_PRIVATE).getString("item", "").isEmpty()) {
            tmpItem = itemStore.loadItems(this);
        }

        int position = -1;

        for (int j = 0; j < tmpItem.size(); j++) {
            if (tmpItem.get(j).getId().equals(productId)) {
                position = j;
            }
        }

        return position;
    }

    // Updates stock info of one item (position given) or of all items matching the response
    private void updateProductStockView(String position, ProgressDialog progressDialog, JSONArray array) {
        // With a position, each reply row rewrites that one line's stock figures, keeping its
        // quantity and date, so the last row wins. Without one, each row updates the last stored
        // line with its id, choosing the quantity as response_dec_product_id does but also setting
        // the header delivery date.
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);

                obj.getString("stock_bal");
                String tmpStock = obj.getString("stock_bal");
                obj.getString("next_stock");
                String nextStock;
                if (!obj.getString("next_stock").equals("null")) {
                    nextStock = obj.getString("next_stock");
                } else {
                    nextStock = "0";
                }
                obj.getString("next_avl");
                String nextAvailable;
                if (!obj.getString("next_avl").equals("null")) {
                    nextAvailable = obj.getString("next_avl");
                } else {
                    nextAvailable = "N/A";
                }
                obj.getString("next_stock2");
                String nextStock2;
                if (!obj.getString("next_stock2").equals("null")) {
                    nextStock2 = obj.getString("next_stock2");
                } else {
                    nextStock2 = "0";
                }
                obj.getString("next_avl2");
                String nextAvailable2;
                if (!obj.getString("next_avl2").equals("null")) {
                    nextAvailable2 = obj.getString("next_avl2");
                } else {
                    nextAvailable2 = "N/A";
                }

                if (!position.isEmpty()) {
                    // Read from items, which update() reloaded from the store before sending the
                    // request.
                    Product tmpProduct1 = items.get(Integer.parseInt(position));
                    Product tmpProduct = new Product(
                            tmpProduct1.getId(),
                            tmpProduct1.getModel(),
                            tmpProduct1.getCategory(),
                            tmpProduct1.getThumbnail(),
                            tmpProduct1.getName(),
                            tmpProduct1.getSpecification(),
                            tmpStock,
                            tmpProduct1.getSellingPrice(),
                            tmpProduct1.getStock(),
                            tmpProduct1.getColor(),
                            nextStock,
                            nextAvailable,
                            tmpProduct1.getCurrentDate(),
                            nextStock2,
                            nextAvailable2,
                            tmpProduct1.getStockNote(),
                            tmpProduct1.getStockDate(),
                            tmpProduct1.getQuantityLabel(),
                            tmpProduct1.getStockTitle(),
                            tmpProduct1.getImages()
                    );
                    itemStore.updateItem(this, tmpProduct, Integer.parseInt(position));
                }
                if (position.isEmpty()) {
                    int k = findItemIndex(obj.getString("id"));
                    if (k != -1) {
                        Product tmpProduct1 = items.get(k);
                        int poId = Integer.parseInt(tmpProduct1.getStock());
                        int stockBal = 0;
                        try {
                            stockBal = Integer.parseInt(tmpStock);
                        } catch (NumberFormatException ignored) {
                        }
                        String tmpQty = tmpProduct1.getOriginalStock() != null && !tmpProduct1.getOriginalStock().isEmpty()
                                ? tmpProduct1.getOriginalStock()
                                : tmpProduct1.getStock();
                        String tmpDate = tmpProduct1.getOriginalDate() != null && !tmpProduct1.getOriginalDate().isEmpty()
                                ? tmpProduct1.getOriginalDate()
                                : tmpProduct1.getCurrentDate();
                        // The header date in dd/MM/yyyy, compared below with the line's earliest
                        // recorded date.
                        String productDelDate = deliveryDateText.getText().toString().trim();

                        Product tmpProduct;
                        // Lines of a bill with trashStatus "1" keep the ordered quantity both as
                        // quantity and as stock.
                        if (trashStatus.equals("1")) {
                            tmpProduct = new Product(
                                    tmpProduct1.getId(),
                                    tmpProduct1.getModel(),
                                    tmpProduct1.getCategory(),
                                    tmpProduct1.getThumbnail(),
                                    tmpProduct1.getName(),
                                    tmpProduct1.getSpecification(),
                                    tmpProduct1.getStock(),
                                    tmpProduct1.getSellingPrice(),
                                    tmpProduct1.getStock(),
                                    tmpProduct1.getColor(),
                                    nextStock,
                                    nextAvailable,
                                    productDelDate,
                                    nextStock2,
                                    nextAvailable2,
                                    tmpProduct1.getStockNote(),
                                    tmpProduct1.getStockDate(),
                                    tmpProduct1.getQuantityLabel(),
                                    tmpProduct1.getStockTitle(),
                                    tmpProduct1.getImages()
                            );
                            if (findItemIndex(tmpProduct1.getId()) == -1) {
                                continue;
                            }
                        } else if (stockMode.equals("0")) {
                            // Without stock mode the quantity stays and only the stock figures and
                            // the date change.
                            tmpProduct = new Product(
                                    tmpProduct1.getId(),
                                    tmpProduct1.getModel(),
                                    tmpProduct1.getCategory(),
                                    tmpProduct1.getThumbnail(),
                                    tmpProduct1.getName(),
                                    tmpProduct1.getSpecification(),
                                    tmpStock,
                                    tmpProduct1.getSellingPrice(),
                                    tmpProduct1.getStock(),
                                    tmpProduct1.getColor(),
                                    nextStock,
                                    nextAvailable,
                                    deliveryDateText.getText().toString().trim(),
                                    nextStock2,
                                    nextAvailable2,
                                    tmpProduct1.getStockNote(),
                                    tmpProduct1.getStockDate(),
                                    tmpProduct1.getQuantityLabel(),
                                    tmpProduct1.getStockTitle(),
                                    tmpProduct1.getImages()
                            );
                            if (findItemIndex(tmpProduct1.getId()) == -1) {
                                continue;
                            }
                        } else if (poId > 0 && poId <= stockBal) {
                            // When the line's recorded date equals the header date no earlier
                            // quantity or date is carried; otherwise both travel with the line.
                            if (productDelDate.equals(tmpDate)) {
                                tmpProduct = new Product(
                                        tmpProduct1.getId(),
                                        tmpProduct1.getModel(),
                                        tmpProduct1.getCategory(),
                                        tmpProduct1.getThumbnail(),
                                        tmpProduct1.getName(),
                                        tmpProduct1.getSpecification(),
                                        tmpStock,
                                        tmpProduct1.getSellingPrice(),
                                        tmpProduct1.getStock(),
                                        tmpProduct1.getColor(),
                                        nextStock,
                                        nextAvailable,
                                        productDelDate,
                                        nextStock2,
                                        nextAvailable2,
                                        tmpProduct1.getStockNote(),
                                        tmpProduct1.getStockDate(),
                                        tmpProduct1.getQuantityLabel(),
                                        tmpProduct1.getStockTitle(),
                                        tmpProduct1.getImages()
                                );
                            } else {
                                tmpProduct = new Product(
                                        tmpProduct1.getId(),
                                        tmpProduct1.getModel(),
                                        tmpProduct1.getCategory(),
                                        tmpProduct1.getThumbnail(),
                                        tmpProduct1.getName(),
                                        tmpProduct1.getSpecification(),
                                        tmpStock,
                                        tmpProduct1.getSellingPrice(),
                                        tmpProduct1.getStock(),
                                        tmpProduct1.getColor(),
                                        nextStock,
                                        nextAvailable,
                                        productDelDate,
                                        nextStock2,
                                        nextAvailable2,
                                        tmpProduct1.getStockNote(),
                                        tmpProduct1.getStockDate(),
                                        tmpProduct1.getQuantityLabel(),
                                        tmpProduct1.getStockTitle(),
                                        tmpProduct1.getImages(),
                                        tmpQty,
                                        tmpDate
                                );
                            }
                            if (findItemIndex(tmpProduct1.getId()) == -1) {
                                continue;
                            }
                        } else if (poId > 0) {
                            // Short line: quantity zeroed, the earlier quantity and date kept in
                            // the display form.
                            tmpProduct = new Product(
                                    tmpProduct1.getId(),
                                    tmpProduct1.getModel(),
                                    tmpProduct1.getCategory(),
                                    tmpProduct1.getThumbnail(),
                                    tmpProduct1.getName(),
                                    tmpProduct1.getSpecification(),
                                    tmpStock,
                                    tmpProduct1.getSellingPrice(),
                                    "0",
                                    tmpProduct1.getColor(),
                                    nextStock,
                                    nextAvailable,
                                    productDelDate,
                                    nextStock2,
                                    nextAvailable2,
                                    tmpProduct1.getImages(),
                                    tmpQty,
                                    tmpDate,
                                    "display"
                            );
                            if (findItemIndex(tmpProduct1.getId()) == -1) {
                                continue;
                            }
                        } else {
                            tmpProduct = new Product(
                                    tmpProduct1.getId(),
                                    tmpProduct1.getModel(),
                                    tmpProduct1.getCategory(),
                                    tmpProduct1.getThumbnail(),
                                    tmpProduct1.getName(),
                                    tmpProduct1.getSpecification(),
                                    tmpStock,
                                    tmpProduct1.getSellingPrice(),
                                    "0",
                                    tmpProduct1.getColor(),
                                    nextStock,
                                    nextAvailable,
                                    productDelDate,
                                    nextStock2,
                                    nextAvailable2,
                                    tmpProduct1.getStockNote(),
                                    tmpProduct1.getStockDate(),
                                    tmpProduct1.getQuantityLabel(),
                                    tmpProduct1.getStockTitle(),
                                    tmpProduct1.getImages()
                            );
                            if (findItemIndex(tmpProduct1.getId()) == -1) {
                                continue;
                            }
                        }
                        itemStore.updateItem(this, tmpProduct, k);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The dialog closes after all rows; the list is then rebuilt, scrolling to the updated
        // line when a position was given.
        progressDialog.dismiss();
        refreshItem(position);
    }

    // Each item: name~code~price~qty~price~description~image~id~model~balance~date|
    private void saveOrBook(List<Product> items, String status) {
        // Serialises every line into one string; e.g. a line named "Bench", code "B1", price 1500,
        // quantity 2 and stock 10 gives
        // "Bench~B1~1500~2~1500~<spec>~<image>~<id>~<model>~8~<yyyy-MM-dd>|". The trailing "|"
        // follows every record, the last one too.
        StringBuilder productDetails = new StringBuilder();

        for (Product itm : items) {
            String tmpId = itm.getId();
            String tmpCode = itm.getCategory();
            String tmpModel = itm.getModel();
            String tmpName = stripSeparators(itm.getName());
            String tmpImage = itm.getThumbnail();
            String tmpQty = itm.getStock();
            String tmpPrice = itm.getSellingPrice();
            String tmpSpecification;
            if (itm.getSpecification() != null && !itm.getSpecification().isEmpty()) {
                tmpSpecification = stripSeparators(itm.getSpecification());
            } else {
                tmpSpecification = "";
            }
            // Balance is stock minus quantity with non-numbers treated as 0: stock "10" and
            // quantity "3" give "7"; stock "N/A" with quantity 5 gives "-5".
            String tmpStock = itm.getCurrentStock();
            long currentStock = 0L;
            try {
                currentStock = Long.parseLong(tmpStock);
            } catch (NumberFormatException ignored) {
            }

            long orderedQty = 0L;
            try {
                orderedQty = Long.parseLong(tmpQty);
            } catch (NumberFormatException ignored) {
            }

            long balance = currentStock - orderedQty;
            // The filter keeps the minus sign, so negative balances are sent as they are.
            String tmpBalance = ("" + balance).replaceAll("[^-.0-9]", "");

            // A line with a positive quantity sends its own date, any other the header delivery
            // date, both converted to yyyy-MM-dd.
            String productDelDate = toDbDate(orderedQty > 0L ? itm.getCurrentDate() : deliveryDateText.getText().toString().trim());

            productDetails.append("")
                    .append(tmpName)
                    .append("~")
                    .append(tmpCode)
                    .append("~")
                    .append(tmpPrice)
                    .append("~")
                    .append(tmpQty)
                    .append("~")
                    .append(tmpPrice)
                    .append("~")
                    .append(tmpSpecification)
                    .append("~")
                    .append(tmpImage)
                    .append("~")
                    .append(tmpId)
                    .append("~")
                    .append(tmpModel)
                    .append("~")
                    .append(tmpBalance)
                    .append("~")
                    .append(productDelDate)
                    .append("|");
        }

        // Kept in a field because the save requests read it later, inside getParams.
        prodDetails = "" + productDetails;

        // Any status other than "save" or "book" builds the string but sends nothing.
        if (status.equals("save")) {
            saveBillToServer();
        } else if (status.equals("book")) {
            saveBookedBill();
        }
    }

    // Swipe left removes an item (with undo), swipe right opens the product selection
    private void swipeToClearItems() {
        // Attaches swipe actions to the main list: left removes the line with an undo snackbar,
        // right opens SelectProductActivity to replace it. The bill handler installs it only for
        // bills whose trash value is not null.
        ItemStore store = new ItemStore();

        RelativeLayout relativeLayout = findViewById(R.id.rel_main);
        Paint p = new Paint();

        // No drag directions and swipes both ways; onMove returns false, so lines cannot be
        // dragged in the main list.
        ItemTouchHelper.SimpleCallback h = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // Undo puts the line back through the adapter at its old position, scrolls to it and
            // rebuilds the list from the store.
            private void undoRemove(Product product, int position, View view) {
                itemAdapter.insertItemAt(product, position);
                itemRecycler.scrollToPosition(position);
                if (itemAdapter.getItemCount() > 0) {
                    clearText.setVisibility(View.VISIBLE);
                } else {
                    clearText.setVisibility(View.GONE);
                }
                refreshItem("" + position);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Reloaded so the adapter position indexes the current stored lines.
                loadItemsFromStorage();
                int position = viewHolder.getAdapterPosition();
                Product currentItem = items.get(position);

                if (direction == ItemTouchHelper.LEFT) {
                    // The store entry is removed only when the line at that position still has the
                    // swiped id.
                    if (findItemPosition(currentItem.getId(), "" + position) != -1) {
                        store.removeItem(getBaseContext(), findItemPosition(currentItem.getId(), "" + position));
                    }
                    itemAdapter.removeItemAt(position);

                    if (itemAdapter.getItemCount() > 0) {
                        clearText.setVisibility(View.VISIBLE);
                    } else {
                        clearText.setVisibility(View.GONE);
                    }
                    refreshItem("");

                    Snackbar snackbar = Snackbar
                            .make(relativeLayout, "Item was removed from the list.", Snackbar.LENGTH_LONG);
                    snackbar.setAction("UNDO", view -> undoRemove(currentItem, position, view));
                    // The snackbar, and with it the undo action, stays for 2000 ms.
                    snackbar.setDuration(2000);
                    snackbar.setActionTextColor(Color.YELLOW);
                    snackbar.show();
                } else if (direction == ItemTouchHelper.RIGHT) {
                    // The date is sent in yyyy-MM-dd; without a catalogue the swipe only starts a
                    // load and opens nothing.
                    String deliveryDate = toDbDate(deliveryDateText.getText().toString().trim());

                    if (products.size() > 0) {
                        ArrayList<Product> previousPrd = new ArrayList<>(products);
                        Intent intent = new Intent(EBill.this, SelectProductActivity.class);
                        // The activity receives the line's position, price, quantity, date, stock
                        // mode and a copy of the catalogue; request code 720 routes its result to
                        // onActivityResult.
                        intent.putExtra("mPos", "" + position);
                        intent.putExtra("mPrice", currentItem.getSellingPrice());
                        intent.putExtra("mQty", currentItem.getStock());
                        intent.putExtra("mDate", deliveryDate);
                        intent.putExtra("mStatus", stockMode);
                        intent.putExtra("mPrd", previousPrd);
                        startActivityForResult(intent, 720);
                    } else {
                        loadProductsOnDate(toDbDate(deliveryDate));
                    }
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    // The icon is a square one third of the row height, inset by that much from
                    // the edge and the top: a 120 px row gets a 40 px icon starting 40 px in.
                    float width = ((float) itemView.getBottom() - itemView.getTop()) / 3.0F;
                    Bitmap icon;
                    RectF iconDest;

                    // Right swipes draw their background from the left edge to dX, left swipes
                    // from the right edge back by dX, each with its own colour and icon.
                    if (dX > 0) {
                        p.setColor(Color.parseColor("#388E3C"));
                        c.drawRect(new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom()), p);
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_switch_128);
                        iconDest = new RectF(itemView.getLeft() + width, itemView.getTop() + width, itemView.getLeft() + 2.0F * width, itemView.getBottom() - width);
                    } else {
                        p.setColor(Color.parseColor("#D32F2F"));
                        c.drawRect(new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom()), p);
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_128);
                        iconDest = new RectF(itemView.getRight() - 2.0F * width, itemView.getTop() + width, itemView.getRight() - width, itemView.getBottom() - width);
                    }
                    c.drawBitmap(icon, null, iconDest, p);
                }
                // super still moves the row itself after the background and icon are drawn.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
        };
        new ItemTouchHelper(h).attachToRecyclerView(itemRecycler);
    }

    /**
     * Posts the bill with status "unbook" to the entry endpoint and, on success, opens VBill for
     * the returned id.
     */
    private void saveBillToServer() {
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Please wait, Bill Data updating..");
        progressDialog.show();

        Uri.Builder builder = Uri.parse(ENTRY_URL).buildUpon();
        builder.appendQueryParameter("id", billId);
        builder.appendQueryParameter("log_entry", "entry");
        builder.appendQueryParameter("status", "unbook");
        builder.appendQueryParameter("u_id", userId);
        builder.appendQueryParameter("com_name", saveCompanyName);
        builder.appendQueryParameter("com_tax_no", saveCompanyTax);
        builder.appendQueryParameter("com_add1", saveCompanyAddress);
        builder.appendQueryParameter("com_add2", saveCompanyAddress2);
        builder.appendQueryParameter("com_phn_no", saveCompanyPhone);
        builder.appendQueryParameter("com_mob_no", saveCompanyMobile);
        builder.appendQueryParameter("com_email", saveCompanyEmail);
        builder.appendQueryParameter("com_website", saveCompanyWebsite);
        builder.appendQueryParameter("com_cont_person", saveCompanyContact);

        builder.appendQueryParameter("quo_header", quoHeader);
        builder.appendQueryParameter("quo_sr_no", quoSerialNo);
        builder.appendQueryParameter("quo_date", toDbDate(quoDate));
        builder.appendQueryParameter("quo_delivery_date", toDbDate(quoDeliveryDate));

        builder.appendQueryParameter("cli_id", clientId);
        builder.appendQueryParameter("cli_name", clientName);
        builder.appendQueryParameter("cli_email", clientEmail);
        builder.appendQueryParameter("cli_phone_no", clientPhone);
        builder.appendQueryParameter("cli_address", clientAddress);
        builder.appendQueryParameter("cli_city", clientCity);
        builder.appendQueryParameter("cli_gym_area", clientGymArea);
        builder.appendQueryParameter("quo_note", quoNote);
        builder.appendQueryParameter("prodDetails", prodDetails);

        builder.appendQueryParameter("account_name", accountName);
        builder.appendQueryParameter("account_no", accountNo);
        builder.appendQueryParameter("bank_name", bankName);
        builder.appendQueryParameter("ifsc_code", ifscCode);
        builder.appendQueryParameter("micr_code", micrCode);
        builder.appendQueryParameter("branch", branch);
        builder.appendQueryParameter("quo_tax_1", taxType);
        builder.appendQueryParameter("quo_tax_v_1", taxPercent);
        builder.appendQueryParameter("quo_dis_type", discountType);
        builder.appendQueryParameter("quo_dis_amt", discountAmount);

        builder.appendQueryParameter("transport_charges", transportCharges);

        builder.appendQueryParameter("tax_amount", taxAmount);
        builder.appendQueryParameter("discount_amount", discountAmountValue);

        builder.appendQueryParameter("pack_persent_1", packingEnabled ? packingPercent : "0");
        builder.appendQueryParameter("pack_amount_1", packingEnabled ? packingAmount : "0");
        builder.appendQueryParameter("ins_percent", insuranceEnabled ? insurancePercent : "0");
        builder.appendQueryParameter("ins_amt", insuranceEnabled ? insuranceAmount : "0");
        builder.appendQueryParameter("quo_total", quoTotal);
        builder.appendQueryParameter("org_id", orgId);

        // The form body comes from getParams below; an error closes the dialog and shows Volley's
        // message in a toast.
        Request<String> registerRequest = new StringRequest(Request.Method.POST, ENTRY_URL, response -> handleSaveResponse(progressDialog, response), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(EBill.this, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            // Volley calls getParams when it builds the request body on its network thread, so the
            // values are those in the fields at send time. Packing and insurance go as "0" when
            // their boxes are off, and both dates are converted to yyyy-MM-dd.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", billId);
                params.put("log_entry", "entry");
                params.put("status", "unbook");
                params.put("u_id", userId);
                params.put("com_name", saveCompanyName);
                params.put("com_tax_no", saveCompanyTax);
                params.put("com_add1", saveCompanyAddress);
                params.put("com_add2", saveCompanyAddress2);
                params.put("com_phn_no", saveCompanyPhone);
                params.put("com_mob_no", saveCompanyMobile);
                params.put("com_email", saveCompanyEmail);
                params.put("com_website", saveCompanyWebsite);
                params.put("com_cont_person", saveCompanyContact);
                params.put("quo_header", quoHeader);
                params.put("quo_sr_no", quoSerialNo);
                params.put("quo_date", toDbDate(quoDate));
                params.put("quo_delivery_date", toDbDate(quoDeliveryDate));
                params.put("cli_id", clientId);
                params.put("cli_name", clientName);
                params.put("cli_email", clientEmail);
                params.put("cli_phone_no", clientPhone);
                params.put("cli_address", clientAddress);
                params.put("cli_city", clientCity);
                params.put("cli_gym_area", clientGymArea);
                params.put("quo_note", quoNote);
                params.put("prodDetails", prodDetails);
                params.put("account_name", accountName);
                params.put("account_no", accountNo);
                params.put("bank_name", bankName);
                params.put("ifsc_code", ifscCode);
                params.put("micr_code", micrCode);
                params.put("branch", branch);
                params.put("quo_tax_1", taxType);
                // The rate is sent even when taxType is "" and no tax was applied.
                params.put("quo_tax_v_1", taxPercent);
                params.put("quo_dis_type", discountType);
                params.put("quo_dis_amt", discountAmount);
                params.put("transport_charges", transportCharges);
                params.put("tax_amount", taxAmount);
                params.put("discount_amount", discountAmountValue);
                params.put("pack_persent_1", packingEnabled ? packingPercent : "0");
                params.put("pack_amount_1", packingEnabled ? packingAmount : "0");
                params.put("ins_percent", insuranceEnabled ? insurancePercent : "0");
                params.put("ins_amt", insuranceEnabled ? insuranceAmount : "0");
                params.put("quo_total", quoTotal);
                params.put("org_id", orgId);
                return params;
            }
        };

        // The same single-attempt, 50000 ms policy as every other request here.
        registerRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        Volley.newRequestQueue(this).add(registerRequest);
    }

    /**
     * Handles the save reply: "error" equal to "false" empties the line store, shows the message
     * and opens VBill with the returned id, leaving this activity on the back stack; any other
     * value shows the message. A reply without those keys is only logged.
     */
    private void handleSaveResponse(ProgressDialog progressDialog, String response) {
        progressDialog.dismiss();
        JSONObject root = new JsonResponseParser(response).parse();
        try {
            if (root.getString("error").equals("false")) {
                SharedPreferences.Editor editor = getSharedPreferences("Item", MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();
                Toast.makeText(this, root.getString("msg"), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(this, VBill.class);
                intent.putExtra("billId", root.getString("id"));
                startActivity(intent);
            } else {
                Toast.makeText(this, root.getString("msg"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same form as the save but with status "book"; an error only closes the dialog, without any
     * message.
     */
    private void saveBookedBill() {
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Please wait, Bill Data save for booking");
        progressDialog.show();

        Request<String> registerRequest = new StringRequest(Request.Method.POST, ENTRY_URL, response -> handleBookResponse(progressDialog, response), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", billId);
                params.put("log_entry", "entry");
                params.put("status", "book");
                params.put("u_id", userId);
                params.put("com_name", saveCompanyName);
                params.put("com_tax_no", saveCompanyTax);
                params.put("com_add1", saveCompanyAddress);
                params.put("com_add2", saveCompanyAddress2);
                params.put("com_phn_no", saveCompanyPhone);
                params.put("com_mob_no", saveCompanyMobile);
                params.put("com_email", saveCompanyEmail);
                params.put("com_website", saveCompanyWebsite);
                params.put("com_cont_person", saveCompanyContact);
                params.put("quo_header", quoHeader);
                params.put("quo_sr_no", quoSerialNo);
                params.put("quo_date", toDbDate(quoDate));
                params.put("quo_delivery_date", toDbDate(quoDeliveryDate));
                params.put("cli_id", clientId);
                params.put("cli_name", clientName);
                params.put("cli_email", clientEmail);
                params.put("cli_phone_no", clientPhone);
                params.put("cli_address", clientAddress);
                params.put("cli_city", clientCity);
                params.put("cli_gym_area", clientGymArea);
                params.put("quo_note", quoNote);
                params.put("prodDetails", prodDetails);
                params.put("account_name", accountName);
                params.put("account_no", accountNo);
                params.put("bank_name", bankName);
                params.put("ifsc_code", ifscCode);
                params.put("micr_code", micrCode);
                params.put("branch", branch);
                params.put("quo_tax_1", taxType);
                params.put("quo_tax_v_1", taxPercent);
                params.put("quo_dis_type", discountType);
                params.put("quo_dis_amt", discountAmount);
                params.put("transport_charges", transportCharges);
                params.put("tax_amount", taxAmount);
                params.put("discount_amount", discountAmountValue);
                params.put("pack_persent_1", packingEnabled ? packingPercent : "0");
                params.put("pack_amount_1", packingEnabled ? packingAmount : "0");
                params.put("ins_percent", insuranceEnabled ? insurancePercent : "0");
                params.put("ins_amt", insuranceEnabled ? insuranceAmount : "0");
                params.put("quo_total", quoTotal);
                params.put("org_id", orgId);
                return params;
            }
        };
        registerRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }
        });
        Volley.newRequestQueue(this).add(registerRequest);
    }

    /**
     * Same handling as handleSaveResponse, for the booking reply.
     */
    private void handleBookResponse(ProgressDialog progressDialog, String response) {
        progressDialog.dismiss();
        JSONObject root = new JsonResponseParser(response).parse();
        try {
            if (root.getString("error").equals("false")) {
                SharedPreferences.Editor editor = getSharedPreferences("Item", MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();
                Toast.makeText(this, root.getString("msg"), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(this, VBill.class);
                intent.putExtra("billId", root.getString("id"));
                startActivity(intent);
            } else {
                Toast.makeText(this, root.getString("msg"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the preview button's save path; if its checks fail, this dialog is already closed and
     * the user stays on the screen.
     */
    private void confirmSaveAndPreview(Dialog d, View view) {
        d.cancel();
        previewButton.performClick();
    }

    /**
     * Discards all local lines and leaves for MQuotationl; the bill on the server is unchanged.
     */
    private void onDiscardConfirmed(Dialog d, View view) {
        d.cancel();

        SharedPreferences.Editor editor = getSharedPreferences("Item", MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        finish();
        startActivity(new Intent(getBaseContext(), MQuotationl.class));
    }

    private static void dismissDialog(Dialog d, View view) {
        d.cancel();
    }

    /**
     * Formats a number with grouping separators, e.g. "3113" becomes "3,113"; text that is not a
     * number, such as "", is returned unchanged.
     */
    private static String formatAmount(String amount) {
        try {
            amount = new DecimalFormat("#,##,###").format(Double.valueOf(amount));
        } catch (NumberFormatException nfe) {
        }
        return amount;
    }
}
