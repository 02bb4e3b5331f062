/*
 * Shows a user's quotation bills from a remote API in a paged list, filtered by three radio
 * choices and a debounced keyword search, and duplicates a bill as a new unbooked one. List loads
 * run loadBills → onBillsLoaded, then loadMoreIfNeeded → appendNextPage → loadPage → onPagedLoaded
 * as the adapter asks for more rows. Searches run searchBills → onSearchLoaded into a second
 * RecyclerView. Duplication is a callback chain from fetchBill through the details, products and
 * product-string steps to generateBill and resetList, and each step fills fields that the next one
 * reads. The filter, favorite flag and search text are mirrored in the "pidata" preferences, which
 * restoreState reads back.
 */
package com.talvaza.crestfitnessapp.vendor.quotation.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.talvaza.crestfitnessapp.vendor.R;

import header.HeaderHelper;

import app.store.ItemStore;

import util.JsonResponseParser;
import util.NetworkChecker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.order.Product;

import app.quotation.history.QuotationHistoryAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import listener.BillActionListener;

import model.Bill;

/**
 * Implements BillActionListener, so the adapters built here can call back into reload and
 * onDuplicateBill; each adapter is given this activity as both context and listener.
 */
public class MQuotationl extends AppCompatActivity implements BillActionListener {
    TextView noInternetView;
    boolean isOnline;
    /**
     * savedType, searchText, sortSaved and favSaved hold what restoreState read from "pidata".
     * sortDirection and sortColumn are set by the sort switch in loadBills. requestUrl is shared
     * scratch space: loadBills, loadPage and searchBills each overwrite it just before sending a
     * request.
     */
    String savedType = "", searchText = "", sortSaved = "", favSaved = "", sortDirection = "", sortColumn = "", requestUrl = "";
    /**
     * Per-product scratch values that buildProductsString overwrites on each loop pass, so after
     * the loop they hold the last product's values.
     */
    String productId = "", category = "", model = "", productName = "", thumbnail = "", stock = "", sellingPrice = "", specification = "";
    String todayDate = "", currentStock = "", stockDifference = "";

    /**
     * Sent as multi_del_date by generateBill; nothing in this class changes it from "0".
     */
    String multiDeliveryDate = "0";
    /**
     * Shared by the duplication chain: fetchBill shows it, and buildProductsString or one of the
     * error callbacks dismisses it. generateBill uses its own local dialog instead.
     */
    ProgressDialog dialog;
    TextView countText;
    SwipeRefreshLayout swipeRefresh;
    RelativeLayout editLayout;
    RecyclerView recyclerView, searchRecyclerView;
    RecyclerView.LayoutManager layoutManager, searchLayoutManager;
    EditText searchEdit;
    ProgressBar searchProgress;
    ImageView searchIcon;
    RadioButton bookedRadio, unbookedRadio, deletedRadio;
    /**
     * Both lists are replaced rather than cleared on each reload or search. The response lambdas
     * compare list identity against these fields to drop replies that belong to a list that has
     * since been replaced.
     */
    ArrayList<Bill> bills = new ArrayList<>(), searchBills = new ArrayList<>();
    QuotationHistoryAdapter mainAdapter, searchAdapter;
    /**
     * Page number of the main list: reset to 1 by loadBills and raised by one in appendNextPage
     * before each further page request.
     */
    int page = 1;
    String loadMoreState = "";
    /**
     * billType is "unbook" for unbooked, "" for booked (the URL then carries no type parameter) or
     * "deleted" for trash. favorite "1" adds &favorite= to the URLs, and a non-empty sortOrder
     * that matches a known label adds order_by and order_var.
     */
    String userId = "", userName = "", userMobile = "", orgId = "", billType = "unbook", favorite = "", sortOrder = "";
    /**
     * True only while the deleted filter is active; loadBills and loadPage then use trash_bill.php
     * with just a page number instead of manage_bill.php.
     */
    boolean trashMode = false;
    /**
     * Bill details that fetchBill resets, onBillDetailsLoaded fills from the server, and
     * generateBill sends back when it creates the duplicate. productDetails is filled later by
     * buildProductsString.
     */
    String quoteStatus = "", quoteNote = "", discountType = "", discountValue = "", taxName = "", taxValue = "",
            productDetails = "", accountName = "", accountNo = "", bankName = "", ifscCode = "", micrCode = "", branch = "";
    String companyName = "", companyTaxNo = "", companyAddress1 = "", companyAddress2 = "", companyMobile = "",
            companyPhone = "", companyEmail = "", companyWebsite = "";
    String taxAmount = "", discountAmount = "", quoteTotal = "";

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mquotation);
        noInternetView = findViewById(R.id.internet_not);
        countText = findViewById(R.id.tv_count);
        dialog = new ProgressDialog(this);
        // User id, name, mobile and organisation id come from the "teraSession" preferences and
        // default to "" when absent. userId and orgId go into every request URL, and name and
        // mobile into the contact person of a duplicated bill.
        SharedPreferences Session = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        userId = Session.getString("uId", "");
        userName = Session.getString("uName", "");
        userMobile = Session.getString("uMobile", "");
        orgId = Session.getString("orgId", "");
        SharedPreferences quotationSession = getSharedPreferences("Quotation", Context.MODE_PRIVATE);
        String headerName = quotationSession.getString("quotation", "");
        // Objects.requireNonNull fails with a NullPointerException if getSupportActionBar() returns null.
        Objects.requireNonNull(getSupportActionBar()).setTitle(headerName);
        // applyFont is passed as the callback; each call loads fonts/app_font.ttf from assets and
        // sets it on the given TextView.
        HeaderHelper.setup(this, "Quotation", this::applyFont);
        editLayout = findViewById(R.id.lv_edit);
        swipeRefresh = findViewById(R.id.s_refresh_layout);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        recyclerView = findViewById(R.id.list_rec_view);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        searchEdit = findViewById(R.id.ed_search);
        searchProgress = findViewById(R.id.pb_search);
        searchIcon = findViewById(R.id.iv_search);
        // Search starts unfocused with both the clear icon and the spinner hidden;
        // afterTextChanged shows the spinner while a search is pending.
        searchEdit.clearFocus();
        searchIcon.setVisibility(View.GONE);
        searchProgress.setVisibility(View.GONE);
        searchBills = new ArrayList<>();
        searchRecyclerView = findViewById(R.id.src_rec_view);
        searchLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        searchRecyclerView.setLayoutManager(searchLayoutManager);
        bookedRadio = findViewById(R.id.rb_booked);
        unbookedRadio = findViewById(R.id.rb_unbooked);
        deletedRadio = findViewById(R.id.rb_deleted);
        // Each radio has its own click handler, which also sets the other two radios, so exactly
        // one of the three ends up checked.
        editLayout.setOnClickListener(this::openQuotationEditor);
        deletedRadio.setOnClickListener(this::onDeletedClicked);
        bookedRadio.setOnClickListener(this::onBookedClicked);
        unbookedRadio.setOnClickListener(this::onUnbookedClicked);
        searchEdit.addTextChangedListener(new TextWatcher() {
            // A cancelled java.util.Timer cannot schedule new tasks, so afterTextChanged replaces
            // this Timer after cancelling it.
            private Timer debounceTimer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling drops the task scheduled by the previous keystroke. Typing "abc"
                // quickly cancels the tasks for "a" and "ab", so only "abc" is searched, one
                // second after the last key.
                debounceTimer.cancel();
                searchIcon.setVisibility(View.GONE);
                searchProgress.setVisibility(View.VISIBLE);
                // Run the search one second after the last keystroke, with the text read here on
                // the UI thread
                String searchQuery = searchEdit.getText().toString().trim();
                debounceTimer = new Timer();
                debounceTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the Timer thread, so every view change below goes through
                        // runOnUiThread.
                        // A non-empty query is saved as "searchPI" so restoreState can put it back
                        // later. An empty query clears the saved value and returns to the main
                        // list.
                        if (!searchQuery.equals("")) {
                            runOnUiThread(() -> {
                                searchRecyclerView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                countText.setText("Result (0)");
                                swipeRefresh.setRefreshing(true);
                                SharedPreferences piData = getSharedPreferences("pidata", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = piData.edit();
                                editor.putString("searchPI", searchQuery);
                                editor.apply();
                                // Runs inside runOnUiThread, so searchBills touches views on the
                                // UI thread even though the Timer fired on its own thread.
                                searchBills(userId, billType, searchQuery);
                                // Once a search has started the icon replaces the spinner and acts
                                // as the clear button.
                                searchIcon.setVisibility(View.VISIBLE);
                                searchProgress.setVisibility(View.GONE);
                            });
                        } else {
                            runOnUiThread(() -> {
                                swipeRefresh.setRefreshing(false);
                                SharedPreferences piData = getSharedPreferences("pidata", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = piData.edit();
                                editor.putString("searchPI", "");
                                editor.apply();
                                searchIcon.setVisibility(View.GONE);
                                searchProgress.setVisibility(View.GONE);
                                searchRecyclerView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                // apply() updates the in-memory preferences at once, so
                                // restoreState reads the empty searchPI written just above;
                                // because the search text is now empty, its reload goes to
                                // loadBills.
                                restoreState();
                                countText.setText("Result (0)");
                            });
                        }
                    }
                }, 1000);
            }
        });
        // Returning false lets the EditText handle the touch as usual (focus, cursor), while the
        // keyboard request is posted alongside.
        searchEdit.setOnTouchListener((view, motionEvent) -> {
            showKeyboardFor(searchEdit);
            return false;
        });
        // Clearing the text fires afterTextChanged, which after one second hides the search list
        // and reloads the main list.
        searchIcon.setOnClickListener(view -> {
            countText.setText("Result (0)");
            searchEdit.setText("");
        });
        // Checked once here; the refresh listener and the onStart, onRestart and onResume
        // callbacks check again later.
        isOnline = NetworkChecker.isOnline(getBaseContext());
        swipeRefresh.setOnRefreshListener(() -> {
            isOnline = NetworkChecker.isOnline(getBaseContext());
            // Offline: shows the banner and stops the spinner without sending any request.
            if (!isOnline) {
                noInternetView.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            } else {
                noInternetView.setVisibility(View.GONE);
                // Non-empty search text reruns the search with the current filter; otherwise the
                // main list starts again from page 1.
                String searchQueryToReload = searchEdit.getText().toString().trim();
                if (!searchQueryToReload.equals("")) {
                    searchBills(userId, billType, searchQueryToReload);
                } else {
                    bills = new ArrayList<>();
                    mainAdapter = new QuotationHistoryAdapter(MQuotationl.this, bills, MQuotationl.this, billType, favorite, recyclerView);
                    recyclerView.setAdapter(mainAdapter);
                    // loadBills itself replaces the list and adapter again and resets the page
                    // number.
                    loadBills(userId, billType);
                }
            }
        });
        // When offline at start nothing is loaded; a later swipe refresh checks the network again
        // and loads.
        if (!isOnline) {
            noInternetView.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        } else {
            noInternetView.setVisibility(View.GONE);
            restoreState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sor_menu, menu);
        return true;
    }


    @Override
    public void onDuplicateBill(String billId) {
        // Starts the duplication chain; the result appears as a new unbooked bill after
        // onBillCreated succeeds.
        fetchBill(billId);
    }

    private void openQuotationEditor(View view) {
        // Opens the EQuotation screen with no extras.
        Intent intent = new Intent(MQuotationl.this, EQuotation.class);
        startActivity(intent);
    }

    private void onDeletedClicked(View view) {
        bookedRadio.setChecked(false);
        unbookedRadio.setChecked(false);
        deletedRadio.setChecked(true);
        // Sets trash mode. For the plain list loadBills then uses trash_bill.php; searchBills does
        // not look at trashMode, so a search here goes to manage_bill.php with type=deleted.
        billType = "deleted";
        favorite = "";
        trashMode = true;
        SharedPreferences piData = getSharedPreferences("pidata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = piData.edit();
        // Saving typePI lets restoreState reopen this filter the next time the list is restored;
        // typeFav is cleared since this choice turns favorites off.
        editor.putString("typePI", billType);
        editor.putString("typeFav", "");
        editor.apply();
        // With a keyword the search reruns under the new filter; without one the main list is
        // rebuilt from page 1.
        swipeRefresh.setRefreshing(true);
        String keyword = searchEdit.getText().toString().trim();
        if (!keyword.equals("")) {
            searchBills(userId, billType, keyword);
        } else {
            bills = new ArrayList<>();
            mainAdapter = new QuotationHistoryAdapter(MQuotationl.this, bills, MQuotationl.this, billType, favorite, recyclerView);
            recyclerView.setAdapter(mainAdapter);
            loadBills(userId, billType);
        }
    }

    private void onBookedClicked(View view) {
        bookedRadio.setChecked(true);
        unbookedRadio.setChecked(false);
        deletedRadio.setChecked(false);
        // Booked is represented by an empty billType, so the request URLs are built without a type
        // parameter.
        billType = "";
        favorite = "";
        trashMode = false;
        SharedPreferences piData = getSharedPreferences("pidata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = piData.edit();
        editor.putString("typePI", billType);
        editor.putString("typeFav", "");
        editor.apply();
        swipeRefresh.setRefreshing(true);
        String keyword = searchEdit.getText().toString().trim();
        if (!keyword.equals("")) {
            searchBills(userId, billType, keyword);
        } else {
            bills = new ArrayList<>();
            mainAdapter = new QuotationHistoryAdapter(MQuotationl.this, bills, MQuotationl.this, billType, favorite, recyclerView);
            recyclerView.setAdapter(mainAdapter);
            loadBills(userId, billType);
        }
    }

    private void onUnbookedClicked(View view) {
        bookedRadio.setChecked(false);
        unbookedRadio.setChecked(true);
        deletedRadio.setChecked(false);
        // The unbooked filter is the starting value of billType.
        billType = "unbook";
        favorite = "";
        trashMode = false;
        SharedPreferences piData = getSharedPreferences("pidata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = piData.edit();
        editor.putString("typePI", billType);
        editor.putString("typeFav", "");
        editor.apply();
        swipeRefresh.setRefreshing(true);
        String keyword = searchEdit.getText().toString().trim();
        if (!keyword.equals("")) {
            searchBills(userId, billType, keyword);
        } else {
            bills = new ArrayList<>();
            mainAdapter = new QuotationHistoryAdapter(MQuotationl.this, bills, MQuotationl.this, billType, favorite, recyclerView);
            recyclerView.setAdapter(mainAdapter);
            loadBills(userId, billType);
        }
    }

    public static String cleanField(String input) {
        // Strips every '~' and '|' so the text cannot break the record format built in
        // buildProductsString; "A|B~C" becomes "ABC". A null input throws a NullPointerException.
        return input.replaceAll("[~|]", "");
    }

    private void resetList() {
        // Runs after a duplicate is created. It first empties the "Item" preferences that held the
        // copied products.
        SharedPreferences itemSession = getSharedPreferences("Item", Context.MODE_PRIVATE);
        SharedPreferences.Editor itemEditor = itemSession.edit();
        itemEditor.clear();
        itemEditor.apply();
        // Only "unbook" checks the unbooked radio; any other billType, including "deleted", checks
        // booked while billType itself stays as it was.
        if (billType.equalsIgnoreCase("unbook")) {
            unbookedRadio.setChecked(true);
            bookedRadio.setChecked(false);
        } else {
            unbookedRadio.setChecked(false);
            bookedRadio.setChecked(true);
        }
        deletedRadio.setChecked(false);
        SharedPreferences piData = getSharedPreferences("pidata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = piData.edit();
        editor.putString("typePI", billType);
        editor.putString("typeFav", "");
        editor.apply();
        swipeRefresh.setRefreshing(true);
        String keyword = searchEdit.getText().toString().trim();
        // With a keyword, clearing the text makes the TextWatcher restore and reload the main list
        // one second later; without one the list reloads here at once.
        if (!keyword.equals("")) {
            searchEdit.setText("");
            hideKeyboard();
        } else {
            bills = new ArrayList<>();
            mainAdapter = new QuotationHistoryAdapter(MQuotationl.this, bills, MQuotationl.this, billType, favorite, recyclerView);
            recyclerView.setAdapter(mainAdapter);
            loadBills(userId, billType);
        }
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus, since there is then no window token to hide from.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    private void restoreState() {
        SharedPreferences piDataSettings = getSharedPreferences("pidata", Context.MODE_PRIVATE);
        // typePI falls back to the current billType when nothing was saved.
        savedType = piDataSettings.getString("typePI", billType);
        favSaved = piDataSettings.getString("typeFav", "");
        searchText = piDataSettings.getString("searchPI", "");
        sortSaved = piDataSettings.getString("sortPI", "");
        // When the saved favorite flag is "1" the radios and billType are left untouched.
        if (!favSaved.equalsIgnoreCase("1")) {
            // "deleted" selects trash; any other value except "unbook", including "", selects
            // booked. trashMode is only changed in the deleted branch.
            if (savedType.equals("deleted")) {
                bookedRadio.setChecked(false);
                unbookedRadio.setChecked(false);
                deletedRadio.setChecked(true);
                billType = "deleted";
                trashMode = true;
            } else if (!savedType.equals("unbook")) {
                bookedRadio.setChecked(true);
                unbookedRadio.setChecked(false);
                deletedRadio.setChecked(false);
                billType = "";
            } else {
                bookedRadio.setChecked(false);
                unbookedRadio.setChecked(true);
                deletedRadio.setChecked(false);
                billType = "unbook";
            }
        }
        // setText fires afterTextChanged, so besides the search that reload starts, the
        // TextWatcher runs another search one second later for the same text.
        if (!searchText.isEmpty()) {
            searchEdit.setText(searchText);
            searchEdit.requestFocus();
            searchEdit.selectAll();
        }
        // post queues refreshBills on the view's message queue, so the refresh starts after
        // onCreate or the current UI callback has returned.
        swipeRefresh.post(this::refreshBills);
    }

    private void refreshBills() {
        swipeRefresh.setRefreshing(true);
        reload();
    }

    @Override
    public void reload() {
        // Also reached from the adapter through BillActionListener; it chooses between the search
        // list and the main list by the current search text.
        swipeRefresh.setRefreshing(true);
        String searchQuery = searchEdit.getText().toString().trim();
        if (!searchQuery.equals("")) {
            searchBills(userId, billType, searchQuery);
        } else {
            bills = new ArrayList<>();
            mainAdapter = new QuotationHistoryAdapter(MQuotationl.this, bills, MQuotationl.this, billType, favorite, recyclerView);
            recyclerView.setAdapter(mainAdapter);
            loadBills(userId, billType);
        }
    }

    private void generateBill() {
        // A local dialog that shadows the dialog field; only the two callbacks below dismiss it.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Generating Bill");
        dialog.show();
        String url = "https://api.example/api_v2/add_bill.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> onBillCreated(dialog, response),
                error -> dismissDialog(dialog, error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                // getParams is called by Volley when the request is sent, so the field values are
                // read then. The same yyyy-MM-dd date of today is used as both quote date and
                // delivery date, the client fields are empty, and status is "unbook".
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String formattedDate = sdf.format(new Date());
                Map<String, String> params = new HashMap<>();
                params.put("status", "unbook");
                params.put("u_id", userId);
                params.put("com_name", companyName);
                params.put("com_tax_no", companyTaxNo);
                params.put("com_add1", companyAddress1);
                params.put("com_add2", companyAddress2);
                params.put("com_phn_no", companyPhone);
                params.put("com_mob_no", companyMobile);
                params.put("com_email", companyEmail);
                params.put("com_website", companyWebsite);
                // Contact person is name followed by mobile in parentheses: userName "Admin" and
                // userMobile "12345" give "Admin(12345)".
                params.put("com_cont_person", userName + "(" + userMobile + ")");
                params.put("quo_header", "QUOTATION");
                params.put("quo_sr_no", "");
                params.put("quo_date", formattedDate);
                params.put("quo_delivery_date", formattedDate);
                params.put("cli_id", "");
                params.put("cli_name", "");
                params.put("cli_email", "");
                params.put("cli_phone_no", "");
                params.put("cli_address", "");
                params.put("cli_city", "");
                params.put("cli_gym_area", "");
                params.put("quo_note", quoteNote);
                params.put("prodDetails", productDetails);
                params.put("account_name", accountName);
                params.put("account_no", accountNo);
                params.put("bank_name", bankName);
                params.put("ifsc_code", ifscCode);
                params.put("micr_code", micrCode);
                params.put("branch", branch);
                params.put("quo_tax_1", taxName);
                params.put("quo_tax_v_1", taxValue);
                params.put("quo_dis_type", discountType);
                params.put("quo_dis_amt", discountValue);
                params.put("tax_amount", taxAmount);
                params.put("discount_amount", discountAmount);
                params.put("quo_total", quoteTotal);
                params.put("multi_del_date", multiDeliveryDate);
                params.put("org_id", orgId);
                return params;
            }
        };
        // retry() rethrows, so a timeout or retryable error goes to the error listener with no
        // second attempt. Each attempt waits up to 50000 ms. The value from getCurrentRetryCount is
        // only reported and caps nothing. The same policy is used by every request in this class.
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
            public void retry(VolleyError error) throws VolleyError { throw error;}
        });
        // Each request in this class creates its own RequestQueue through Volley.newRequestQueue.
        Volley.newRequestQueue(this).add(request);
    }

    private void onBillCreated(ProgressDialog dialog, String response) {
        // The dialog is dismissed before parsing, so it also closes when the reply cannot be read.
        dialog.dismiss();
        JSONObject json = new JsonResponseParser(response).parse();
        try {
            // Success means the error field is the string "false"; any other value shows the
            // server's msg field. A missing key throws JSONException, which is only printed, so no
            // toast or reset follows.
            if (json.getString("error").equals("false")) {
                Toast.makeText(this, "PI #" + json.getString("id") + " has been created successfully.", Toast.LENGTH_SHORT).show();
                // resetList clears the copied items and reloads the list so the new bill shows up.
                resetList();
            } else {
                Toast.makeText(this, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void dismissDialog(ProgressDialog dialog, VolleyError error) {
        // The error is ignored; the user gets no message, only the dialog closes.
        dialog.dismiss();
    }

    private void loadBills(String userId, String billType) {
        // The userId and billType parameters shadow the fields; the URLs use the parameters while
        // the adapter is built with this.billType.
        searchRecyclerView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A fresh load drops any pending load-more state, so paging can start again on the new
        // list.
        page = 1;
        loadMoreState = "";
        bills = new ArrayList<>();
        countText.setText("Result " + "(" + "0" + ")");
        mainAdapter = new QuotationHistoryAdapter(MQuotationl.this, bills, MQuotationl.this, this.billType, favorite, recyclerView);
        recyclerView.setAdapter(mainAdapter);
        // The switch has no default, so a sortOrder matching none of the six labels keeps the
        // previous sortDirection and sortColumn. PI No. sorts use the id column here.
        switch (sortOrder) {
            case "PI No. Asc":
                sortDirection = "asc";
                sortColumn = "id";
                break;
            case "PI No. Desc":
                sortDirection = "desc";
                sortColumn = "id";
                break;
            case "Buyer Name Asc":
                sortDirection = "asc";
                sortColumn = "cli_name";
                break;
            case "Buyer Name Desc":
                sortDirection = "desc";
                sortColumn = "cli_name";
                break;
            case "Delivery Date Asc":
                sortDirection = "asc";
                sortColumn = "quo_delivery_date";
                break;
            case "Delivery Date Desc":
                sortDirection = "desc";
                sortColumn = "quo_delivery_date";
                break;
        }
        // Example: userId "7", billType "unbook", favorite "", no sortOrder gives
        // manage_bill.php?u_id=7&type=unbook&page=1, to which &org_id= is appended below. In trash
        // mode only the page is sent.
        if (!trashMode) {
            if (favorite.equalsIgnoreCase("1")) {
                if (!sortOrder.isEmpty()) {
                    if (!billType.isEmpty()) {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=" + page + "&order_by=" + sortDirection + "&order_var=" + sortColumn + "&favorite=" + favorite;
                    } else {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=" + page + "&order_by=" + sortDirection + "&order_var=" + sortColumn + "&favorite=" + favorite;
                    }
                } else {
                    if (!billType.isEmpty()) {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=" + page + "&favorite=" + favorite;
                    } else {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=" + page + "&favorite=" + favorite;
                    }

                }
            } else {
                if (!sortOrder.isEmpty()) {
                    if (!billType.isEmpty()) {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=" + page + "&order_by=" + sortDirection + "&order_var=" + sortColumn;
                    } else {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=" + page + "&order_by=" + sortDirection + "&order_var=" + sortColumn;
                    }
                } else {
                    if (!billType.isEmpty()) {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=" + page;
                    } else {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=" + page;
                    }
                }

            }
        } else {
            requestUrl = "https://api.example/api_v2/trash_bill.php?page=" + page;
        }
        // A reply that comes after a later reload replaced the list is dropped.
        ArrayList<Bill> list = bills;
        Request<JSONArray> request = new JsonArrayRequest(
                requestUrl + "&org_id=" + orgId,
                response -> { if (list == bills) onBillsLoaded(userId, billType, response); },
                this::onBillsError
        );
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
            public void retry(VolleyError error) throws VolleyError { throw error;}
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void onBillsLoaded(String userId, String billType, JSONArray response) {
        // Only objects that have an "id" are kept. getString returns "null" for a JSON null, so a
        // null pi_suffix becomes "1"; a missing product_count becomes "N/A" and a missing
        // fav_status "". Any other missing key throws and that one row is skipped.
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jsonObject = response.getJSONObject(i);
                if (jsonObject.has("id")) {
                    Bill bill = new Bill(jsonObject.getString("id"), jsonObject.getString("u_id"), jsonObject.getString("quo_header"),
                            jsonObject.getString("quo_date"), jsonObject.getString("quo_delivery_date"), jsonObject.getString("id"),
                            jsonObject.getString("cli_name"), jsonObject.getString("cli_phone_no"), jsonObject.getString("cli_address"),
                            jsonObject.getString("cli_city"), jsonObject.getString("cli_gym_area"), jsonObject.getString("quo_total"),
                            !jsonObject.getString("pi_suffix").equals("null") ? jsonObject.getString("pi_suffix") : "1",
                            jsonObject.has("product_count") ? jsonObject.getString("product_count") : "N/A", jsonObject.getString("logby_username"),
                            jsonObject.has("fav_status") ? jsonObject.getString("fav_status") : "");
                    bills.add(bill);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter is rebuilt around the filled list, and the load-more listener is attached to
        // this new adapter only after the first page has arrived.
        mainAdapter = new QuotationHistoryAdapter(MQuotationl.this, bills, MQuotationl.this, this.billType, favorite, recyclerView);
        recyclerView.setAdapter(mainAdapter);
        countText.setText("Result " + "(" + bills.size() + ")");
        swipeRefresh.setRefreshing(false);
        // The lambda passes the userId and billType of this load, so later pages use the same
        // filter even if the fields change.
        mainAdapter.setLoadMoreListener(() -> loadMoreIfNeeded(userId, billType));
    }

    private void onBillsError(VolleyError error) {
        swipeRefresh.setRefreshing(false);
        // Shown for any failure, including a timeout, not only an empty result.
        Toast.makeText(MQuotationl.this, "No Data Found!", Toast.LENGTH_SHORT).show();
    }

    private void loadMoreIfNeeded(String userId, String billType) {
        // Paging starts only once the list holds at least 50 rows. loadMoreState is "" when idle
        // and "one time" while a page is pending. It is cleared in onPagedLoaded and by loadBills,
        // so after a failed page no further page is requested until the list is reloaded.
        if (bills.size() > 49 && loadMoreState.equals("")) {
            // Example: a first page of 50 rows allows paging; with 49 rows this method does
            // nothing.
            loadMoreState = "one time";
            // A null entry shows the loading row until the next page arrives
            bills.add(null);
            // The null entry goes at the end, so its index is size - 1; appendNextPage removes it
            // from that same position.
            mainAdapter.notifyItemInserted(bills.size() - 1);
            // The Handler is bound to the main looper because it is created on the UI thread. The
            // next page is requested 3 s after the placeholder appears, unless a reload replaced
            // the list meanwhile.
            ArrayList<Bill> list = bills;
            new Handler().postDelayed(() -> { if (list == bills) appendNextPage(userId, billType); }, 3000);
        }
    }

    private void appendNextPage(String userId, String billType) {
        // Removes the null placeholder. After removal bills.size() equals the placeholder's old
        // index, e.g. 50 rows plus placeholder at index 50 gives size 50, which is the index
        // passed to notifyItemRemoved.
        bills.remove(bills.size() - 1);
        mainAdapter.notifyItemRemoved(bills.size());
        // Page goes from 1 to 2 on the first append, so loadPage asks for the second page.
        page = page + 1;
        loadPage(page, userId, billType);
    }

    private void loadPage(int pageNumber, String userId, String billType) {
        String orderDirection;
        String orderColumn;
        // PI No. sorts use quo_sr_no here. An unknown non-empty label resets sortOrder to "", so
        // the URL builder below takes its unsorted branch and later loads see an empty sortOrder
        // too.
        switch (sortOrder) {
            case "PI No. Asc":
                orderDirection = "asc";
                orderColumn = "quo_sr_no";
                break;
            case "PI No. Desc":
                orderDirection = "desc";
                orderColumn = "quo_sr_no";
                break;
            case "Buyer Name Asc":
                orderDirection = "asc";
                orderColumn = "cli_name";
                break;
            case "Buyer Name Desc":
                orderDirection = "desc";
                orderColumn = "cli_name";
                break;
            case "Delivery Date Asc":
                orderDirection = "asc";
                orderColumn = "quo_delivery_date";
                break;
            case "Delivery Date Desc":
                orderDirection = "desc";
                orderColumn = "quo_delivery_date";
                break;
            default:
                sortOrder = "";
                orderDirection = "";
                orderColumn = "";
                break;
        }
        // Example: unbooked, unsorted, page 2 gives manage_bill.php?u_id=7&type=unbook&page=2 plus
        // &org_id=.
        if (trashMode) {
            requestUrl = "https://api.example/api_v2/trash_bill.php?page=" + pageNumber;
        } else {
            if (favorite.equalsIgnoreCase("1")) {
                if (!sortOrder.isEmpty()) {
                    if (!billType.isEmpty()) {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=" + pageNumber + "&order_by=" + orderDirection + "&order_var=" + orderColumn + "&favorite=" + favorite;
                    } else {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=" + pageNumber + "&order_by=" + orderDirection + "&order_var=" + orderColumn + "&favorite=" + favorite;
                    }
                } else {
                    if (!billType.isEmpty()) {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=" + pageNumber + "&favorite=" + favorite;
                    } else {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=" + pageNumber + "&favorite=" + favorite;
                    }
                }
            } else {
                if (sortOrder.isEmpty()) {
                    if (!billType.isEmpty()) {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=" + pageNumber;
                    } else {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=" + pageNumber;
                    }
                } else {
                    if (!billType.isEmpty()) {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=" + pageNumber + "&order_by=" + orderDirection + "&order_var=" + orderColumn;
                    } else {
                        requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=" + pageNumber + "&order_by=" + orderDirection + "&order_var=" + orderColumn;
                    }
                }
            }
        }
        // As in loadBills, a page for a list that a reload replaced is dropped.
        ArrayList<Bill> list = bills;
        Request<JSONArray> request = new JsonArrayRequest(
                requestUrl + "&org_id=" + orgId,
                response -> { if (list == bills) onPagedLoaded(response); },
                this::onPagedError
        );
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Pages wait up to 500000 ms per attempt, ten times the other requests, with the
                // same single attempt.
                return 500000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 500000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;}
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void onPagedLoaded(JSONArray response) {
        // Clearing first lets the next scroll request another page. After an empty reply nothing
        // is added, so a later scroll asks for page + 1 again.
        loadMoreState = "";
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jsonObject = response.getJSONObject(i);
                // Unlike onBillsLoaded, rows here are not checked for an "id" key; a row missing
                // any required key throws and is skipped.
                Bill bill = new Bill(jsonObject.getString("id"), jsonObject.getString("u_id"), jsonObject.getString("quo_header"),
                        jsonObject.getString("quo_date"), jsonObject.getString("quo_delivery_date"), jsonObject.getString("id"),
                        jsonObject.getString("cli_name"), jsonObject.getString("cli_phone_no"), jsonObject.getString("cli_address"),
                        jsonObject.getString("cli_city"), jsonObject.getString("cli_gym_area"), jsonObject.getString("quo_total"),
                        !jsonObject.getString("pi_suffix").equals("null") ? jsonObject.getString("pi_suffix") : "1",
                        jsonObject.has("product_count") ? jsonObject.getString("product_count") : "N/A", jsonObject.getString("logby_username"),
                        jsonObject.has("fav_status") ? jsonObject.getString("fav_status") : "");
                bills.add(bill);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        countText.setText("Result " + "(" + bills.size() + ")");
        // The whole list is redrawn and the adapter's loading flag is reset so it can ask for more
        // rows again.
        mainAdapter.notifyDataSetChanged();
        mainAdapter.resetLoading();
    }

    private void onPagedError(VolleyError error) {
        // Runs for any failure of a page request, whatever its cause.
        Toast.makeText(this.getApplicationContext(), "Loading data completed", Toast.LENGTH_LONG).show();
    }

    private void fetchBill(String billId) {
        dialog.setMessage("Data fetching...");
        dialog.show();
        // Every field generateBill sends is cleared first, so values from an earlier duplicate
        // cannot leak into this one when the details reply lacks them.
        quoteStatus = "";
        quoteNote = "";
        discountType = "";
        discountValue = "";
        taxName = "";
        taxValue = "";
        companyName = "";
        companyTaxNo = "";
        companyAddress1 = "";
        companyAddress2 = "";
        companyMobile = "";
        companyPhone = "";
        companyEmail = "";
        companyWebsite = "";
        accountName = "";
        accountNo = "";
        bankName = "";
        ifscCode = "";
        micrCode = "";
        branch = "";
        taxAmount = "";
        discountAmount = "";
        quoteTotal = "";
        Request<JSONArray> request = new JsonArrayRequest(
                "https://api.example/api_v2/manage_bill.php?id=" + billId + "&org_id=" + orgId,
                response -> onBillDetailsLoaded(billId, response),
                this::onDetailsError
        );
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
            public void retry(VolleyError error) throws VolleyError { throw error;}
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void onBillDetailsLoaded(String billId, JSONArray response) {
        // If the reply holds several rows, the last one's values win. An empty array leaves all
        // fields empty, and the chain still goes on to fetch products.
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jsonObject = response.getJSONObject(i);
                // A missing key throws and stops the assignments for that row, so fields before it
                // keep the new values and the rest stay empty.
                companyName = jsonObject.getString("com_name");
                if (companyName.isEmpty()) {
                    // An empty company name is replaced by a fixed default name before the bill is
                    // sent.
                    companyName = "Acme Quotation";
                }
                companyTaxNo = jsonObject.getString("com_tax_no");
                companyAddress1 = jsonObject.getString("com_add1");
                companyAddress2 = jsonObject.getString("com_add2");
                companyMobile = jsonObject.getString("com_mob_no");
                companyPhone = jsonObject.getString("com_phn_no");
                companyEmail = jsonObject.getString("com_email");
                companyWebsite = jsonObject.getString("com_website");
                quoteNote = jsonObject.getString("quo_note");
                discountType = jsonObject.getString("quo_dis_type");
                discountValue = jsonObject.getString("quo_dis_amt");
                taxName = jsonObject.getString("quo_tax_1");
                taxValue = jsonObject.getString("quo_tax_v_1");
                taxAmount = jsonObject.getString("tax_amount");
                discountAmount = jsonObject.getString("discount_amount");
                quoteTotal = jsonObject.getString("quo_total");
                accountName = jsonObject.getString("account_name");
                accountNo = jsonObject.getString("account_no");
                bankName = jsonObject.getString("bank_name");
                ifscCode = jsonObject.getString("ifsc_code");
                micrCode = jsonObject.getString("micr_code");
                branch = jsonObject.getString("branch");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Today's date in yyyy-MM-dd is sent with the product request.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = sdf.format(new Date());
        fetchProducts(billId, formattedDate);
    }

    private void onDetailsError(VolleyError error) {
        // Ends the chain: only the dialog closes and no bill is created.
        dialog.dismiss();
    }

    private void fetchProducts(String billId, String date) {
        // The "Item" preferences are cleared before the request, so the products reloaded later
        // come from this bill only.
        SharedPreferences itemSession = getSharedPreferences("Item", Context.MODE_PRIVATE);
        SharedPreferences.Editor itemEditor = itemSession.edit();
        itemEditor.clear();
        itemEditor.apply();
        // This ItemStore instance is handed to onProductsLoaded, which adds each product through
        // it.
        ItemStore itemStore = new ItemStore();
        Request<JSONArray> request = new JsonArrayRequest(
                "https://api.example/api_v2/bill_product.php?quo_id=" + billId + "&date=" + date + "&org_id=" + orgId,
                response -> onProductsLoaded(itemStore, response),
                this::onProductsError
        );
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
            public void retry(VolleyError error) throws VolleyError { throw error;}
        });
        Volley.newRequestQueue(this).add(request);
    }

    private void onProductsLoaded(ItemStore itemStore, JSONArray response) {
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jsonObject = response.getJSONObject(i);
                // getString returns "null" for JSON nulls; these become "" for stock colour, "0"
                // for balances and next stocks, and "N/A" for next-availability dates.
                String stockColour = !jsonObject.getString("stock_color").equals("null") ? jsonObject.getString("stock_color") : "";
                String stockBalance = !jsonObject.getString("stock_bal").equals("null") ? jsonObject.getString("stock_bal") : "0";
                // Today's date in dd/MM/yyyy form is passed to each Product.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String formattedDate = sdf.format(new Date());
                String nextStock = !jsonObject.getString("next_stock").equals("null") ? jsonObject.getString("next_stock") : "0";
                String nextStockDate = !jsonObject.getString("next_avl").equals("null") ? jsonObject.getString("next_avl") : "N/A";
                String nextStock2 = !jsonObject.getString("next_stock2").equals("null") ? jsonObject.getString("next_stock2") : "0";
                String nextStockDate2 = !jsonObject.getString("next_avl2").equals("null") ? jsonObject.getString("next_avl2") : "N/A";
                List<String> imagesList = new ArrayList<>();
                // The image is kept only if it has a dot and the text from the last dot is at
                // least two characters: "a.jpg" gives ".jpg" (4) and is kept, "a." gives "." (1)
                // and is dropped.
                if (jsonObject.getString("quo_p_image").contains(".")) {
                    int dotIndex = jsonObject.getString("quo_p_image").lastIndexOf(".");
                    int characterCount = jsonObject.getString("quo_p_image").substring(dotIndex).length();
                    if (characterCount >= 2) {
                        imagesList.add(jsonObject.getString("quo_p_image"));
                    }
                }
                Product product;
                // The selling price is passed into five Product arguments; the stock balance fills
                // the stock slot.
                product = new Product(jsonObject.getString("quo_p_id"), jsonObject.getString("quo_p_model"), jsonObject.getString("quo_p_code"),
                        jsonObject.getString("quo_p_image"), jsonObject.getString("quo_p_name"), jsonObject.getString("quo_p_description"),
                        stockBalance, jsonObject.getString("quo_p_sell_price"), jsonObject.getString("quo_p_quty"), stockColour,
                        nextStock, nextStockDate, formattedDate, nextStock2, nextStockDate2, jsonObject.getString("quo_p_sell_price"),
                        jsonObject.getString("quo_p_sell_price"), jsonObject.getString("quo_p_sell_price"),
                        jsonObject.getString("quo_p_sell_price"), imagesList);
                itemStore.addItem(MQuotationl.this, product);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Called whatever the number of products, including none, so the duplicate is still sent
        // with whatever the store yields.
        generateBillFromStore();
    }

    private void onProductsError(VolleyError error) {
        // Ends the chain with only the dialog dismissed.
        dialog.dismiss();
    }

    public void generateBillFromStore() {
        // Reads the products back through a new ItemStore from the "Item" preferences rather than
        // reusing the one filled in onProductsLoaded.
        ItemStore itemStore = new ItemStore();
        File sharedPrefFile = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");
        List<Product> products = new ArrayList<>();
        // Products are loaded only when the Item.xml preferences file exists and its "item" value
        // is non-empty; otherwise the list stays empty and productDetails becomes "".
        if (sharedPrefFile.exists()) {
            SharedPreferences item = getSharedPreferences("Item", Context.MODE_PRIVATE);
            String storedItems = item.getString("item", "");
            if (!storedItems.isEmpty()) {
                List<Product> loadedProducts = itemStore.loadItems(this);
                products = new ArrayList<>(loadedProducts);
            }
        }
        buildProductsString(products);
    }

    // Each product becomes a '~'-separated record; records are separated by '|'
    @SuppressLint("SimpleDateFormat")
    private void buildProductsString(List<Product> productsList) {
        // Field order per record is name, category, sellingPrice, stock, sellingPrice again,
        // specification, thumbnail, productId, model, stockDifference, today. Every record ends
        // with '|', including the last one. An empty product list yields an empty string.
        StringBuilder productsBuilder = new StringBuilder();
        for (Product product : productsList) {
            productId = product.getId();
            category = product.getCategory();
            model = product.getModel();
            // Only name and specification go through cleanField, so only these two are sure not to
            // contain the '~' and '|' separators.
            productName = cleanField(product.getName());
            thumbnail = product.getThumbnail();
            stock = product.getStock();
            sellingPrice = product.getSellingPrice();
            if (product.getSpecification() != null && !product.getSpecification().isEmpty()) {
                specification = cleanField(product.getSpecification());
            } else {
                specification = "";
            }
            currentStock = product.getCurrentStock();
            // Non-numeric stock values count as 0. Example: currentStock "12", stock "5" gives 7.
            long currentStockValue = 0;
            try {
                currentStockValue = Long.parseLong(currentStock);
            } catch (NumberFormatException e) {
                // not a number: treated as 0
            }
            long stockValue = 0;
            try {
                stockValue = Long.parseLong(stock);
            } catch (NumberFormatException e) {
                // not a number: treated as 0
            }
            long differenceValue = currentStockValue - stockValue;
            stockDifference = "" + differenceValue;
            // Keeps only digits and dots, so a negative difference loses its sign: currentStock
            // "2", stock "5" gives -3, stored as "3".
            stockDifference = stockDifference.replaceAll("[^.0-9]", "");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            todayDate = dateFormat.format(new Date());
            // Example record: name "Bench", category "C1", price "100", stock "5", no
            // specification, thumbnail "t.png", id "9", model "M", difference "7" gives
            // Bench~C1~100~5~100~~t.png~9~M~7~ followed by today's date and '|'.
            productsBuilder.append("").append(productName).append("~").append(category).append("~")
                    .append(sellingPrice).append("~").append(stock).append("~")
                    .append(sellingPrice).append("~").append(specification).append("~")
                    .append(thumbnail).append("~").append(productId).append("~")
                    .append(model).append("~").append(stockDifference).append("~")
                    .append(todayDate).append("|");
        }
        // Stored in productDetails so that generateBill's getParams sends it as prodDetails.
        productDetails = "" + productsBuilder;
        // The fetch dialog closes before generateBill shows its own "Generating Bill" dialog.
        dialog.dismiss();
        generateBill();
    }

    private void onSearchLoaded(JSONArray response) {
        // Parsing matches onBillsLoaded: rows without "id" are ignored, and "null" or missing
        // optional keys get the same defaults.
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jsonObject = response.getJSONObject(i);
                if (jsonObject.has("id")) {
                    Bill bill = new Bill(jsonObject.getString("id"), jsonObject.getString("u_id"), jsonObject.getString("quo_header"),
                            jsonObject.getString("quo_date"), jsonObject.getString("quo_delivery_date"), jsonObject.getString("id"),
                            jsonObject.getString("cli_name"), jsonObject.getString("cli_phone_no"), jsonObject.getString("cli_address"),
                            jsonObject.getString("cli_city"), jsonObject.getString("cli_gym_area"), jsonObject.getString("quo_total"),
                            !jsonObject.getString("pi_suffix").equals("null") ? jsonObject.getString("pi_suffix") : "1",
                            jsonObject.has("product_count") ? jsonObject.getString("product_count") : "N/A", jsonObject.getString("logby_username"),
                            jsonObject.has("fav_status") ? jsonObject.getString("fav_status") : "");
                    searchBills.add(bill);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // No load-more listener is set on the search adapter, so search results are limited to
        // what the page=1 request returns.
        searchAdapter = new QuotationHistoryAdapter(MQuotationl.this, searchBills, MQuotationl.this, billType, favorite, recyclerView);
        searchRecyclerView.setAdapter(searchAdapter);
        // The count shows only the search results; the main list's count is set again when it
        // reloads.
        countText.setText("Result " + "(" + searchBills.size() + ")");
        swipeRefresh.setRefreshing(false);
    }

    private void onSearchError(VolleyError error) {
        // Only stops the spinner; the count stays at the "Result (0)" set when the search started.
        swipeRefresh.setRefreshing(false);
    }

    private void searchBills(String userId, String billType, String searchKey) {
        // Shows the search list and hides the main one; the main list and its page state are kept
        // for when the search is cleared.
        searchRecyclerView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        searchBills = new ArrayList<>();
        searchAdapter = new QuotationHistoryAdapter(MQuotationl.this, bills, MQuotationl.this, this.billType, favorite, recyclerView);
        searchRecyclerView.setAdapter(searchAdapter);
        String orderDirection;
        String orderColumn;
        // Same label-to-column mapping as loadPage; an unknown label resets sortOrder to "".
        switch (sortOrder) {
            case "PI No. Asc":
                orderDirection = "asc";
                orderColumn = "quo_sr_no";
                break;
            case "PI No. Desc":
                orderDirection = "desc";
                orderColumn = "quo_sr_no";
                break;
            case "Buyer Name Asc":
                orderDirection = "asc";
                orderColumn = "cli_name";
                break;
            case "Buyer Name Desc":
                orderDirection = "desc";
                orderColumn = "cli_name";
                break;
            case "Delivery Date Asc":
                orderDirection = "asc";
                orderColumn = "quo_delivery_date";
                break;
            case "Delivery Date Desc":
                orderDirection = "desc";
                orderColumn = "quo_delivery_date";
                break;
            default:
                sortOrder = "";
                orderDirection = "";
                orderColumn = "";
                break;
        }
        // The page is fixed at 1, and trash mode is not considered, so a search in the deleted
        // filter also goes to manage_bill.php.
        if (favorite.equalsIgnoreCase("1")) {
            if (!sortOrder.isEmpty()) {
                if (!billType.isEmpty()) {
                    // The keyword is percent-encoded, so "&", "#" and "%" stay in it.
                    requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=1" + "&keyword=" + Uri.encode(searchKey) + "&order_by=" + orderDirection + "&order_var=" + orderColumn + "&favorite=" + favorite;
                } else {
                    requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=1" + "&keyword=" + Uri.encode(searchKey) + "&order_by=" + orderDirection + "&order_var=" + orderColumn + "&favorite=" + favorite;
                }
            } else {
                if (!billType.isEmpty()) {
                    requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=1" + "&keyword=" + Uri.encode(searchKey) + "&favorite=" + favorite;
                } else {
                    requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=1" + "&keyword=" + Uri.encode(searchKey) + "&favorite=" + favorite;
                }
            }
        } else {
            if (sortOrder.isEmpty()) {
                if (!billType.isEmpty()) {
                    requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=1" + "&keyword=" + Uri.encode(searchKey);
                } else {
                    requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=1" + "&keyword=" + Uri.encode(searchKey);
                }
            } else {
                if (!billType.isEmpty()) {
                    requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&type=" + billType + "&page=1" + "&keyword=" + Uri.encode(searchKey) + "&order_by=" + orderDirection + "&order_var=" + orderColumn;
                } else {
                    requestUrl = "https://api.example/api_v2/manage_bill.php?u_id=" + userId + "&page=1" + "&keyword=" + Uri.encode(searchKey) + "&order_by=" + orderDirection + "&order_var=" + orderColumn;
                }
            }
        }
        // Results for a search that a later one replaced are dropped.
        ArrayList<Bill> list = searchBills;
        Request<JSONArray> request = new JsonArrayRequest(
                requestUrl + "&org_id=" + orgId,
                response -> { if (list == searchBills) onSearchLoaded(response); },
                this::onSearchError
        );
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
            public void retry(VolleyError error) throws VolleyError { throw error;}
        });
        Volley.newRequestQueue(this).add(request);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen only updates the offline banner; no list reload happens here.
        isOnline = NetworkChecker.isOnline(getBaseContext());
        if (!isOnline) {
            noInternetView.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        } else {
            noInternetView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnline = NetworkChecker.isOnline(getBaseContext());
        if (!isOnline) {
            // Unlike onStart and onRestart, this does not stop the refresh spinner when offline.
            noInternetView.setVisibility(View.VISIBLE);
        } else {
            noInternetView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isOnline = NetworkChecker.isOnline(getBaseContext());
        if (!isOnline) {
            noInternetView.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        } else {
            noInternetView.setVisibility(View.GONE);
        }
    }

    private void showKeyboardFor(EditText keyBoardEditText) {
        // A disabled or unfocusable field gets no keyboard request.
        if (!keyBoardEditText.isEnabled()) return;
        if (!keyBoardEditText.isFocusable()) return;
        // Posted so the request runs after the current touch has been handled and the field has
        // taken focus.
        keyBoardEditText.post(() -> showKeyboardNow(keyBoardEditText));
    }

    private void showKeyboardNow(EditText keyBoardEditText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the keyboard request as implicit rather than forced.
        imm.showSoftInput(keyBoardEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void applyFont(TextView tv) {
        // The font is loaded from assets on every call; it is not cached between calls.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/app_font.ttf");
        tv.setTypeface(typeface);
    }

    @Override
    public void onBackPressed() {
        // Only the default back behaviour runs; the list state stays saved in "pidata".
        super.onBackPressed();
    }

}
