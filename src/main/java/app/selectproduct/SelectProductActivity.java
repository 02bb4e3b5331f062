/*
 * Shows a product list handed over by the launching screen, lets the user narrow it with a keyword
 * search against a paged backend endpoint, and records an edited product through ItemStore when a
 * row calls back through OrderListener. Two parallel sets of state exist: allProducts, allAdapter,
 * allPage and allLoadingFlag for the unfiltered list, and the filter counterparts for search
 * results, and only one of the two RecyclerViews is shown at a time. Typing is debounced for one
 * second, then either shows the full list or calls startFilterSearch, whose first page goes
 * through parseFilterResults and later pages through fetchFilterPage and appendFilterResults. The
 * keyword is kept in the "pidata" preferences under "srckey", so a re-created screen types it back
 * in and repeats the search. Leaving by back or up returns the item position as the activity
 * result.
 */
package app.selectproduct;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import androidx.core.content.ContextCompat;

import app.store.ItemStore;
import order.OrderListener;

import app.order.Product;
import app.order.ProductAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectProductActivity extends androidx.appcompat.app.AppCompatActivity implements OrderListener {
    /**
     * Filled from the intent extras in onCreate and left as "" when there are no extras;
     * updateProduct parses itemPosition with Integer.parseInt, so it must hold a decimal number by
     * the time a row reports an update.
     */
    private String itemPosition = "",itemPrice ="", itemQty="", itemDate ="",itemStatus="";

    TextView countText;
    ImageView clearButton;
    EditText searchInput;
    ProgressBar searchProgress;

    /**
     * The "all" views show the list passed in by the intent plus any further pages, and the
     * "filter" views show search results.
     */
    RecyclerView allRecycler, filterRecycler;
    RecyclerView.LayoutManager allLayoutManager, filterLayoutManager;

    ProductAdapter allAdapter, filterAdapter;
    List<Product> allProducts = new ArrayList<>(), filterProducts = new ArrayList<>();
    /**
     * Page numbers start at 1 and are incremented just before each next-page request. A flag of ""
     * means no page request is pending; any other value (only "one time" is ever set) blocks
     * further load-more triggers.
     */
    int allPage = 1, filterPage = 1;
    String allLoadingFlag = "", filterLoadingFlag = "";

    /**
     * Read from the session preferences and appended unencoded to every request URL; it stays ""
     * when nothing is stored.
     */
    String orgId= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_select_product);
        getSupportActionBar().setTitle("Update Item");
        SharedPreferences s = getSharedPreferences("teraSession", MODE_PRIVATE);
        orgId = s.getString("orgId", "");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // When extras exist, "mPrd" must hold an ArrayList of Product, because allProducts takes
        // that list as is and its size is read further down in onCreate.
        if(getIntent().getExtras() != null){
            Intent intent = getIntent();
            itemPosition = intent.getStringExtra("mPos");
            itemPrice = intent.getStringExtra("mPrice");
            itemQty = intent.getStringExtra("mQty");
            itemDate = intent.getStringExtra("mDate");
            itemStatus= intent.getStringExtra("mStatus");
            ArrayList<Product> al = (ArrayList<Product>)
                    getIntent().
                            getSerializableExtra("mPrd");
            // The passed list becomes the adapter's backing list, so later pages are appended
            // directly to it.
            allProducts = al;
            allPage = 1;
            allLoadingFlag ="";
        }
        searchInput = findViewById(R.id.search_item);
        searchProgress = findViewById(R.id.srch_pbar);
        searchProgress.setVisibility(View.GONE);
        allRecycler = findViewById(R.id.all_recycler_view);
        filterRecycler = findViewById(R.id.filt_recycler_view);
        countText = findViewById(R.id.tv_count);
        clearButton = findViewById(R.id.iv_cross);
        clearButton.setVisibility(View.GONE);

        allLayoutManager = new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false);
        filterLayoutManager = new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false);

        allRecycler.setLayoutManager(allLayoutManager);
        // With nested scrolling off, the list stops passing its scroll deltas to an enclosing
        // scrolling parent.
        ViewCompat.setNestedScrollingEnabled(allRecycler, false);

        filterRecycler.setLayoutManager(filterLayoutManager);
        ViewCompat.setNestedScrollingEnabled(filterRecycler, false);

        clearButton.setOnClickListener(view -> {
            clearSearch(view);
        });

        Drawable searchIcon = ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_search_2);
        searchInput.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
        searchInput.setHint("Search item...");

        searchInput.setOnTouchListener((view, motionEvent) -> {
            return onSearchTouch(view, motionEvent);
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            // A cancelled Timer cannot schedule again, so afterTextChanged replaces it with a new
            // Timer on every change.
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Debounce typing: the search only runs after one second without changes
                timer.cancel();
                // The spinner stays visible and the clear button hidden until the debounced task
                // fires; for example, typing "ab" and then "abc" within a second cancels the first
                // task, so only "abc" is searched.
                searchProgress.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.GONE);
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread, so the keyword is read
                        // when the task fires (the latest text), and all view changes are sent to
                        // the main thread through runOnUiThread.
                        String keyword = searchInput.getText().toString().trim();
                        // After trim, text made only of spaces counts as empty and brings back the
                        // full list without any request.
                        if (keyword.equals(""))
                            runOnUiThread(() -> showAllResults());
                        else
                            runOnUiThread(() -> showFilterResults(keyword));
                    }

                    // The count shows "Result (0)" until the first page arrives, and the spinner
                    // is hidden as soon as the request is queued rather than when it completes.
                    private void showFilterResults(String keyword) {
                        filterRecycler.setVisibility(View.VISIBLE);
                        allRecycler.setVisibility(View.GONE);
                        countText.setText("Result (0)");

                        // Saving the keyword is what lets a re-created activity restore and rerun
                        // this search.
                        SharedPreferences sp = getSharedPreferences("pidata",MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("srckey", keyword);
                        editor.apply();

                        // The search always uses itemDate from the intent, so results are for the
                        // same date as the full list.
                        startFilterSearch(itemDate, keyword);

                        clearButton.setVisibility(View.VISIBLE);
                        searchProgress.setVisibility(View.GONE);
                    }

                    // Clears the saved keyword so a re-created screen starts on the full list,
                    // then shows the full list with its current size, which includes any pages
                    // already appended.
                    private void showAllResults() {
                        SharedPreferences sp = getSharedPreferences("pidata",MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("srckey", "");
                        editor.apply();
                        clearButton.setVisibility(View.GONE);
                        searchProgress.setVisibility(View.GONE);
                        filterRecycler.setVisibility(View.GONE);
                        allRecycler.setVisibility(View.VISIBLE);
                        countText.setText("Result (" + allProducts.size() + ")");
                    }
                }, 1000);
            }
        });

        // A saved search keyword is restored after a short delay
        if(getSharedPreferences("pidata", MODE_PRIVATE).getString("srckey", "").isEmpty()) {
            allRecycler.setVisibility(View.VISIBLE);
        } else {
            // The full list is hidden because restoreSearchText will type the keyword back in;
            // that fires the watcher, so the filter search starts about 1.3 seconds after creation
            // (300 ms here plus the one-second debounce).
            allRecycler.setVisibility(View.GONE);
            new Handler().postDelayed(() -> {
                restoreSearchText();}, 300);
        }
        // The activity is passed both as the context and as the OrderListener, so row actions come
        // back to updateProduct.
        allAdapter = new ProductAdapter(this, allProducts, this, allRecycler, itemDate,itemStatus);
        allRecycler.setAdapter(allAdapter);
        countText.setText("Result (" + allProducts.size() + ")");

        if(!SelectProductActivity.this.isFinishing()){
            // checkAllLoadMore is attached only here; the filter adapter gets its own load-more
            // listener only after a first result page has arrived.
            allAdapter.setLoadMoreListener(() -> checkAllLoadMore());
        }
    }

    /**
     * Setting the text fires the TextWatcher, which repeats the search after its debounce;
     * selectAll makes the next keystroke replace the whole restored keyword.
     */
    private void restoreSearchText() {
        SharedPreferences sp = getSharedPreferences("pidata",MODE_PRIVATE);
        String srStr=sp.getString("srckey", "");
        searchInput.setText(srStr);

        searchInput.requestFocus();
        searchInput.selectAll();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returning false leaves the touch unconsumed, so the EditText still handles focus and cursor
     * placement itself.
     */
    private boolean onSearchTouch(View view, MotionEvent motionEvent) {
        showKeyboardIfReady(searchInput);
        return false;
    }

    /**
     * The preference is cleared first; setting empty text then fires the watcher, which after one
     * second shows the full list and clears the preference again.
     */
    private void clearSearch(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("pidata",MODE_PRIVATE).edit();
        editor.putString("srckey","");
        editor.apply();
        searchInput.setText("");
    }

    @Override
    public void onBackPressed() {
        // The position from the launching intent is returned with RESULT_OK whether or not any
        // product was updated.
        Intent intent = new Intent();
        intent.putExtra("result", itemPosition);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reuses the back path so both return the same result; true marks the
        // navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void updateProduct(Product product) {
        // Copies every field of the given product except two constructor slots, which take
        // itemPrice and itemQty from the launching intent instead of the row's values.
        Product updProduct = new Product(product.getId(), product.getModel(),
                product.getCategory(), product.getThumbnail(), product.getName(),
                product.getSpecification(),
                product.getCurrentStock(), itemPrice, itemQty,
                product.getColor(),
                product.getNextStock(), product.getNextDate(), product.getCurrentDate(),product.getFutureStock(), product.getFutureDate(), product.getStockNote(), product.getStockDate(), product.getQuantityLabel(), product.getStockTitle(),
                product.getImages());
        // The copy is stored at the position from the intent, not at the row's position in either
        // list.
        new ItemStore().updateItem(this, updProduct, Integer.parseInt(itemPosition));

        if (allAdapter != null && allAdapter.getItemCount() > 0) {
            allAdapter.notifyDataSetChanged();
        }

        // filterAdapter stays null until the first search, hence the null check; empty adapters
        // are not refreshed.
        if (filterAdapter != null && filterAdapter.getItemCount() > 0) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    private void showKeyboard(EditText view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showKeyboardIfReady(EditText editText) {
        if (editText.isEnabled() && editText.isFocusable())
            editText.post(() -> showKeyboard(editText));
    }

    private void fetchAllPage(int page, String date) {
        // Success goes to parseAllResults and failure to onAllLoaded; date and orgId are
        // concatenated into the query without encoding.
        Request<JSONArray> request = new JsonArrayRequest("https://backend.example/api_v2/product_by_date.php?date=" + date + "&page=" + page + "&org_id=" + orgId, response -> parseAllResults(date, response), this::onAllLoaded);
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() { return 500000; }
            @Override
            public int getCurrentRetryCount() { return 500000; }
            @Override
            public void retry(VolleyError error) throws VolleyError { throw error; }
        });
        // A new request queue is created for every call.
        Volley.newRequestQueue(getBaseContext()).add(request);
    }

    private void fetchFilterPage(int page, String date, String keyrSrch) {
        // The keyword is percent-encoded. A page of an earlier keyword is dropped.
        List<Product> list = filterProducts;
        // The check compares list identity: once startFilterSearch has assigned a new list, a late
        // reply for the earlier keyword fails it even if the contents match.
        Request<JSONArray> request = new JsonArrayRequest("https://backend.example/api_v2/product_by_date.php?date=" + date + "&page=" + page + "&org_id=" + orgId + "&keyword=" + Uri.encode(keyrSrch.trim()), response -> { if (list == filterProducts) appendFilterResults(date, response); }, this::onFilterLoaded);
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() { return 500000; }
            @Override
            public int getCurrentRetryCount() { return 500000; }
            @Override
            public void retry(VolleyError error) throws VolleyError { throw error; }
        });
        Volley.newRequestQueue(getBaseContext()).add(request);
    }

    /**
     * Maps each array element to a Product and appends it to allProducts, which allAdapter shares.
     * The try sits inside the loop, so a JSONException skips only that element; any missing key,
     * including one of the image keys, makes getString throw and drops the whole product.
     */
    private void parseAllResults(String date, JSONArray response) {

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject item = response.getJSONObject(i);

                Product product = new Product();
                product.setId(item.getString("id"));
                product.setModel(item.getString("model_no"));
                product.setCategory(item.getString("product_code"));
                product.setThumbnail(item.getString("p_image"));
                product.setName(item.getString("product"));
                product.setSpecification(item.getString("specification"));
                product.setSellingPrice(item.getString("selling_price"));
                product.setStock("0");
                product.setColor(item.getString("stock_color"));
                // The request date is stored on every product in the dd/MM/yyyy display form.
                product.setCurrentDate(formatDate(date));

                // getString never returns null here; a JSON null comes back as the text "null",
                // which this branch keeps as the stock value, while the checks below map that text
                // to "0" or "N/A".
                if(item.getString("stock_bal")!=null){
                    product.setCurrentStock(item.getString("stock_bal"));
                }else{
                    product.setCurrentStock("0");
                }
                if(item.getString("next_stock")==null || item.getString("next_stock").equals("null")){
                    product.setNextStock("0");
                }else{
                    product.setNextStock(item.getString("next_stock"));
                }
                if(item.getString("next_avl")==null || item.getString("next_avl").equals("null")){
                    product.setNextDate("N/A");
                }else{
                    product.setNextDate(item.getString("next_avl"));
                }
                if(item.getString("next_stock2")==null || item.getString("next_stock2").equals("null") ){
                    product.setFutureStock("0");
                }else{
                    product.setFutureStock(item.getString("next_stock2"));
                }
                if(item.getString("next_avl2")==null || item.getString("next_avl2").equals("null") ){
                    product.setFutureDate("N/A");
                }else{
                    product.setFutureDate(item.getString("next_avl2"));
                }

                List<String> images = new ArrayList<>();
                // A path counts as an image only if it has at least one character after its last
                // dot: "a.jpg" leaves ".jpg" of length 4 and is kept, "photo." leaves "." of
                // length 1 and is dropped, and a value with no dot is dropped. The six keys are
                // checked in order, so a product gets zero to six images.
                if (item.getString("p_image").contains(".") && item.getString("p_image").substring(item.getString("p_image").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image"));
                if (item.getString("p_image1").contains(".") && item.getString("p_image1").substring(item.getString("p_image1").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image1"));
                if (item.getString("p_image2").contains(".") && item.getString("p_image2").substring(item.getString("p_image2").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image2"));
                if (item.getString("p_image3").contains(".") && item.getString("p_image3").substring(item.getString("p_image3").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image3"));
                if (item.getString("p_image4").contains(".") && item.getString("p_image4").substring(item.getString("p_image4").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image4"));
                if (item.getString("p_image5").contains(".") && item.getString("p_image5").substring(item.getString("p_image5").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image5"));

                product.setImages(images);
                allProducts.add(product);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Clearing the flag after the refresh lets the next scroll to the end request another
        // page.
        countText.setText("Result (" + allProducts.size() + ")");
        allAdapter.notifyDataSetChanged();
        allAdapter.resetLoading();
        allLoadingFlag = "";
    }

    /**
     * Runs only when the page request fails; it shows the toast but resets neither allLoadingFlag
     * nor the adapter's loading state, which only parseAllResults clears.
     */
    private void onAllLoaded(VolleyError error) {
        Toast.makeText(getBaseContext(), "Loading data completed", Toast.LENGTH_LONG).show();
    }

    /**
     * Parses later pages of a search and appends them to filterProducts, which filterAdapter
     * shares. The flag is cleared before parsing, so another page may be requested even if some
     * elements fail to parse.
     */
    private void appendFilterResults(String date, JSONArray response) {
        filterLoadingFlag = "";

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject item = response.getJSONObject(i);

                Product product = new Product();
                product.setId(item.getString("id"));
                product.setModel(item.getString("model_no"));
                product.setCategory(item.getString("product_code"));
                // Unlike parseFilterResults, this mapping leaves the stock note, stock date,
                // quantity label and stock title unset, so products from later pages lack those
                // four fields.
                product.setThumbnail(item.getString("p_image"));
                product.setName(item.getString("product"));
                product.setSpecification(item.getString("specification"));
                product.setSellingPrice(item.getString("selling_price"));
                product.setStock("0");
                product.setColor(item.getString("stock_color"));
                product.setCurrentDate(formatDate(date));

                if(item.getString("stock_bal")!=null){
                    product.setCurrentStock(item.getString("stock_bal"));
                }else{
                    product.setCurrentStock("0");
                }
                if(item.getString("next_stock")==null || item.getString("next_stock").equals("null")){
                    product.setNextStock("0");
                }else{
                    product.setNextStock(item.getString("next_stock"));
                }
                if(item.getString("next_avl")==null || item.getString("next_avl").equals("null")){
                    product.setNextDate("N/A");
                }else{
                    product.setNextDate(item.getString("next_avl"));
                }
                if(item.getString("next_stock2")==null || item.getString("next_stock2").equals("null") ){
                    product.setFutureStock("0");
                }else{
                    product.setFutureStock(item.getString("next_stock2"));
                }
                if(item.getString("next_avl2")==null || item.getString("next_avl2").equals("null") ){
                    product.setFutureDate("N/A");
                }else{
                    product.setFutureDate(item.getString("next_avl2"));
                }

                List<String> images = new ArrayList<>();
                if (item.getString("p_image").contains(".") && item.getString("p_image").substring(item.getString("p_image").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image"));
                if (item.getString("p_image1").contains(".") && item.getString("p_image1").substring(item.getString("p_image1").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image1"));
                if (item.getString("p_image2").contains(".") && item.getString("p_image2").substring(item.getString("p_image2").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image2"));
                if (item.getString("p_image3").contains(".") && item.getString("p_image3").substring(item.getString("p_image3").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image3"));
                if (item.getString("p_image4").contains(".") && item.getString("p_image4").substring(item.getString("p_image4").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image4"));
                if (item.getString("p_image5").contains(".") && item.getString("p_image5").substring(item.getString("p_image5").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image5"));

                product.setImages(images);
                filterProducts.add(product);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        countText.setText("Result (" + filterProducts.size() + ")");
        // The existing adapter is refreshed rather than replaced, which keeps the load-more
        // listener set in parseFilterResults.
        filterAdapter.notifyDataSetChanged();
        filterAdapter.resetLoading();
    }

    /**
     * Error listener for later search pages; like onAllLoaded it resets no loading state.
     */
    private void onFilterLoaded(VolleyError error) {
        Toast.makeText(getBaseContext(), "Loading data completed", Toast.LENGTH_LONG).show();
    }

    /**
     * Error listener for the first page of a search: a failure there is dropped and the count
     * keeps "Result (0)".
     */
    private static void ignoreError(VolleyError error) { }

    /**
     * Converts a yyyy-MM-dd text into dd/MM/yyyy and returns the input unchanged when it cannot be
     * parsed. Both formatters are created per call, so no SimpleDateFormat instance is shared
     * between calls.
     */
    private static String formatDate(String date) {
        DateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat clientFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date temp = null;
        try {
            temp = apiFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (temp != null)
            return clientFormat.format(temp);
        return date;
    }

    private void checkAllLoadMore() {
        // A null entry serves as the loading placeholder until the next page arrives
        if (allProducts.size() > 49 && allLoadingFlag.equals("")) {
            // Needs at least 50 items, so a list shorter than one full page never pages further.
            // With 50 items, a null is added at index 50 and announced, and five seconds later
            // loadNextAllPage removes it and fetches page 2; the flag keeps repeated scroll
            // triggers from adding more placeholders meanwhile.
            allLoadingFlag = "one time";
            allProducts.add(null);
            allAdapter.notifyItemInserted(allProducts.size() - 1);

            new Handler().postDelayed(this::loadNextAllPage, 5000);
        }
    }

    private void loadNextAllPage() {
        // Assumes the last element is the placeholder; after removal the size equals its old
        // index, for example 51 items become 50 and index 50 is announced as removed.
        allProducts.remove(allProducts.size() - 1);
        allAdapter.notifyItemRemoved(allProducts.size());
        allPage++;
        // Pages always use itemDate from the intent.
        fetchAllPage(allPage, itemDate);
    }

    private void checkFilterLoadMore(String date, String keyword) {
        // Same 50-item rule as checkAllLoadMore, but without the five-second delay: date and
        // keyword are those captured when parseFilterResults set the listener.
        if (filterProducts.size() > 49 && filterLoadingFlag.equals("")) {
            filterLoadingFlag = "one time";
            filterProducts.add(null);
            filterAdapter.notifyItemInserted(filterProducts.size() - 1);
            // On the main thread runOnUiThread runs the action at once, so the placeholder is
            // inserted and removed again within this call.
            runOnUiThread(() -> loadNextFilterPage(date, keyword));
        }
    }

    private void loadNextFilterPage(String date, String keyword) {
        // As in loadNextAllPage, the last element is taken to be the null placeholder just added.
        filterProducts.remove(filterProducts.size() - 1);
        filterAdapter.notifyItemRemoved(filterProducts.size());
        filterPage++;
        fetchFilterPage(filterPage, date, keyword);
    }

    /**
     * Each new search gets a fresh list, page 1 and a new adapter, and a reply is kept only while
     * its list is still the current one, so results of the previous keyword are dropped. A failed
     * first request is ignored and leaves "Result (0)".
     */
    private void startFilterSearch(String date, String keyword) {
        filterLoadingFlag = "";
        filterPage = 1;
        // The fresh list is also captured as a local variable, which is what the reply check below
        // compares against filterProducts.
        List<Product> list = filterProducts = new ArrayList<>();
        // The new adapter is attached before the request, so the old results disappear while the
        // first page is loading.
        filterAdapter = new ProductAdapter(this, filterProducts, this, filterRecycler, itemDate,itemStatus);
        filterRecycler.setAdapter(filterAdapter);
        // The first page goes to parseFilterResults, not appendFilterResults, and only while no
        // newer search has replaced the list.
        Request<JSONArray> request = new JsonArrayRequest("https://backend.example/api_v2/product_by_date.php?date=" + date + "&page=" + filterPage + "&org_id=" + orgId + "&keyword=" + Uri.encode(keyword.trim()), response -> { if (list == filterProducts) parseFilterResults(date, keyword, response); }, SelectProductActivity::ignoreError);
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() { return 50000; }
            @Override
            public int getCurrentRetryCount() { return 50000; }
            @Override
            public void retry(VolleyError error) throws VolleyError { throw error; }
        });
        Volley.newRequestQueue(getBaseContext()).add(request);
    }

    /**
     * Parses the first page of a search into filterProducts, then attaches a new adapter with the
     * load-more listener, so paging of results starts only after a first page has arrived.
     */
    private void parseFilterResults(String date, String keyword, JSONArray response) {

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject item = response.getJSONObject(i);

                Product product = new Product();
                product.setId(item.getString("id"));
                product.setModel(item.getString("model_no"));
                product.setCategory(item.getString("product_code"));
                product.setThumbnail(item.getString("p_image"));
                product.setName(item.getString("product"));
                product.setSpecification(item.getString("specification"));
                // These four fields are read only on the first search page; later search pages and
                // the full list leave them unset.
                product.setStockNote(item.getString("price4"));
                product.setStockDate(item.getString("price2"));
                product.setQuantityLabel(item.getString("price3"));
                product.setStockTitle(item.getString("price5"));
                product.setSellingPrice(item.getString("selling_price"));
                product.setStock("0");
                product.setColor(item.getString("stock_color"));
                product.setCurrentDate(formatDate(date));

                if(item.getString("stock_bal")!=null){
                    product.setCurrentStock(item.getString("stock_bal"));
                }else{
                    product.setCurrentStock("0");
                }
                if(item.getString("next_stock")!=null){
                    product.setNextStock(item.getString("next_stock"));
                }else{
                    product.setNextStock("0");
                }
                // This check runs after the one above and decides the final value, so a JSON null
                // ends up as "0" rather than the text "null".
                if(item.getString("next_stock")==null || item.getString("next_stock").equals("null")){
                    product.setNextStock("0");
                }else{
                    product.setNextStock(item.getString("next_stock"));
                }
                if(item.getString("next_avl")==null || item.getString("next_avl").equals("null")){
                    product.setNextDate("N/A");
                }else{
                    product.setNextDate(item.getString("next_avl"));
                }
                if(item.getString("next_stock2")==null || item.getString("next_stock2").equals("null") ){
                    product.setFutureStock("0");
                }else{
                    product.setFutureStock(item.getString("next_stock2"));
                }
                if(item.getString("next_avl2")==null || item.getString("next_avl2").equals("null") ){
                    product.setFutureDate("N/A");
                }else{
                    product.setFutureDate(item.getString("next_avl2"));
                }

                List<String> images = new ArrayList<>();
                // Same image rule as in parseAllResults: only paths with at least one character
                // after their last dot are kept.
                if (item.getString("p_image").contains(".") && item.getString("p_image").substring(item.getString("p_image").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image"));
                if (item.getString("p_image1").contains(".") && item.getString("p_image1").substring(item.getString("p_image1").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image1"));
                if (item.getString("p_image2").contains(".") && item.getString("p_image2").substring(item.getString("p_image2").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image2"));
                if (item.getString("p_image3").contains(".") && item.getString("p_image3").substring(item.getString("p_image3").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image3"));
                if (item.getString("p_image4").contains(".") && item.getString("p_image4").substring(item.getString("p_image4").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image4"));
                if (item.getString("p_image5").contains(".") && item.getString("p_image5").substring(item.getString("p_image5").lastIndexOf(".")).length() >= 2)
                    images.add(item.getString("p_image5"));

                product.setImages(images);
                filterProducts.add(product);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The new adapter wraps the same filterProducts list that startFilterSearch created,
        // replacing the one set there.
        filterAdapter = new ProductAdapter(this, filterProducts, this, filterRecycler, itemDate,itemStatus);
        filterRecycler.setAdapter(filterAdapter);
        countText.setText("Result (" + filterProducts.size() + ")");
        // The date and keyword captured here are used for every later page of this search.
        filterAdapter.setLoadMoreListener(() -> checkFilterLoadMore(date, keyword));
    }
}
