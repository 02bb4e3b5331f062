/*
 * Binds a list of products to a RecyclerView, showing a progress row for each null entry and, for
 * real items, a row with stock figures, an add button, a thumbnail and an optional image pager. A
 * scroll listener asks a LoadMoreListener for more once the last row is visible, then makes no
 * further request until resetLoading is called. The add button's label comes from a locally saved
 * item list, and tapping Add hands the product to the OrderListener. Tapping the icon expands a
 * row, a double tap on the pager collapses it, and a long press opens a bottom sheet that fetches
 * and lists the product's order history.
 */
package app.order;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talvaza.crestfitnessapp.vendor.R;
import com.google.android.material.tabs.TabLayout;

import app.store.ImagePagerAdapter;
import app.store.ItemStore;
import order.OrderListener;

import app.productsearch.HistoryAdapter;
import app.productsearch.HistoryItem;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The two view types match getItemViewType: 0 for products and 1 for null placeholders.
     */
    private final int viewTypeItem = 0, viewTypeLoading = 1, spanCount = 1;
    private final List<Product> items;
    final Context context;
    private final OrderListener itemListener;
    private int lastVisibleItem, totalItemCount;
    private final String currentDate, unitLabel;
    /**
     * Set after a load-more request and cleared only by resetLoading, so no new request is made
     * until the caller calls it.
     */
    private boolean loading;
    /**
     * Recycler of the most recently opened details popup; each new popup replaces it.
     */
    RecyclerView detailsRecycler;
    private LoadMoreListener loadMoreListener;
    /**
     * Organisation id from the session preferences, sent with each history request; empty when
     * none is stored.
     */
    String orgId = "";

    public ProductAdapter(Context context, List<Product> items, OrderListener itemListener, RecyclerView mRecyclerView, String currentDate, String unitLabel) {
        this.items = items;
        this.context = context;
        this.itemListener = itemListener;
        this.currentDate = currentDate;
        this.unitLabel = unitLabel;
        // The RecyclerView must use a LinearLayoutManager, since the cast would fail otherwise;
        // the scroll check reads positions from it.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        // Ask for more items once the end of the list is reached
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and last visible position 19, 20 <= 19 + 1 holds, so more
                // are requested; the flag then stops repeats while scrolling goes on.
                if (!loading && totalItemCount <= lastVisibleItem + 1) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so a listener added later is not
                    // called until resetLoading.
                    loading = true;
                }
            }
        });
        orgId = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE).getString("orgId", "");
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return items == null ? 0 : items.size();
    }

    public void resetLoading() {
        loading = false;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is a placeholder drawn as a progress row.
        return items.get(position) == null ? viewTypeLoading : viewTypeItem;
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility", "UseCompatLoadingForDrawables"})
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Marks the holder as not recyclable, so RecyclerView will not reuse this view for other
        // positions.
        holder.setIsRecyclable(false);

        if (holder instanceof ProductViewHolder) {
            Product item = items.get(position);
            ProductViewHolder productViewHolder = (ProductViewHolder) holder;

            // Color and model must be non-null, since they are compared and checked directly; the
            // color match ignores case and any other value gets the third color.
            if (item.getColor().equalsIgnoreCase("green")) {
                productViewHolder.divider.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.b_color_5));
            } else if (item.getColor().equalsIgnoreCase("orange")) {
                productViewHolder.divider.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.b_color_7));
            } else {
                productViewHolder.divider.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.b_color_3));
            }

            productViewHolder.operationLayout.setWeightSum(2);
            productViewHolder.titleView.setText(item.getName());

            // Model
            if (!item.getModel().isEmpty()) {
                productViewHolder.modelView.setText(item.getModel());
            } else {
                productViewHolder.modelView.setText("N/A");
            }

            // Current stock
            int currentStockInt;
            // A null or non-numeric value throws NumberFormatException and shows as zero, and
            // negatives are raised to zero, so "-3" and "abc" both show 0 while "12" shows 12.
            try {
                currentStockInt = Integer.parseInt(item.getCurrentStock());
            } catch (NumberFormatException e) {
                currentStockInt = 0;
            }

            if (currentStockInt < 0) {
                currentStockInt = 0;
            }
            // The date is the adapter's own currentDate, not the item's, turned from dd/MM/yyyy
            // into dd-MMM-yyyy.
            productViewHolder.currentStockView.setText(formatDateDmy(currentDate) + " : " + currentStockInt);

            // Next stock
            int nextStockInt = 0;
            try {
                nextStockInt = Integer.parseInt(item.getNextStock());
            } catch (NumberFormatException e) {
                nextStockInt = 0;
            }
            if (nextStockInt < 0) {
                nextStockInt = 0;
            }


            // A null or "N/A" date (any case) shows just N/A without a quantity; any other date is
            // reformatted from yyyy-MM-dd, or shown unchanged if it does not parse.
            if (item.getNextDate()!=null && !item.getNextDate().equalsIgnoreCase("N/A")) {
                productViewHolder.nextStockView.setText(formatIsoDate(item.getNextDate()) + " : " + nextStockInt);
            }else{
                productViewHolder.nextStockView.setText("N/A");

            }


            // Future stock
            int futureStockInt = 0;
            try {
                futureStockInt = Integer.parseInt(item.getFutureStock());
            } catch (NumberFormatException e) {
                futureStockInt = 0;
            }
            if (futureStockInt < 0) {
                futureStockInt = 0;
            }


            // Same rule as the next-stock line: no date or "N/A" hides the quantity.
            if (item.getFutureDate()!=null && !item.getFutureDate().equalsIgnoreCase("N/A")) {
                productViewHolder.futureStockView.setText(formatIsoDate(item.getFutureDate()) + " : " + futureStockInt);
            }else{
                productViewHolder.futureStockView.setText("N/A");
            }


            // -1 means the product is not in the saved list; zero or more means it is.
            int addedQuantity = findAddedQuantity(item.getId());

            // Any stored quantity, even zero, shows Added with the selected background; -1 shows
            // Add.
            if (addedQuantity > 0 || addedQuantity == 0) {
                productViewHolder.operationLayout.setWeightSum(2);
                productViewHolder.decButton.setVisibility(View.GONE);
                productViewHolder.addButton.setText("Added");
                productViewHolder.operationLayout.setBackground(context.getDrawable(R.drawable.menu_select));
            } else {
                productViewHolder.operationLayout.setWeightSum(2);
                productViewHolder.decButton.setVisibility(View.GONE);
                productViewHolder.addButton.setText("Add");
                productViewHolder.operationLayout.setBackground(context.getDrawable(R.drawable.menu_add));
            }

            productViewHolder.addButton.setOnClickListener(v -> onAddClicked(productViewHolder, item, v));

            // The item's thumbnail file name is appended to a fixed server path.
            com.bumptech.glide.Glide.with(context)
                    .load("https://vendor-api.example/uploads/thumbnail/" + item.getThumbnail())
                    .into(productViewHolder.icon);

            productViewHolder.mainLayout.setOnLongClickListener(v -> onItemLongClick(item, v));

            // The pager and tab indicator are wired only for items that have images.
            if (item.getImages() != null && item.getImages().size() > 0) {
                // Each page turns about its vertical axis by -50 degrees per page of offset, so a
                // page half off to the right (0.5) shows at -25 degrees.
                productViewHolder.viewPager.setPageTransformer(false, (page, position1) -> applyRotation(page, position1));
                productViewHolder.tabLayout.setupWithViewPager(productViewHolder.viewPager, true);
                ImagePagerAdapter adapter = new ImagePagerAdapter(context, item.getImages());
                productViewHolder.viewPager.setAdapter(adapter);
            }

            // Set on every row, with or without images, so a double tap on the pager always
            // collapses the row.
            productViewHolder.viewPager.setOnTouchListener(new DetailsTouchListener(this, productViewHolder));

            productViewHolder.icon.setOnClickListener(v -> onHistoryClicked(item, productViewHolder, v));
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    // Stored quantity of the product in the saved item list, or -1 when it is not there
    private int findAddedQuantity(String productId) {
        // Starts empty, so with no saved data the loop is skipped and -1 is returned.
        List<Product> storedItems = new ArrayList<>();
        ItemStore itemStore = new ItemStore();
        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        // Loads the saved list only when the preferences file exists and its "item" entry is
        // non-empty.
        if (file.exists()) {
            if (!context.getSharedPreferences("Item", Context.MODE_PRIVATE).getString("item", "").equals("")) {
                storedItems = itemStore.loadItems(context);
            }
        }

        int storedQuantity = -1;
        // Every entry is checked and a later match overwrites an earlier one; a match whose stock
        // is not a whole number leaves the previous value. Stored ids must be non-null.
        for (int i = 0; i < storedItems.size(); i++) {
            Product storedItem = storedItems.get(i);
            if (storedItem.getId().equals(productId)) {
                try {
                    storedQuantity = Integer.parseInt(storedItem.getStock());
                } catch (NumberFormatException ignored) {}
            }
        }
        return storedQuantity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeItem) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_menu_4, parent, false);
            return new ProductViewHolder(itemView);
        } else if (viewType == viewTypeLoading) {
            View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_2, parent, false);
            return new LoadingViewHolder(loadingView);
        }
        return null;
    }

    /**
     * Called by the scroll listener when the end of the list is reached; the caller must then call
     * resetLoading to allow the next call.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        LinearLayout operationLayout, mainLayout;
        ImageView icon;
        TextView titleView, modelView, incButton, decButton, addButton;
        View divider;
        LinearLayout iconVerticalLayout, iconHorizontalLayout, dataLayout;
        ViewPager viewPager;
        TabLayout tabLayout;
        TextView nextStockView, futureStockView, currentStockView;

        public ProductViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.lin_main);
            operationLayout = itemView.findViewById(R.id.lin_operation);
            icon = itemView.findViewById(R.id.item_icon);
            titleView = itemView.findViewById(R.id.item_title);
            modelView = itemView.findViewById(R.id.item_model);
            incButton = itemView.findViewById(R.id.item_inc_quantity);
            decButton = itemView.findViewById(R.id.item_dec_quantity);
            addButton = itemView.findViewById(R.id.item_dis_quantity);
            divider = itemView.findViewById(R.id.view_1);
            dataLayout = itemView.findViewById(R.id.lin_data);
            iconVerticalLayout = itemView.findViewById(R.id.l_icon_vertical);
            iconHorizontalLayout = itemView.findViewById(R.id.l_icon_horizontal);
            viewPager = itemView.findViewById(R.id.viewPager);
            tabLayout = itemView.findViewById(R.id.tablayout);

            // By default collapse
            iconVerticalLayout.setVisibility(View.GONE);
            // Weight sum 3 is the collapsed layout; expandDetails switches it to 2 and
            // collapseDetails back to 3.
            dataLayout.setWeightSum(3);
            iconHorizontalLayout.setVisibility(View.VISIBLE);
            nextStockView = itemView.findViewById(R.id.item_nxt_stock);
            currentStockView = itemView.findViewById(R.id.item_cur_stock);
            futureStockView = itemView.findViewById(R.id.item_fut_stock);
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Parses dd/MM/yyyy and writes dd-MMM-yyyy with the month abbreviated in the device's default
     * locale; the input must be non-null, since only ParseException is caught.
     */
    public static String formatDateDmy(String inputDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
        Date date = null;
        try {
            date = inputFormat.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date != null ? outputFormat.format(date) : inputDate; // if parse fails, return original
    }

    /**
     * Parses yyyy-MM-dd into dd-MMM-yyyy; unlike formatDateDmy it also catches the exception a
     * null input raises, so null comes back as null.
     */
    public static String formatIsoDate(String inputDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
        Date date = null;
        try {
            date = inputFormat.parse(inputDate);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        return date != null ? outputFormat.format(date) : inputDate;
    }
    /**
     * Only a label reading Add (any case, surrounding spaces ignored) passes the item to the
     * listener, so tapping a row labelled Added does nothing. Current and next stock must be
     * non-null for the check below.
     */
    private void onAddClicked(ProductViewHolder holder, Product item, View v) {
        String btnText = holder.addButton.getText().toString().trim();
        boolean shouldAdd;

        // Check if current and next stock are 0
        if (item.getCurrentStock().equals("0") && item.getNextStock().equals("0")) {
            shouldAdd = btnText.equalsIgnoreCase("Add");
        } else {
            shouldAdd = btnText.equalsIgnoreCase("Add");
        }

        if (shouldAdd) {
            itemListener.updateProduct(item);
        }
    }

    /**
     * Opens the details popup with the item's fields; returning false reports the long click as
     * not consumed.
     */
    private boolean onItemLongClick(Product item, View v) {
        showDetailsPopup(item.getId(), item.getName(), item.getModel(), item.getCurrentDate(), item.getCurrentStock(), item.getNextDate(), item.getNextStock(), item.getFutureDate(), item.getFutureStock());
        return false;
    }

    private static void applyRotation(View page, float position) {
        page.setRotationY(position * -50f);
    }

    private void onHistoryClicked(Product item, ProductViewHolder holder, View v) {
        // Rows without images never expand.
        if (item.getImages() != null && item.getImages().size() > 0) {
            expandDetails(holder.iconVerticalLayout, holder.dataLayout, holder.iconHorizontalLayout);
        }
    }

    /**
     * Shows the vertical icon area with the open animation, narrows the data weight sum to 2 and
     * hides the horizontal icon area; collapseDetails undoes each step.
     */
    private void expandDetails(LinearLayout iconVerticalLayout, LinearLayout dataLayout, LinearLayout iconHorizontalLayout) {
        Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.item_animation_open);
        iconVerticalLayout.setVisibility(View.VISIBLE);
        iconVerticalLayout.startAnimation(slideUp);
        dataLayout.setWeightSum(2);
        iconHorizontalLayout.setVisibility(View.GONE);
    }

    @SuppressLint("SetTextI18n")
    public void showDetailsPopup(String productId, String name, String model, String currentDate, String currentStock, String nextDate, String nextStock, String futureDate, String futureStock) {
        // Inflated without a parent, since the bottom sheet takes it as its content later.
        final View viewBtm = View.inflate(context, R.layout.details_product_popup, null);


        LinearLayout lin_nxt = viewBtm.findViewById(R.id.lin_nxt);
        LinearLayout lin_fut = viewBtm.findViewById(R.id.lin_fut);
        TextView tv_title = viewBtm.findViewById(R.id.tv_title);
        TextView tv_model = viewBtm.findViewById(R.id.tv_model);
        TextView tv_cur_date = viewBtm.findViewById(R.id.tv_cur_date);

        TextView tv_cur_stock = viewBtm.findViewById(R.id.tv_cur_stock);
        TextView tv_nxt_date = viewBtm.findViewById(R.id.tv_nxt_date);
        TextView tv_nxt_stock = viewBtm.findViewById(R.id.tv_nxt_stock);
        TextView tv_fut_date = viewBtm.findViewById(R.id.tv_fut_date);
        TextView tv_fut_stock = viewBtm.findViewById(R.id.tv_fut_stock);
        final LinearLayout dataLayout = viewBtm.findViewById(R.id.lin_data);

        // Stored in the field, replacing any earlier popup's recycler.
        detailsRecycler = viewBtm.findViewById(R.id.recycler_view);
        detailsRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        detailsRecycler.setLayoutManager(layoutManager);

        // The title reads "name (model)" when a model is given, else just the name; model must be
        // non-null.
        if (!model.isEmpty()) {
            tv_title.setText(name + " (" + model + ")");
        } else {
            tv_title.setText(name);
        }
        tv_model.setText(model);
        // The popup uses the item's own current date, unlike the row, which uses the adapter's
        // date.
        tv_cur_date.setText(formatDateDmy(currentDate));
        tv_cur_stock.setText(currentStock);

        if (nextDate!=null &&!nextDate.equalsIgnoreCase("N/A")) {
           lin_nxt.setVisibility(View.VISIBLE);
        }else{
           lin_nxt.setVisibility(View.GONE);

        }

        // The date is formatted even when its row is hidden; a null date passes through
        // formatIsoDate unchanged.
        tv_nxt_date.setText(formatIsoDate(nextDate));
        tv_nxt_stock.setText(nextStock);


        if (futureDate!=null && !futureDate.equalsIgnoreCase("N/A")) {
            lin_fut.setVisibility(View.VISIBLE);
        }else{
            lin_fut.setVisibility(View.GONE);

        }

        tv_fut_date.setText(formatIsoDate(futureDate));
        tv_fut_stock.setText(futureStock);



        // The history request starts before the dialog is shown; its results fill the popup's
        // recycler and data layout when they arrive.
        loadHistory(productId, detailsRecycler, dataLayout);

        final com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(context, R.style.BottomSheetDialogTheme);

        dialog.setContentView(viewBtm);
        dialog.setCancelable(true);
        dialog.show();
        dialog.setOnDismissListener(dialog12 -> dismissDialog(dialog, dialog12));

    }

    private void loadHistory(String productId, RecyclerView recyclerView, LinearLayout dataLayout) {
        // The progress dialog stays up until the request succeeds or fails, and both callbacks
        // close it.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        List<HistoryItem> historyItems = new ArrayList<>();

        // The queue is stopped once the request has answered, so its threads end with it.
        RequestQueue queue = Volley.newRequestQueue(context);
        // The product id and orgId are added to the query string exactly as given.
        Request<JSONArray> jsonArrayRequest = new JsonArrayRequest(
                "https://vendor-api.example/api_v2/product_bs_history.php?pid=" + productId + "&org_id=" + orgId,
                response -> { queue.stop(); onHistoryLoaded(historyItems, progressDialog, recyclerView, dataLayout, response); },
                error -> { queue.stop(); dismissProgress(progressDialog, error); }
        );

        // Set retry policy
        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
            // Each attempt waits up to 50000 ms, and retry rethrows the error at once, so a
            // timeout or failure goes straight to the error callback with no second attempt.
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError e) throws VolleyError { throw e;
            }
        });

        queue.add(jsonArrayRequest);
    }


    /**
     * Each array element becomes one history entry; an element missing any of the keys read throws
     * JSONException and is skipped on its own, so the others still show.
     */
    private void onHistoryLoaded(List<HistoryItem> historyItems, ProgressDialog progressDialog, RecyclerView recyclerView, LinearLayout dataLayout, JSONArray response) {
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject historyJSON = response.getJSONObject(i);
                HistoryItem historyItem = new HistoryItem();

                historyItem.setQty(historyJSON.getString("qty"));
                historyItem.setDate(historyJSON.getString("date"));
                historyItem.setClientName(historyJSON.getString("client_name"));
                historyItem.setOrderBy(historyJSON.getString("orderby"));

                String piID;
                // With a non-empty suffix the PI number is pi_id, a dash and the suffix, so pi_id
                // 120 with suffix B gives 120-B; otherwise it is pi_id alone.
                if (historyJSON.getString("pi_suffix") != null && !historyJSON.getString("pi_suffix").isEmpty()) {
                    piID = historyJSON.getString("pi_id") + "-" + historyJSON.getString("pi_suffix");
                } else {
                    piID = historyJSON.getString("pi_id");
                }

                historyItem.setPiNumber(piID);
                historyItem.setType(historyJSON.getString("type"));

                historyItems.add(historyItem);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        progressDialog.dismiss();
        // Sorted by HistoryItem's natural ordering before display.
        Collections.sort(historyItems);

        HistoryAdapter historyAdapter = new HistoryAdapter(context, recyclerView, historyItems);
        recyclerView.setAdapter(historyAdapter);

        // INVISIBLE rather than GONE, so an empty history still keeps the data area's space in the
        // layout.
        if (historyItems.size() > 0) {
            dataLayout.setVisibility(View.VISIBLE);
        } else {
            dataLayout.setVisibility(View.INVISIBLE);
        }

        progressDialog.dismiss();
    }


    /**
     * On failure the error itself is not used; only the progress dialog closes.
     */
    private static void dismissProgress(ProgressDialog progressDialog, VolleyError error) {
        progressDialog.dismiss();
    }

    /**
     * Package-private so the double-tap listener can restore the collapsed layout the view holder
     * starts with.
     */
    final void collapseDetails(LinearLayout iconVerticalLayout, LinearLayout dataLayout, LinearLayout iconHorizontalLayout) {
        iconVerticalLayout.setVisibility(View.GONE);
        dataLayout.setWeightSum(3);
        iconHorizontalLayout.setVisibility(View.VISIBLE);
    }

    private static void dismissDialog(com.google.android.material.bottomsheet.BottomSheetDialog dialog, DialogInterface dialog12) {
        dialog.dismiss();
    }
}
