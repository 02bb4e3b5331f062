/*
 * Shows a paged product list in which each row gives stock at three dates and lets the user add,
 * step or remove the product in a cart stored through ItemStore. A scroll listener set up in the
 * constructor calls the LoadMoreListener when the last row comes into view, then stays quiet until
 * resetLoading clears the flag. A null entry in the list is drawn as a spinner row. The cart is
 * reloaded from the "Item" preferences by product id on every bind and click, so the quantity
 * label reflects the stored cart. Mode "0" steps quantities with no stock limit, while mode "1"
 * caps them at current stock and needs the cart entry's date to match this adapter's delivery
 * date. A long press opens a bottom sheet with stock details and a sales history fetched from the
 * server.
 */
package app.productsearch;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.talvaza.crestfitnessapp.vendor.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.order.Product;
import app.store.ImagePagerAdapter;
import app.store.ItemStore;

public class ProductHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns one of these two values, choosing loadingViewType when the entry at
     * a position is null.
     */
    private final int itemViewType = 0, loadingViewType = 1;
    private final List<Product> items;
    private final Context context;
    private final String deliveryDate,mode;
    private final ItemStore cartManager;
    /**
     * Both are rewritten by the scroll listener on every scroll event and only read there.
     */
    private int totalItemCount, lastVisiblePosition;
    /**
     * True once a load-more has been requested, and it stays true until resetLoading is called, so
     * each page triggers at most one request.
     */
    private boolean loading;
    private final int initialPage = 1;
    private LoadMoreListener loadMoreListener;
    /**
     * Points at the history list of the details sheet opened most recently, because
     * showProductDetails reassigns it on each call.
     */
    RecyclerView recyclerView;
    /**
     * Organisation id read from the session preferences in the constructor and sent with every
     * history request. It stays empty when nothing is stored.
     */
    String orgId;
    /**
     * Scratch values shared by all row click handlers: the quantity text last read from a label
     * and the selling price of the item last clicked.
     */
    String quantity = "", selectedKey = "";
    /**
     * Set from the item's current stock whenever a quantity label is tapped. If that stock is not
     * a number, the earlier value is kept.
     */
    int stockLimit = 0;

    /**
     * The list passed in is held by reference and not copied, so callers that append or remove
     * rows must notify this adapter themselves. The RecyclerView must already have a layout
     * manager set.
     */
    public ProductHistoryAdapter(Context context, List<Product> items, RecyclerView recyclerView, String deliveryDate, String mode) {
        this.orgId = "";
        this.items = items;
        this.context = context;
        this.deliveryDate = deliveryDate;
        this.mode = mode;
        this.cartManager = new ItemStore();

        // The cast requires a LinearLayoutManager, and the listener below captures it, so setting
        // a different manager later does not change what is measured.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();

                lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();

                // The end is reached when the last visible position plus one reaches the item
                // count. For example, with 20 items and last visible position 19, 20 <= 20
                // triggers a load.
                if (!loading && (totalItemCount <= lastVisiblePosition + 1)) {
                    // End has been reached

                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    // The flag is set even when no listener is registered, so later scrolls stay
                    // silent until resetLoading.
                    loading = true;
                }
            }
        });

        // Session preferences. orgId falls back to an empty string when the key is absent.
        SharedPreferences session = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        orgId = session.getString("orgId", "");
    }



    /**
     * Returns the position of this product id in the stored cart list, or -1 when the id is not
     * there or nothing is stored. It reloads the whole list on every call, and update and remove
     * calls in ItemStore take the index it returns. With duplicate ids, the first match wins.
     */
    private int findItemIndex(String id) {
        List<Product> orderItems = new ArrayList<>();

        ItemStore itemStore = new ItemStore();

        // Items are loaded only when the preferences file exists and its "item" value is
        // non-empty. Otherwise the list stays empty and the method returns -1.
        File itemFile = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        if (itemFile.exists() && !context.getSharedPreferences("Item", Context.MODE_PRIVATE).getString("item", "").isEmpty())
            orderItems = itemStore.loadItems(context);

        for (int i = 0; i < orderItems.size(); i++) {
            if (orderItems.get(i).getId().equals(id)) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Returns the current date of this id's cart entry, or the adapter's deliveryDate when the id
     * is not in the cart. Because of that fallback, an item not yet in the cart always passes the
     * date checks in the click handlers. With duplicate ids, the last match wins.
     */
    private String getItemDeliveryDate(String id) {
        String currentDate = deliveryDate;

        List<Product> orderItems = new ArrayList<>();

        ItemStore itemStore = new ItemStore();

        File itemFile = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        if (itemFile.exists() && !context.getSharedPreferences("Item", Context.MODE_PRIVATE).getString("item", "").equals(""))
            orderItems = itemStore.loadItems(context);

        for (int i = 0; i < orderItems.size(); i++) {
            Product item = orderItems.get(i);
            if (item.getId().equals(id)) {
                currentDate = item.getCurrentDate();
            }
        }

        return currentDate;
    }


    /**
     * Parses the stock field of the cart entry with this id. It returns -1 when the id is absent,
     * which onBindViewHolder shows as "Add". With duplicate ids, the last match that parses wins.
     */
    private int getItemQuantity(String id) {
        int quantity = -1;
        List<Product> orderItems = new ArrayList<>();

        ItemStore itemStore = new ItemStore();

        File itemFile = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        if (itemFile.exists() && !context.getSharedPreferences("Item", Context.MODE_PRIVATE).getString("item", "").equals(""))
            orderItems = itemStore.loadItems(context);

        for (int i = 0; i < orderItems.size(); i++) {
            Product item = orderItems.get(i);
            if (item.getId().equals(id)) {
                try {
                    // A non-numeric value leaves -1, or the value from an earlier match.
                    quantity = Integer.parseInt(item.getStock());
                } catch (NumberFormatException nfe) {
                    // keeps the previous value
                }

            }
        }

        return quantity;
    }


    /**
     * Turns day/month/year text into day, three-letter month and year joined by hyphens. The month
     * name follows the default locale. SimpleDateFormat is lenient by default, so an out-of-range
     * day such as 32 rolls into the next month instead of failing. Text that cannot be parsed is
     * returned unchanged.
     */
    public static String formatDisplayDate(String dateString) {
        // Input date format
        DateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");

        // Output date format
        DateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");

        Date date = null;
        try {
            date = inputFormat.parse(dateString); // Parse the string into a Date object
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If parsing fails, return the original string; otherwise, format the date
        return (date != null) ? outputFormat.format(date) : dateString;
    }

    /**
     * Turns year-month-day text, as sent by the API, into the same display form as
     * formatDisplayDate. The NullPointerException catch means a null input comes back as null.
     * parse reads only a leading match, so text with a time after the date still converts.
     */
    public static String formatIsoDate(String dateString) {
        // Input date format (ISO format from API)
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Output date format
        DateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");

        Date date = null;
        try {
            date = inputFormat.parse(dateString); // Parse the string into a Date object
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }

        // If parsing fails, return the original string; otherwise, format the date
        return (date != null) ? outputFormat.format(date) : dateString;
    }

    /**
     * Fetches sales history for one product into the popup list. A blocking progress dialog stays
     * up until the success or error callback dismisses it. Each call builds a new request queue,
     * stopped once the request has answered.
     */
    private void loadHistory(String id, RecyclerView recyclerView, LinearLayout linearLayout) {
        // The dialog is shown before the request and closed by whichever callback runs.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        // Filled by populateHistory inside the success callback, which Volley delivers on the main
        // thread.
        List<HistoryItem> reports = new ArrayList<>();

        RequestQueue queue = Volley.newRequestQueue(context);
        // The product id and orgId are appended to the query string as they stand. The queue is
        // stopped in both callbacks because each call creates its own queue.
        Request<JSONArray> request = new JsonArrayRequest("https://api-host.example/api_v2/product_bs_history.php?pid="+id+"&org_id="+orgId,
                response -> { queue.stop(); populateHistory(reports, progressDialog, recyclerView, linearLayout, response); },
                error -> { queue.stop(); dismissProgress(progressDialog, error); });

        // retry rethrows the error, so a failed or timed-out attempt goes straight to the error
        // callback and is never resent. Each attempt waits up to 50000 ms. Because retry always
        // throws, the reported retry count does not cause any resending.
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

        // The request runs on Volley's worker threads, and this method returns at once.
        queue.add(request);
    }

    /**
     * Target of the bottom sheet's dismiss listener, and it dismisses that same sheet.
     */
    private static void dismissSheet(@NonNull BottomSheetDialog bottomSheetDialog, @NonNull DialogInterface dialog) {
        bottomSheetDialog.dismiss();
    }

    /**
     * Builds one HistoryItem per JSON object, sorts the list and installs a new HistoryAdapter on
     * the sheet's list. An object missing any required key throws before reports.add, so that
     * object is skipped whole and the loop goes on.
     */
    private void populateHistory(List<HistoryItem> reports, ProgressDialog progressDialog,
                                 RecyclerView recyclerView, LinearLayout linearLayout, JSONArray response) {
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject object = response.getJSONObject(i);

                HistoryItem report = new HistoryItem();
                report.setQty(object.getString("qty"));
                report.setDate(object.getString("date"));
                report.setClientName(object.getString("client_name"));
                report.setOrderBy(object.getString("orderby"));

                // Handle pi_number
                String suffix = object.getString("pi_suffix");
                // The PI number is pi_id alone when the suffix is empty, otherwise the two joined
                // by a hyphen. For example, pi_id "120" with suffix "B" gives "120-B".
                if (suffix.isEmpty()) {
                    report.setPiNumber(object.getString("pi_id"));
                } else {
                    report.setPiNumber(object.getString("pi_id") + "-" + object.getString("pi_suffix"));
                }

                report.setType(object.getString("type"));
                reports.add(report);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        progressDialog.dismiss();
        // The order comes from HistoryItem's own compareTo.
        Collections.sort(reports);

        HistoryAdapter adapter = new HistoryAdapter(context, recyclerView, reports);
        recyclerView.setAdapter(adapter);

        // When there are no reports, the header block is made INVISIBLE rather than GONE, so it
        // keeps its space in the sheet.
        if (reports.size() > 0) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.INVISIBLE);
        }

        progressDialog.dismiss();
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The owner shows a spinner row by appending null to the list.
        return items.get(position) == null ? loadingViewType : itemViewType;
    }

    /**
     * The owner must call this after a page has been added, or the scroll listener never requests
     * another page.
     */
    public void resetLoading() {
        loading = false;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Every row is marked non-recyclable, so its views are not reused for other positions and the
     * listeners captured here stay tied to this item. Row and cart state are rebuilt from the item
     * and the stored cart on each bind.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        holder.setIsRecyclable(false);
        if (holder instanceof ItemViewHolder) {
            Product item = items.get(position);

            ItemViewHolder viewHolder = (ItemViewHolder) holder;

            // Any colour string other than green or orange falls back to b_color_3. The match
            // ignores case.
            if (item.getColor().equalsIgnoreCase("green")) {
                viewHolder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.b_color_5));
            } else if (item.getColor().equalsIgnoreCase("orange")) {
                viewHolder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.b_color_7));
            } else {
                viewHolder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.b_color_3));
            }

            viewHolder.operationLayout.setWeightSum(2f);

            viewHolder.title.setText(item.getName());

            if(!item.getModel().isEmpty()){
                viewHolder.model.setText(item.getModel());
            }else{
                viewHolder.model.setText("N/A");
            }

            // Stock values arrive as strings. Non-numeric text becomes 0 and negatives are clamped
            // to 0, so "-3" is shown as 0.
            int currentStock = 0;
            try {
                currentStock = Integer.parseInt(item.getCurrentStock());
            } catch (NumberFormatException nfe) {
                currentStock = 0;
            }

            if(currentStock < 0) currentStock = 0;

            // The current stock line is labelled with the adapter's deliveryDate, not with the
            // item's own current date.
            viewHolder.currentStock.setText(formatDisplayDate(deliveryDate) + " : " + currentStock);

            int nextStock = 0;
            try {
                nextStock = Integer.parseInt(item.getNextStock());
            } catch (NumberFormatException nfe) {
                nextStock = 0;
            }

            if(nextStock < 0) nextStock = 0;

            // The next and future lines show "N/A" when their date is null or "N/A". Otherwise
            // they show the formatted date and the clamped stock.
            if(item.getNextDate() != null && !item.getNextDate().equalsIgnoreCase("N/A")) {
                viewHolder.nextStock.setText(formatIsoDate(item.getNextDate()) + " : " + nextStock);
            }else{
                viewHolder.nextStock.setText("N/A");
            }

            int futureStock = 0;
            try {
                futureStock = Integer.parseInt(item.getFutureStock());
            } catch (NumberFormatException nfe) {
                futureStock = 0;
            }

            if(futureStock < 0) futureStock = 0;


            if(item.getFutureDate() != null && !item.getFutureDate().equalsIgnoreCase("N/A")) {
                viewHolder.futureStock.setText(formatIsoDate(item.getFutureDate()) + " : " + futureStock);
            }else{
                viewHolder.futureStock.setText("N/A");
            }

            // -1 means the product is not in the cart.
            int cartItemQuantity = getItemQuantity(item.getId());

            // The condition holds for any value of zero or more, so a cart entry with quantity 0
            // shows "0" and the minus button. Only -1 shows "Add".
            if (cartItemQuantity > 0 || cartItemQuantity == 0) {
                viewHolder.operationLayout.setWeightSum(3f);
                viewHolder.decButton.setVisibility(View.VISIBLE);
                viewHolder.quantityView.setText(cartItemQuantity + "");
            } else {
                viewHolder.operationLayout.setWeightSum(2f);
                viewHolder.decButton.setVisibility(View.GONE);
                viewHolder.quantityView.setText("Add");
            }

            // A long press on the plus button steps the quantity by 5. In mode "0" there is no
            // stock limit, and a label still reading "Add" is left alone. Returning true consumes
            // the long press, so the tap handler does not also run.
            viewHolder.incButton.setOnLongClickListener(v -> {
                if(mode.equals("0")) {

                    // Between binds the label holds the current quantity, either "Add" or a number
                    // written by this adapter.
                    quantity = viewHolder.quantityView.getText().toString().trim();
                    selectedKey = "0";

                    // The selling price is carried into the rebuilt Product passed to ItemStore.
                    selectedKey = item.getSellingPrice();

                    if(quantity.equalsIgnoreCase("Add")) return true;

                    viewHolder.operationLayout.setWeightSum(3f);
                    viewHolder.decButton.setVisibility(View.VISIBLE);
                    // "Add" has already returned above, so the label holds a number written by
                    // this adapter.
                    int value = Integer.parseInt(quantity) + 5;
                    viewHolder.quantityView.setText(value + "");

                    // The entry is rebuilt from the row item with the new quantity, and the
                    // adapter's deliveryDate in place of any stored date.
                    Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                            item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, value + "",
                            item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                            item.getFutureStock(), item.getFutureDate(),
                            item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                            item.getStockTitle(), item.getImages());

                    // The label has already changed at this point, but storage is updated only
                    // when the id is found in the cart. findItemIndex reloads the cart on each of
                    // its two calls.
                    if (findItemIndex(item.getId()) == -1) return true;

                    cartManager.updateItem(context, product, findItemIndex(item.getId()));
                }else if(mode.equals("1")){
                    // Mode "1" requires the cart entry's date to equal this adapter's delivery
                    // date. Items not in the cart pass through getItemDeliveryDate's fallback.
                    if(!getItemDeliveryDate(item.getId()).equals(deliveryDate)){
                        Toast.makeText(context, "Delivery date different from global data.", Toast.LENGTH_LONG).show();
                        return true;
                    }

                    quantity = viewHolder.quantityView.getText().toString().trim();
                    selectedKey = "0";

                    selectedKey = item.getSellingPrice();

                    // The cap is the current stock, or 0 when that stock is not a number.
                    int value = 0;
                    try {
                        value = Integer.parseInt(item.getCurrentStock());
                    } catch (NumberFormatException nfe) {
                        value = 0;
                    }

                    // When both stock strings are exactly "0", the long press does nothing.
                    if (item.getCurrentStock().equals("0") && item.getNextStock().equals("0")) {
                        return true;
                    }

                    if(quantity.equalsIgnoreCase("Add")) return true;

                    // The minus button is shown before the cap check, so it appears even when the
                    // step is rejected.
                    viewHolder.operationLayout.setWeightSum(3f);
                    viewHolder.decButton.setVisibility(View.VISIBLE);

                    int quantity_num = Integer.parseInt(quantity) + 5;

                    // A step that would pass the cap is dropped, not shortened. For example, label
                    // 8 with current stock 12 gives 13 > 12, so nothing changes.
                    if(quantity_num > value) return true;


                    viewHolder.quantityView.setText(quantity_num + "");

                    Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                            item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, quantity_num + "",
                            item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                            item.getFutureStock(), item.getFutureDate(),
                            item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                            item.getStockTitle(), item.getImages());

                    if (findItemIndex(item.getId()) == -1) return true;

                    cartManager.updateItem(context, product, findItemIndex(item.getId()));

                }
                return true;
            });

            // A tap on the plus button first adds the product to the cart at quantity 0 through
            // addItem, with the label reading "0". Later taps raise it by 1 through updateItem.
            viewHolder.incButton.setOnClickListener(v -> {

                if (mode.equals("0")) {
                    quantity = viewHolder.quantityView.getText().toString().trim();
                    selectedKey = "0";

                    selectedKey = item.getSellingPrice();

                    if (quantity.equalsIgnoreCase("Add")) {
                        viewHolder.operationLayout.setWeightSum(3f);
                        viewHolder.decButton.setVisibility(View.VISIBLE);
                        viewHolder.quantityView.setText(0 + "");

                        Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                                item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, 0 + "",
                                item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                                item.getFutureStock(), item.getFutureDate(),
                                item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                                item.getStockTitle(), item.getImages());

                        cartManager.addItem(context, product);
                        return;
                    }

                    if (quantity.equalsIgnoreCase("Add")) return;

                    viewHolder.operationLayout.setWeightSum(3f);
                    viewHolder.decButton.setVisibility(View.VISIBLE);
                    int value = Integer.parseInt(quantity) + 1;
                    viewHolder.quantityView.setText(value + "");

                    Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                            item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, value + "",
                            item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                            item.getFutureStock(), item.getFutureDate(),
                            item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                            item.getStockTitle(), item.getImages());

                    if (findItemIndex(item.getId()) == -1) return;

                    cartManager.updateItem(context, product, findItemIndex(item.getId()));
                } else if (mode.equals("1")) {
                    // Same date rule as the long press, and the toast explains a refusal.
                    if (!getItemDeliveryDate(item.getId()).equals(deliveryDate)) {
                        Toast.makeText(context, "Delivery date different from global data.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    quantity = viewHolder.quantityView.getText().toString().trim();
                    selectedKey = "0";

                    selectedKey = item.getSellingPrice();

                    int value = 0;
                    try {
                        value = Integer.parseInt(item.getCurrentStock());
                    } catch (NumberFormatException nfe) {
                        value = 0;
                    }

                    // When both stocks are exactly "0", a tap can still create a 0-quantity entry
                    // from "Add", but a numeric quantity can never be raised.
                    if (item.getCurrentStock().equals("0") && item.getNextStock().equals("0")) {
                        if (quantity.equalsIgnoreCase("Add")) {
                            viewHolder.operationLayout.setWeightSum(3f);
                            viewHolder.decButton.setVisibility(View.VISIBLE);
                            viewHolder.quantityView.setText(0 + "");

                            Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                                    item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, 0 + "",
                                    item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                                    item.getFutureStock(), item.getFutureDate(),
                                    item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                                    item.getStockTitle(), item.getImages());

                            cartManager.addItem(context, product);

                            return;
                        } else {
                            return;
                        }
                    }

                    // When stock is available, the first tap also creates the entry at 0 and does
                    // not check the cap.
                    if (quantity.equalsIgnoreCase("Add")) {
                        viewHolder.operationLayout.setWeightSum(3f);
                        viewHolder.decButton.setVisibility(View.VISIBLE);
                        viewHolder.quantityView.setText(0 + "");

                        Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                                item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, 0 + "",
                                item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                                item.getFutureStock(), item.getFutureDate(),
                                item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                                item.getStockTitle(), item.getImages());

                        cartManager.addItem(context, product);

                        return;
                    }

                    if (quantity.equalsIgnoreCase("Add")) return;

                    viewHolder.operationLayout.setWeightSum(3f);
                    viewHolder.decButton.setVisibility(View.VISIBLE);

                    // For example, label 12 with current stock 12 gives 13 > 12, so the tap is
                    // dropped and the label stays 12.
                    int quantity_num = Integer.parseInt(quantity) + 1;

                    if (quantity_num > value) return;


                    viewHolder.quantityView.setText(quantity_num + "");

                    Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                            item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, quantity_num + "",
                            item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                            item.getFutureStock(), item.getFutureDate(),
                            item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                            item.getStockTitle(), item.getImages());

                    if (findItemIndex(item.getId()) == -1) return;

                    cartManager.updateItem(context, product, findItemIndex(item.getId()));

                }
            });

            // The minus button works the same in every mode but requires the date match. At "0" or
            // "Add" it returns the row to "Add" and deletes the cart entry. Otherwise it lowers
            // the quantity by 1, so "1" becomes "0" and keeps the entry, and the next tap removes
            // it.
            viewHolder.decButton.setOnClickListener(v -> {


                if(getItemDeliveryDate(item.getId()).equals(deliveryDate)){

                    quantity = viewHolder.quantityView.getText().toString().trim();
                    selectedKey = "0";

                    selectedKey = item.getSellingPrice();

                    if (quantity.equals("0") || quantity.equalsIgnoreCase("Add")) {
                        viewHolder.operationLayout.setWeightSum(2f);
                        viewHolder.decButton.setVisibility(View.GONE);
                        viewHolder.quantityView.setText("Add");

                        // The row is reset to "Add" before the index check, so the label changes
                        // even when no cart entry exists.
                        if (findItemIndex(item.getId()) == -1) return;

                        cartManager.removeItem(context, findItemIndex(item.getId()));
                    } else {
                        int value = Integer.parseInt(quantity) - 1;
                        viewHolder.quantityView.setText(value + "");

                        Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                                item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, value + "",
                                item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                                item.getFutureStock(), item.getFutureDate(),
                                item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                                item.getStockTitle(), item.getImages());

                        if (findItemIndex(item.getId()) == -1) return;

                        cartManager.updateItem(context, product, findItemIndex(item.getId()));
                    }

                }else{
                    Toast.makeText(context, "Delivery date different from global data.", Toast.LENGTH_LONG).show();
                }




            });

            // Tapping the quantity label clears all "Radio" preferences and records stockLimit.
            // When the label reads "Add", it creates a 0-quantity entry as the plus button does. A
            // numeric label triggers nothing more. This path checks neither the mode nor the
            // delivery date.
            viewHolder.quantityView.setOnClickListener(v -> {
                quantity = viewHolder.quantityView.getText().toString().trim();
                selectedKey = "0";

                selectedKey = item.getSellingPrice();

                SharedPreferences preferences = context.getSharedPreferences("Radio", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = preferences.edit();
                // apply writes the cleared preferences in the background, while the in-memory
                // values are cleared at once.
                e.clear();
                e.apply();

                try {
                    stockLimit = Integer.parseInt(item.getCurrentStock());
                } catch (NumberFormatException nfe) {
                    // keeps the previous limit
                }

                // Both stock strings being exactly "0" follows the same branches as below, so this
                // case ends the same way.
                if (item.getCurrentStock().equals("0") && item.getNextStock().equals("0")) {
                    if (quantity.equalsIgnoreCase("Add")) {
                        viewHolder.operationLayout.setWeightSum(3f);
                        viewHolder.decButton.setVisibility(View.VISIBLE);
                        viewHolder.quantityView.setText(0 + "");

                        Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                                item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, 0 + "",
                                item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                                item.getFutureStock(), item.getFutureDate(),
                                item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                                item.getStockTitle(), item.getImages());

                        cartManager.addItem(context, product);

                        return;
                    } else {
                        return;
                    }
                }

                if (quantity.equalsIgnoreCase("Add")) {
                    viewHolder.operationLayout.setWeightSum(3f);
                    viewHolder.decButton.setVisibility(View.VISIBLE);
                    viewHolder.quantityView.setText(0 + "");

                    Product product = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(),
                            item.getName(), item.getSpecification(), item.getCurrentStock(), selectedKey, 0 + "",
                            item.getColor(), item.getNextStock(), item.getNextDate(), deliveryDate,
                            item.getFutureStock(), item.getFutureDate(),
                            item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),
                            item.getStockTitle(), item.getImages());

                    cartManager.addItem(context, product);

                    return;
                }


            });

            // Glide loads the row icon from the server's thumbnail folder, using the item's
            // thumbnail file name.
            Glide.with(context).load("https://api-host.example/uploads/thumbnail/" + item.getThumbnail()).into(viewHolder.icon);

            // Opens the details sheet with the row's raw stock strings. Returning false reports
            // the long press as not consumed.
            viewHolder.mainLayout.setOnLongClickListener(v -> {
                showProductDetails(item.getId(), item.getName(), item.getModel(), item.getCurrentDate(), item.getCurrentStock(), item.getNextDate(),
                        item.getNextStock(), item.getFutureDate(), item.getFutureStock());

                return false;
            });

            // The pager is filled only when the item has images; each page is rotated by -50
            // degrees per unit of offset, e.g. offset 0.5 gives -25 degrees.
            if (item.getImages() != null && item.getImages().size() > 0) {
                viewHolder.viewPager.setPageTransformer(false, (page, position1) -> page.setRotationY(position1 * -50f));

                // Passing true makes the tabs rebuild whenever the pager's adapter data changes.
                viewHolder.tabLayout.setupWithViewPager(viewHolder.viewPager, true);

                // The pager and tabs stay empty for items without images.
                ImagePagerAdapter adapter = new ImagePagerAdapter(context, item.getImages());

                // Set the adapter onto the view pager
                viewHolder.viewPager.setAdapter(adapter);
            }

            // Each touch on the pager is passed to the gesture detector, and the listener reports
            // it as handled by returning true.
            viewHolder.viewPager.setOnTouchListener(new View.OnTouchListener() {

                // The gesture listener overrides only onDoubleTap, and that override just defers
                // to the default.
                private final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return super.onDoubleTap(e);
                    }
                });

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            // Expanding the icons happens only for items with images.
            viewHolder.icon.setOnClickListener(v -> {
                if (item.getImages() != null && item.getImages().size() > 0)
                    animateIconsOpen(viewHolder.verticalIconLayout, viewHolder.dataLayout, viewHolder.horizontalIconLayout);
            });
        } else if (holder instanceof LoadingViewHolder) {
            // A spinner row shows only an indeterminate progress bar.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Shows the vertical icon strip with the open animation, narrows the data area from weight 3
     * to 2 and hides the horizontal strip. These are the reverse of the defaults set in
     * ItemViewHolder's constructor.
     */
    private void animateIconsOpen(LinearLayout verticalIconLayout, LinearLayout dataLayout, LinearLayout horizontalLayout) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_open);
        verticalIconLayout.setVisibility(View.VISIBLE);
        verticalIconLayout.startAnimation(animation);

        dataLayout.setWeightSum(2f);
        horizontalLayout.setVisibility(View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the two produced by getItemViewType returns null.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == itemViewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_menu_1, parent, false); //Inflating the layout

            viewHolder = new ItemViewHolder(v); //Creating ViewHolder and passing the object of type view

        } else if (viewType == loadingViewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_2, parent, false);

            viewHolder = new LoadingViewHolder(v);
        }

        return viewHolder;
    }


    /**
     * Fills and shows a bottom sheet for one product. Unlike the row, its stock values are shown
     * as raw strings, neither parsed nor clamped. It also reassigns the recyclerView field to the
     * sheet's list and starts the history request before the sheet appears.
     */
    @SuppressLint("SetTextI18n")
    public void showProductDetails(String id, String name, String model, String currentDate, String currentStock,
                                   String nextDate, String nextStock, String futureDate, String futureStock){


        View view = View.inflate(context, R.layout.details_product_popup, null);

        LinearLayout nextLayout = view.findViewById(R.id.lin_nxt);
        LinearLayout futureLayout = view.findViewById(R.id.lin_fut);
        TextView title = view.findViewById(R.id.tv_title);
        TextView modelTv = view.findViewById(R.id.tv_model);
        TextView currentDateTV = view.findViewById(R.id.tv_cur_date);
        TextView currentStockTV = view.findViewById(R.id.tv_cur_stock);
        TextView nextDateTV = view.findViewById(R.id.tv_nxt_date);
        TextView nextStockTV = view.findViewById(R.id.tv_nxt_stock);
        TextView futureDateTV = view.findViewById(R.id.tv_fut_date);
        TextView futureStockTV = view.findViewById(R.id.tv_fut_stock);
        LinearLayout linearLayout = view.findViewById(R.id.lin_data);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);


        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(mLayoutManager);

        // An empty model leaves the title as the name alone. Otherwise the model is added in
        // brackets.
        if(!model.isEmpty()){
            title.setText(name + " (" + model + ")");
        }else{
            title.setText(name);
        }
        modelTv.setText(model);
        currentDateTV.setText(formatDisplayDate(currentDate));
        currentStockTV.setText(currentStock);

        // The next-stock block is hidden when its date is null or "N/A", and the same rule holds
        // for the future block below.
        if(nextDate == null || nextDate.equalsIgnoreCase("N/A"))
            nextLayout.setVisibility(View.GONE);
        else
            nextLayout.setVisibility(View.VISIBLE);

        // The text is set even when the block is hidden. formatIsoDate returns null or "N/A"
        // unchanged, so this does not fail.
        nextDateTV.setText(formatIsoDate(nextDate));
        nextStockTV.setText(nextStock);

        if(futureDate == null || futureDate.equalsIgnoreCase("N/A"))
            futureLayout.setVisibility(View.GONE);
        else
            futureLayout.setVisibility(View.VISIBLE);

        futureDateTV.setText(formatIsoDate(futureDate));
        futureStockTV.setText(futureStock);

        // The progress dialog from loadHistory appears before the sheet is shown.
        loadHistory(id, recyclerView, linearLayout);

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.BottomSheetDialogTheme);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCancelable(true);

        bottomSheetDialog.show();
        // The dismiss listener is attached only after show.
        bottomSheetDialog.setOnDismissListener(dialog -> dismissSheet(bottomSheetDialog, dialog));
    }


    /**
     * Error callback of loadHistory. It only closes the dialog, so no history adapter is installed
     * and the user sees no error message.
     */
    private static void dismissProgress(ProgressDialog progressDialog, VolleyError error){
        progressDialog.dismiss();
    }

    /**
     * Looks up the row's views and starts its icon area collapsed: vertical strip hidden, data
     * area at weight 3, horizontal strip visible. animateIconsOpen reverses this when the icon is
     * tapped.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title, model, incButton, decButton, quantityView;
        View background;
        LinearLayout operationLayout, mainLayout, dataLayout, verticalIconLayout, horizontalIconLayout;
        ViewPager viewPager;
        TabLayout tabLayout;
        TextView currentStock, nextStock, futureStock;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.lin_main);
            operationLayout = itemView.findViewById(R.id.lin_operation);
            icon = itemView.findViewById(R.id.item_icon);
            title = itemView.findViewById(R.id.item_title);
            model = itemView.findViewById(R.id.item_model);
            incButton = itemView.findViewById(R.id.item_inc_quantity);
            decButton = itemView.findViewById(R.id.item_dec_quantity);
            quantityView = itemView.findViewById(R.id.item_dis_quantity);
            background = itemView.findViewById(R.id.view_1);
            dataLayout = itemView.findViewById(R.id.lin_data);
            verticalIconLayout = itemView.findViewById(R.id.l_icon_vertical);
            horizontalIconLayout = itemView.findViewById(R.id.l_icon_horizontal);
            viewPager = itemView.findViewById(R.id.viewPager);
            tabLayout = itemView.findViewById(R.id.tablayout);
            verticalIconLayout.setVisibility(View.GONE);
            dataLayout.setWeightSum(3f);
            horizontalIconLayout.setVisibility(View.VISIBLE);
            currentStock = itemView.findViewById(R.id.item_cur_stock);
            nextStock = itemView.findViewById(R.id.item_nxt_stock);
            futureStock = itemView.findViewById(R.id.item_fut_stock);
        }

    }

    /**
     * Holder for the spinner row created for loadingViewType.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Called from the scroll listener at most once between calls to resetLoading.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }
}
