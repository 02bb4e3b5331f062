/*
 * Shows a full-screen popup below a button that lists products for one date. It keeps two paged
 * lists: every product, and the results of a keyword search, both fetched from the inventory
 * endpoint. The caller supplies the first page of products. When at least 50 rows are shown and
 * the adapter asks for more, a null placeholder row is appended, the next page is requested, and
 * each JSON object in the reply becomes a Product. Typing is debounced by one second, and the
 * keyword is saved in the "pidata" preferences so that reopening the popup restores the search and
 * runs it again. Dismissing the popup shows the button again and notifies the wrapped listener.
 */
package app.productsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.order.Product;
import app.touch.OutsideTouchListener;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements ProductChangeListener, so it can stand in for the listener it wraps. Each
 * showProductPopup call resets the full-list paging; search paging is reset only when
 * searchProducts starts a new keyword.
 */
public class ProductSearchPopup implements ProductChangeListener{

    /**
     * The context must be an Activity, because the constructor casts it and later code uses it to
     * run work on the UI thread and to check isFinishing.
     */
    private final Context context;
    private final Activity activity;
    private final ProductChangeListener listener;

    /**
     * These views and adapters are reassigned on every showProductPopup call, so they refer to the
     * most recently built popup.
     */
    PopupWindow popupWindow;
    EditText searchEdit;
    ImageView clearButton;
    RecyclerView allRecycler;
    RecyclerView filterRecycler;
    ProgressBar loadProgress;
    ProgressBar searchProgress;
    TextView countText;
    RecyclerView.LayoutManager allLayoutManager;
    RecyclerView.LayoutManager filterLayoutManager;
    ProductHistoryAdapter adapter;
    ProductHistoryAdapter filterAdapter;
    
    /**
     * Last page requested for the full list; the caller's rows count as page 1, so the first extra
     * request asks for page 2.
     */
    int pageNo = 1;
    int filterPageNo = 1;
    /**
     * Empty means no next-page load is pending; "one time" blocks more placeholders until
     * parseProductResponse clears it.
     */
    String loadMarker = "";
    String filterLoadMarker = "";
    /**
     * While a page is loading, the last element is a null placeholder, so the list can hold nulls.
     */
    List<Product> products = new ArrayList<>();
    /**
     * Replaced with a new list for each keyword; reply handlers compare against this reference to
     * drop replies from an older search.
     */
    List<Product> filteredProducts = new ArrayList<>();
    private String adapterLabelA = "";
    private String adapterLabelB = "";
    /**
     * Read once from the "teraSession" preferences and sent as org_id on every request; it is
     * empty if nothing was stored.
     */
    String orgId = "";

    /**
     * Throws ClassCastException if the context is not an Activity.
     */
    public ProductSearchPopup(Context context, ProductChangeListener listener) {
        this.context = context;
        this.listener = listener;
        activity = (Activity) context;

        SharedPreferences pref = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        orgId = pref.getString("orgId", "");
    }

    /**
     * Builds the view's bounds in screen pixels from getLocationOnScreen plus width and height.
     * For example, a 100x60 view at (20, 200) gives left 20, top 200, right 120, bottom 260.
     * Returns null for a null view or if a NullPointerException is thrown while measuring.
     */
    private static Rect getViewScreenRect(View view) {
        if (view == null) return null;
        try {
            final int[] location = new int[2];
            view.getLocationOnScreen(location);
            final Rect rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + view.getWidth();
            rect.bottom = rect.top + view.getHeight();
            return rect;
        } catch (final NullPointerException npe) {
            return null;
        }
    }


    /**
     * The date is sent as-is in each request URL and is reformatted by formatDate for display. The
     * labels are passed to every adapter this class creates.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public void showProductPopup(Button button, String date, List<Product> products, String labelA, String labelB) {

        adapterLabelA = labelA;
        adapterLabelB = labelB;
        pageNo = 1;
        // Copies the caller's rows so that placeholders and appended pages never change the
        // caller's list.
        this.products = new ArrayList<>(products);
        loadMarker = "";

        popupWindow = new PopupWindow(context);
        View layout = View.inflate(context, R.layout.search_product_popup, null);
        popupWindow.setContentView(layout);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setTouchable(true);
        // Focusable is needed for the search box inside the popup to take keyboard input.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // The button's position is measured now, but the popup is shown 100 ms later on the UI
        // thread, at 10 pixels below that position.
        Rect anchor = getViewScreenRect(button);
        new Handler().postDelayed(() -> showPopupLater(layout, anchor), 100);

        loadProgress = layout.findViewById(R.id.pbar);
        loadProgress.setVisibility(View.GONE);
        searchEdit = layout.findViewById(R.id.search_item);
        searchProgress = layout.findViewById(R.id.srch_pbar);
        searchProgress.setVisibility(View.GONE);
        allRecycler = layout.findViewById(R.id.all_recycler_view);
        filterRecycler = layout.findViewById(R.id.filt_recycler_view);
        countText = layout.findViewById(R.id.tv_count);
        LinearLayout mainLayout = layout.findViewById(R.id.lin_main);
        RelativeLayout searchLayout = layout.findViewById(R.id.rel_search);

        // Dismissing here also runs the dismiss listener set at the end of showProductPopup. That listener
        // calls notifyReset again and then notifyShown.
        mainLayout.setOnTouchListener(new OutsideTouchListener(context) {
            @Override
            public void onTouchOutside() {
                popupWindow.dismiss();
                button.setVisibility(View.VISIBLE);
                listener.notifyReset();
            }
        });

        // The search bar area gets the same outside-touch handling as the main layout.
        searchLayout.setOnTouchListener(new OutsideTouchListener(context) {
            @Override
            public void onTouchOutside() {
                popupWindow.dismiss();
                button.setVisibility(View.VISIBLE);
                listener.notifyReset();
            }
        });

        allLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        filterLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        allRecycler.setLayoutManager(allLayoutManager);
        // Nested scrolling is turned off on both lists.
        ViewCompat.setNestedScrollingEnabled(allRecycler, false);
        filterRecycler.setLayoutManager(filterLayoutManager);
        ViewCompat.setNestedScrollingEnabled(filterRecycler, false);
        clearButton = layout.findViewById(R.id.iv_cross);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this::clearSearchClick);
        searchEdit.setHint("Search item...");
        searchEdit.setOnTouchListener(this::onSearchTouch);
        searchEdit.addTextChangedListener(new TextWatcher() {
            // A cancelled Timer cannot schedule more tasks, so afterTextChanged cancels the old
            // one and makes a new one for each edit.
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                // The small spinner stays visible and the clear button stays hidden until the
                // debounced task runs.
                searchProgress.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.GONE);
                timer = new Timer();
                // Debounce: search once typing has paused for a second
                timer.schedule(new TimerTask() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        // This runs on the Timer's background thread. The text is trimmed, so a
                        // box holding only spaces takes the empty branch.
                        final String searchKey = searchEdit.getText().toString().trim();
                        if (!searchKey.equals("")) {
                            // View changes and the request are moved to the UI thread.
                            activity.runOnUiThread(() -> {
                                filterRecycler.setVisibility(View.VISIBLE);
                                allRecycler.setVisibility(View.GONE);

                                // The count shows 0 until parseSearchResponse fills the results.
                                countText.setText("Result (0)");
                                loadProgress.setVisibility(View.VISIBLE);
                                // The key is saved so that the next showProductPopup can restore
                                // and rerun this search.
                                SharedPreferences pref = context.getSharedPreferences("pidata", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("srckey", searchKey);
                                editor.apply();
                                searchProducts(date, searchKey);

                                clearButton.setVisibility(View.VISIBLE);
                                searchProgress.setVisibility(View.GONE);
                            });
                        }
                        else {
                            activity.runOnUiThread(() -> {
                                SharedPreferences pref = context.getSharedPreferences("pidata", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("srckey", "");
                                editor.apply();

                                clearButton.setVisibility(View.GONE);
                                searchProgress.setVisibility(View.GONE);
                                filterRecycler.setVisibility(View.GONE);
                                allRecycler.setVisibility(View.VISIBLE);
                                // Going back to the full list shows its size, including a
                                // placeholder row if a page is loading.
                                countText.setText("Result (" + ProductSearchPopup.this.products.size() + ")");
                            });
                        }
                    }
                }, 1000);
            }

        });

        // A saved keyword hides the full list. After 300 ms restoreSearchText puts the keyword
        // back in the box, which fires the watcher and starts the search one second later.
        SharedPreferences searchPref = context.getSharedPreferences("pidata", Context.MODE_PRIVATE);
        String srckey = searchPref.getString("srckey", "");
        if (srckey.isEmpty()) {
            allRecycler.setVisibility(View.VISIBLE);
        }
        else {
            allRecycler.setVisibility(View.GONE);
            new Handler().postDelayed(this::restoreSearchText, 300);
        }

        adapter = new ProductHistoryAdapter(context, this.products, allRecycler, adapterLabelA, adapterLabelB);
        allRecycler.setAdapter(adapter);
        countText.setText("Result (" + this.products.size() + ")");

        // The load-more hook is attached only while the activity is not finishing.
        if (!activity.isFinishing()) adapter.setLoadMoreListener(() -> checkProductLoadMore(date));
        searchEdit.setVisibility(View.VISIBLE);

        // The dismiss listener runs on every dismissal, including the ones started by the
        // outside-touch handlers.
        popupWindow.setOnDismissListener(() -> restoreOnDismiss(button));
    }

    /**
     * Selecting all the restored text lets the next keystroke replace the old keyword; the soft
     * keyboard is asked to open with it.
     */
    private void restoreSearchText() {

        SharedPreferences searchPref = context.getSharedPreferences("pidata", Context.MODE_PRIVATE);
        String srckey = searchPref.getString("srckey", "");
        searchEdit.setText(srckey);
        searchEdit.requestFocus();
        searchEdit.selectAll();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    // Adds a loading placeholder row once a full page is shown and fetches the next page
    private void checkProductLoadMore(String date) {
        // The check is size above 49 with no pending load. For example, 50 rows gives size 50 and
        // a placeholder at index 50; with 49 rows nothing happens. The marker stops a second
        // placeholder while the first waits.
        if (products.size() > 49 && loadMarker.equals("")) {
            loadMarker = "one time";
            products.add(null);
            adapter.notifyItemInserted(products.size() - 1);
            // The next page is requested only after five seconds, while the placeholder row stays
            // visible.
            new Handler().postDelayed(() -> loadNextProductPage(date), 5000);
        }
    }

    /**
     * This expects the last element to be the placeholder added by checkProductLoadMore. After the
     * removal, size equals the removed index; for example, 51 elements means index 50 is removed
     * and reported.
     */
    private void loadNextProductPage(String date) {
        products.remove(products.size() - 1);
        adapter.notifyItemRemoved(products.size());
        // The pre-increment makes the first load-more request page 2.
        fetchProducts(++pageNo, date);
    }

    private void searchProducts(String date, String keyword) {

        // The filter marker and page are reset, so a new keyword starts paging again from page 1.
        filterLoadMarker = "";
        filterPageNo = 1;
        
        // A fresh list and adapter are made for each keyword, and a reply is kept only while its
        // list is still the current one, so rows from an earlier search never mix with the new
        // results. Paging restarts at page 1.
        List<Product> list = filteredProducts = new ArrayList<>();
        filterAdapter = new ProductHistoryAdapter(context, filteredProducts, filterRecycler, adapterLabelA, adapterLabelB);
        filterRecycler.setAdapter(filterAdapter);

        // The keyword is trimmed and percent-encoded with Uri.encode, so spaces and symbols reach
        // the server as a single value. The page is always 1 here.
        Request<JSONArray> request = new JsonArrayRequest("https://inventory.example/api_v2/product_by_date.php?date=" + date + "&page=" + filterPageNo + "&org_id=" + orgId + "&keyword=" + Uri.encode(keyword.trim()),
                docs -> { if (list == filteredProducts) parseSearchResponse(date, keyword, docs); },
                this::onSearchFetchError);

        // Rethrowing from retry makes Volley give up after the first failure and call the error
        // listener, so the large retry count never leads to a retry. Each attempt waits up to
        // 50000 ms.
        request.setRetryPolicy(new RetryPolicy() {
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
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * Turns the first search page into Products appended to filteredProducts. It runs only if this
     * search's list is still current.
     */
    private void parseSearchResponse(String date, String keyword, JSONArray docs) {
        for (int i = 0; i < docs.length(); i++) {
            try {
                JSONObject data = docs.getJSONObject(i);
                Product item = new Product();
                // A missing key makes getString throw JSONException; that object is skipped and
                // the loop moves on to the next one.
                item.setId(data.getString("id"));
                item.setModel(data.getString("model_no"));
                item.setCategory(data.getString("product_code"));
                item.setThumbnail(data.getString("p_image"));
                item.setName(data.getString("product"));
                item.setSpecification(data.getString("specification"));
                
                item.setStockNote(data.getString("price4"));
                item.setStockDate(data.getString("price2"));
                item.setQuantityLabel(data.getString("price3"));
                item.setStockTitle(data.getString("price5"));
                item.setSellingPrice(data.getString("selling_price"));

                // Stock starts at "0" for every row; the current balance goes into the separate
                // current-stock field below.
                item.setStock("0");
                item.setColor(data.getString("stock_color"));
                // Display date for each row, using the same requested date for all of them.
                item.setCurrentDate(formatDate(date));

                String cStock = data.getString("stock_bal");
                item.setCurrentStock(data.getString("stock_bal"));

                String nStock = data.getString("next_stock");
                item.setNextStock(data.getString("next_stock"));
                // JSON null reaches getString as the text "null", so it is replaced with "0" here.
                if (!data.getString("next_stock").equals("null")) item.setNextStock(data.getString("next_stock"));else item.setNextStock("0");

                String nDate = data.getString("next_avl");
                // A missing next date is shown as "N/A"; the second stock and date below follow
                // the same rule.
                if (!data.getString("next_avl").equals("null")) item.setNextDate(data.getString("next_avl"));else item.setNextDate("N/A");

                String fStock = data.getString("next_stock2");
                if (!data.getString("next_stock2").equals("null")) item.setFutureStock(data.getString("next_stock2"));else item.setFutureStock("0");

                String fDate = data.getString("next_avl2");
                item.setFutureDate(!data.getString("next_avl2").equals("null") ? data.getString("next_avl2") : "N/A");

                // An image name is kept only if it has a dot with at least one character after the
                // last dot. For example, "a.jpg" gives ".jpg" and is kept, while "photo." and ""
                // are dropped. The checks go from p_image to p_image5, so at most six names are
                // kept, in that order.
                List<String> images = new ArrayList<>();
                if (data.getString("p_image").contains(".") && data.getString("p_image").substring(data.getString("p_image").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image"));
                if (data.getString("p_image1").contains(".") && data.getString("p_image1").substring(data.getString("p_image1").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image1"));
                if (data.getString("p_image2").contains(".") && data.getString("p_image2").substring(data.getString("p_image2").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image2"));
                if (data.getString("p_image3").contains(".") && data.getString("p_image3").substring(data.getString("p_image3").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image3"));
                if (data.getString("p_image4").contains(".") && data.getString("p_image4").substring(data.getString("p_image4").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image4"));
                if (data.getString("p_image5").contains(".") && data.getString("p_image5").substring(data.getString("p_image5").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image5"));
                item.setImages(images);

                filteredProducts.add(item);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new adapter is built over the filled list, so the load-more listener is tied to this
        // keyword and date.
        filterAdapter = new ProductHistoryAdapter(context, filteredProducts, filterRecycler, adapterLabelA, adapterLabelB);
        filterRecycler.setAdapter(filterAdapter);
        loadProgress.setVisibility(View.GONE);
        countText.setText("Result (" + filteredProducts.size() + ")");
        filterAdapter.setLoadMoreListener(() -> checkSearchLoadMore(date, keyword));
    }

    /**
     * Requests a later page of the current search. The list reference is taken now, so a reply
     * that arrives after the user has typed a new keyword is ignored.
     */
    private void fetchProductsByKeyword(int pageNo, String date, String keyword) {
        List<Product> list = filteredProducts;
        Request<JSONArray> request = new JsonArrayRequest("https://inventory.example/api_v2/product_by_date.php?date=" + date + "&page=" + pageNo + "&org_id=" + orgId + "&keyword=" + Uri.encode(keyword.trim()),
                docs -> { if (list == filteredProducts) parseKeywordResponse(date, docs); },
                this::onKeywordLoadComplete);

        // As in searchProducts, failures are not retried, but here the timeout is 500000 ms.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }

            @Override
            public int getCurrentTimeout() {
                return 500000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 500000;
            }
        });
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * Requests a later page of the full list. Its reply is always appended to products, because
     * there is no check on which list is current.
     */
    private void fetchProducts(int pageNo, String date) {
        Request<JSONArray> request = new JsonArrayRequest("https://inventory.example/api_v2/product_by_date.php?date=" + date + "&page=" + pageNo + "&org_id=" + orgId,
                docs -> parseProductResponse(date, docs),
                this::onProductLoadComplete);

        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;
            }

            @Override
            public int getCurrentTimeout() {
                return 500000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 500000;
            }
        });
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * Appends a later search page to the existing filter list and adapter, using the same field
     * and image rules as parseSearchResponse.
     */
    private void parseKeywordResponse(String date, JSONArray docs) {

        // Clearing the marker at the start lets checkSearchLoadMore ask for the following page
        // again.
        filterLoadMarker = "";
        for (int i = 0; i < docs.length(); i++) {
            try {
                JSONObject data = docs.getJSONObject(i);
                Product item = new Product();
                item.setId(data.getString("id"));
                item.setModel(data.getString("model_no"));
                item.setCategory(data.getString("product_code"));
                item.setThumbnail(data.getString("p_image"));
                item.setName(data.getString("product"));
                item.setSpecification(data.getString("specification"));
                
                item.setStockNote(data.getString("price4"));
                item.setStockDate(data.getString("price2"));
                item.setQuantityLabel(data.getString("price3"));
                item.setStockTitle(data.getString("price5"));
                item.setSellingPrice(data.getString("selling_price"));

                item.setStock("0");
                item.setColor(data.getString("stock_color"));
                item.setCurrentDate(formatDate(date));

                String cStock = data.getString("stock_bal");
                item.setCurrentStock(data.getString("stock_bal"));

                String nStock = data.getString("next_stock");
                if (!data.getString("next_stock").equals("null")) item.setNextStock(data.getString("next_stock"));
                else item.setNextStock("0");

                String nDate = data.getString("next_avl");
                if (!data.getString("next_avl").equals("null")) item.setNextDate(data.getString("next_avl"));
                else item.setNextDate("N/A");

                String fStock = data.getString("next_stock2");
                if (!data.getString("next_stock2").equals("null")) item.setFutureStock(data.getString("next_stock2"));
                else item.setFutureStock("0");

                String fDate = data.getString("next_avl2");
                item.setFutureDate(!data.getString("next_avl2").equals("null") ? data.getString("next_avl2") : "N/A");

                List<String> images = new ArrayList<>();
                if (data.getString("p_image").contains(".") && data.getString("p_image").substring(data.getString("p_image").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image"));
                if (data.getString("p_image1").contains(".") && data.getString("p_image1").substring(data.getString("p_image1").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image1"));
                if (data.getString("p_image2").contains(".") && data.getString("p_image2").substring(data.getString("p_image2").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image2"));
                if (data.getString("p_image3").contains(".") && data.getString("p_image3").substring(data.getString("p_image3").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image3"));
                if (data.getString("p_image4").contains(".") && data.getString("p_image4").substring(data.getString("p_image4").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image4"));
                if (data.getString("p_image5").contains(".") && data.getString("p_image5").substring(data.getString("p_image5").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image5"));
                item.setImages(images);

                filteredProducts.add(item);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        loadProgress.setVisibility(View.GONE);
        countText.setText("Result (" + filteredProducts.size() + ")");
        // The whole adapter is refreshed because rows were added at the end. resetLoading is then
        // called on the adapter.
        filterAdapter.notifyDataSetChanged();
        filterAdapter.resetLoading();
    }

    /**
     * Appends a later full-list page to products, using the same field and image rules as the
     * search parsers.
     */
    private void parseProductResponse(String date, JSONArray docs) {

        for (int i = 0; i < docs.length(); i++) {
            try {
                JSONObject data = docs.getJSONObject(i);
                Product item = new Product();
                item.setId(data.getString("id"));
                item.setModel(data.getString("model_no"));
                item.setCategory(data.getString("product_code"));
                item.setThumbnail(data.getString("p_image"));
                item.setName(data.getString("product"));
                item.setSpecification(data.getString("specification"));
                
                item.setStockNote(data.getString("price4"));
                item.setStockDate(data.getString("price2"));
                item.setQuantityLabel(data.getString("price3"));
                item.setStockTitle(data.getString("price5"));
                item.setSellingPrice(data.getString("selling_price"));

                item.setStock("0");
                item.setColor(data.getString("stock_color"));
                item.setCurrentDate(formatDate(date));

                String cStock = data.getString("stock_bal");
                item.setCurrentStock(data.getString("stock_bal"));

                String nStock = data.getString("next_stock");
                if (!data.getString("next_stock").equals("null")) item.setNextStock(data.getString("next_stock"));
                else item.setNextStock("0");

                String nDate = data.getString("next_avl");
                if (!data.getString("next_avl").equals("null")) item.setNextDate(data.getString("next_avl"));
                else item.setNextDate("N/A");

                String fStock = data.getString("next_stock2");
                if (!data.getString("next_stock2").equals("null")) item.setFutureStock(data.getString("next_stock2"));
                else item.setFutureStock("0");

                String fDate = data.getString("next_avl2");
                item.setFutureDate(!data.getString("next_avl2").equals("null") ? data.getString("next_avl2") : "N/A");

                List<String> images = new ArrayList<>();
                if (data.getString("p_image").contains(".") && data.getString("p_image").substring(data.getString("p_image").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image"));
                if (data.getString("p_image1").contains(".") && data.getString("p_image1").substring(data.getString("p_image1").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image1"));
                if (data.getString("p_image2").contains(".") && data.getString("p_image2").substring(data.getString("p_image2").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image2"));
                if (data.getString("p_image3").contains(".") && data.getString("p_image3").substring(data.getString("p_image3").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image3"));
                if (data.getString("p_image4").contains(".") && data.getString("p_image4").substring(data.getString("p_image4").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image4"));
                if (data.getString("p_image5").contains(".") && data.getString("p_image5").substring(data.getString("p_image5").lastIndexOf(".")).length() >= 2)
                    images.add(data.getString("p_image5"));
                item.setImages(images);

                products.add(item);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        loadProgress.setVisibility(View.GONE);
        countText.setText("Result (" + products.size() + ")");
        adapter.notifyDataSetChanged();
        adapter.resetLoading();
        // The marker is cleared only after a successful reply. After a failed request it stays
        // set, so no more pages are loaded until showProductPopup runs again.
        loadMarker = "";
    }

    /**
     * Uses the same 50-row threshold and marker gate as checkProductLoadMore. Unlike the full
     * list, there is no five-second wait: the next page is requested at once on the UI thread.
     */
    private void checkSearchLoadMore(String date, String keyword) {
        if (filteredProducts.size() > 49 && filterLoadMarker.equals("")) {
            filterLoadMarker = "one time";
            filteredProducts.add(null);
            filterAdapter.notifyItemInserted(filteredProducts.size() - 1);
            activity.runOnUiThread(() -> loadNextSearchPage(date, keyword));
        }
    }

    /**
     * Removes the placeholder that checkSearchLoadMore added, then requests the next search page;
     * the pre-increment makes the first one page 2.
     */
    private void loadNextSearchPage(String date, String keyword) {
        filteredProducts.remove(filteredProducts.size() - 1);
        filterAdapter.notifyItemRemoved(filteredProducts.size());
        fetchProductsByKeyword(++filterPageNo, date, keyword);
    }

    /**
     * Only the progress bar is hidden. The results stay empty and the count stays at "Result (0)",
     * and this adapter has no load-more listener because parseSearchResponse never ran.
     */
    private void onSearchFetchError(VolleyError volleyError) {
        loadProgress.setVisibility(View.GONE);
    }

    /**
     * Called for every failure of fetchProducts, including timeouts. loadMarker stays "one time",
     * so the full list loads no more pages in this popup.
     */
    private void onProductLoadComplete(VolleyError volleyError) {
        Toast.makeText(context, "Loading data completed", Toast.LENGTH_LONG).show();
        loadProgress.setVisibility(View.GONE);
    }

    /**
     * Called for every failure of fetchProductsByKeyword. filterLoadMarker stays set, so this
     * search loads no more pages until a new keyword resets it.
     */
    private void onKeywordLoadComplete(VolleyError volleyError) {
        Toast.makeText(context, "Loading data completed", Toast.LENGTH_LONG).show();
        loadProgress.setVisibility(View.GONE);
    }

    /**
     * The listener hears notifyReset before notifyShown. The outside-touch handlers have already
     * sent one notifyReset before this runs.
     */
    private void restoreOnDismiss(Button button) {
        popupWindow.dismiss();
        button.setVisibility(View.VISIBLE);
        listener.notifyReset();
        listener.notifyShown();
    }

    /**
     * Returning false lets the EditText still handle the touch itself, for focus and cursor
     * placement.
     */
    private boolean onSearchTouch(View view, MotionEvent event) {
        showKeyboardWhenFocused(searchEdit);
        return false;
    }

    /**
     * Clearing the text fires the watcher, and one second later the empty branch shows the full
     * list again.
     */
    private void clearSearchClick(View view) {
        SharedPreferences pref = context.getSharedPreferences("pidata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("srckey", "");
        editor.apply();
        searchEdit.setText("");
    }

    private void showPopupLater(View layout, Rect anchor) {
        activity.runOnUiThread(() -> {
            // Gravity TOP makes the y offset count from the top of the screen. For example, an
            // anchor bottom of 300 places the popup at y = 310.
            if(!activity.isFinishing()) popupWindow.showAtLocation(layout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, anchor.bottom + 10);
        });
    }

    private void showKeyboardWhenFocused(final EditText editText) {
        // Posting to the view's queue delays the keyboard request until the current touch has been
        // handled. Disabled or non-focusable fields are skipped.
        if (editText.isEnabled() && editText.isFocusable()) editText.post(() -> showSoftKeyboard(editText));
    }

    private void showSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Turns a date in the yyyy-MM-dd form into dd/MM/yyyy with the same day, month and year. If
     * parsing fails, the input is returned unchanged. DateFormat.parse reads from the start of the
     * string and may ignore any trailing text.
     */
    private static String formatDate(String date) {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date parsedDate = null;
        try {
            parsedDate = inputFormat.parse(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        String formatted = "";
        if (parsedDate != null) formatted = outputFormat.format(parsedDate);
        else formatted = date;

        return formatted;
    }

    @Override
    public void onItemsChanged() {
        listener.onItemsChanged();
    }

    @Override
    public void notifyShown() {
        listener.notifyShown();
    }

    /**
     * Resets reported to this object are ignored. Only item changes and shown are passed on to the
     * wrapped listener.
     */
    @Override
    public void notifyReset() {

    }
}
