/*
 * Builds a quotation on one screen. It fetches the organization profile, the clients and a
 * stock-aware product catalog for the delivery date, keeps the cart in the "Item" shared
 * preferences through ItemStore, and recomputes totals whenever an input changes. cartItems is a
 * copy that is replaced from that store at many points, and store writes go by index, so merges,
 * removals and reorders must keep both orders in step. Changing the delivery date or switching
 * stock on merges duplicate lines and re-checks stock before the list is rebuilt. Each submit
 * button copies the form into fields, and submitItems packs the cart and calls one of three
 * posters.
 */
package com.talvaza.crestfitnessapp.vendor.quotation.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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

import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.bill.activity.VBill;
import com.bumptech.glide.Glide;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.suke.widget.SwitchButton;

import app.customer.ClientItem;
import app.customer.CustomerFormListener;
import app.customer.CustomerPopups;

import app.order.Product;

import organization.OrgAdapter;
import organization.OrgInfo;
import organization.OrgSelectListener;

import app.productsearch.ProductAdapter;
import app.productsearch.ProductChangeListener;
import app.productsearch.ProductSearchPopup;
import app.productsearch.StockUpdater;

import app.reorder.DragMenuAdapter;
import app.reorder.DragStarter;
import app.reorder.DragTouchCallback;
import app.reorder.DragTracker;

import app.selectproduct.SelectProductActivity;

import app.store.ItemStore;

import util.JsonResponseParser;
import util.NetworkChecker;
import app.touch.OutsideTouchListener;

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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EQuotation extends AppCompatActivity
        implements ProductChangeListener, CustomerFormListener, StockUpdater, DragStarter, DragTracker, OrgSelectListener {

    /**
     * onCreate reads these session values from the "teraSession" preferences. orgId is appended to
     * every data request. today holds the current day as dd/MM/yyyy and becomes the starting bill
     * date and delivery date.
     */
    String userId, userName, userMobile, loginDate, orgId = "", orgLogo = "", today;
    /**
     * customerPickState is "Called" while a client popup is open, and the add and choose handlers
     * ignore taps until dismissPopups or onClientAction sets it back to empty.
     */
    String customerPickState = "", refreshState = "";
    /**
     * Replaced by loadCustomers with the first page of clients for this user and organization; the
     * choose-client tap shows a toast instead of a popup while it is empty.
     */
    private List<ClientItem> customerList = new ArrayList<>();

    /**
     * initBarcodeScanner builds the detector and camera source, openCamera fills camera, and
     * onDestroy releases camera.
     */
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    Camera camera;
    /**
     * stockStatus is "0" with the stock switch off and "1" with it on. It is passed to every
     * ProductAdapter, to the product popup and to SelectProductActivity, and it picks a branch in
     * loadStockForDate. billId is empty for a new quotation and holds the server id after a save;
     * it chooses the add or edit endpoint.
     */
    String stockStatus = "0", billId = "";

    /**
     * The org labels carry display prefixes such as "Gst No.: " and "E-Mail : ". The submit
     * handlers read the text back and strip these exact prefixes, so loadOrganization,
     * applyOrganization and the three handlers must change together.
     */
    TextView billNumberView, billDateView, deliveryDateView, gymDateView, addCustomerView,
            chooseCustomerView, internetNotView, discountPriceView, taxPriceView, taxablePriceView,
            subtotalPriceView, totalPriceView,
            orgNameLabel, orgGstLabel, orgAddressLabel, orgAddress2Label, orgPhoneLabel,
            orgMobileLabel, orgEmailLabel, orgWebsiteLabel, orgContactLabel, clearButton,
            insurancePriceView, packingPriceView;
    /**
     * onCreate disables the client fields, and onClientAction fills them from the chosen or newly
     * added client.
     */
    EditText customerNameEdit, customerAddressEdit, customerEmailEdit, customerCityEdit,
            customerMobileEdit, gymAreaEdit, noteEdit, discountEdit, transportEdit;
    LinearLayout discountTypeLayout, subtotalLayout, discountLayout, taxableLayout,
            taxLayout, totalLayout, nameLayout, emailLayout, mobileLayout, cityLayout, areaLayout,
            addressLayout, productDetailsLayout, customerLayout, gymDateLayout;
    ImageView logoImage, rearrangeIcon;
    Button saveButton, continueButton, bookedButton, addItemButton;
    SwipeRefreshLayout swipeRefresh;
    NestedScrollView scrollView;
    Drawable addItemIcon;
    /**
     * Both boxes start checked in onCreate, and their listeners copy the state into packingEnabled
     * and insuranceEnabled before recomputing totals.
     */
    CheckBox packingCheck, insuranceCheck;
    /**
     * Rebuilt by the continue button with one flag per cart item: "1" when its selling price is
     * empty and "0" otherwise. Any "1" stops the submit.
     */
    List<String> selectedFlags = new ArrayList<>();

    RadioButton includedRadio, excludedRadio, taxIncludedRadio, taxExcludedRadio;

    RecyclerView popupRecycler;

    /**
     * Both are replaced each time the arrange popup opens or changes mode; startDrag uses
     * whichever ItemTouchHelper was assigned last.
     */
    DragMenuAdapter popupItemAdapter;
    ItemTouchHelper itemTouchHelper;

    RecyclerView itemsRecycler;
    SwitchButton stockSwitch;
    /**
     * A working copy of the stored cart, replaced whenever the store is reloaded. The "Item"
     * preferences with key "item" hold the authoritative list, and positions in this list are used
     * as store indexes.
     */
    List<Product> cartItems = new ArrayList<>();
    ProductAdapter productAdapter;
    ItemStore itemStore;

    /**
     * itemPickState is "Called" while the product popup is open, and notifyReset clears it.
     */
    ProductSearchPopup itemPresenter;
    CustomerPopups customerPresenter;
    String itemPickState = "";
    /**
     * The catalog for the current delivery date from loadProductsByDate. The add-item button and
     * the right swipe need it non-empty; otherwise they only start a load.
     */
    List<Product> productList = new ArrayList<>();

    // --- Org fields ---
    String orgName = "", orgGst = "", orgAddress = "", orgAddress2 = "";
    String orgPhone = "", orgPhone2 = "", orgEmail = "", orgWebsite = "";
    /**
     * Percentages are kept as text. loadOrganization stores "0" for packing and insurance when the
     * value is not positive, and recalculateTotals sets taxPercent to "18.0" when it is empty, so
     * that value is also what gets posted.
     */
    String orgContact = "", orgBillId = "", taxPercent = "",
            packingPercent = "", insurancePercent = "", transportCharges="";
    /**
     * Bank details from the organization profile, posted unchanged with every bill.
     */
    String accountName = "", accountNo = "", bankName = "", ifscCode = "", micrCode = "", branch = "";
    String companyName = "", companyTaxNo = "", companyAddress1 = "", companyAddress2 = "";
    String companyPhone = "", companyMobile = "", companyEmail = "", companyWebsite = "", companyContact = "";
    /**
     * The submit handlers fill these from the form just before submitItems runs, and the three
     * posters send them. Dates stay dd/MM/yyyy here and are converted with toApiDate when posted.
     */
    String quoteHeader = "", quoteSrNo = "", quoteDate = "", quoteDeliveryDate = "", quoteGymDate = "";
    String customerId = "", customerFullName = "", customerEmailText = "", customerPhoneText = "",
            customerAddressText = "", customerCityText = "", gymAreaText = "", quoteNote = "";
    /**
     * Filled from the displayed totals with every character except digits and dots removed, so a
     * formatted "2,284" is posted as "2284".
     */
    String discountAmount="", quoteTotal="", taxAmount = "", discountTotal = "", productDetails = "";
    /**
     * Starts at "0". submitItems sets it to "1" when an item with a positive quantity has a
     * delivery date that differs from the bill date.
     */
    String multiDeliveryFlag = "0";
    // Packing & Insurance amounts
    String packingAmount = "";
    String insuranceAmount = "";

    /**
     * taxMode "excluded" adds tax on top of the taxable amount, "included" treats the amount as
     * tax-inclusive, and "" (set by the remove link) applies no tax. discountType "included" reads
     * the discount box as a flat amount, and "excluded" reads it as a percentage of the subtotal.
     */
    String taxMode = "excluded";
    String discountType = "included";

     /**
      * hasInternet is refreshed by the lifecycle methods and the buttons. packingEnabled and
      * insuranceEnabled mirror the two checkboxes.
      */
     boolean hasInternet, isLoading=false,packingEnabled = true, insuranceEnabled = true;

    /**
     * Cleared when the arrange popup opens. track stores the drag adapter's position, and
     * applyProductOrder sets "find"; a non-empty value makes the popup's dismiss rebuild the main
     * list from the store.
     */
    String sortState="";
    /**
     * Posts the quote with status "book". On success it stores the returned id, empties the cart
     * store and replaces this screen with VBill for that bill. A server-side error shows its
     * message, and a network failure only closes the progress dialog.
     */
    private void submitBooking() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Generating Bill");
        dialog.show();
        // An empty billId means nothing has been saved yet, so the add endpoint is used; after a
        // save, the edit endpoint receives the id together with an empty log_entry.
        String url = billId.isEmpty()
                ? "https://api.example/api_v2/add_bill.php"
                : "https://api.example/api_v2/edit_bill.php";
        Uri.Builder b = Uri.parse(url).buildUpon();
        if (!billId.isEmpty()) { b.appendQueryParameter("id", billId); b.appendQueryParameter("log_entry", ""); }
        b.appendQueryParameter("status","book");
        b.appendQueryParameter("u_id", userId);
        b.appendQueryParameter("com_name", companyName);
        b.appendQueryParameter("com_tax_no", companyTaxNo);
        b.appendQueryParameter("com_add1", companyAddress1);
        b.appendQueryParameter("com_add2", companyAddress2);
        b.appendQueryParameter("com_phn_no", companyPhone);
        b.appendQueryParameter("com_mob_no", companyMobile);
        b.appendQueryParameter("com_email", companyEmail);
        b.appendQueryParameter("com_website", companyWebsite);
        b.appendQueryParameter("com_cont_person", companyContact);
        b.appendQueryParameter("quo_header", quoteHeader);
        b.appendQueryParameter("quo_sr_no", quoteSrNo);
        b.appendQueryParameter("quo_date", toApiDate(quoteDate));
        b.appendQueryParameter("quo_delivery_date", toApiDate(quoteDeliveryDate));
        b.appendQueryParameter("gym_date", toApiDate(quoteGymDate));
        b.appendQueryParameter("cli_id", customerId);
        b.appendQueryParameter("cli_name", customerFullName);
        b.appendQueryParameter("cli_email", customerEmailText);
        b.appendQueryParameter("cli_phone_no", customerPhoneText);
        b.appendQueryParameter("cli_address", customerAddressText);
        b.appendQueryParameter("cli_city", customerCityText);
        b.appendQueryParameter("cli_gym_area", gymAreaText);
        b.appendQueryParameter("quo_note", quoteNote);
        b.appendQueryParameter("prodDetails", productDetails);
        b.appendQueryParameter("account_name", accountName);
        b.appendQueryParameter("account_no", accountNo);
        b.appendQueryParameter("bank_name", bankName);
        b.appendQueryParameter("ifsc_code", ifscCode);
        b.appendQueryParameter("micr_code", micrCode);
        b.appendQueryParameter("branch", branch);
        b.appendQueryParameter("quo_tax_1", taxMode);
        b.appendQueryParameter("quo_tax_v_1", taxPercent);
        b.appendQueryParameter("quo_dis_type", discountType);
        b.appendQueryParameter("quo_dis_amt", discountAmount);
        b.appendQueryParameter("transport_charges", transportCharges);
        b.appendQueryParameter("tax_amount", taxAmount);
        b.appendQueryParameter("discount_amount", discountTotal);
        b.appendQueryParameter("quo_total", quoteTotal);
        b.appendQueryParameter("multi_del_date", multiDeliveryFlag);
        b.appendQueryParameter("pack_persent_1", packingEnabled?packingPercent:"0");
        b.appendQueryParameter("pack_amount_1", packingEnabled?packingAmount:"0");
        b.appendQueryParameter("ins_percent", insuranceEnabled?insurancePercent:"0");
        b.appendQueryParameter("ins_amt", insuranceEnabled?insuranceAmount:"0");
        b.appendQueryParameter("org_id", orgId);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override public void onResponse(String s) {
                dialog.dismiss();
                JSONObject json = new JsonResponseParser(s).parse();
                try {
                    // The response is parsed by JsonResponseParser, and the string "false" in the
                    // error field marks success. A missing key throws JSONException, which is
                    // printed, so the screen stays as it is.
                    if (json.getString("error").equals("false")) {
                        billId = json.getString("id");
                        // Clearing the whole "Item" file drops the cart, so the next quotation
                        // starts empty.
                        SharedPreferences.Editor e = getSharedPreferences("Item",MODE_PRIVATE).edit();
                        e.clear(); e.apply();
                        Intent i = new Intent(EQuotation.this, VBill.class);
                        i.putExtra("billId", json.getString("id"));
                        // Finishing before the start removes this screen from the back stack, so
                        // back from VBill does not return to the submitted form.
                        finish(); startActivity(i);
                    } else { showFullScreenAlert(json.getString("msg")); }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError v) { dialog.dismiss(); }
        };
        // The request body comes from getParams as form fields. packing and insurance go out as
        // "0" when their checkbox is off, and all three dates are sent as yyyy-MM-dd.
        Request<String> req = new StringRequest(Request.Method.POST, url, listener, err) {
            @Override protected Map<String,String> getParams() {
                Map<String,String> p = new HashMap<>();
                if (!billId.isEmpty()){ p.put("id", billId); p.put("log_entry",""); }
                p.put("status","book"); p.put("u_id", userId);
                p.put("com_name", companyName); p.put("com_tax_no", companyTaxNo);
                p.put("com_add1", companyAddress1); p.put("com_add2", companyAddress2);
                p.put("com_phn_no", companyPhone); p.put("com_mob_no", companyMobile);
                p.put("com_email", companyEmail); p.put("com_website", companyWebsite);
                p.put("com_cont_person", companyContact); p.put("quo_header", quoteHeader);
                p.put("quo_sr_no", quoteSrNo); p.put("quo_date", toApiDate(quoteDate));
                p.put("quo_delivery_date", toApiDate(quoteDeliveryDate));
                p.put("gym_date", toApiDate(quoteGymDate));
                p.put("cli_id", customerId); p.put("cli_name", customerFullName);
                p.put("cli_email", customerEmailText); p.put("cli_phone_no", customerPhoneText);
                p.put("cli_address", customerAddressText); p.put("cli_city", customerCityText);
                p.put("cli_gym_area", gymAreaText); p.put("quo_note", quoteNote);
                p.put("prodDetails", productDetails);
                p.put("account_name", accountName); p.put("account_no", accountNo);
                p.put("bank_name", bankName); p.put("ifsc_code", ifscCode);
                p.put("micr_code", micrCode); p.put("branch", branch);
                p.put("quo_tax_1", taxMode); p.put("quo_tax_v_1", taxPercent);
                p.put("quo_dis_type", discountType); p.put("quo_dis_amt", discountAmount);
                p.put("transport_charges", transportCharges);
                p.put("tax_amount", taxAmount); p.put("discount_amount", discountTotal);
                p.put("quo_total", quoteTotal); p.put("multi_del_date", multiDeliveryFlag);
                p.put("pack_persent_1", packingEnabled?packingPercent:"0");
                p.put("pack_amount_1", packingEnabled?packingAmount:"0");
                p.put("ins_percent", insuranceEnabled?insurancePercent:"0");
                p.put("ins_amt", insuranceEnabled?insuranceAmount:"0");
                p.put("org_id", orgId);
                return p;
            }
        };
        // Each attempt times out after 50 000 ms. retry rethrows the error, so Volley makes no
        // second attempt and the error listener runs. The other requests in this class use the
        // same policy.
        req.setRetryPolicy(new RetryPolicy() {
            @Override public int getCurrentTimeout(){return  50000;} @Override public int getCurrentRetryCount(){return  50000;}
            @Override public void retry(VolleyError e) throws VolleyError { throw e;}
        });
        Volley.newRequestQueue(this).add(req);
    }

    /**
     * Lowercases the text, splits it on single spaces and uppercases the first letter of each
     * word. Empty pieces from repeated spaces add nothing, so "aLPHA  beta" gives "Alpha Beta".
     * Leading spaces are dropped. A null argument throws.
     */
    public static String capitalizeWords(String s) {
        String[] w = s.toLowerCase().split(" ");
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < w.length; i++) {
            // A separator goes in only before a non-empty word that is not first, which is why the
            // double space in the example collapses to one.
            if (i > 0 && w[i].length() > 0) r.append(" ");
            String word = w[i];
            if (word.length() > 0) r.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
        }
        return r.toString();
    }
    /**
     * Converts day/month/year text with slashes into year-month-day with dashes. Text that does
     * not parse, such as an already converted date or "N/A", is returned unchanged, so calling it
     * twice on the same value is harmless.
     */
    public static String toApiDate(String ddMMyyyy) {
        DateFormat in = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat out = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try { d = in.parse(ddMMyyyy); } catch (ParseException e) { e.printStackTrace(); }
        // A ParseException leaves d null, and that is the only case in which the input comes back
        // as it was.
        return d != null ? out.format(d) : ddMMyyyy;
    }

    /**
     * Runs before booking. It asks the server for stock of each cart item at the item's own date,
     * writes the figures into the store, and zeroes any line whose quantity exceeds the balance.
     * It submits only when no line was short. stockMessage is cleared first so a shortage from an
     * earlier run does not block this one.
     */
    private void loadStockByProduct(String stockDate, String productIds) {
        stockMessage = ""; swipeRefresh.setRefreshing(true);
        Request<JSONArray> req = new JsonArrayRequest(
                "https://api.example/api_v2/product_by_date.php?product_date="
                        + stockDate + "&product_id=" + productIds + "&org_id=" + orgId,
                new Response.Listener<JSONArray>() { @Override public void onResponse(JSONArray resp) {
                    for (int i = 0; i < resp.length(); i++) {
                        try {
                            JSONObject r = resp.getJSONObject(i);
                            String currentStock = "0", nextStock = "0", futureStock = "0";
                            currentStock = r.getString("stock_bal") != null ? r.getString("stock_bal") : "0";
                            nextStock = (r.getString("next_stock") != null && !r.getString("next_stock").equals("null")) ? r.getString("next_stock") : "0";
                            String nextDate = (r.getString("next_avl") != null && !r.getString("next_avl").equals("null")) ? r.getString("next_avl") : "N/A";
                            futureStock = (r.getString("next_stock2") != null && !r.getString("next_stock2").equals("null")) ? r.getString("next_stock2") : "0";
                            String futureDate = (r.getString("next_avl2") != null && !r.getString("next_avl2").equals("null")) ? r.getString("next_avl2") : "N/A";
                            // Rows are matched to the stored cart by id; a returned id that is not
                            // in the store is ignored.
                            int idx = findItemIndexById(r.getString("id"));
                            if (idx != -1) {
                                Product p = cartItems.get(idx);
                                int itemStockQuantity = Integer.valueOf(p.getStock());
                                int availableStockQuantity = 0; try { availableStockQuantity = Integer.parseInt(currentStock); } catch (NumberFormatException e) { availableStockQuantity = 0; }
                                // The quantity and date from before any zeroing are kept, so a
                                // line emptied by a shortage can still show what was asked for.
                                // When none was recorded, the item's current quantity and date are
                                // used.
                                String originalStock = (p.getOriginalStock()!=null && !p.getOriginalStock().isEmpty()) ? p.getOriginalStock() : p.getStock();
                                String originalDate = (p.getOriginalDate()!=null && !p.getOriginalDate().isEmpty()) ? p.getOriginalDate() : p.getCurrentDate();
                                // A positive quantity within the balance keeps the quantity and
                                // only refreshes the stock figures: quantity 2 with stock_bal "3"
                                // stays 2. Quantity 5 with "3" goes to the next branch.
                                if (itemStockQuantity > 0 && itemStockQuantity <= availableStockQuantity) {
                                    Product np = new Product(p.getId(),p.getModel(),p.getCategory(),p.getThumbnail(),p.getName(),p.getSpecification(),
                                            currentStock,p.getSellingPrice(),p.getStock(),p.getColor(),nextStock,nextDate,
                                            p.getCurrentDate(),futureStock,futureDate,p.getStockNote(),p.getStockDate(),p.getQuantityLabel(),p.getStockTitle(),p.getImages());
                                    // findItemIndexById reads the store again, and the write still
                                    // goes to idx, which is the last stored position holding this
                                    // id.
                                    if(findItemIndexById(p.getId())!=-1) itemStore.updateItem(EQuotation.this, np, idx);
                                } else if (itemStockQuantity > 0) {
                                    stockMessage = "Not Available";
                                    Product np = new Product(p.getId(),p.getModel(),p.getCategory(),p.getThumbnail(),p.getName(),p.getSpecification(),
                                            currentStock,p.getSellingPrice(),"0",p.getColor(),nextStock,nextDate,
                                            p.getCurrentDate(),futureStock,futureDate,p.getImages(),originalStock,originalDate,"display");
                                    if(findItemIndexById(p.getId())!=-1) itemStore.updateItem(EQuotation.this, np, idx);
                                } else {
                                    Product np = new Product(p.getId(),p.getModel(),p.getCategory(),p.getThumbnail(),p.getName(),p.getSpecification(),
                                            currentStock,p.getSellingPrice(),"0",p.getColor(),nextStock,nextDate,
                                            p.getCurrentDate(),futureStock,futureDate,p.getStockNote(),p.getStockDate(),p.getQuantityLabel(),p.getStockTitle(),p.getImages());
                                    if(findItemIndexById(p.getId())!=-1) itemStore.updateItem(EQuotation.this, np, idx);
                                }
                            }
                        } catch (JSONException e) { e.printStackTrace(); }
                    }
                    swipeRefresh.setRefreshing(false);
                    // On a shortage the screen scrolls to the top, vibrates for one second and
                    // reloads the list, and nothing is sent. Otherwise the cart, reloaded with the
                    // stock just written to the store, goes to submitItems with "book".
                    if (stockMessage.equals("Not Available")) {
                        // Posted so the scroll runs after the pending layout pass.
                        scrollView.post(new Runnable() { public void run(){ scrollView.scrollTo(0,0);} });
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000L);
                        refreshItemList("");
                    } else {
                        // cartItems is reloaded first because the loop above changed only the
                        // store, and submitItems must see the refreshed stock to compute each
                        // balance.
                        reloadItemsFromStore(); submitItems(cartItems, "book");
                    }
                }},
                new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError v){ swipeRefresh.setRefreshing(false);} });
        req.setRetryPolicy(new RetryPolicy() { @Override public int getCurrentTimeout(){return 50000;} @Override public int getCurrentRetryCount(){return 50000;} @Override public void retry(VolleyError e) throws VolleyError { throw e;} });
        Volley.newRequestQueue(this).add(req);
    }

    /**
     * Returns idx as a number only when the stored item at that position has this id, and -1
     * otherwise; it guards a swipe removal against a store that no longer matches the row on
     * screen. A missing file or an empty "item" value yields -1.
     */
    private int findItemIndexAt(String id, String idx) {
        List<Product> list = new ArrayList<>();
        ItemStore s = new ItemStore();
        if (new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml").exists()
                && !getSharedPreferences("Item",MODE_PRIVATE).getString("item","").isEmpty()) list = s.loadItems(getBaseContext());
        int res = -1;
        // Both conditions must hold at the same i, so at most one index can match.
        for (int i=0;i<list.size();i++) if(list.get(i).getId().equals(id) && String.valueOf(i).equals(idx)) res=i;
        return res;
    }
    /**
     * Reloads the store on every call and returns the last position whose id matches, or -1. With
     * stored ids a, b, a, the id a gives 2.
     */
    private int findItemIndexById(String id){
        List<Product> list = new ArrayList<>();
        ItemStore s = new ItemStore();
        if (new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml").exists()
                && !getSharedPreferences("Item",MODE_PRIVATE).getString("item","").isEmpty()) list = s.loadItems(this);
        int res=-1; for(int i=0;i<list.size();i++) if(list.get(i).getId().equals(id)) res=i;
        return res;
    }

    /**
     * Posts the quote with status "unbook" and stays on the screen. On success it shows the
     * returned id as the bill number, confirms the pro forma invoice in a full-screen alert, and
     * keeps the id so that the next save goes to the edit endpoint. The save button reaches this
     * through submitItems with "continue".
     */
    private void submitProforma() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Generating Bill");
        dialog.show();
        String url = billId.isEmpty()
                ? "https://api.example/api_v2/add_bill.php"
                : "https://api.example/api_v2/edit_bill.php";
        Uri.Builder b = Uri.parse(url).buildUpon();
        if (!billId.isEmpty()){ b.appendQueryParameter("id", billId); b.appendQueryParameter("log_entry",""); }
        b.appendQueryParameter("status","unbook");
        b.appendQueryParameter("u_id", userId);
        b.appendQueryParameter("com_name", companyName);
        b.appendQueryParameter("com_tax_no", companyTaxNo);
        b.appendQueryParameter("com_add1", companyAddress1);
        b.appendQueryParameter("com_add2", companyAddress2);
        b.appendQueryParameter("com_phn_no", companyPhone);
        b.appendQueryParameter("com_mob_no", companyMobile);
        b.appendQueryParameter("com_email", companyEmail);
        b.appendQueryParameter("com_website", companyWebsite);
        b.appendQueryParameter("com_cont_person", companyContact);
        b.appendQueryParameter("quo_header", quoteHeader);
        b.appendQueryParameter("quo_sr_no", quoteSrNo);
        b.appendQueryParameter("quo_date", toApiDate(quoteDate));
        b.appendQueryParameter("quo_delivery_date", toApiDate(quoteDeliveryDate));
        b.appendQueryParameter("gym_date", toApiDate(quoteGymDate));
        b.appendQueryParameter("cli_id", customerId);
        b.appendQueryParameter("cli_name", customerFullName);
        b.appendQueryParameter("cli_email", customerEmailText);
        b.appendQueryParameter("cli_phone_no", customerPhoneText);
        b.appendQueryParameter("cli_address", customerAddressText);
        b.appendQueryParameter("cli_city", customerCityText);
        b.appendQueryParameter("cli_gym_area", gymAreaText);
        b.appendQueryParameter("quo_note", quoteNote);
        b.appendQueryParameter("prodDetails", productDetails);
        b.appendQueryParameter("account_name", accountName);
        b.appendQueryParameter("account_no", accountNo);
        b.appendQueryParameter("bank_name", bankName);
        b.appendQueryParameter("ifsc_code", ifscCode);
        b.appendQueryParameter("micr_code", micrCode);
        b.appendQueryParameter("branch", branch);
        b.appendQueryParameter("quo_tax_1", taxMode);
        b.appendQueryParameter("quo_tax_v_1", taxPercent);
        b.appendQueryParameter("quo_dis_type", discountType);
        b.appendQueryParameter("quo_dis_amt", discountAmount);
        b.appendQueryParameter("transport_charges", transportCharges);
        b.appendQueryParameter("tax_amount", taxAmount);
        b.appendQueryParameter("discount_amount", discountTotal);
        b.appendQueryParameter("quo_total", quoteTotal);
        b.appendQueryParameter("multi_del_date", multiDeliveryFlag);
        b.appendQueryParameter("pack_persent_1", packingEnabled?packingPercent:"0");
        b.appendQueryParameter("pack_amount_1", packingEnabled?packingAmount:"0");
        b.appendQueryParameter("ins_percent", insuranceEnabled?insurancePercent:"0");
        b.appendQueryParameter("ins_amt", insuranceEnabled?insuranceAmount:"0");
        b.appendQueryParameter("org_id", orgId);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override public void onResponse(String s){
                dialog.dismiss();
                JSONObject json = new JsonResponseParser(s).parse();
                try {
                    if (json.getString("error").equals("false")) {
                        billNumberView.setText(json.getString("id"));
                        // The wording is chosen from billId before it is overwritten below, so the
                        // first save reports "created" and later ones report "updated".
                        String msg = billId.isEmpty()
                                ? "PI #" + json.getString("id") + " has been created successfully."
                                : "PI #" + json.getString("id") + " has been updated successfully.";
                        showFullScreenAlert(msg);
                        // From here on, billId is non-empty, so every later submit from this
                        // screen uses the edit endpoint.
                        billId = json.getString("id");
                    } else {
                        showFullScreenAlert(json.getString("msg"));
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) { dialog.dismiss(); }
        };
        Request<String> req = new StringRequest(Request.Method.POST, url, listener, err) {
            @Override protected Map<String,String> getParams() {
                Map<String,String> p = new HashMap<>();
                if(!billId.isEmpty()){ p.put("id",billId); p.put("log_entry",""); }
                p.put("status","unbook"); p.put("u_id", userId); p.put("com_name", companyName);
                p.put("com_tax_no", companyTaxNo); p.put("com_add1", companyAddress1);
                p.put("com_add2", companyAddress2); p.put("com_phn_no", companyPhone);
                p.put("com_mob_no", companyMobile); p.put("com_email", companyEmail);
                p.put("com_website", companyWebsite); p.put("com_cont_person", companyContact);
                p.put("quo_header", quoteHeader); p.put("quo_sr_no", quoteSrNo);
                p.put("quo_date", toApiDate(quoteDate));
                p.put("quo_delivery_date", toApiDate(quoteDeliveryDate));
                p.put("gym_date", toApiDate(quoteGymDate)); p.put("cli_id", customerId);
                p.put("cli_name", customerFullName); p.put("cli_email", customerEmailText);
                p.put("cli_phone_no", customerPhoneText); p.put("cli_address", customerAddressText);
                p.put("cli_city", customerCityText); p.put("cli_gym_area", gymAreaText);
                p.put("quo_note", quoteNote); p.put("prodDetails", productDetails);
                p.put("account_name", accountName); p.put("account_no", accountNo);
                p.put("bank_name", bankName); p.put("ifsc_code", ifscCode);
                p.put("micr_code", micrCode); p.put("branch", branch);
                p.put("quo_tax_1", taxMode); p.put("quo_tax_v_1", taxPercent);
                p.put("quo_dis_type", discountType); p.put("quo_dis_amt", discountAmount);
                p.put("transport_charges", transportCharges); p.put("tax_amount", taxAmount);
                p.put("discount_amount", discountTotal); p.put("quo_total", quoteTotal);
                p.put("multi_del_date", multiDeliveryFlag); p.put("pack_persent_1", packingEnabled?packingPercent:"0");
                p.put("pack_amount_1", packingEnabled?packingAmount:"0");
                p.put("ins_percent", insuranceEnabled?insurancePercent:"0");
                p.put("ins_amt", insuranceEnabled?insuranceAmount:"0");
                p.put("org_id", orgId); return p;
            }
        };
        req.setRetryPolicy(new RetryPolicy() {
            @Override public void retry(VolleyError e) throws VolleyError { throw e;} @Override public int getCurrentTimeout(){return 50000;} @Override public int getCurrentRetryCount(){return 50000;}
        });
        Volley.newRequestQueue(this).add(req);
    }

    /**
     * Looks the number up with the contacts PhoneLookup filter and reports whether at least one
     * row comes back; the cursor is closed in the finally block.
     */
    private boolean hasContact(Context ctx, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] proj = new String[] { ContactsContract.Data._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor c = ctx.getContentResolver().query(uri, proj, null, null, null);
        try { if(c.moveToFirst()) return true; } finally { if(c!=null) c.close(); }
        return false;
    }

    /**
     * Quotation terms from the organization profile. They are copied into the "teraSession"
     * preferences, and the same keys are rewritten whenever an organization is loaded or chosen.
     */
    String topTerm1 = "", topTerm2 = "", topTerm3 = "";
    String bottomTerm1 = "", bottomTerm2 = "", bottomTerm3 = "", bottomTerm4 = "", bottomTerm5 = "",
            bottomTerm6 = "", bottomTerm7 = "", bottomTerm8 = "", bottomTerm9 = "", bottomTerm10 = "";
    /**
     * Set to "Not Available" by loadStockByProduct when any line is short, which stops the booking
     * submit.
     */
    String stockMessage = "";

    /**
     * Recomputes and displays every total from the stored cart. Each line is price times quantity,
     * and the discount is taken from the subtotal. Packing is a percentage of the discounted
     * amount and is added to the taxable amount. Tax is then added on top or extracted. Insurance,
     * a percentage of the discounted amount before packing, and transport are added after tax. The
     * figures are rounded only for display.
     */
    @SuppressLint("SetTextI18n")
    private void recalculateTotals(String mode, String typeRadio, String percentStr, String amountStr) {
        double subTotal = 0; double taxableAmount = 0; double totalAmount = 0;
        double taxAmounts = 0; double discountAmounts = 0;
        File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml");
        List<Product> items = new ArrayList<>();
        if (f.exists()){ SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE);
            if(!p.getString("item","").isEmpty()) items = new ArrayList<>(itemStore.loadItems(this)); }
        for (Product p : items) {
            double itemTotal = 0;
            if (p.getSellingPrice()!=null && !p.getSellingPrice().isEmpty() && p.getStock()!=null && !p.getStock().isEmpty())
                try { double c = Double.parseDouble(p.getSellingPrice().replaceAll("[^.0-9]","")); double s = Double.parseDouble(p.getStock().replaceAll("[^.0-9]","")); itemTotal=c*s; } catch(NumberFormatException ignored){ itemTotal = 0; }
            subTotal += itemTotal;
            if(!typeRadio.isEmpty() && typeRadio.equals("excluded") && !percentStr.isEmpty()) discountAmounts += itemTotal*Double.valueOf(percentStr)/100;
        }
        if(typeRadio.equals("included") && !amountStr.isEmpty()) discountAmounts = Double.valueOf(amountStr);
        if(typeRadio.equals("excluded") && !percentStr.isEmpty()) discountAmounts = Double.valueOf(percentStr) * subTotal / 100;
        // Continuing the example, 2000 − 200 = 1800.
        taxableAmount = subTotal - discountAmounts;
        double packingVal = 0;
        // With 2% packing, 1800 × 2 / 100 = 36, and the taxable amount becomes 1836. With 1%
        // insurance, 1800 × 1 / 100 = 18; insurance is not taxed.
        if(packingEnabled && parseDoubleSafe(packingPercent)>0) packingVal = (Double.parseDouble(packingPercent)*taxableAmount)/100;
        double insuranceVal = 0;
        if(insuranceEnabled && parseDoubleSafe(insurancePercent)>0) insuranceVal = (Double.parseDouble(insurancePercent)*taxableAmount)/100;
        taxableAmount = taxableAmount + packingVal;
        if(taxPercent.isEmpty()) taxPercent = "18.0";
        // Excluded at 18% adds 1836 × 18 / 100 = 330.48. Included instead treats the amount as
        // gross: 1180 × 18 / 118 = 180, which leaves 1000 taxable. An empty mode adds no tax.
        if(!mode.isEmpty() && mode.equals("excluded")) { taxAmounts = (Double.parseDouble(taxPercent)*taxableAmount)/100; }
        else if(!mode.isEmpty() && mode.equals("included")) { double taxPercentage = Double.parseDouble(taxPercent); taxAmounts = (taxPercentage*taxableAmount)/(100+taxPercentage); taxableAmount = taxableAmount - taxAmounts; }

        // getting charges for transport
        transportCharges = transportEdit.getText().toString();
        double transport = 0;
        // Only plain numbers such as "100" or "100.5" count; any other text adds nothing. The raw
        // text is also stored in transportCharges.
        if (transportCharges.matches("-?\\d+(\\.\\d+)?")) {
            transport = Double.parseDouble(transportCharges);
        }

        // Example: 1836 + 330.48 + 18 + 100 = 2284.48, which is displayed as "2,284".
        totalAmount = taxableAmount + taxAmounts + insuranceVal + transport;
        // populating values
        subtotalPriceView.setText(formatAmount(""+Math.round(subTotal)));
        taxablePriceView.setText(formatAmount(""+Math.round(taxableAmount)));
        packingPriceView.setText(formatAmount(""+Math.round(packingVal)));
        insurancePriceView.setText(formatAmount(""+Math.round(insuranceVal)));
        discountPriceView.setText(formatAmount(""+Math.round(discountAmounts)));
        taxPriceView.setText(formatAmount(""+Math.round(taxAmounts)));
        totalPriceView.setText(formatAmount(""+Math.round(totalAmount)));
    }

    /**
     * Replaces customerList with a fresh empty list at once and fills it from the first page of
     * clients as the response arrives, so the choose popup sees nothing until then. A row missing
     * any key is skipped.
     */
    private void loadCustomers(String userId) {
        swipeRefresh.setRefreshing(true); customerList = new ArrayList<>();
        Request<JSONArray> arrReq = new JsonArrayRequest(
                "https://api.example/api_v2/manage_customer.php?u_id="+userId+"&page=1&org_id="+orgId,
                new Response.Listener<JSONArray>() { @Override public void onResponse(JSONArray resp){
                    for(int i=0;i<resp.length();i++){
                        try { JSONObject r = resp.getJSONObject(i); ClientItem c = new ClientItem();
                            c.setId(r.getString("id")); c.setName(r.getString("name"));
                            c.setAddress(r.getString("address")); c.setCity(r.getString("city"));
                            c.setEmail(r.getString("email")); c.setMobile(r.getString("mobile"));
                            customerList.add(c);
                        } catch(JSONException e){ e.printStackTrace(); swipeRefresh.setRefreshing(false);} }
                    swipeRefresh.setRefreshing(false);
                }}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error){ swipeRefresh.setRefreshing(false);} });
        arrReq.setRetryPolicy(new RetryPolicy() { @Override public int getCurrentTimeout(){return 50000;} @Override public int getCurrentRetryCount(){return 50000;} @Override public void retry(VolleyError e) throws VolleyError { throw e;} });
        Volley.newRequestQueue(this).add(arrReq);
    }
    /**
     * Loads the catalog for a yyyy-MM-dd date into a new productList. Every product gets quantity
     * "-1" and the current delivery date text, and missing or "null" stock fields become "0" or
     * "N/A".
     */
    private void loadProductsByDate(String stockDate) {
        swipeRefresh.setRefreshing(true); productList = new ArrayList<>();
        Request<JSONArray> arrReq = new JsonArrayRequest(
                "https://api.example/api_v2/product_by_date.php?date="+stockDate+"&page=1&org_id="+orgId,
                new Response.Listener<JSONArray>() { @Override public void onResponse(JSONArray resp){
                    for(int i=0;i<resp.length();i++){
                        try { JSONObject r = resp.getJSONObject(i); Product p = new Product();
                            p.setId(r.getString("id")); p.setModel(r.getString("model_no"));
                            p.setCategory(r.getString("product_code")); p.setThumbnail(r.getString("p_image"));
                            p.setName(r.getString("product")); p.setSpecification(r.getString("specification"));
                            p.setStockNote(r.getString("price4")); p.setStockDate(r.getString("price2"));
                            p.setQuantityLabel(r.getString("price3")); p.setStockTitle(r.getString("price5"));
                            p.setCurrentStock(r.getString("stock_bal") != null ? r.getString("stock_bal") : "0");
                            p.setSellingPrice(r.getString("selling_price")); p.setStock("-1"); p.setColor(r.getString("stock_color"));
                            // The date is kept as displayed (dd/MM/yyyy); later code converts it
                            // with toApiDate before sending.
                            p.setCurrentDate(deliveryDateView.getText().toString().trim());
                            p.setNextStock((r.getString("next_stock") != null && !r.getString("next_stock").equals("null")) ? r.getString("next_stock") : "0");
                            p.setNextDate((r.getString("next_avl") != null && !r.getString("next_avl").equals("null")) ? r.getString("next_avl") : "N/A");
                            p.setFutureStock((r.getString("next_stock2") != null && !r.getString("next_stock2").equals("null")) ? r.getString("next_stock2") : "0");
                            p.setFutureDate((r.getString("next_avl2") != null && !r.getString("next_avl2").equals("null")) ? r.getString("next_avl2") : "N/A");
                            List<String> imgs = new ArrayList<>();
                            // A name is kept when it contains a dot and at least one character
                            // follows the last dot, so "a.jpg" is kept while "a." and "" are
                            // dropped; up to six images are collected per product.
                            if(r.getString("p_image").contains(".") && r.getString("p_image").substring(r.getString("p_image").lastIndexOf(".")).length()>=2) imgs.add(r.getString("p_image"));
                            if(r.getString("p_image1").contains(".") && r.getString("p_image1").substring(r.getString("p_image1").lastIndexOf(".")).length()>=2) imgs.add(r.getString("p_image1"));
                            if(r.getString("p_image2").contains(".") && r.getString("p_image2").substring(r.getString("p_image2").lastIndexOf(".")).length()>=2) imgs.add(r.getString("p_image2"));
                            if(r.getString("p_image3").contains(".") && r.getString("p_image3").substring(r.getString("p_image3").lastIndexOf(".")).length()>=2) imgs.add(r.getString("p_image3"));
                            if(r.getString("p_image4").contains(".") && r.getString("p_image4").substring(r.getString("p_image4").lastIndexOf(".")).length()>=2) imgs.add(r.getString("p_image4"));
                            if(r.getString("p_image5").contains(".") && r.getString("p_image5").substring(r.getString("p_image5").lastIndexOf(".")).length()>=2) imgs.add(r.getString("p_image5"));
                            p.setImages(imgs); productList.add(p);
                        } catch (JSONException e) { e.printStackTrace(); }
                    }
                    swipeRefresh.setRefreshing(false);
                }}, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error){ swipeRefresh.setRefreshing(false);} });
        arrReq.setRetryPolicy(new RetryPolicy() { @Override public int getCurrentTimeout(){return 50000;} @Override public int getCurrentRetryCount(){return 50000;} @Override public void retry(VolleyError e) throws VolleyError { throw e;} });
        Volley.newRequestQueue(this).add(arrReq);
    }

    /**
     * Opens the soft keyboard only for an enabled, focusable field. The request is posted so it
     * runs after the touch that triggered it has been handled.
     */
    private void showKeyboardFor(EditText field){
        if(field.isEnabled() && field.isFocusable()){
            field.post(new Runnable(){ public void run(){
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }});
        }
    }
    /**
     * Packs the cart into productDetails and then posts it: "book" goes to submitBooking,
     * "continue" to submitProforma, and anything else, such as "save", to submitUnbooked. Names
     * and specifications are stripped of "~" and "|" so they cannot split a record.
     */
    private void submitItems(List<Product> cartItems, String status){
        StringBuilder details = new StringBuilder();
        for(Product p : cartItems){
            String id = p.getId(); String category = p.getCategory(); String model = p.getModel();
            String productName = stripDelimiters(p.getName());
            String image = p.getThumbnail(); String qty = p.getStock(); String price = p.getSellingPrice();
            String specs = (p.getSpecification()!=null && !p.getSpecification().isEmpty()) ? stripDelimiters(p.getSpecification()) : "";
            // A non-numeric stock or quantity counts as 0 here rather than failing.
            String currentStock = p.getCurrentStock(); long stockBal = 0; try{ stockBal=Long.parseLong(currentStock); }catch(NumberFormatException ignored){}
            long qtyL=0; try{ qtyL=Long.parseLong(qty); }catch(NumberFormatException ignored){}
            // The balance left after this line: stock "10" and quantity "3" give "7"; stock "2"
            // and quantity "5" give "-3".
            long balance = stockBal - qtyL; String bal = ""+balance; bal = bal.replaceAll("[^-.0-9]","");
            String deliveryDate;
            // A line with a positive quantity keeps its own delivery date and marks the quote as
            // multi-date when that date differs from the bill date. Other lines take the global
            // delivery date.
            if(qtyL>0){
                if(!p.getCurrentDate().trim().equalsIgnoreCase(billDateView.getText().toString().trim())) multiDeliveryFlag="1";
                deliveryDate=p.getCurrentDate();
            } else {
                deliveryDate=deliveryDateView.getText().toString().trim();
            }
            // fields are separated by "~", items by "|"
            details.append("").append(productName).append("~").append(category).append("~").append(price).append("~")
                    .append(qty).append("~").append(price).append("~").append(specs).append("~").append(image)
                    .append("~").append(id).append("~").append(model).append("~").append(bal).append("~")
                    .append(toApiDate(deliveryDate)).append("|");
        }
        productDetails = ""+details;
        if(status.equals("book")) submitBooking();
        else if(status.equals("continue")) submitProforma();
        else submitUnbooked();
    }
    /**
     * Opens the default camera once and starts its preview. A RuntimeException leaves camera null,
     * so a later call tries again; onDestroy releases it.
     */
    private void openCamera(){
        if(camera==null){
            try { camera = Camera.open(); Camera.Parameters p = camera.getParameters(); camera.setParameters(p); camera.startPreview(); }
            catch(RuntimeException e){}
        }
    }
    /**
     * dd-MMM-yyyy text of the current day, stored as the login date when none is saved.
     */
    private String currentDateText(){ SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy"); return sdf.format(new Date()); }
    private void hideKeyboard(){
        View view = getCurrentFocus();
        if(view!=null){ InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); }
    }

    /**
     * Attaches left and right swipe handling to the cart list, with a coloured background and icon
     * drawn under the moving row.
     */
    private void setupSwipeActions(){
        final ItemStore store = new ItemStore();
        final RelativeLayout r = findViewById(R.id.rel_main);
        final Paint p = new Paint();
        // swipe left (4) removes the item, swipe right (8) opens the product switcher
        ItemTouchHelper.SimpleCallback c = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder v, RecyclerView.ViewHolder t){ return false; }
            @Override public void onSwiped(RecyclerView.ViewHolder v, int d){
                // Reloaded first so that the adapter position indexes the same list that the store
                // holds.
                reloadItemsFromStore();
                int pos = v.getAdapterPosition(); final Product product = cartItems.get(pos);
                if(d==ItemTouchHelper.LEFT){
                    // The store entry is removed only when the stored item at this position has
                    // the same id as the swiped row.
                    if(findItemIndexAt(product.getId(), ""+pos)!=-1) store.removeItem(getBaseContext(), findItemIndexAt(product.getId(), ""+pos));
                    productAdapter.removeItemAt(pos);
                    if(productAdapter.getItemCount()>0) clearButton.setVisibility(View.VISIBLE); else clearButton.setVisibility(View.GONE);
                    refreshItemList("");
                    Snackbar snackbar = Snackbar.make(r, "Item was removed from the list.", Snackbar.LENGTH_LONG);
                    // Undo puts the product back at its old position through the adapter, then
                    // rebuilds the list from the store, scrolled to that position.
                    snackbar.setAction("UNDO", new View.OnClickListener(){ public void onClick(View view){
                        productAdapter.insertItemAt(product,pos); itemsRecycler.scrollToPosition(pos);
                        if(productAdapter.getItemCount()>0) clearButton.setVisibility(View.VISIBLE); else clearButton.setVisibility(View.GONE);
                        refreshItemList(""+pos); }});
                    // 5000 ms replaces the LENGTH_LONG given to make.
                    snackbar.setDuration(5000); snackbar.setActionTextColor(Color.YELLOW); snackbar.show();
                } else if(d==ItemTouchHelper.RIGHT){
                    // A yyyy-MM-dd date for SelectProductActivity; the later toApiDate on it
                    // returns it unchanged.
                    String date = toApiDate(deliveryDateView.getText().toString().trim());
                    // With a catalog loaded, the switcher opens with the row position, price,
                    // quantity, date, stock status and a copy of the catalog, and its result comes
                    // back under request code 720. Without one, the swipe only starts a catalog
                    // load.
                    if(productList.size()>0){
                        ArrayList<Product> tmp = new ArrayList<>(productList);
                        Intent intent = new Intent(EQuotation.this, SelectProductActivity.class);
                        intent.putExtra("mPos", ""+pos);
                        intent.putExtra("mPrice", product.getSellingPrice());
                        intent.putExtra("mQty", product.getStock());
                        intent.putExtra("mDate", date);
                        intent.putExtra("mStatus", stockStatus);
                        intent.putExtra("mPrd", tmp);
                        startActivityForResult(intent, 720);
                    } else { loadProductsByDate(toApiDate(date)); }
                }
            }
            @Override public void onChildDraw(Canvas canvas, RecyclerView rv, RecyclerView.ViewHolder vh, float dX, float dY, int a, boolean b){
                if(a==ItemTouchHelper.ACTION_STATE_SWIPE){
                    // h is a third of the row height. The icon is an h × h square placed h in from
                    // the swiped edge, with h of space above and below it.
                    View itemView = vh.itemView; float h = ((float)itemView.getBottom() - itemView.getTop()) / 3.0F;
                    Bitmap icon; if(dX>0){
                        p.setColor(Color.parseColor("#388E3C")); canvas.drawRect(new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom()), p);
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_switch_128);
                        RectF e = new RectF(itemView.getLeft()+h, itemView.getTop()+h, itemView.getLeft()+2*h, itemView.getBottom()-h); canvas.drawBitmap(icon, null, e, p);
                    } else {
                        p.setColor(Color.parseColor("#D32F2F")); canvas.drawRect(new RectF(itemView.getRight()+dX, itemView.getTop(), itemView.getRight(), itemView.getBottom()), p);
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_128);
                        RectF e = new RectF(itemView.getRight()-2*h, itemView.getTop()+h, itemView.getRight()-h, itemView.getBottom()-h); canvas.drawBitmap(icon, null, e, p);
                    }
                }
                super.onChildDraw(canvas, rv, vh, dX, dY, a, b);
            }
        };
        new ItemTouchHelper(c).attachToRecyclerView(itemsRecycler);
    }

    /**
     * Builds a detector for all barcode formats and a back-camera source at 1920×1080 with
     * autofocus, then opens the camera. notifyShown and notifyReset call it again.
     */
    private void initBarcodeScanner(){
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(1920,1080).setFacing(CameraSource.CAMERA_FACING_BACK).setAutoFocusEnabled(true).build();
        openCamera();
    }

    /**
     * Rebuilds cartItems and a new adapter from the store, so the adapter also picks up the
     * current stockStatus. A missing file or an empty "item" value yields an empty list with the
     * clear button hidden. The argument is a position to scroll to, or "" for none, and the totals
     * are recomputed at the end.
     */
    private void refreshItemList(String SetSelectedItem){
        File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml");
        if(f.exists()){
            SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE);
            if(!p.getString("item","").isEmpty()){
                cartItems = new ArrayList<>(itemStore.loadItems(this));
                productAdapter = new ProductAdapter(this, cartItems, this, this, stockStatus);
                itemsRecycler.setVisibility(View.VISIBLE);
                itemsRecycler.setAdapter(productAdapter);
                if(cartItems.size()>0){ clearButton.setVisibility(View.VISIBLE);
                    // Only a non-empty numeric string is parsed; it must be a valid position in
                    // the reloaded list.
                    if(!SetSelectedItem.isEmpty()) itemsRecycler.scrollToPosition(Integer.parseInt(SetSelectedItem));
                } else { clearButton.setVisibility(View.GONE); }
            } else { cartItems = new ArrayList<>(); productAdapter = new ProductAdapter(this, cartItems, this, this, stockStatus); itemsRecycler.setAdapter(productAdapter); clearButton.setVisibility(View.GONE); }
        } else { cartItems = new ArrayList<>(); productAdapter = new ProductAdapter(this, cartItems, this, this, stockStatus); itemsRecycler.setAdapter(productAdapter); clearButton.setVisibility(View.GONE); }
        updateTotals(taxMode, discountType);
    }

    /**
     * Like refreshItemList without scrolling or recomputing totals, and it clears sortState first
     * so that the arrange popup's dismiss does not trigger it twice.
     */
    private void resetItemList(){
        sortState="";
        File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml");
        if(f.exists()){
            SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE);
            if(!p.getString("item","").isEmpty()){
                cartItems = new ArrayList<>(itemStore.loadItems(this));
                productAdapter = new ProductAdapter(this, cartItems, this, this, stockStatus);
                itemsRecycler.setVisibility(View.VISIBLE);
                itemsRecycler.setAdapter(productAdapter);
                if(cartItems.size()>0) clearButton.setVisibility(View.VISIBLE); else clearButton.setVisibility(View.GONE); return;
            } else { cartItems = new ArrayList<>(); productAdapter = new ProductAdapter(this, cartItems, this, this, stockStatus); itemsRecycler.setAdapter(productAdapter); }
        } else { cartItems = new ArrayList<>(); productAdapter = new ProductAdapter(this, cartItems, this, this, stockStatus); itemsRecycler.setAdapter(productAdapter); }
        clearButton.setVisibility(View.GONE);
    }

    /**
     * The radio state, discountType and the totals are updated together, so the discount box is
     * read as a flat amount from here on; onExcludedSelected below switches it to a percentage.
     */
    private void onIncludedSelected(View v){
        includedRadio.setChecked(true);
        excludedRadio.setChecked(false);
        discountType = "included";
        updateTotals(taxMode, "included");
    }
    private void onExcludedSelected(View v){
        includedRadio.setChecked(false);
        excludedRadio.setChecked(true);
        discountType = "excluded";
        updateTotals(taxMode, "excluded");
    }
    List<OrgInfo> orgList = new ArrayList<>();
    RecyclerView orgRecycler;

    /**
     * Fetches the organization profile. The list and adapter are emptied before the request so
     * that stale entries are not shown. When the response arrives, the profile fields are set, the
     * header and bill number are filled, the terms are saved, the org list is shown, and a
     * non-empty cart is merged and re-checked for the delivery date.
     */
    private void loadOrganization(){
        orgList = new ArrayList<>();
        orgRecycler.setAdapter(new OrgAdapter(this, orgList, this));
        swipeRefresh.setRefreshing(true);
        Request<JSONArray> req = new JsonArrayRequest(
                "https://api.example/api_v2/organization_details.php?org_id="+orgId,
                new Response.Listener<JSONArray>() { @SuppressLint("SetTextI18n")
                    @Override public void onResponse(JSONArray resp){
                        for(int i=0;i<resp.length();i++){
                            try{
                                JSONObject r = resp.getJSONObject(i);
                                orgName = r.getString("name"); orgGst = r.getString("gst");
                                orgAddress = r.getString("address"); orgAddress2 = r.getString("address2");
                                // Commas are removed from both phone numbers before they are shown
                                // or posted.
                                orgPhone = r.getString("phone").replaceAll(",","");
                                orgPhone2 = r.getString("phone2").replaceAll(",","");
                                orgEmail = r.getString("email"); orgWebsite = r.getString("website");
                                orgContact = r.getString("contact_person"); orgBillId = r.getString("bill_id");
                                taxPercent = r.getString("tax_p");
                                // A value that is blank, unparseable or not above zero is stored
                                // as "0".
                                if(parseDoubleSafe(r.getString("packing_percentage"))>0) packingPercent = r.getString("packing_percentage"); else packingPercent="0";
                                if(parseDoubleSafe(r.getString("insurance_percent"))>0) insurancePercent = r.getString("insurance_percent"); else insurancePercent="0";
                                accountName=r.getString("account_name"); accountNo=r.getString("account_no");
                                bankName=r.getString("bank_name"); ifscCode=r.getString("ifsc_code");
                                micrCode=r.getString("micr_code"); branch=r.getString("branch");
                                topTerm1=r.getString("topterm_1"); topTerm2=r.getString("topterm_2"); topTerm3=r.getString("topterm_3");
                                bottomTerm1=r.getString("bottom_1"); bottomTerm2=r.getString("bottom_2"); bottomTerm3=r.getString("bottom_3");
                                bottomTerm4=r.getString("bottom_4"); bottomTerm5=r.getString("bottom_5"); bottomTerm6=r.getString("bottom_6");
                                bottomTerm7=r.getString("bottom_7"); bottomTerm8=r.getString("bottom_8"); bottomTerm9=r.getString("bottom_9");
                                bottomTerm10=r.getString("bottom_10");
                                OrgInfo org = new OrgInfo(""+orgName,""+orgGst,""+orgAddress,""+orgAddress2,""+orgPhone,""+orgPhone2,""+orgEmail,
                                        ""+orgWebsite,""+orgContact,""+orgBillId,""+taxPercent,""+packingPercent,""+accountName,""+accountNo,""+bankName,
                                        ""+ifscCode,""+micrCode,""+branch,""+topTerm1,""+topTerm2,""+topTerm3,""+bottomTerm1,""+bottomTerm2,""+bottomTerm3,
                                        ""+bottomTerm4,""+bottomTerm5,""+bottomTerm6,""+bottomTerm7,""+bottomTerm8,""+bottomTerm9,""+bottomTerm10,""+insurancePercent);
                                orgList.add(org);
                                // The header labels, bill number and stored terms come from the
                                // first row only. The profile fields keep the values of the last
                                // row the loop reads.
                                if(i==0){
                                    orgNameLabel.setText(orgName); orgGstLabel.setText("Gst No.: "+orgGst);
                                    orgAddressLabel.setText(orgAddress); orgAddress2Label.setText(orgAddress2);
                                    orgPhoneLabel.setText("P : "+orgPhone+", "+orgPhone2); orgMobileLabel.setText("M : "+orgPhone2);
                                    orgEmailLabel.setText("E-Mail : "+orgEmail); orgWebsiteLabel.setText("Website : "+orgWebsite);
                                    orgContactLabel.setText("Contact Person : "+orgContact);
                                    // The next bill number is the organization's bill_id plus one:
                                    // "41" shows "42". A non-numeric bill_id shows "1".
                                    int nseq=1; try { nseq = 1 + Integer.parseInt(orgBillId); } catch(NumberFormatException ignored){}
                                    billNumberView.setText(""+nseq);
                                    SharedPreferences sp = getSharedPreferences("teraSession",MODE_PRIVATE); SharedPreferences.Editor ed = sp.edit();
                                    ed.putString("topterm_1", topTerm1); ed.putString("topterm_2", topTerm2); ed.putString("topterm_3", topTerm3);
                                    ed.putString("bottomterm_1", bottomTerm1); ed.putString("bottomterm_2", bottomTerm2); ed.putString("bottomterm_3", bottomTerm3);
                                    ed.putString("bottomterm_4", bottomTerm4); ed.putString("bottomterm_5", bottomTerm5); ed.putString("bottomterm_6", bottomTerm6);
                                    ed.putString("bottomterm_7", bottomTerm7); ed.putString("bottomterm_8", bottomTerm8); ed.putString("bottomterm_9", bottomTerm9);
                                    ed.putString("bottomterm_10", bottomTerm10); ed.apply();
                                }
                            } catch(JSONException e){ e.printStackTrace(); }
                        }
                        swipeRefresh.setRefreshing(false);
                        // The stock re-check runs only when the cart file exists and holds a
                        // non-empty "item" value.
                        File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml");
                        if(f.exists()){
                            SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE);
                            if(!p.getString("item","").isEmpty()) mergeDuplicateItems(toApiDate(deliveryDateView.getText().toString().trim()));
                        }
                        orgRecycler.setAdapter(new OrgAdapter(EQuotation.this, orgList, EQuotation.this));
                    }},
                new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error){ swipeRefresh.setRefreshing(false);} });
        req.setRetryPolicy(new RetryPolicy() { @Override public int getCurrentTimeout(){return 50000;} @Override public int getCurrentRetryCount(){return 50000;} @Override public void retry(VolleyError e) throws VolleyError { throw e;} });
        Volley.newRequestQueue(this).add(req);
    }

    /**
     * Reads the discount box and passes it to recalculateTotals as a percentage when typeRadio is
     * "excluded" or as a flat amount when it is "included". An empty box passes neither, which
     * means no discount.
     */
    @SuppressLint("SetTextI18n")
    private void updateTotals(String mode, String typeRadio){
        File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");
        List<Product> items = new ArrayList<>();
        if(f.exists()){ SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE); if(!p.getString("item","").isEmpty()) items = new ArrayList<>(itemStore.loadItems(this)); }
        for(Product p : items){
            if(p.getSellingPrice()!=null && !p.getSellingPrice().isEmpty() && p.getStock()!=null && !p.getStock().isEmpty())
                try{ Double.parseDouble(p.getSellingPrice().replaceAll("[^.0-9]","")); Double.parseDouble(p.getStock().replaceAll("[^.0-9]","")); }catch(NumberFormatException ignored){}
        }
        if(!mode.isEmpty() && mode.equals("excluded") || !mode.isEmpty() && mode.equals("included")) { try { Double.parseDouble(taxPercent); } catch (NumberFormatException ignored) {} }
        // Every character except digits and dots is removed first, so "₹150" gives "150"; a minus
        // sign is dropped as well.
        String amount = discountEdit.getText().toString().replaceAll("[^.0-9]", "");
        // Passing through Double turns "10" into "10.0", which recalculateTotals parses again.
        if(typeRadio.equals("excluded") && !amount.isEmpty()) recalculateTotals(mode, typeRadio, ""+Double.parseDouble(amount), "");
        else if(typeRadio.equals("included") && !amount.isEmpty()) recalculateTotals(mode, typeRadio, "", ""+Double.parseDouble(amount));
        else recalculateTotals(mode, typeRadio, "", "");
    }

    /**
     * Merges stored lines that share a product id into the earliest one. It adds their quantities,
     * records the earlier quantities and dates joined by " | ", and deletes the later line from
     * the list and the store at the same index. It then reloads the cart and re-checks stock for
     * every id at the date nd.
     */
    private void mergeDuplicateItems(String nd){
        cartItems = new ArrayList<>(itemStore.loadItems(this));
        for(int i=0;i<cartItems.size();i++){
            Product outer = cartItems.get(i);
            for(int j=i+1;j<cartItems.size();j++){
                Product inner = cartItems.get(j);
                if(outer.getId().equals(inner.getId())){
                    // Both quantities must be whole numbers; quantity 2 at index 0 and 3 at index
                    // 2 merge into 5 at index 0.
                    int out = Integer.parseInt(outer.getStock()); int inn = Integer.parseInt(inner.getStock()); int total = out+inn;
                    // The recorded history is "2 | 3" in the example. A third duplicate appends to
                    // the merged quantity, giving "5 | 1" for another 1.
                    Product combined = new Product(outer.getId(), outer.getModel(), outer.getCategory(), outer.getThumbnail(), outer.getName(), outer.getSpecification(), outer.getCurrentStock(), outer.getSellingPrice(), ""+total, outer.getColor(), outer.getNextStock(), outer.getNextDate(), outer.getCurrentDate(), outer.getFutureStock(), outer.getFutureDate(), outer.getStockNote(), outer.getStockDate(), outer.getQuantityLabel(), outer.getStockTitle(), outer.getImages(), outer.getStock()+" | "+inner.getStock(), outer.getCurrentDate()+" | "+inner.getCurrentDate());
                    itemStore.updateItem(this, combined, i); outer = combined;
                    cartItems.remove(j);
                    // The list and the store drop the same index, so later indexes stay aligned;
                    // j-- re-examines the item that has shifted into position j.
                    itemStore.removeItem(this, j); j--;
                }
            }
        }
        cartItems = new ArrayList<>(itemStore.loadItems(this));
        loadStockForDate(nd, joinItemIds(), "");
    }

    /**
     * Reloads cartItems from the store, or sets an empty list when the file is missing or the
     * "item" value is empty.
     */
    private void reloadItemsFromStore(){
        File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml");
        if(f.exists()){
            SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE);
            cartItems = !p.getString("item","").isEmpty() ? new ArrayList<>(itemStore.loadItems(this)) : new ArrayList<>();
        } else cartItems = new ArrayList<>();
    }

    /**
     * Fetches stock for the given ids at a yyyy-MM-dd date and writes it into the store. With
     * selectedIndex set, each returned row rewrites that one position, keeping its quantity and
     * date. With it empty, rows are matched by id, and the quantity is kept or zeroed against the
     * balance. The list is then rebuilt and scrolled to selectedIndex.
     */
    private void loadStockForDate(String stockDate, String productIds, String selectedIndex){
        swipeRefresh.setRefreshing(true);
        Request<JSONArray> req = new JsonArrayRequest(
                "https://api.example/api_v2/product_by_date.php?date="+stockDate+"&product_id="+productIds+"&org_id="+orgId,
                new Response.Listener<JSONArray>() { @Override public void onResponse(JSONArray resp){
                    for(int i=0;i<resp.length();i++){
                        try{
                            JSONObject r = resp.getJSONObject(i);
                            String currentStock = r.getString("stock_bal") != null ? r.getString("stock_bal") : "0";
                            String nextStock = (r.getString("next_stock") != null && !r.getString("next_stock").equals("null")) ? r.getString("next_stock") : "0";
                            String nextDate = (r.getString("next_avl") != null && !r.getString("next_avl").equals("null")) ? r.getString("next_avl") : "N/A";
                            String futureStock = (r.getString("next_stock2") != null && !r.getString("next_stock2").equals("null")) ? r.getString("next_stock2") : "0";
                            String futureDate = (r.getString("next_avl2") != null && !r.getString("next_avl2").equals("null")) ? r.getString("next_avl2") : "N/A";
                            // This path comes from update, which passes the product and its list
                            // position.
                            if(!selectedIndex.isEmpty()){
                                Product p = cartItems.get(Integer.parseInt(selectedIndex));
                                Product np = new Product(p.getId(),p.getModel(),p.getCategory(),p.getThumbnail(),p.getName(),p.getSpecification(),
                                        currentStock,p.getSellingPrice(),p.getStock(),p.getColor(),nextStock,nextDate,p.getCurrentDate(),
                                        futureStock,futureDate,p.getStockNote(),p.getStockDate(),p.getQuantityLabel(),p.getStockTitle(),p.getImages());
                                itemStore.updateItem(EQuotation.this, np, Integer.parseInt(selectedIndex));
                            }
                            if(selectedIndex.isEmpty()){
                                int idx = findItemIndexById(r.getString("id"));
                                if(idx != -1){
                                    Product p = cartItems.get(idx);
                                    int itemStockQuantity = Integer.valueOf(p.getStock());
                                    int availableStockQuantity = 0; try { availableStockQuantity = Integer.parseInt(currentStock); } catch (NumberFormatException e) { availableStockQuantity = 0; }
                                    String originalStock = (p.getOriginalStock()!=null && !p.getOriginalStock().isEmpty()) ? p.getOriginalStock() : p.getStock();
                                    String originalDate = (p.getOriginalDate()!=null && !p.getOriginalDate().isEmpty()) ? p.getOriginalDate() : p.getCurrentDate();
                                    // Despite its name, this holds the global delivery date from
                                    // the screen, and every matched line gets it as its date.
                                    String todayDate = deliveryDateView.getText().toString().trim();
                                    // in case of disable the stock feature
                                    if(stockStatus.equals("0")){
                                        Product np = new Product(p.getId(),p.getModel(),p.getCategory(),p.getThumbnail(),p.getName(),p.getSpecification(), currentStock, p.getSellingPrice(), p.getStock(), p.getColor(), nextStock, nextDate,
                                                deliveryDateView.getText().toString().trim(), futureStock, futureDate,p.getStockNote(),p.getStockDate(),p.getQuantityLabel(),p.getStockTitle(),p.getImages());
                                        if(findItemIndexById(p.getId())!=-1) itemStore.updateItem(EQuotation.this, np, idx);
                                        continue;
                                    }
                                    // in case of having sufficient balance
                                    if(itemStockQuantity > 0 && itemStockQuantity <= availableStockQuantity){
                                        // When the global date still equals the line's original
                                        // date, no history needs to be kept; otherwise the
                                        // original quantity and date travel with the updated line.
                                        if(todayDate.equals(originalDate)){
                                            Product np = new Product(p.getId(),p.getModel(),p.getCategory(),p.getThumbnail(),p.getName(),p.getSpecification(),
                                                    currentStock,p.getSellingPrice(),p.getStock(),p.getColor(),nextStock,nextDate,
                                                    todayDate,futureStock,futureDate,p.getStockNote(),p.getStockDate(),p.getQuantityLabel(),p.getStockTitle(),p.getImages());
                                            if(findItemIndexById(p.getId())!=-1) itemStore.updateItem(EQuotation.this, np, idx);
                                        } else {
                                            Product np = new Product(p.getId(),p.getModel(),p.getCategory(),p.getThumbnail(),p.getName(),p.getSpecification(),
                                                    currentStock,p.getSellingPrice(),p.getStock(),p.getColor(),nextStock,nextDate,
                                                    todayDate, futureStock,futureDate,p.getStockNote(),p.getStockDate(),p.getQuantityLabel(),p.getStockTitle(),p.getImages(), originalStock, originalDate);
                                            if(findItemIndexById(p.getId())!=-1) itemStore.updateItem(EQuotation.this, np, idx);
                                        }
                                    } else if(itemStockQuantity > 0){
                                        Product np = new Product(p.getId(),p.getModel(),p.getCategory(),p.getThumbnail(),p.getName(),p.getSpecification(),
                                                currentStock,p.getSellingPrice(),"0",p.getColor(),nextStock,nextDate,
                                                todayDate,futureStock,futureDate,p.getImages(),originalStock,originalDate,"display");
                                        if(findItemIndexById(p.getId())!=-1) itemStore.updateItem(EQuotation.this, np, idx);
                                    } else {
                                        Product np = new Product(p.getId(),p.getModel(),p.getCategory(),p.getThumbnail(),p.getName(),p.getSpecification(),
                                                currentStock,p.getSellingPrice(),"0",p.getColor(),nextStock,nextDate,
                                                todayDate,futureStock,futureDate,p.getStockNote(),p.getStockDate(),p.getQuantityLabel(),p.getStockTitle(),p.getImages());
                                        if(findItemIndexById(p.getId())!=-1) itemStore.updateItem(EQuotation.this, np, idx);
                                    }
                                }
                            }
                        } catch (JSONException e){ e.printStackTrace(); }
                    }
                    // refreshItemList also recomputes the totals, so the zeroed lines take effect
                    // there.
                    swipeRefresh.setRefreshing(false); refreshItemList(selectedIndex);
                }},
                new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error){ swipeRefresh.setRefreshing(false);} });
        req.setRetryPolicy(new RetryPolicy() { @Override public int getCurrentTimeout(){return 50000;} @Override public int getCurrentRetryCount(){return 50000;} @Override public void retry(VolleyError e) throws VolleyError { throw e;} });
        Volley.newRequestQueue(this).add(req);
    }

    /**
     * Posts the quote as "unbook" and, on success, clears the cart store and replaces this screen
     * with VBill, as submitBooking does. The continue button reaches this through submitItems with
     * "save".
     */
    private void submitUnbooked(){
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Generating Bill"); dialog.show();
        String url = billId.isEmpty()
                ? "https://api.example/api_v2/add_bill.php"
                : "https://api.example/api_v2/edit_bill.php";
        Uri.Builder b = Uri.parse(url).buildUpon();
        if(!billId.isEmpty()){ b.appendQueryParameter("id", billId); b.appendQueryParameter("log_entry",""); } else b.appendQueryParameter("status","unbook");
        b.appendQueryParameter("u_id", userId);
        b.appendQueryParameter("com_name", companyName);
        b.appendQueryParameter("com_tax_no", companyTaxNo);
        b.appendQueryParameter("com_add1", companyAddress1);
        b.appendQueryParameter("com_add2", companyAddress2);
        b.appendQueryParameter("com_phn_no", companyPhone);
        b.appendQueryParameter("com_mob_no", companyMobile);
        b.appendQueryParameter("com_email", companyEmail);
        b.appendQueryParameter("com_website", companyWebsite);
        b.appendQueryParameter("com_cont_person", companyContact);
        b.appendQueryParameter("quo_header", quoteHeader);
        b.appendQueryParameter("quo_sr_no", quoteSrNo);
        b.appendQueryParameter("quo_date", toApiDate(quoteDate));
        b.appendQueryParameter("quo_delivery_date", toApiDate(quoteDeliveryDate));
        b.appendQueryParameter("gym_date", toApiDate(quoteGymDate));
        b.appendQueryParameter("cli_id", customerId);
        b.appendQueryParameter("cli_name", customerFullName);
        b.appendQueryParameter("cli_email", customerEmailText);
        b.appendQueryParameter("cli_phone_no", customerPhoneText);
        b.appendQueryParameter("cli_address", customerAddressText);
        b.appendQueryParameter("cli_city", customerCityText);
        b.appendQueryParameter("cli_gym_area", gymAreaText);
        b.appendQueryParameter("quo_note", quoteNote);
        b.appendQueryParameter("prodDetails", productDetails);
        b.appendQueryParameter("account_name", accountName);
        b.appendQueryParameter("account_no", accountNo);
        b.appendQueryParameter("bank_name", bankName);
        b.appendQueryParameter("ifsc_code", ifscCode);
        b.appendQueryParameter("micr_code", micrCode);
        b.appendQueryParameter("branch", branch);
        b.appendQueryParameter("quo_tax_1", taxMode);
        b.appendQueryParameter("quo_tax_v_1", taxPercent);
        b.appendQueryParameter("quo_dis_type", discountType);
        b.appendQueryParameter("quo_dis_amt", discountAmount);
        b.appendQueryParameter("transport_charges", transportCharges);
        b.appendQueryParameter("tax_amount", taxAmount);
        b.appendQueryParameter("discount_amount", discountTotal);
        b.appendQueryParameter("pack_persent_1", packingEnabled?packingPercent:"0");
        b.appendQueryParameter("pack_amount_1", packingEnabled?packingAmount:"0");
        b.appendQueryParameter("ins_percent", insuranceEnabled?insurancePercent:"0");
        b.appendQueryParameter("ins_amt", insuranceEnabled?insuranceAmount:"0");
        b.appendQueryParameter("quo_total", quoteTotal);
        b.appendQueryParameter("multi_del_date", multiDeliveryFlag);
        b.appendQueryParameter("org_id", orgId);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override public void onResponse(String s){
                dialog.dismiss();
                JSONObject json = new JsonResponseParser(s).parse();
                try {
                    if(json.getString("error").equals("false")){
                        SharedPreferences.Editor e = getSharedPreferences("Item",MODE_PRIVATE).edit(); e.clear(); e.apply();
                        Intent i = new Intent(EQuotation.this, VBill.class);
                        i.putExtra("billId", json.getString("id"));
                        finish(); startActivity(i);
                    } else { showFullScreenAlert(json.getString("msg")); }
                } catch (JSONException e){ e.printStackTrace(); }
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error){ dialog.dismiss(); } };
        Request<String> req = new StringRequest(Request.Method.POST, url, listener, err) {
            @Override protected Map<String,String> getParams() {
                Map<String,String> p = new HashMap<>();
                if(!billId.isEmpty()){ p.put("id",billId); p.put("log_entry",""); }
                p.put("status","unbook"); p.put("u_id", userId);
                p.put("com_name", companyName); p.put("com_tax_no", companyTaxNo);
                p.put("com_add1", companyAddress1); p.put("com_add2", companyAddress2);
                p.put("com_phn_no", companyPhone); p.put("com_mob_no", companyMobile);
                p.put("com_email", companyEmail); p.put("com_website", companyWebsite);
                p.put("com_cont_person", companyContact);
                p.put("quo_header", quoteHeader); p.put("quo_sr_no", quoteSrNo);
                p.put("quo_date", toApiDate(quoteDate));
                p.put("quo_delivery_date", toApiDate(quoteDeliveryDate));
                p.put("gym_date", toApiDate(quoteGymDate));
                p.put("cli_id", customerId); p.put("cli_name", customerFullName);
                p.put("cli_email", customerEmailText); p.put("cli_phone_no", customerPhoneText);
                p.put("cli_address", customerAddressText); p.put("cli_city", customerCityText);
                p.put("cli_gym_area", gymAreaText); p.put("quo_note", quoteNote);
                p.put("prodDetails", productDetails);
                p.put("account_name", accountName); p.put("account_no", accountNo);
                p.put("bank_name", bankName); p.put("ifsc_code", ifscCode);
                p.put("micr_code", micrCode); p.put("branch", branch);
                p.put("quo_tax_1", taxMode); p.put("quo_tax_v_1", taxPercent);
                p.put("quo_dis_type", discountType); p.put("quo_dis_amt", discountAmount);
                p.put("transport_charges", transportCharges); p.put("tax_amount", taxAmount);
                p.put("discount_amount", discountTotal);
                p.put("pack_persent_1", packingEnabled?packingPercent:"0");
                p.put("pack_amount_1", packingEnabled?packingAmount:"0");
                p.put("ins_percent", insuranceEnabled?insurancePercent:"0");
                p.put("ins_amt", insuranceEnabled?insuranceAmount:"0");
                p.put("quo_total", quoteTotal);
                p.put("multi_del_date", multiDeliveryFlag);
                p.put("org_id", orgId); return p;
            }
        };
        req.setRetryPolicy(new RetryPolicy() { @Override public void retry(VolleyError e) throws VolleyError { throw e;} @Override public int getCurrentTimeout(){return 50000;} @Override public int getCurrentRetryCount(){return 50000;} });
        Volley.newRequestQueue(this).add(req);
    }

    /**
     * Inserts one contact in a single batch: a raw contact with no account, then name and mobile
     * number rows that refer back to it. A null name or number leaves out its row, and a failure
     * is only printed.
     */
    private void addPhoneContact(String number, String name){
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // withValueBackReference links the row to the id produced by operation 0, the raw contact
        // inserted just above.
        if(name!=null) ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        if(number!=null) ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        try { getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops); } catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Shows a full-screen popup for reordering the cart. It starts in manual drag mode on
     * cartItems. The auto option asks the server for an order and rewrites the store to match.
     * Closing the popup rebuilds the main list when sortState shows that something changed.
     */
    private void showArrangeDialog(){
        sortState="";
        PopupWindow popup = new PopupWindow(EQuotation.this);
        View layout = View.inflate(EQuotation.this, R.layout.arrange_dialog, null);
        popup.setContentView(layout);
        popup.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        popup.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        popup.setTouchable(true); popup.setFocusable(true); popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.Animation);
        // showAtLocation is skipped when the activity is finishing, which avoids showing a window
        // for a screen that is going away.
        runOnUiThread(new Runnable(){ public void run(){ if(!isFinishing()) popup.showAtLocation(layout, Gravity.TOP|Gravity.CENTER,0,0);} });
        RadioButton rb1 = layout.findViewById(R.id.rb_custom);
        RadioButton rb2 = layout.findViewById(R.id.rb_auto);
        popupRecycler = layout.findViewById(R.id.recycler_view);
        popupRecycler.setHasFixedSize(true); popupRecycler.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(EQuotation.this, 1, false);
        lm.setItemPrefetchEnabled(false); popupRecycler.setLayoutManager(lm);
        // Manual mode: a new adapter over cartItems with a new ItemTouchHelper, which startDrag
        // then uses.
        rb1.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            rb1.setChecked(true); rb2.setChecked(false);
            popupItemAdapter = new DragMenuAdapter(EQuotation.this, cartItems, EQuotation.this, EQuotation.this, "");
            DragTouchCallback  touchCallback = new DragTouchCallback(popupItemAdapter);
            itemTouchHelper = new ItemTouchHelper(touchCallback);
            itemTouchHelper.attachToRecyclerView(popupRecycler);
            popupRecycler.setAdapter(popupItemAdapter);
        }});
        // Auto mode starts with an empty list, and applyProductOrder fills it once the server
        // order arrives.
        rb2.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            rb1.setChecked(false); rb2.setChecked(true);
            List<Product> sortItems = new ArrayList<>();
            popupItemAdapter = new DragMenuAdapter(EQuotation.this, sortItems, EQuotation.this, EQuotation.this, "Auto");
            DragTouchCallback  touchCallback = new DragTouchCallback(popupItemAdapter);
            itemTouchHelper = new ItemTouchHelper(touchCallback);
            itemTouchHelper.attachToRecyclerView(popupRecycler);
            popupRecycler.setAdapter(popupItemAdapter);
            String ids = joinItemIds();
            loadSortedProducts(ids);
        }});
        popupItemAdapter = new DragMenuAdapter(EQuotation.this, cartItems, EQuotation.this, EQuotation.this, "");
        DragTouchCallback  touchCallback = new DragTouchCallback(popupItemAdapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(popupRecycler);
        popupRecycler.setAdapter(popupItemAdapter);

        RelativeLayout mainLayout = layout.findViewById(R.id.rel_main);
        mainLayout.setOnTouchListener(new OutsideTouchListener(EQuotation.this) {
            @Override
            public void onTouchOutside() { popup.dismiss(); }
        });
        // sortState was cleared when the popup opened, so only a drag reported through track or a
        // completed auto sort rebuilds the main list.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup.dismiss();
                if(!sortState.isEmpty()) resetItemList();
            }
        });
    }

    /**
     * Formats a numeric string with grouping separators, so "2284" gives "2,284". Non-numeric text
     * comes back unchanged.
     */
    private static String formatAmount(String value){
        try { DecimalFormat f = new DecimalFormat("#,##,###"); return f.format(Double.valueOf(value)); } catch(NumberFormatException e){ return value; }
    }

    /**
     * Removes "~" and "|", the field and record separators of productDetails: "Rack~A|B" becomes
     * "RackAB". A null value throws.
     */
    public static String stripDelimiters(String value) {
        return value.replaceAll("[~\\|]", "");
    }

    /**
     * Trims and parses the value; null, blank or unparseable input gives 0, so "  2.5 " gives 2.5
     * and "abc" gives 0.
     */
    public static double parseDoubleSafe(String v){ if(v==null||v.trim().isEmpty()) return 0; try { return Double.parseDouble(v.trim()); } catch(NumberFormatException e){ return 0; } }

    /**
     * Shows msg in a full-screen popup that closes itself after 3000 ms or on an outside touch.
     */
    private void showFullScreenAlert(String msg){
        PopupWindow popup = new PopupWindow(EQuotation.this);
        View layout = View.inflate(EQuotation.this, R.layout.full_screen_alert, null);
        popup.setContentView(layout);
        popup.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        popup.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        popup.setTouchable(true); popup.setFocusable(true); popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.Animation);
        runOnUiThread(new Runnable(){ public void run(){ if(!isFinishing()) popup.showAtLocation(layout, Gravity.TOP|Gravity.CENTER,0,0);} });
        TextView msgText = layout.findViewById(R.id.tv_msg); msgText.setText(msg);
        new Handler().postDelayed(new Runnable(){ public void run(){ popup.dismiss(); } }, 3000);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener(){ public void onDismiss(){ popup.dismiss(); } });
    }

    /**
     * Comma-joined yyyy-MM-dd dates of the stored items in store order, which is the same order
     * joinItemIds uses, so the nth date belongs to the nth id. An empty store gives "".
     */
    private String joinItemDates(){
        List<Product> items = new ArrayList<>(); ItemStore store = new ItemStore();
        if(new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml").exists()
                && !getSharedPreferences("Item",MODE_PRIVATE).getString("item","").equals("")) items = store.loadItems(this);
        String out = "";
        for(int i=0;i<items.size();i++) out += (i==items.size()-1) ? toApiDate(items.get(i).getCurrentDate()) : toApiDate(items.get(i).getCurrentDate())+",";
        return out;
    }
    /**
     * Comma-joined product ids in store order: ids 12 and 7 give "12,7". A duplicate id appears
     * once for each of its lines.
     */
    private String joinItemIds(){
        List<Product> items = new ArrayList<>(); ItemStore store = new ItemStore();
        if(new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml").exists()
                && !getSharedPreferences("Item",MODE_PRIVATE).getString("item","").equals("")) items = store.loadItems(this);
        String out = "";
        for(int i=0;i<items.size();i++) out += (i==items.size()-1) ? items.get(i).getId() : items.get(i).getId()+",";
        return out;
    }

    /**
     * Rewrites the store in the order of idList. It loads every item, clears the whole "Item"
     * file, and re-adds items id by id. Items whose id is missing from idList are dropped, and
     * every stored copy of an id is added at that id's place. It then shows the new order in the
     * popup, marks sortState so dismissal rebuilds the main list, and closes the progress dialog.
     */
    private void applyProductOrder(List<String> idList, ProgressDialog dialog){
        ItemStore store = new ItemStore(); List<Product> items = new ArrayList<>(itemStore.loadItems(this));
        // clear wipes every key in "Item", and the loaded copy in items is the only source for the
        // re-add below.
        SharedPreferences.Editor e = getSharedPreferences("Item",MODE_PRIVATE).edit(); e.clear(); e.apply();
        for(int i=0;i<idList.size();i++){
            String id = idList.get(i);
            for(int j=0;j<items.size();j++){
                Product p = items.get(j); if(id.equals(p.getId())) store.addItem(EQuotation.this, p);
            }
        }
        cartItems = new ArrayList<>(itemStore.loadItems(this));
        popupItemAdapter = new DragMenuAdapter(EQuotation.this, cartItems, EQuotation.this, EQuotation.this, "Auto");
        DragTouchCallback  touchCallback = new DragTouchCallback(popupItemAdapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(popupRecycler);
        popupRecycler.setAdapter(popupItemAdapter);
        sortState="find"; dialog.dismiss();
    }

    /**
     * Asks the server for a sorted order of the given ids and hands it to applyProductOrder. On a
     * network error only the dialog closes and the store is left as it was.
     */
    private void loadSortedProducts(String items){
        List<String> ids = new ArrayList<>();
        ProgressDialog dialog = new ProgressDialog(EQuotation.this); dialog.setMessage("Please Wait"); dialog.show();
        Request<JSONArray> req = new JsonArrayRequest(
                "https://api.example/api_v2/product_sort.php?product_id="+items+"&org_id="+orgId,
                new Response.Listener<JSONArray>() { @Override public void onResponse(JSONArray response){
                    for(int i=0;i<response.length();i++){
                        try{ JSONObject r = response.getJSONObject(i); ids.add(r.getString("id")); } catch(JSONException e){ e.printStackTrace(); }
                    }
                    applyProductOrder(ids, dialog);
                }},
                new Response.ErrorListener(){ @Override public void onErrorResponse(VolleyError error){ dialog.dismiss(); } });
        req.setRetryPolicy(new RetryPolicy() { @Override public int getCurrentTimeout(){return 50000;} @Override public int getCurrentRetryCount(){return 50000;} @Override public void retry(VolleyError e) throws VolleyError { throw e;} });
        Volley.newRequestQueue(this).add(req);
    }

    /**
     * Called by the drag adapter; any non-empty value makes the arrange popup rebuild the main
     * list when it closes.
     */
    @Override public void track(String position){ sortState=position; }

    /**
     * Opens on the current day rather than on the field's date and writes the choice as
     * zero-padded dd/MM/yyyy.
     */
    @SuppressLint("SimpleDateFormat")
    public void pickDate(final TextView v){
        final Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR); int m = calendar.get(Calendar.MONTH); int d = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(EQuotation.this, DatePickerDialog.THEME_HOLO_DARK, new DatePickerDialog.OnDateSetListener(){
            @SuppressLint("SimpleDateFormat")
            @Override public void onDateSet(DatePicker view, int year, int month, int day){
                // DatePicker months start at 0, hence the +1: month 2 and day 5 give "05/03/"
                // followed by the year.
                String m = ((month+1)<10) ? ("0"+(month+1)) : ((month+1)+""); String d = (day<10) ? ("0"+day) : (day+""); String y = year+"";
                v.setText(d+"/"+m+"/"+y);
            }}, y, m, d); dialog.show();
    }

    /**
     * Like pickDate, but it also reloads the catalog for the new date and, when the cart is not
     * empty, merges duplicates and re-checks stock for that date.
     */
    @SuppressLint("SimpleDateFormat")
    public void pickDeliveryDate(final TextView v){
        final Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR); int m = calendar.get(Calendar.MONTH); int d = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(EQuotation.this, DatePickerDialog.THEME_HOLO_DARK, new DatePickerDialog.OnDateSetListener(){
            @SuppressLint("SimpleDateFormat")
            @Override public void onDateSet(DatePicker view, int year, int month, int day){
                String m = ((month+1)<10) ? ("0"+(month+1)) : ((month+1)+""); String d = (day<10) ? ("0"+day) : (day+""); String y = year+"";
                String text = d+"/"+m+"/"+y; v.setText(text);
                // Both steps get a yyyy-MM-dd date; they run as two independent requests.
                loadProductsByDate(toApiDate(text));
                File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml");
                if(f.exists()){
                    SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE);
                    if(!p.getString("item","").isEmpty()) mergeDuplicateItems(toApiDate(text));
                }
            }}, y, m, d); dialog.show();
    }

    /**
     * Writes the chosen day as dd/MM/yyyy without any further loading; the submit handlers read
     * the field later.
     */
    @SuppressLint("SimpleDateFormat")
    public void pickGymDate(final TextView v){
        final Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR); int m = calendar.get(Calendar.MONTH); int d = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(EQuotation.this, DatePickerDialog.THEME_HOLO_DARK, new DatePickerDialog.OnDateSetListener(){
            @SuppressLint("SimpleDateFormat")
            @Override public void onDateSet(DatePicker view, int year, int month, int day){
                String m = ((month+1)<10) ? ("0"+(month+1)) : ((month+1)+""); String d = (day<10) ? ("0"+day) : (day+""); String y = year+"";
                v.setText(d+"/"+m+"/"+y);
            }}, y, m, d); dialog.show();
    }

    /**
     * Uses the ItemTouchHelper most recently attached to the arrange popup's list.
     */
    @Override public void startDrag(RecyclerView.ViewHolder viewHolder){ itemTouchHelper.startDrag(viewHolder); }

    /**
     * Saves the client's number to the phone contacts when it is not already there. If either
     * contacts permission is missing, it requests both with request code 5 and saves nothing on
     * this call.
     */
    public void ensureContactSaved(String number, String clientName) {
        String[] perm = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (ContextCompat.checkSelfPermission(EQuotation.this, perm[0]) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(EQuotation.this, perm[1]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(EQuotation.this, perm[0])) {
                ActivityCompat.requestPermissions(EQuotation.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 5);
            } else {
                ActivityCompat.requestPermissions(EQuotation.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 5);
            }
        } else if (!hasContact(EQuotation.this, number)) {
            // The saved name is the client's name followed by the app's display_name string and "
            // - APP" in brackets.
            clientName = clientName + " (" + getString(R.string.display_name) + " - APP)";
            addPhoneContact(number, clientName);
        }
    }

    /**
     * Called when one cart line changes its date or product: it reloads the cart, then fetches
     * stock for that product at the date converted to yyyy-MM-dd and updates the line at position.
     */
    @Override
    public void update(String productId, String position, String date) {
        cartItems = new ArrayList<>(itemStore.loadItems(this));
        String date1 = toApiDate(date);
        loadStockForDate(date1, productId, position);
    }

    /**
     * Reloads the cart from the store and recomputes the totals without rebuilding the adapter.
     */
    @Override
    public void onItemsChanged() {
        File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml");
        if (f.exists()) {
            SharedPreferences p = getSharedPreferences("Item", MODE_PRIVATE);
            cartItems = !p.getString("item", "").isEmpty()
                    ? new ArrayList<>(itemStore.loadItems(this))
                    : new ArrayList<>();
        } else {
            cartItems = new ArrayList<>();
        }
        updateTotals(taxMode, discountType);
    }


    /**
     * Rebuilds the scanner and the cart list; the stock switch also calls this when turned off, so
     * the new adapter picks up stockStatus "0".
     */
    @Override public void notifyShown(){ refreshState=""; initBarcodeScanner(); refreshItemList(""); }

    /**
     * A successful product switch (request 720) scrolls to the position returned in "result"; any
     * other result just rebuilds the list.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==720 && resultCode==RESULT_OK) refreshItemList(data.getStringExtra("result"));
        else refreshItemList("");
    }

    /**
     * Clears the cart store on the way out, so an unfinished quotation is not restored on the next
     * visit.
     */
    @Override public void onBackPressed(){
        finish();
        SharedPreferences sp = getSharedPreferences("Item",MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit(); e.clear(); e.apply(); refreshItemList("");
        super.onBackPressed();
    }
    /**
     * Wires every view and listener, loads session values, and starts the first loads for catalog,
     * clients and organization once the layout is up.
     */
    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equotation);
        // The support action bar is hidden; the screen uses its own header with a back icon.
        Objects.requireNonNull(getSupportActionBar()).hide(); getSupportActionBar().setTitle("Add Quotation");
        logoImage = findViewById(R.id.ivLogo);
        packingCheck = findViewById(R.id.chkPacking);
        packingCheck.setChecked(true);
        insuranceCheck = findViewById(R.id.chkIns);
        insuranceCheck.setChecked(true);
        scrollView = findViewById(R.id.nested_scroll_view);
        internetNotView = findViewById(R.id.internet_not);
        hasInternet = NetworkChecker.isOnline(getBaseContext());
        swipeRefresh = findViewById(R.id.s_refresh_layout);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        SharedPreferences sp = getSharedPreferences("teraSession",MODE_PRIVATE);
        userId = sp.getString("uId",""); userName = sp.getString("uName",""); userMobile = sp.getString("uMobile","");
        loginDate = sp.getString("uLDate",""); orgId = sp.getString("orgId",""); orgLogo = sp.getString("orgLogo","");
        Glide.with(this).load("https://api.example/uploads/logo/"+orgLogo).into(logoImage);
        // On the first run with no login date stored, today's date in dd-MMM-yyyy form is saved
        // and read back.
        if(loginDate.isEmpty()){
            SharedPreferences.Editor se = sp.edit(); se.putString("uLDate", currentDateText()); se.apply();
            loginDate = sp.getString("uLDate","");
        }
        // Only a non-empty name is reformatted, so capitalizeWords never sees null here.
        if(userName!=null && !userName.isEmpty()) userName = capitalizeWords(userName);
        SharedPreferences gSet = getSharedPreferences("Item",MODE_PRIVATE);
        // A cart left with type "Update" is cleared so that this screen starts empty.
        if(gSet.getString("type","").equalsIgnoreCase("Update")){ SharedPreferences.Editor se = gSet.edit(); se.clear(); se.apply(); }

        itemStore = new ItemStore(); itemPresenter = new ProductSearchPopup(this, this); customerPresenter = new CustomerPopups(this, this);
        billNumberView = findViewById(R.id.bl_sr_num);
        billDateView = findViewById(R.id.bl_date);
        deliveryDateView = findViewById(R.id.del_date);
        gymDateView = findViewById(R.id.gym_date);
        saveButton = findViewById(R.id.bttn_save);
        continueButton = findViewById(R.id.bttn_continue);
        bookedButton = findViewById(R.id.bttn_booked);
        orgNameLabel = findViewById(R.id.com_detals_line_1); orgGstLabel = findViewById(R.id.com_detals_line_2);
        orgAddressLabel = findViewById(R.id.com_detals_line_3); orgAddress2Label = findViewById(R.id.com_detals_line_4);
        orgPhoneLabel = findViewById(R.id.com_detals_line_5); orgMobileLabel = findViewById(R.id.com_detals_line_6);
        orgEmailLabel = findViewById(R.id.com_detals_line_7); orgWebsiteLabel = findViewById(R.id.com_detals_line_8);
        orgContactLabel = findViewById(R.id.com_detals_line_9);

        customerLayout = findViewById(R.id.lin_cli_dtl); gymDateLayout = findViewById(R.id.llGymDate);
        addCustomerView = findViewById(R.id.add_customer); chooseCustomerView = findViewById(R.id.choose_customer);
        customerNameEdit = findViewById(R.id.bl_name); customerAddressEdit = findViewById(R.id.bl_address);
        customerCityEdit = findViewById(R.id.bl_city); customerEmailEdit = findViewById(R.id.bl_email);
        customerMobileEdit = findViewById(R.id.bl_mobile); customerNameEdit.setEnabled(false);
        customerAddressEdit.setEnabled(false); customerCityEdit.setEnabled(false);
        customerEmailEdit.setEnabled(false); customerMobileEdit.setEnabled(false);
        gymAreaEdit = findViewById(R.id.bl_gym_area); noteEdit = findViewById(R.id.bl_note);

        subtotalLayout = findViewById(R.id.lin_subtotal); subtotalPriceView = findViewById(R.id.subtotal_price);
        insurancePriceView = findViewById(R.id.insurance_price); packingPriceView = findViewById(R.id.packing_price);
        discountLayout = findViewById(R.id.lin_discount); discountPriceView = findViewById(R.id.discount_price);
        taxableLayout = findViewById(R.id.lin_taxable); taxablePriceView = findViewById(R.id.taxable_price);
        taxLayout = findViewById(R.id.lin_tax); taxPriceView = findViewById(R.id.tax_price);
        totalLayout = findViewById(R.id.lin_total); totalPriceView = findViewById(R.id.total_price);

        ImageView backButton = findViewById(R.id.iv_back);
        nameLayout = findViewById(R.id.lin_name); emailLayout = findViewById(R.id.lin_email);
        mobileLayout = findViewById(R.id.lin_mobile); addressLayout = findViewById(R.id.lin_address);
        cityLayout = findViewById(R.id.lin_city); areaLayout = findViewById(R.id.lin_area);
        productDetailsLayout = findViewById(R.id.lin_product_details); addItemButton = findViewById(R.id.add_item);
        itemsRecycler = findViewById(R.id.recycler_view); clearButton = findViewById(R.id.tv_clear);

        backButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){ onBackPressed(); } });
        // After confirmation, the whole "Item" file is cleared and the list rebuilds as empty.
        clearButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            new androidx.appcompat.app.AlertDialog.Builder(EQuotation.this, R.style.AlertDialogTheme)
                    .setTitle("Remove Data!").setMessage("Do you want to remove all selected data ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialogInterface, int i){
                        SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE); SharedPreferences.Editor e = p.edit(); e.clear(); e.apply(); refreshItemList("");
                    }})
                    .setNegativeButton("No", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialogInterface, int i){ dialogInterface.dismiss(); } })
                    .setCancelable(true).show();
        }});

        packingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                packingEnabled=isChecked; updateTotals(taxMode, discountType);
            }
        });
        insuranceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                insuranceEnabled=isChecked; updateTotals(taxMode, discountType);
            }
        });

        Drawable calendar = AppCompatResources.getDrawable(this, R.drawable.ic_date);
        billDateView.setCompoundDrawablesWithIntrinsicBounds(null,null,calendar,null);
        deliveryDateView.setCompoundDrawablesWithIntrinsicBounds(null,null,calendar,null);
        gymDateView.setCompoundDrawablesWithIntrinsicBounds(null,null,calendar,null);
        // "001" stays until the organization response sets bill_id plus one.
        billNumberView.setText("001");
        billDateView.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){ pickDate(billDateView); } });
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        today = sdf.format(new Date());
        billDateView.setText(today); deliveryDateView.setText(today);
        // With a non-empty cart, the date picker opens only after the user confirms, because a new
        // date re-checks every line. A stored value that decodes to no items is cleared before the
        // picker opens.
        deliveryDateView.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml");
            if(f.exists() && !getSharedPreferences("Item",MODE_PRIVATE).getString("item","").isEmpty()){
                if(itemStore.loadItems(EQuotation.this).size()>0){
                    new AlertDialog.Builder(EQuotation.this).setTitle("Alert Delivery Date!")
                            .setMessage("If you change global date, its effect on selected quantity and individual delivery date of product.")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialogInterface, int i){ pickDeliveryDate(deliveryDateView); } })
                            .setNegativeButton("No", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialogInterface, int i){} })
                            .setCancelable(false).show();
                    return;
                }
                SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE); p.edit().clear().apply();
            }
            pickDeliveryDate(deliveryDateView);
        }});
        gymDateView.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){ pickGymDate(gymDateView); } });

        // customerPickState lets only one client popup open at a time.
        addCustomerView.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { if (customerPickState.isEmpty()){ customerPickState="Called"; customerPresenter.showNewClientPopup(EQuotation.this); } } });
        chooseCustomerView.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            if(customerPickState.isEmpty()){
                if(customerList.size()>0){ customerPickState="Called"; customerPresenter.showClientPopup(EQuotation.this, chooseCustomerView, customerList); }
                else Toast.makeText(EQuotation.this,"Client not available", Toast.LENGTH_SHORT).show();
            }
        }});

        addItemIcon = AppCompatResources.getDrawable(this, R.drawable.ic_add_item_1);
        addItemButton.setCompoundDrawablesWithIntrinsicBounds(addItemIcon,null,null,null);
        addItemButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            addItemButton.setVisibility(View.VISIBLE);
            // Already yyyy-MM-dd; the second toApiDate in the else branch leaves it unchanged.
            String dateText = toApiDate(deliveryDateView.getText().toString().trim());
            if(productList.size()>0){
                // itemPickState blocks a second product popup until notifyReset clears it. Without
                // a product list, the tap only starts loading one.
                if(itemPickState.equals("")){ itemPickState="Called";
                    itemPresenter.showProductPopup(addItemButton, dateText, productList, deliveryDateView.getText().toString().trim(), stockStatus);
                }
            } else loadProductsByDate(toApiDate(dateText));
        }});

        // Starts with an empty adapter; the list is filled from the store when refreshItemList
        // runs.
        cartItems = new ArrayList<>(); itemsRecycler.setNestedScrollingEnabled(false);
        itemsRecycler.setLayoutManager(new LinearLayoutManager(EQuotation.this, 1, false));
        productAdapter = new ProductAdapter(this, cartItems, this, this, stockStatus); itemsRecycler.setAdapter(productAdapter);
        setupSwipeActions();

        discountTypeLayout = findViewById(R.id.ln_dis_type); includedRadio = findViewById(R.id.rb_dis_included);
        excludedRadio = findViewById(R.id.rb_dis_excluded); includedRadio.setOnClickListener(this::onIncludedSelected); excludedRadio.setOnClickListener(this::onExcludedSelected);
        taxIncludedRadio = findViewById(R.id.rb_tax_included); taxExcludedRadio = findViewById(R.id.rb_tax_excluded);
        TextView processTypeRemove = findViewById(R.id.tv_remove);
        // Removing the tax choice sets the mode to "", so recalculateTotals adds no tax, and shows
        // the discount type choice.
        processTypeRemove.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            taxIncludedRadio.setChecked(false); taxExcludedRadio.setChecked(false); discountTypeLayout.setVisibility(View.VISIBLE); taxMode="";
            updateTotals("", discountType);
        }});
        // Included tax recomputes the totals but leaves the discount type layout as it is, unlike
        // the other two tax actions.
        taxIncludedRadio.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            taxIncludedRadio.setChecked(true); taxExcludedRadio.setChecked(false); taxMode="included";
            updateTotals("included", discountType);
        }});
        taxExcludedRadio.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            taxIncludedRadio.setChecked(false); taxExcludedRadio.setChecked(true); discountTypeLayout.setVisibility(View.VISIBLE);
            taxMode="excluded"; updateTotals("excluded", discountType);
        }});
        discountEdit = findViewById(R.id.ed_discount);
        transportEdit = findViewById(R.id.et_transport);
        // Each keystroke recomputes the totals. A box that holds only a dot is replaced with "0",
        // and that setText runs this watcher once more.
        discountEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(discountEdit.getText().toString().trim().replaceAll("[^.0-9]","").equals(".")){ discountEdit.setText("0"); discountEdit.setSelection(discountEdit.getText().length()); }
                updateTotals(taxMode, discountType);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });

        transportEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(transportEdit.getText().toString().trim().replaceAll("[^.0-9]","").equals(".")){ transportEdit.setText("0"); transportEdit.setSelection(transportEdit.getText().length()); }
                updateTotals(taxMode, discountType);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // A negative total, for example from a flat discount larger than the subtotal, shows a
        // toast and resets the discount to "0"; that change runs the discount watcher, which
        // recomputes the totals.
        totalPriceView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(Double.valueOf(totalPriceView.getText().toString().trim().replaceAll("[^-.0-9]","")) < 0){
                    Toast.makeText(EQuotation.this, "Discount Amount can't be more than total", Toast.LENGTH_SHORT).show();
                    discountEdit.setText("0"); discountEdit.setSelection(discountEdit.getText().length()); hideKeyboard();
                }
            }
            @Override public void afterTextChanged(Editable editable) {}
        });

        try{ getPackageManager().getPackageInfo(getPackageName(),0); }
        catch (PackageManager.NameNotFoundException e){ e.printStackTrace(); }

        // Save as pro forma: copies the org labels without their prefixes and the form into the
        // fields, with the header "QUOTATION". After the online check and date and serial checks,
        // it sends a non-empty cart through submitItems with "continue", which goes to
        // submitProforma.
        saveButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            companyName=orgNameLabel.getText().toString();
            companyTaxNo=orgGstLabel.getText().toString().replaceAll("Gst No.: ","").trim();
            companyAddress1=orgAddressLabel.getText().toString();
            companyAddress2=orgAddress2Label.getText().toString();
            companyPhone=orgPhone; companyMobile=orgPhone2;
            companyEmail=orgEmailLabel.getText().toString().replaceAll("E-Mail : ","").trim();
            companyWebsite=orgWebsiteLabel.getText().toString().replaceAll("Website : ","").trim();
            companyContact=orgContactLabel.getText().toString().replaceAll("Contact Person : ","").trim();
            quoteHeader="QUOTATION"; quoteSrNo=billNumberView.getText().toString().trim();
            quoteDate=billDateView.getText().toString().trim(); quoteDeliveryDate=deliveryDateView.getText().toString().trim();
            quoteGymDate=gymDateView.getText().toString().trim(); customerFullName=customerNameEdit.getText().toString().trim();
            customerEmailText=customerEmailEdit.getText().toString().trim(); customerPhoneText=customerMobileEdit.getText().toString().trim();
            customerAddressText=customerAddressEdit.getText().toString().trim(); customerCityText=customerCityEdit.getText().toString().trim();
            gymAreaText=gymAreaEdit.getText().toString().trim(); quoteNote=noteEdit.getText().toString().trim();
            // Amounts keep only digits and dots, so formatted totals such as "2,284" are posted as
            // "2284".
            discountAmount = discountEdit.getText().toString().trim().replaceAll("[^.0-9]","");
            transportCharges = transportEdit.getText().toString().trim().replaceAll("[^.0-9]","");
            quoteTotal = totalPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            taxAmount = taxPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            discountTotal = discountPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            packingAmount = packingPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            insuranceAmount = insurancePriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            if(new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml").exists()){
                if(!getSharedPreferences("Item",MODE_PRIVATE).getString("item","").isEmpty()) cartItems = new ArrayList<>(itemStore.loadItems(EQuotation.this));
                else cartItems = new ArrayList<>();
            } else cartItems = new ArrayList<>();
            hasInternet = NetworkChecker.isOnline(getBaseContext());
            if(!hasInternet){ internetNotView.setVisibility(View.VISIBLE); swipeRefresh.setRefreshing(false); }
            else { internetNotView.setVisibility(View.GONE);
                // The checks run in order and stop at the first missing value; an empty cart only
                // shows a toast.
                if(quoteDate.isEmpty()) Toast.makeText(EQuotation.this, "Select Date", Toast.LENGTH_SHORT).show();
                else if(quoteDeliveryDate.isEmpty()) Toast.makeText(EQuotation.this, "Select Delivery Date", Toast.LENGTH_SHORT).show();
                else if(quoteSrNo.isEmpty()){ Toast.makeText(EQuotation.this,"Enter Serial Number", Toast.LENGTH_SHORT).show(); billNumberView.requestFocus(); return; }
                else { if(cartItems.size()!=0) submitItems(cartItems, "continue"); else Toast.makeText(EQuotation.this, "Please add atleast one item", Toast.LENGTH_SHORT).show(); }
                return;
            }
        }});
        // Same copy-and-validate steps with the header "GYM EQUIPMENT QUOTATION". Every line must
        // have a selling price before anything is sent, and the cart goes through submitItems with
        // "save", which goes to submitUnbooked. With no stored cart it does nothing visible.
        continueButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            companyName=orgNameLabel.getText().toString();
            companyTaxNo=orgGstLabel.getText().toString().replaceAll("Gst No.: ","").trim();
            companyAddress1=orgAddressLabel.getText().toString();
            companyAddress2=orgAddress2Label.getText().toString();
            companyPhone=orgPhone; companyMobile=orgPhone2;
            companyEmail=orgEmailLabel.getText().toString().replaceAll("E-Mail : ","").trim();
            companyWebsite=orgWebsiteLabel.getText().toString().replaceAll("Website : ","").trim();
            companyContact=orgContactLabel.getText().toString().replaceAll("Contact Person : ","").trim();
            quoteHeader="GYM EQUIPMENT QUOTATION"; quoteSrNo=billNumberView.getText().toString().trim();
            quoteDate=billDateView.getText().toString().trim(); quoteDeliveryDate=deliveryDateView.getText().toString().trim();
            quoteGymDate=gymDateView.getText().toString().trim(); customerFullName=customerNameEdit.getText().toString().trim();
            customerEmailText=customerEmailEdit.getText().toString().trim(); customerPhoneText=customerMobileEdit.getText().toString().trim();
            customerAddressText=customerAddressEdit.getText().toString().trim(); customerCityText=customerCityEdit.getText().toString().trim();
            gymAreaText=gymAreaEdit.getText().toString().trim(); quoteNote=noteEdit.getText().toString().trim();
            discountAmount = discountEdit.getText().toString().trim().replaceAll("[^.0-9]","");
            transportCharges = transportEdit.getText().toString().trim().replaceAll("[^.0-9]","");
            quoteTotal = totalPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            taxAmount = taxPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            discountTotal = discountPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            packingAmount = packingPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            insuranceAmount = insurancePriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            if(new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml").exists()){
                if(!getSharedPreferences("Item",MODE_PRIVATE).getString("item","").isEmpty()){
                    cartItems = new ArrayList<>(itemStore.loadItems(EQuotation.this)); selectedFlags.clear();
                    for(int i=0;i<cartItems.size();i++){
                        if(cartItems.get(i).getSellingPrice().equalsIgnoreCase("")) selectedFlags.add("1"); else selectedFlags.add("0");
                    }
                    // Counts the flags marking lines with an empty price; one or more stops the
                    // submit.
                    if(Collections.frequency(selectedFlags,"1")>0) Toast.makeText(EQuotation.this, "Please Select Price", Toast.LENGTH_SHORT).show();
                    else {
                        hasInternet = NetworkChecker.isOnline(getBaseContext());
                        if(!hasInternet){ internetNotView.setVisibility(View.VISIBLE); swipeRefresh.setRefreshing(false); return; }
                        else { internetNotView.setVisibility(View.GONE);
                            if(quoteDate.isEmpty()) Toast.makeText(EQuotation.this, "Select Date", Toast.LENGTH_SHORT).show();
                            else if(quoteDeliveryDate.isEmpty()) Toast.makeText(EQuotation.this, "Select Delivery Date", Toast.LENGTH_SHORT).show();
                            else if(quoteSrNo.isEmpty()){ Toast.makeText(EQuotation.this,"Enter Serial Number", Toast.LENGTH_SHORT).show(); billNumberView.requestFocus(); return; }
                            else { if(cartItems.size()!=0) submitItems(cartItems, "save"); else Toast.makeText(EQuotation.this, "Please add atleast one item", Toast.LENGTH_SHORT).show(); }
                            return;
                        }
                    }
                } else cartItems = new ArrayList<>();
            } else cartItems = new ArrayList<>();
        }});

        // Book: same copying and checks as save, but with a non-empty cart it first checks stock
        // for every line at the line's own date. loadStockByProduct submits with "book" only when
        // no line is short.
        bookedButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            companyName=orgNameLabel.getText().toString();
            companyTaxNo=orgGstLabel.getText().toString().replaceAll("Gst No.: ","").trim();
            companyAddress1=orgAddressLabel.getText().toString();
            companyAddress2=orgAddress2Label.getText().toString();
            companyPhone=orgPhone; companyMobile=orgPhone2;
            companyEmail=orgEmailLabel.getText().toString().replaceAll("E-Mail : ","").trim();
            companyWebsite=orgWebsiteLabel.getText().toString().replaceAll("Website : ","").trim();
            companyContact=orgContactLabel.getText().toString().replaceAll("Contact Person : ","").trim();
            quoteHeader="QUOTATION"; quoteSrNo=billNumberView.getText().toString().trim();
            quoteDate=billDateView.getText().toString().trim(); quoteDeliveryDate=deliveryDateView.getText().toString().trim();
            quoteGymDate=gymDateView.getText().toString().trim(); customerFullName=customerNameEdit.getText().toString().trim();
            customerEmailText=customerEmailEdit.getText().toString().trim(); customerPhoneText=customerMobileEdit.getText().toString().trim();
            customerAddressText=customerAddressEdit.getText().toString().trim(); customerCityText=customerCityEdit.getText().toString().trim();
            gymAreaText=gymAreaEdit.getText().toString().trim(); quoteNote=noteEdit.getText().toString().trim();
            discountAmount = discountEdit.getText().toString().trim().replaceAll("[^.0-9]","");
            transportCharges = transportEdit.getText().toString().trim().replaceAll("[^.0-9]","");
            quoteTotal = totalPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            taxAmount = taxPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            discountTotal = discountPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            packingAmount = packingPriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            insuranceAmount = insurancePriceView.getText().toString().trim().replaceAll("[^.0-9]","");
            if(new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml").exists()){
                if(!getSharedPreferences("Item",MODE_PRIVATE).getString("item","").isEmpty()) cartItems = new ArrayList<>(itemStore.loadItems(EQuotation.this));
                else cartItems = new ArrayList<>();
            } else cartItems = new ArrayList<>();
            hasInternet = NetworkChecker.isOnline(getBaseContext());
            if(!hasInternet){ internetNotView.setVisibility(View.VISIBLE); swipeRefresh.setRefreshing(false); }
            else { internetNotView.setVisibility(View.GONE);
                if(quoteDate.isEmpty()) Toast.makeText(EQuotation.this, "Select Date", Toast.LENGTH_SHORT).show();
                else if(quoteDeliveryDate.isEmpty()) Toast.makeText(EQuotation.this, "Select Delivery Date", Toast.LENGTH_SHORT).show();
                else if(quoteSrNo.isEmpty()){ Toast.makeText(EQuotation.this,"Enter Serial Number", Toast.LENGTH_SHORT).show(); billNumberView.requestFocus(); return; }
                else { if(cartItems.size()!=0){
                    String productId = joinItemIds(); String productDate = joinItemDates(); loadStockByProduct(productDate, productId);
                } else Toast.makeText(EQuotation.this, "Please add atleast one item", Toast.LENGTH_SHORT).show(); }
                return;
            }
        }});

        rearrangeIcon = findViewById(R.id.ivRearrange);
        // Reordering needs at least two stored items.
        rearrangeIcon.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
            if(new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml").exists()){
                if(!getSharedPreferences("Item",MODE_PRIVATE).getString("item","").isEmpty()) cartItems = new ArrayList<>(itemStore.loadItems(EQuotation.this));
                else cartItems = new ArrayList<>();
            } else cartItems = new ArrayList<>();
            if(cartItems.size()>1) showArrangeDialog();
            else Toast.makeText(EQuotation.this,"Please add at least two item", Toast.LENGTH_SHORT).show();
        }});
        stockSwitch = findViewById(R.id.stock_status);
        // Switching on sets stockStatus to "1", shows the book button and re-checks stock.
        // Switching off hides the button, and notifyShown rebuilds the list so the adapter picks up
        // the new status.
        stockSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
                if(isChecked){ stockStatus="1"; bookedButton.setVisibility(View.VISIBLE);
                    File f = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/"+"Item.xml");
                    if(f.exists()){
                        SharedPreferences p = getSharedPreferences("Item",MODE_PRIVATE);
                        if(!p.getString("item","").isEmpty()) mergeDuplicateItems(toApiDate(deliveryDateView.getText().toString().trim()));
                    }
                } else { stockStatus="0"; bookedButton.setVisibility(View.GONE); notifyShown(); }
            }
        });
        // stockStatus starts at "0", so the book button starts hidden until the switch is turned
        // on.
        if(stockStatus.equals("0")) bookedButton.setVisibility(View.GONE);
        else if(stockStatus.equals("1")) bookedButton.setVisibility(View.VISIBLE);

        // Each listener returns false so that the normal touch handling (focus and cursor) still
        // happens after the keyboard request.
        customerNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { showKeyboardFor(customerNameEdit); return false; }
        });
        customerEmailEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { showKeyboardFor(customerEmailEdit); return false; }
        });
        customerMobileEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { showKeyboardFor(customerMobileEdit); return false; }
        });
        customerAddressEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { showKeyboardFor(customerAddressEdit); return false; }
        });
        customerCityEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { showKeyboardFor(customerCityEdit); return false; }
        });
        gymAreaEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { showKeyboardFor(gymAreaEdit); return false; }
        });
        discountEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { showKeyboardFor(discountEdit); return false; }
        });
        transportEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { showKeyboardFor(transportEdit); return false; }
        });
        noteEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { showKeyboardFor(noteEdit); return false; }
        });
        // A pull re-checks the connection and, when online, reloads the organization, clients and
        // catalog for the current delivery date.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                hasInternet = NetworkChecker.isOnline(getBaseContext());
                if(!hasInternet){ internetNotView.setVisibility(View.VISIBLE); swipeRefresh.setRefreshing(false); }
                else { internetNotView.setVisibility(View.GONE);
                    loadOrganization(); loadCustomers(userId); loadProductsByDate(toApiDate(deliveryDateView.getText().toString().trim()));
                }
            }
        });
        // Posted so the spinner is set after the layout is attached. The three loads start whether
        // or not the device is online.
        swipeRefresh.post(new Runnable(){ public void run(){ swipeRefresh.setRefreshing(true);
            hasInternet = NetworkChecker.isOnline(getBaseContext());
            if(!hasInternet){ internetNotView.setVisibility(View.VISIBLE); swipeRefresh.setRefreshing(false); }
            else { internetNotView.setVisibility(View.GONE); }
            loadProductsByDate(toApiDate(deliveryDateView.getText().toString().trim())); loadCustomers(userId); loadOrganization();
        }});
        // Assigned after the post above is queued; the posted runnable runs only after onCreate
        // returns, so loadOrganization finds it set.
        orgRecycler = findViewById(R.id.org_recycler_view);
        orgRecycler.setLayoutManager(new GridLayoutManager(this, 1));
    }
    /**
     * Only request code 1 is checked here, and a denial shows a toast.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode==1 && (grantResults.length<=0 || grantResults[0]!=PackageManager.PERMISSION_GRANTED)){
            Toast.makeText(this,"Permission Denied!", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * onRestart, onResume and onStart each refresh hasInternet and toggle the offline banner the
     * same way.
     */
    @Override protected void onRestart(){ super.onRestart(); hasInternet = NetworkChecker.isOnline(getBaseContext()); if(!hasInternet) internetNotView.setVisibility(View.VISIBLE); else internetNotView.setVisibility(View.GONE); }
    /**
     * Releases the camera opened by openCamera so other apps can use it.
     */
    @Override protected void onDestroy(){ super.onDestroy(); if(camera!=null){ camera.release(); camera=null; } }
    @Override protected void onResume(){ super.onResume(); hasInternet = NetworkChecker.isOnline(getBaseContext()); if(!hasInternet) internetNotView.setVisibility(View.VISIBLE); else internetNotView.setVisibility(View.GONE); }
    @Override protected void onStart(){ super.onStart(); hasInternet = NetworkChecker.isOnline(getBaseContext()); if(!hasInternet) internetNotView.setVisibility(View.VISIBLE); else internetNotView.setVisibility(View.GONE); }
    /**
     * Clears itemPickState so the add-item button can open the product popup again, and rebuilds
     * the scanner.
     */
    @Override public void notifyReset(){ itemPickState=""; refreshState=""; initBarcodeScanner(); }

    /**
     * Applies the organization picked from the list: copies its profile, bank and term fields,
     * relabels the header, sets the next bill number, saves the terms to "teraSession" and
     * recomputes the totals with its tax, packing and insurance rates.
     */
    @Override
    public void applyOrganization(OrgInfo org) {
        this.orgName = org.getOrgName();
        this.orgGst = org.getGst();
        this.orgAddress = org.getAddress();
        this.orgAddress2 = org.getAddress2();
        this.orgPhone = org.getPhone();
        this.orgPhone2 = org.getPhone2();
        this.orgEmail = org.getEmail();
        this.orgWebsite = org.getWebsite();
        this.orgContact = org.getContactPerson();
        this.orgBillId = org.getBillId();
        this.taxPercent = org.getTaxPercent();
        // Unlike loadOrganization, these percentages are taken as given, without replacing
        // non-positive values with "0".
        this.packingPercent = org.getPackingPercent();
        this.insurancePercent = org.getInsurancePercent();

        this.accountName = org.getAccountName();
        this.accountNo = org.getAccountNo();
        this.bankName = org.getBankName();
        this.ifscCode = org.getIfscCode();
        this.micrCode = org.getMicrCode();
        this.branch = org.getBranch();

        // Set terms
        this.topTerm1 = org.getTopTerm1();
        this.topTerm2 = org.getTopTerm2();
        this.topTerm3 = org.getTopTerm3();
        this.bottomTerm1 = org.getBottomTerm1();
        this.bottomTerm2 = org.getBottomTerm2();
        this.bottomTerm3 = org.getBottomTerm3();
        this.bottomTerm4 = org.getBottomTerm4();
        this.bottomTerm5 = org.getBottomTerm5();
        this.bottomTerm6 = org.getBottomTerm6();
        this.bottomTerm7 = org.getBottomTerm7();
        this.bottomTerm8 = org.getBottomTerm8();
        this.bottomTerm9 = org.getBottomTerm9();
        this.bottomTerm10 = org.getBottomTerm10();

        // Update UI
        orgNameLabel.setText(orgName);
        orgGstLabel.setText("Gst No.: " + orgGst);
        orgAddressLabel.setText(orgAddress);
        orgAddress2Label.setText(orgAddress2);
        orgPhoneLabel.setText("P : " + orgPhone + ", " + orgPhone2);
        orgMobileLabel.setText("M : " + orgPhone2);
        orgEmailLabel.setText("E-Mail : " + orgEmail);
        orgWebsiteLabel.setText("Website : " + orgWebsite);
        orgContactLabel.setText("Contact Person : " + orgContact);

        // Same rule as in loadOrganization: bill_id "41" shows "42", and non-numeric text shows
        // "1".
        int seq = 1;
        try { seq = 1 + Integer.parseInt(orgBillId); } catch (NumberFormatException ignored) {}
        billNumberView.setText("" + seq);

        // Save term data to preferences
        SharedPreferences sp = getSharedPreferences("teraSession", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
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

        // The new rates change packing, insurance and tax, so the totals are recomputed here.
        updateTotals(taxMode, discountType);

    }

    /**
     * Clears customerPickState so the add and choose taps work again.
     */
    @Override
    public void dismissPopups() {
        customerPickState = "";
    }

    /**
     * Receives a chosen or newly added client: it stores the id, shows the client section and the
     * gym date, and fills each field, hiding the rows whose value is empty.
     */
    @Override
    public void onClientAction(String id, String name, String city, String address, String email, String phone, String action) {
        customerPickState = "";
        // Reloaded so that a client added just now appears in the next choose popup.
        loadCustomers(userId); // Refresh customer list

        customerId = id;
        customerLayout.setVisibility(View.VISIBLE);
        gymDateLayout.setVisibility(View.VISIBLE);

        // Update fields
        if (!name.isEmpty()) {
            nameLayout.setVisibility(View.VISIBLE); customerNameEdit.setText(name);
        } else nameLayout.setVisibility(View.GONE);

        if (!address.isEmpty()) {
            addressLayout.setVisibility(View.VISIBLE); customerAddressEdit.setText(address);
        } else addressLayout.setVisibility(View.GONE);

        if (!city.isEmpty()) {
            cityLayout.setVisibility(View.VISIBLE); customerCityEdit.setText(city);
        } else cityLayout.setVisibility(View.GONE);

        if (!email.isEmpty()) {
            emailLayout.setVisibility(View.VISIBLE); customerEmailEdit.setText(email);
        } else emailLayout.setVisibility(View.GONE);

        if (!phone.isEmpty()) {
            mobileLayout.setVisibility(View.VISIBLE); customerMobileEdit.setText(phone);
        } else mobileLayout.setVisibility(View.GONE);

        // A newly added client is also saved to the phone's contacts when the user id is "1"
        if (action.equals("added") && userId.equalsIgnoreCase("1")) {
            ensureContactSaved(phone, name);
        }
    }

}
