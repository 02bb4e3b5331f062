/*
 * Shows a list of products as editable order rows, each with stock for a current, next and future
 * date, a quantity counter and a price field, and writes every quantity or price change back into
 * an ItemStore entry. Each change builds a fresh Product from the row's item plus the new quantity
 * and price, finds the stored entry with findItemPosition (which checks the id at the row's own
 * index), updates it and then calls changeListener.onItemsChanged. A long press on a row opens a
 * bottom sheet that loads the product's history from a web API through Volley. The mode string
 * decides whether quantities are capped at current stock, and the quantity and price fields are
 * scratch state shared by every row's listeners.
 */
package app.productsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.talvaza.crestfitnessapp.vendor.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.order.Product;

import app.store.ImagePagerAdapter;
import app.store.ItemStore;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows map one to one onto stored entries by index: every store lookup uses the row's adapter
 * position, so the store's order must match items.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ItemViewHolder> {

    public List<Product> items;
    public Context context;
    public ProductChangeListener changeListener;
    public StockUpdater stockUpdater;
    /**
     * Scratch values shared by every row's listeners; each listener assigns them before use, so a
     * value only holds within the one callback that set it.
     */
    String quantity = "", price = "";
    public ItemStore itemStore;
    /**
     * "0" lets quantities grow without limit; "1" caps increments at the item's current stock and
     * blocks increments when current stock is "0" but next stock is not. For any other value the
     * increment listeners do nothing, while decrement still works.
     */
    public String mode;
    public Activity activity;

    /**
     * "1" selects the item_product_menu_3 row layout; null (left by the five-argument constructor)
     * or any other value selects item_product_menu_2.
     */
    public String viewMode;
    /**
     * List inside the most recent details sheet; each showProductDetails call replaces it.
     */
    RecyclerView recyclerView;
    /**
     * Filled by the mode "1" increment listeners. Only stockCount is read, as the long-press cap,
     * and a failed parse leaves the value from an earlier call in place.
     */
    int stockCount =0, pendingCount = 0,otherCount = 0;
    /**
     * Last trimmed text of the quantity and price fields, set by the text watchers.
     */
    String priceText ="", qtyText ="";
    /**
     * Zero-padded parts of the date built in onDatePicked.
     */
    String day = "", month = "", year = "";
    /**
     * Organisation id read once from the "teraSession" preferences, empty when absent; sent with
     * every history request.
     */
    String orgId ="";



    /**
     * context must be an Activity, because the cast below throws ClassCastException otherwise;
     * viewMode stays null here.
     */
    public ProductAdapter(Context context, List<Product> items, ProductChangeListener itemChangeListener, StockUpdater stockUpdater, String mode) {
        this.context = context;
        this.items = items;
        this.changeListener = itemChangeListener;
        this.stockUpdater = stockUpdater;
        this.mode = mode;
        itemStore = new ItemStore();
        activity = (Activity) context;
        // orgId is read once here, so a later change to the stored value is not seen by this
        // adapter.
        SharedPreferences sharedPref = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        orgId = sharedPref.getString("orgId", "");

    }

    /**
     * Same as the first constructor, plus the row layout choice in vMode.
     */
    public ProductAdapter(Context context, List<Product> items, ProductChangeListener itemChangeListener, StockUpdater stockUpdater, String mode, String vMode) {
        this.context = context;
        this.items = items;
        this.changeListener = itemChangeListener;
        this.stockUpdater = stockUpdater;
        this.mode = mode;
        this.viewMode = vMode;
        itemStore = new ItemStore();
        activity = (Activity) context;
        SharedPreferences sharedPref = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        orgId = sharedPref.getString("orgId", "");

    }



    /**
     * Parses the amount as a double and formats it with grouping and no fraction digits, so
     * "1500.6" becomes "1,501". Text that is not a number comes back unchanged, while null is
     * passed to Double.valueOf and its NullPointerException is not caught.
     */
    private static String formatIndianAmount(String amount) {
        String output = amount;
        try {
            DecimalFormat formatter = new DecimalFormat("#,##,###");
            output = formatter.format(Double.valueOf(amount));
        } catch (NumberFormatException nfe) {
            //nothing to do
        }
        return output;
    }

    /**
     * Shows the original stock and its date in a full-width popup below layout, tinted by color:
     * "green" and "orange" pick their own colors and any other value the third. originalDate is
     * one dd/MM/yyyy date or two joined by "|", each shown as "dd MMM yyyy".
     */
    @SuppressLint({"SetTextI18n", "RtlHardcoded"})
    private void showInfoPopup(RelativeLayout layout, String originalStock, String originalDate, String color) {
        final PopupWindow popup = new PopupWindow(context);

        final View layout1 = View.inflate(context, R.layout.additional_popup, null);

        popup.setContentView(layout1);
        popup.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        popup.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);

        // Screen bounds of the row, read now, while the popup is placed from them 100 ms later.
        Rect anchor = getViewRect(layout);
        popup.setAnimationStyle(R.style.Animation);

        // The delay runs on the Handler of the calling thread, so the texts and color set below
        // are in place before the popup is shown.
        new Handler().postDelayed(() -> showPopupOnUiThread(popup, layout1, anchor), 100);


        TextView qtyTV = layout1.findViewById(R.id.tv_qty);
        TextView dateTV = layout1.findViewById(R.id.tv_date);
        qtyTV.setText(originalStock);

        String nxtDate = "";
        // With "|" the text is split in two and both halves are trimmed, formatted and joined
        // again with " | ".
        if (originalDate.contains("|")) {
            String[] dtS = originalDate.split("\\|");
            String cd = dtS[0].trim();
            String nd = dtS[1].trim();
            nxtDate = formatDisplayDate(cd) + " | " + formatDisplayDate(nd);

        } else {
            nxtDate = formatDisplayDate(originalDate);
        }
        dateTV.setText(nxtDate);

        LinearLayout linearLayout = layout1.findViewById(R.id.lin_data);

        if (color.equalsIgnoreCase("green")) {
            linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.b_color_5));
        } else if (color.equalsIgnoreCase("orange")) {
            linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.b_color_7));
        } else {
            linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.b_color_3));
        }

        popup.setOnDismissListener(popup::dismiss);
    }

    /**
     * Opens a date picker on dateString, which must parse as dd/MM/yyyy. The same date is also the
     * minimum, so only that day or a later one can be chosen; the choice goes to onDatePicked with
     * the row's item, price, quantity and position.
     */
    @SuppressLint("SimpleDateFormat")
    private void showDatePicker(String dateString, Product item, String price, String qty, String position) {
        java.text.DateFormat format = new SimpleDateFormat("dd/MM/yyyy");

        Date date = null;
        try {
            date = format.parse(dateString);
        } catch (ParseException d) {
            d.printStackTrace();
        }

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(date);
        int mYear = mCalendar.get(Calendar.YEAR);
        int mMonth = mCalendar.get(Calendar.MONTH);
        int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        // Create new date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_DARK,
                (view, year, month, dayOfMonth) -> onDatePicked(item, price, qty, position, view, year, month, dayOfMonth), mYear, mMonth, mDay);

        // The minimum comes from the calendar set to the parsed date, so days before it are
        // disabled.
        datePickerDialog.getDatePicker().setMinDate(mCalendar.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Turns a dd/MM/yyyy date into "dd MMM yyyy". Text that does not parse is returned as given,
     * after a printed stack trace.
     */
    private static String formatDisplayDate(String inputDate) {

        java.text.DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        java.text.DateFormat outFormat = new SimpleDateFormat("dd MMM yyyy");

        Date d1 = null;
        try {
            d1 = format.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String formatted = inputDate;

        if (d1 != null) {
            formatted = outFormat.format(d1);
        }

        return formatted;
    }

    /**
     * Turns an API date in yyyy-MM-dd form into dd/MM/yyyy, the form showDatePicker expects; text
     * that does not parse is returned as given.
     */
    private static String toSlashDate(String inputDate) {

        java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        java.text.DateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy");

        Date d1 = null;
        try {
            d1 = format.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String formatted = inputDate;

        if (d1 != null) {
            formatted = outFormat.format(d1);
        }

        return formatted;
    }


    /**
     * Reloads the stored items on every call and returns position as an int only when the stored
     * entry at that index has the given id. Otherwise it returns -1, as it does when nothing is
     * stored. With stored ids a, b, c and position "2", id "c" gives 2 and id "b" gives -1.
     */
    private int findItemPosition(String id, String position) {

        List<Product> tempItems = new ArrayList<>();
        // A local store shadows the field, so the lookup always reads fresh data.
        ItemStore itemStore = new ItemStore();

        File file = new File("/data/data/com.talvaza.crestfitnessapp.vendor/shared_prefs/Item.xml");

        // The store is read only when that preferences file exists and its "item" string is not
        // empty; otherwise tempItems stays empty and -1 follows.
        if (file.exists() && !context.getSharedPreferences("Item", Context.MODE_PRIVATE).getString("item", "").isEmpty()) {

            tempItems = itemStore.loadItems(context);

        }
        int itemPosition = -1;
        for (int i = 0; i < tempItems.size(); i++) {
            Product item = tempItems.get(i);
            // Matching both the id and the index keeps a second entry with the same id at another
            // position from being picked.
            if (item.getId().equals(id) && String.valueOf(i).equals(position)) {
                itemPosition = i;
            }
        }
        return itemPosition;
    }

    /**
     * Turns a dd/MM/yyyy date into "dd-MMM-yyyy"; used for current-stock dates. Text that does not
     * parse is returned as given.
     */
    public static String formatDashDate(String inputDate) {

        java.text.DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        java.text.DateFormat outFormat = new SimpleDateFormat("dd-MMM-yyyy");

        Date d1 = null;
        try {
            d1 = format.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String formatted = inputDate;

        if (d1 != null) {
            formatted = outFormat.format(d1);
        }

        return formatted;
    }

    /**
     * Turns an API date in yyyy-MM-dd form into "dd-MMM-yyyy"; used for next and future dates. A
     * NullPointerException is also caught, so null comes back as null and "N/A" comes back
     * unchanged.
     */
    public static String formatApiDate(String inputDate) {

        java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        java.text.DateFormat outFormat = new SimpleDateFormat("dd-MMM-yyyy");

        Date d1 = null;
        try {
            d1 = format.parse(inputDate);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }

        String formatted = inputDate;

        if (d1 != null) {
            formatted = outFormat.format(d1);
        }

        return formatted;
    }

    /**
     * Fetches the product's history and fills recView with it, sorted by HistoryItem's own
     * ordering. linLay is shown only when at least one row came back. The progress dialog is
     * closed, and the request's own queue stopped, on both success and error.
     */
    private void loadProductHistory(String cmpId, RecyclerView recView, LinearLayout linLay) {

        // Shown before the request and dismissed in both the success and the error callback.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();


        List<HistoryItem> historyList = new ArrayList<>();


        String url = "https://shop.example/api_v2/product_bs_history.php?pid=" + cmpId + "&org_id=" + orgId;
        // A new queue is made for each call and stopped from inside that request's callbacks once
        // its single response has arrived.
        RequestQueue queue = Volley.newRequestQueue(context);
        Request<JSONArray> jsonArrayRequest = new JsonArrayRequest(url,
                response -> {
                    queue.stop();
                    for (int k = 0; k < response.length(); k++) {

                        // A row missing any key throws JSONException and is skipped; the rows
                        // after it are still read.
                        try {
                            JSONObject json = response.getJSONObject(k);

                            HistoryItem item = new HistoryItem();
                            item.setQty(json.getString("qty"));
                            item.setDate(json.getString("date"));
                            item.setClientName(json.getString("client_name"));
                            item.setOrderBy(json.getString("orderby"));

                            // The document number is pi_id alone when pi_suffix is empty, else
                            // both joined by a dash, so "120" and "B" give "120-B".
                            String suffix = json.getString("pi_suffix");
                            String piId = json.getString("pi_id");
                            String pi;
                            if (suffix.isEmpty()) {
                                pi = json.getString("pi_id");
                            } else {
                                pi = piId + "-" + json.getString("pi_suffix");
                            }
                            item.setPiNumber(pi);


                            item.setType(json.getString("type"));


                            historyList.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    progressDialog.dismiss();

                    // Needs HistoryItem to be Comparable; the list is shown in that order.
                    Collections.sort(historyList);

                    HistoryAdapter adapter = new HistoryAdapter(context, recView, historyList);
                    recView.setAdapter(adapter);

                    // INVISIBLE hides the history block but keeps its space in the sheet.
                    if (historyList.size() > 0) {
                        linLay.setVisibility(View.VISIBLE);
                    } else {
                        linLay.setVisibility(View.INVISIBLE);
                    }

                    progressDialog.dismiss();
                },
                error -> { queue.stop(); progressDialog.dismiss(); });

        // Each attempt may wait 50 seconds. retry rethrows the error it is given, so a failed
        // attempt is not repeated and goes straight to the error listener.
        RetryPolicy retryPolicy = new RetryPolicy() {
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
        };
        jsonArrayRequest.setRetryPolicy(retryPolicy);
        queue.add(jsonArrayRequest);
    }

    /**
     * Does nothing once the activity is finishing. Otherwise the popup is placed at the top right
     * of the window, 10 px below the bottom edge of the anchor rectangle.
     */
    private void showPopupAtRect(PopupWindow popup, View layout, Rect rect) {
        if (!activity.isFinishing()) {

            popup.showAtLocation(layout, Gravity.TOP | Gravity.RIGHT, 0, rect.bottom + 10);
        }
    }

    /**
     * Runs from the delayed Handler callback and posts the actual showing onto the UI thread.
     */
    private void showPopupOnUiThread(final PopupWindow popup, final View layout, final Rect rect) {
        activity.runOnUiThread(() -> showPopupAtRect(popup, layout, rect));
    }


    /**
     * The picker's month is zero-based, so it is raised by one first. Day and month are padded to
     * two digits, so day 5 of month index 2 gives "05/03/" followed by the year. The chosen date
     * goes into the Product slot that the other listeners fill with getCurrentDate(). The entry is
     * stored and stockUpdater told only when findItemPosition finds the row's id at its position.
     */
    private void onDatePicked(Product item, String price, String qty, String position, DatePicker view, int year1, int month1, int dayOfMonth) {
        month1++;

        if (dayOfMonth < 10) {
            day = "0" + dayOfMonth;
        } else {
            day = "" + dayOfMonth;
        }
        if (month1 < 10) {
            month = "0" + month1;
        } else {
            month = "" + month1;
        }
        year = "" + year1;
        String date = day + "/" + month + "/" + year;

        item = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(),
                price, qty, item.getColor(), item.getNextStock(), item.getNextDate(), date, item.getFutureStock(),
                item.getFutureDate(), item.getStockNote(), item.getStockDate(), item.getQuantityLabel(),item.getStockTitle(),
                item.getImages());

        if (findItemPosition(item.getId(), position) != -1) {

            // findItemPosition is called a second time here, so the store is read twice before the
            // update.
            itemStore.updateItem(context, item, findItemPosition(item.getId(), position));
            stockUpdater.update(item.getId(), position, date);
        }

    }

    /**
     * Closes the sheet; the dialog passed by the listener is not used.
     */
    private static void dismissSheet(BottomSheetDialog sheet, DialogInterface dialog) {
        sheet.dismiss();
    }

    /**
     * Fills and shows a bottom sheet with the product's current, next and future stock and its
     * history. cd is a dd/MM/yyyy date, while nd and fd are API dates in yyyy-MM-dd form; the next
     * and future rows are hidden when their date is null or "N/A". The history request starts
     * before the sheet is shown and fills the list when its response arrives.
     */
    @SuppressLint("SetTextI18n")
    public void showProductDetails(String cmpId, String title, String model, String cd, String cst, String nd, String nst, String fd, String fst) {

        final View layout = View.inflate(context, R.layout.details_product_popup, null);
        LinearLayout linNxt = layout.findViewById(R.id.lin_nxt);
        LinearLayout linFut = layout.findViewById(R.id.lin_fut);
        TextView titleTV = layout.findViewById(R.id.tv_title);
        TextView modelTV = layout.findViewById(R.id.tv_model);
        TextView curStockDate = layout.findViewById(R.id.tv_cur_date);
        TextView curStock = layout.findViewById(R.id.tv_cur_stock);
        TextView nxtDate = layout.findViewById(R.id.tv_nxt_date);
        TextView nxtStock = layout.findViewById(R.id.tv_nxt_stock);
        TextView futDate = layout.findViewById(R.id.tv_fut_date);
        TextView futStock = layout.findViewById(R.id.tv_fut_stock);
        LinearLayout linearLayout = layout.findViewById(R.id.lin_data);

        recyclerView = layout.findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);


        String ttl = "";

        // The title reads "Name (Model)", or just the name when the model is empty.
        if (!model.isEmpty()) {
            ttl = title + " (" + model + ")";
        } else {
            ttl = title;
        }

        titleTV.setText(ttl);
        modelTV.setText(model);
        curStockDate.setText(formatDashDate(cd));
        curStock.setText(cst);
        if (nd != null && !nd.equalsIgnoreCase("N/A")) {
            linNxt.setVisibility(View.VISIBLE);
        } else {
            linNxt.setVisibility(View.GONE);
        }
        // Hidden rows are still filled; formatApiDate handles null and "N/A" by returning them
        // unchanged.
        nxtDate.setText(formatApiDate(nd));
        nxtStock.setText(nst);

        if (fd != null && !fd.equalsIgnoreCase("N/A")) {
            linFut.setVisibility(View.VISIBLE);
        } else {
            linFut.setVisibility(View.GONE);
        }
        futDate.setText(formatApiDate(fd));
        futStock.setText(fst);

        // The progress dialog from this call appears before the sheet opens.
        loadProductHistory(cmpId, recyclerView, linearLayout);


        final BottomSheetDialog sheet = new BottomSheetDialog(context, R.style.BottomSheetDialogTheme);
        sheet.setContentView(layout);
        sheet.setCancelable(true);
        sheet.show();
        sheet.setOnDismissListener(dialog -> dismissSheet(sheet, dialog));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final Product item = items.get(position);
        // A recycled row first drops the watchers of the line it showed before, so setting its
        // fields below writes nothing to that line's stored entry.
        holder.qtyEdit.removeTextChangedListener(holder.qtyWatcher);
        holder.priceEdit.removeTextChangedListener(holder.priceWatcher);
        holder.amountView.removeTextChangedListener(holder.amountWatcher);

        // Default for the number-shown state; the stock branch below sets it again.
        holder.operationLayout.setWeightSum(2);



        // With both values present the title is the trimmed "Name (Model)". Otherwise the raw
        // values are concatenated, so a null shows as "null".
        if (item.getName() != null && !item.getName().isEmpty() && item.getModel() != null && !item.getModel().isEmpty()) {

            holder.titleView.setText(item.getName().trim() + " (" + item.getModel().trim() +")");
        } else {
            holder.titleView.setText(item.getName() +" (" + item.getModel() + ")");
        }

        if (item.getModel() != null && !item.getModel().isEmpty()) {
            holder.modelView.setText(item.getModel() + "");
        } else {
            holder.modelView.setText("N/A");
        }

        // Stock text that is not a number, or is negative, shows as 0, so "-3" and "abc" both show
        // 0.
        int cst = 0;
        try {
            cst = Integer.parseInt(item.getCurrentStock());

        } catch (NumberFormatException nfe) {
            //nothing to do
        }

        if (cst < 0) {
            cst = 0;
        }
        // Shows "dd-MMM-yyyy : n" when a current date is present, and "N/A" for a null or empty
        // date.
        if (item.getCurrentDate() != null && !item.getCurrentDate().isEmpty()) {
            holder.curStockView.setText(formatDashDate(item.getCurrentDate()) + " : " + cst);

        } else {
            holder.curStockView.setText("N/A");

        }


        int nxtSt = 0;
        try {
            nxtSt = Integer.parseInt(item.getNextStock());

        } catch (NumberFormatException nfe) {
            //nothing to do
        }
        if (nxtSt < 0) {
            nxtSt = 0;
        }

        // With a next date the row shows the API date and count and its button, and the layout's
        // weight sum is 10. Without one it shows "N/A", hides the button and drops the weight sum
        // to 9.
        if (item.getNextDate() != null && !item.getNextDate().equalsIgnoreCase("N/A")) {

            holder.nextStockView.setText(formatApiDate(item.getNextDate()) + " : " + nxtSt);
            holder.nextStockLayout.setWeightSum(10f);
            holder.nextStockButton.setVisibility(View.VISIBLE);
        } else {
            holder.nextStockView.setText("N/A");
            holder.nextStockLayout.setWeightSum(9f);
            holder.nextStockButton.setVisibility(View.GONE);
        }

        int futStock = 0;
        try {
            futStock = Integer.parseInt(item.getFutureStock());

        } catch (NumberFormatException nfe) {
            //nothing to do
        }

        if (futStock < 0) {
            futStock = 0;
        }
        // Same rules as the next-stock row, applied to the future date and count.
        if (item.getFutureDate() != null && !item.getFutureDate().equalsIgnoreCase("N/A")) {
            holder.futureStockView.setText(formatApiDate(item.getFutureDate()) + " : " + futStock);
            holder.futureStockLayout.setWeightSum(10f);
            holder.futureStockButton.setVisibility(View.VISIBLE);
        } else {
            holder.futureStockView.setText("N/A");
            holder.futureStockLayout.setWeightSum(9f);
            holder.futureStockButton.setVisibility(View.GONE);
        }

        // getStock() is the chosen quantity, not stock on hand; text that is not a number counts
        // as 0.
        int stock = 0;
        try {
            stock = Integer.parseInt(item.getStock());

        } catch (NumberFormatException nfe) {
            //nothing to do
        }
        // The condition holds only for a negative quantity, which resets the row to the "Add"
        // state. Zero and unparseable quantities take the else branch and show "0" with the
        // decrement button visible.
        if (stock <= 0 && stock != 0) {

            holder.operationLayout.setWeightSum(2);
            holder.decrementButton.setVisibility(View.GONE);
            holder.addButton.setText("Add");
            holder.qtyEdit.setText("");
            holder.amountView.setText("");
            // String concatenation turns a null price into the text "null".
            holder.priceEdit.setText(item.getSellingPrice() + "");
            holder.priceLayout.setVisibility(View.GONE);
        } else {
            holder.operationLayout.setWeightSum(3);
            holder.decrementButton.setVisibility(View.VISIBLE);

            holder.addButton.setText(stock + "");
            holder.qtyEdit.setText(stock + "");

            // A price is shown only when it is not null, "null", "0" or "0.0". It is shown with
            // grouping, so the field can hold commas, which every reader later strips with
            // [^.0-9].
            if (item.getSellingPrice() != null && !item.getSellingPrice().equalsIgnoreCase("null") &&
                    !item.getSellingPrice().equalsIgnoreCase("0") && !item.getSellingPrice().equalsIgnoreCase("0.0")) {
                holder.priceEdit.setText(formatIndianAmount(item.getSellingPrice()) + "");
                holder.priceEdit.setSelection(holder.priceEdit.getText().length());
            } else {
                holder.priceEdit.setText("");
            }

            // Line total is price times quantity, so "250" and 4 give 1000.0, shown as "1,000". A
            // null or non-numeric price leaves the amount text as it is.
            try {
                double total = Double.parseDouble(item.getSellingPrice()) * stock;

                holder.amountView.setText(formatIndianAmount(total + ""));
            } catch (NumberFormatException | NullPointerException nfe) {
                //nothing to do
            }

            holder.priceLayout.setVisibility(View.VISIBLE);
        }

        // A long press adds 5 to the quantity. Returning true consumes the press, so the
        // short-click increment does not fire as well.
        holder.incrementButton.setOnLongClickListener(view -> {
            if(mode.equals("0")){
                quantity = holder.addButton.getText().toString().trim();
                // Only digits and dots are kept, so "1,250.50" becomes "1250.50".
                price = holder.priceEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
                if (!quantity.equalsIgnoreCase("Add")) {
                    if (!quantity.equalsIgnoreCase("Add")) {

                        holder.priceLayout.setVisibility(View.VISIBLE);
                        holder.operationLayout.setWeightSum(3);
                        holder.decrementButton.setVisibility(View.VISIBLE);

                        // From here on the shown text must be a whole number, because the parse is
                        // not guarded.
                        int qty = Integer.parseInt(quantity);

                        qty = qty + 5;

                        holder.addButton.setText(qty + "");
                        holder.qtyEdit.setText(qty + "");

                        Product row = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(),
                                price, qty + "", item.getColor(), item.getNextStock(), item.getNextDate(), item.getCurrentDate(), item.getFutureStock(), item.getFutureDate(), item.getStockNote(), item.getStockDate(),
                                item.getQuantityLabel(),item.getStockTitle(), item.getImages());

                        if (findItemPosition(item.getId(), position + "") != -1) {

                            itemStore.updateItem(context, row, findItemPosition(item.getId(), position + ""));

                        } else {

                            // With no matching stored entry the new number stays on screen only,
                            // and no change is reported.
                            return true;

                        }
                        changeListener.onItemsChanged();
                    } else {

                        if (quantity.equalsIgnoreCase("Add")) {

                            return true;

                        }

                    }
                } else {
                    // From the "Add" state the quantity starts at 5 and a new entry is appended
                    // with addItem instead of being looked up.
                    holder.priceLayout.setVisibility(View.VISIBLE);
                    holder.operationLayout.setWeightSum(3);
                    holder.decrementButton.setVisibility(View.VISIBLE);
                    holder.addButton.setText("5");
                    holder.qtyEdit.setText("5");

                    Product row = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(),
                            price, "5", item.getColor(), item.getNextStock(), item.getNextDate(), item.getCurrentDate(), item.getFutureStock(), item.getFutureDate(), item.getStockNote(), item.getStockDate(),
                            item.getQuantityLabel(),item.getStockTitle(), item.getImages());

                    itemStore.addItem(context, row);
                    changeListener.onItemsChanged();
                }
            }else if(mode.equals("1")){
                // The whole step is skipped when current stock is "0" and next stock is not "0";
                // both are compared as strings.
                if(!(item.getCurrentStock().equals("0") && !item.getNextStock().equals("0"))){
                    quantity = holder.addButton.getText().toString().trim();
                    price = holder.priceEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
                    try {
                        stockCount = Integer.parseInt(item.getCurrentStock());
                    } catch (NumberFormatException e) {

                    }

                    if (!quantity.equalsIgnoreCase("Add")) {

                        if (!quantity.equalsIgnoreCase("Add")) {

                            holder.priceLayout.setVisibility(View.VISIBLE);
                            holder.operationLayout.setWeightSum(3);
                            holder.decrementButton.setVisibility(View.VISIBLE);

                            // The step is all or nothing: with 8 shown and a current stock of 10,
                            // 13 exceeds the cap and nothing changes, without a partial step to
                            // 10.
                            int q1 = Integer.parseInt(quantity);
                            int qty = q1 + 5;

                            if (qty > stockCount) {
                                return true;
                            }

                            holder.addButton.setText(qty + "");
                            holder.qtyEdit.setText(qty + "");

                            Product row = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(),
                                    price, qty + "", item.getColor(), item.getNextStock(), item.getNextDate(), item.getCurrentDate(), item.getFutureStock(), item.getFutureDate(), item.getStockNote(), item.getStockDate(),
                                    item.getQuantityLabel(),item.getStockTitle(), item.getImages());

                            if (findItemPosition(item.getId(), position + "") != -1) {

                                itemStore.updateItem(context, row, findItemPosition(item.getId(), position + ""));
                            } else {

                                return true;

                            }
                            changeListener.onItemsChanged();
                        } else {

                            if (quantity.equalsIgnoreCase("Add")) {

                                return true;

                            }
                        }
                    } else {
                        holder.priceLayout.setVisibility(View.VISIBLE);
                        holder.operationLayout.setWeightSum(3);
                        holder.decrementButton.setVisibility(View.VISIBLE);
                        // From the "Add" state, 5 is set only when the current stock is at least
                        // 5.
                        int qty = 5;

                        if (qty > stockCount) {
                            return true;
                        }
                        holder.addButton.setText(qty + "");
                        holder.qtyEdit.setText(qty + "");

                        Product row = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(),
                                price, qty + "", item.getColor(), item.getNextStock(), item.getNextDate(), item.getCurrentDate(), item.getFutureStock(), item.getFutureDate(), item.getStockNote(), item.getStockDate(),
                                item.getQuantityLabel(),item.getStockTitle(), item.getImages());

                        itemStore.addItem(context, row);
                        changeListener.onItemsChanged();
                    }
                }
            }

            return true;
        });

        // A click adds one. Because the quantity watcher is already attached, setting qtyEdit
        // below also makes it store the row from addButton's text.
        holder.incrementButton.setOnClickListener(view -> {

            if(mode.equals("0")){
                quantity = holder.addButton.getText().toString().trim();
                price = holder.priceEdit.getText().toString().trim().replaceAll("[^.0-9]", "");

                holder.priceLayout.setVisibility(View.VISIBLE);
                holder.operationLayout.setWeightSum(3);
                holder.decrementButton.setVisibility(View.VISIBLE);

                // "Add" reads as 0
                int qty = 0;
                try {
                    qty = Integer.parseInt(quantity);
                } catch (NumberFormatException e) {
                }

                // "Add" and any other non-number parse as 0, so a click moves them to 1.
                qty++;

                holder.addButton.setText(qty + "");
                holder.qtyEdit.setText(qty + "");

                Product row = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(),
                        price, qty + "", item.getColor(), item.getNextStock(), item.getNextDate(), item.getCurrentDate(), item.getFutureStock(), item.getFutureDate(), item.getStockNote(), item.getStockDate(),
                        item.getQuantityLabel(),item.getStockTitle(), item.getImages());

                if (findItemPosition(item.getId(), position + "") != -1) {

                    itemStore.updateItem(context, row, findItemPosition(item.getId(), position + ""));
                } else {

                    // With no matching stored entry the number stays on screen only, and
                    // onItemsChanged is not called.
                    return;

                }
                changeListener.onItemsChanged();
            }else if(mode.equals("1")){
                quantity = holder.addButton.getText().toString().trim();
                price = holder.priceEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
                try {
                    pendingCount = Integer.parseInt(item.getStock());
                } catch (NumberFormatException e) {
                }
                // A current stock that is not a number caps the quantity at 0.
                int currentStock;
                try {
                    currentStock = Integer.parseInt(item.getCurrentStock());
                } catch (NumberFormatException e) {
                    currentStock = 0;
                }
                try {
                    otherCount = Integer.parseInt(item.getNextStock());
                } catch (NumberFormatException e) {
                }

                if(item.getCurrentStock().equals("0") && !item.getNextStock().equals("0")){
                    return;
                }else{

                    holder.priceLayout.setVisibility(View.VISIBLE);
                    holder.operationLayout.setWeightSum(3);
                    holder.decrementButton.setVisibility(View.VISIBLE);

                    // stays 0 when the shown quantity is not a number
                    int qty = 0;
                    try {
                        // With 9 shown and a current stock of 10 the click shows 10, and a further
                        // click gives 11, which is rejected.
                        qty = Integer.parseInt(quantity) + 1;
                    } catch (NumberFormatException e) {

                    }

                    if (qty > currentStock) {
                        return;
                    }

                    holder.addButton.setText(qty + "");
                    holder.qtyEdit.setText(qty + "");

                    Product row = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(), price, qty + "",
                            item.getColor(), item.getNextStock(), item.getNextDate(), item.getCurrentDate(), item.getFutureStock(), item.getFutureDate(), item.getStockNote(), item.getStockDate(),
                            item.getQuantityLabel(),item.getStockTitle(), item.getImages());

                    if (findItemPosition(item.getId(), position + "") != -1) {

                        itemStore.updateItem(context, row, findItemPosition(item.getId(), position + ""));
                    } else {
                        return;

                    }
                    changeListener.onItemsChanged();

                }
            }

        });

        // Works in every mode and has no stock check. A shown number is lowered by one; "0" or
        // "Add" resets the row to the "Add" state and removes its stored entry.
        holder.decrementButton.setOnClickListener(view -> {

            quantity = holder.addButton.getText().toString().trim();
            price = holder.priceEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
            if (!quantity.equals("0") && !quantity.equalsIgnoreCase("Add")) {

                holder.priceLayout.setVisibility(View.VISIBLE);

                // Any shown text other than "0" or "Add" must be a whole number here, because the
                // parse is not guarded.
                int qty = Integer.parseInt(quantity);

                qty--;

                // "1" becomes "0", which keeps the entry; the next click reaches the removal
                // branch.
                holder.addButton.setText(qty + "");
                holder.qtyEdit.setText(qty + "");

                Product row = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(),
                        price, qty + "", item.getColor(), item.getNextStock(), item.getNextDate(), item.getCurrentDate(), item.getFutureStock(), item.getFutureDate(), item.getStockNote(), item.getStockDate(),
                        item.getQuantityLabel(),item.getStockTitle(), item.getImages());

                if (findItemPosition(item.getId(), position + "") != -1) {

                    itemStore.updateItem(context, row, findItemPosition(item.getId(), position + ""));

                    changeListener.onItemsChanged();
                }


            } else {
                holder.priceLayout.setVisibility(View.GONE);
                holder.operationLayout.setWeightSum(2);
                holder.decrementButton.setVisibility(View.GONE);
                holder.addButton.setText("Add");
                holder.qtyEdit.setText("");

                if (findItemPosition(item.getId(), position + "") != -1) {

                    // This case is reported through notifyShown, not onItemsChanged.
                    itemStore.removeItem(context, findItemPosition(item.getId(), position + ""));

                    changeListener.notifyShown();
                }


            }

        });

        // The thumbnail name from the item is appended to the uploads path and loaded into the
        // icon by Glide.
        Glide.with(context).load("https://shop.example/uploads/thumbnail/" + item.getThumbnail()).into(holder.itemIcon);

        // Only modes "0" and "1" set the field; for any other mode a recycled row keeps the
        // enabled state it had before.
        if (mode.equals("0")) {
            holder.qtyEdit.setEnabled(true);
        } else if (mode.equals("1")) {
            holder.qtyEdit.setEnabled(true);
        }

        // Attached only after the fields above are set, so binding does not write into the store;
        // the holder keeps the reference so the next bind can remove it.
        holder.qtyEdit.addTextChangedListener(holder.qtyWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                qtyText = holder.qtyEdit.getText().toString().trim();
                priceText = holder.priceEdit.getText().toString().trim();

                // A lone "." is replaced by "0", which runs this watcher again with the new text.
                if (qtyText.equals(".")) {
                    holder.qtyEdit.setText("0");
                }

                double quantity = 0, price = 0;
                // Only digits count for the quantity, so "1,2" reads as 12. addButton takes the
                // raw text, or "0" when the text holds no digit.
                if (qtyText.replaceAll("[^0-9]", "").length() > 0) {
                    try {
                        quantity = Double.parseDouble(qtyText.replaceAll("[^0-9]", ""));

                    } catch (NumberFormatException nfe) {
                        // nothing to do
                    }
                    holder.addButton.setText(qtyText+"");

                } else {
                    quantity = 0;
                    holder.addButton.setText("0");

                }


                // The price keeps digits and dots, so "1,250.50" reads as 1250.5; text with two
                // dots fails to parse and counts as 0.
                if (priceText.replaceAll("[^.0-9]", "").length() > 0) {
                    try {

                        price = Double.parseDouble(priceText.replaceAll("[^.0-9]", ""));

                    } catch (NumberFormatException nfe) {
                        //nothing to do
                    }
                } else {
                    price = 0;
                }
                // The amount is the rounded product, so 3 at 1250.5 gives 3751.5, which rounds to
                // 3752 and is shown as "3,752".
                if (qtyText.replaceAll("[^0-9]", "").length() != 0) {

                    holder.amountView.setText(formatIndianAmount(Math.round(quantity * price) + ""));
                } else {

                    holder.amountView.setText("");
                }

                // In mode "1" a quantity above current stock shows a toast and clears the field.
                // Clearing runs this watcher again with empty text, which sets addButton to "0".
                if(mode.equals("1")){
                    int q = 0;
                    try {
                        q = Integer.parseInt(holder.addButton.getText().toString().trim());
                    } catch (NumberFormatException e) {
                    }
                    int ps = 0;
                    try {
                        ps = Integer.parseInt(item.getCurrentStock());
                    } catch (NumberFormatException e) {
                    }
                    if(q>ps){
                        Toast.makeText(context,q+" piece of item not available.",Toast.LENGTH_SHORT).show();
                        holder.qtyEdit.setText("");
                    }
                }
            }



            // Stores the quantity from addButton, not from qtyEdit, stripped to digits and dots;
            // an empty result is stored as "0".
            @Override
            public void afterTextChanged(Editable editable) {

                quantity = holder.addButton.getText().toString().trim();
                price = holder.priceEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
                quantity = quantity.replaceAll("[^.0-9]", "");
                if (quantity.isEmpty()) {
                    quantity = "0";
                }
                Product row = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(), price + "", quantity + "",
                        item.getColor(), item.getNextStock(), item.getNextDate(), item.getCurrentDate(), item.getFutureStock(), item.getFutureDate(), item.getStockNote(), item.getStockDate(),
                        item.getQuantityLabel(),item.getStockTitle(), item.getImages());

                // Writes only when the row's id is found at its position; otherwise nothing is
                // stored or reported.
                if (findItemPosition(item.getId(), position + "") != -1) {

                    itemStore.updateItem(context, row, findItemPosition(item.getId(), position + ""));
                    changeListener.onItemsChanged();
                }

            }
        });

        holder.priceEdit.addTextChangedListener(holder.priceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                qtyText =holder.qtyEdit.getText().toString().trim();
                priceText = holder.priceEdit.getText().toString().trim();

                // A lone "." becomes "0.0" with the cursor moved to its end; this setText runs the
                // watcher again.
                if (priceText.equals(".")) {
                    holder.priceEdit.setText("0.0");
                    holder.priceEdit.setSelection(holder.priceEdit.getText().length());
                }
                double quantity = 0, price = 0;
                // Here the quantity keeps dots, unlike in the quantity watcher, before it is
                // parsed.
                if (qtyText.replaceAll("[^0-9]", "").length() > 0) {
                    try {
                        quantity = Double.parseDouble(qtyText.replaceAll("[^.0-9]", ""));

                    } catch (NumberFormatException nfe) {
                        //nothing to do
                    }
                }
                if (priceText.replaceAll("[^.0-9]", "").length() > 0) {
                    try {
                        price = Double.parseDouble(priceText.replaceAll("[^.0-9]", ""));

                    } catch (NumberFormatException nfe) {
                        //nothing to do
                    }
                }
                // The amount is cleared when the price has no digit or dot. This watcher stores
                // nothing itself; setting amountView runs the amount watcher, which writes the
                // row.
                if (priceText.replaceAll("[^.0-9]", "").length() != 0) {

                    holder.amountView.setText(formatIndianAmount(Math.round(quantity * price) + ""));
                } else {
                    holder.amountView.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }


        });

        holder.amountView.addTextChangedListener(holder.amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Stores the current price and the digits of qtyEdit, which may be empty and is then
            // stored as an empty string, whenever the amount text changes.
            @Override
            public void afterTextChanged(Editable editable) {

                String rowPrice = holder.priceEdit.getText().toString().trim().replaceAll("[^.0-9]", "");
                String rowQuantity = holder.qtyEdit.getText().toString().trim().replaceAll("[^0-9]", "");
                Product row = new Product(item.getId(), item.getModel(), item.getCategory(), item.getThumbnail(), item.getName(), item.getSpecification(), item.getCurrentStock(), rowPrice, rowQuantity,
                        item.getColor(), item.getNextStock(), item.getNextDate(), item.getCurrentDate(), item.getFutureStock(), item.getFutureDate(), item.getStockNote(), item.getStockDate(),
                        item.getQuantityLabel(),item.getStockTitle(), item.getImages());

                if (findItemPosition(item.getId(), position + "") != -1) {

                    itemStore.updateItem(context, row, findItemPosition(item.getId(), position + ""));
                    changeListener.onItemsChanged();
                }


            }
        });

        // Opens the details sheet. Returning false leaves the long press unconsumed.
        holder.containerLayout.setOnLongClickListener(view -> {


            showProductDetails(item.getId(), item.getName(), item.getModel(), item.getCurrentDate(), item.getCurrentStock(), item.getNextDate(), item.getNextStock(), item.getFutureDate(), item.getFutureStock());

            return false;
        });

        // Every touch is consumed before the pager's own handling, so swipes do not turn pages.
        // The detector's listener reacts to no gesture.
        holder.imagePager.setOnTouchListener(new View.OnTouchListener() {
            private final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true; // Consume the event here
            }
        });

        // The pager, tabs and flip effect are set only for items with images; for others a recycled
        // row's pager drops the images of the line it showed before.
        if (item.getImages() != null && item.getImages().size()>0) {

            // Each page is turned about its vertical axis in proportion to its offset, so a page
            // halfway off screen (0.5) shows at -25 degrees.
            holder.imagePager.setPageTransformer(false, (page, position1) ->
                applyFlipRotation(page, position1));

            // Tabs are linked with auto refresh on, so they follow the adapter set on the next
            // lines.
            holder.tabLayout.setupWithViewPager(holder.imagePager, true);
            ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(context, item.getImages());

            holder.imagePager.setAdapter(pagerAdapter);
        } else {
            holder.imagePager.setAdapter(null);
        }

        holder.itemIcon.setOnClickListener(view -> {

            // Expands only when the item has images.
            if (item.getImages() != null && item.getImages().size()>0) {
                expandStockRows(holder.verticalIconLayout, holder.dataLayout, holder.horizontalIconLayout);
            }

        });

        // Only acts when a next date is present. With a next stock of "0" a toast gives that count
        // and date. A chosen quantity at or above current stock opens the date picker on the next
        // date. Any other case shows the current stock and date in a toast. With a current stock
        // of 10, a quantity of 12 opens the picker and a quantity of 4 shows "10 stock available
        // on" the current date.
        holder.nextStockLayout.setOnClickListener(v -> {
            if (item.getNextDate() != null && !item.getNextDate().isEmpty() && !item.getNextDate().equalsIgnoreCase("N/A")) {

                quantity = holder.addButton.getText().toString().trim();
                price = holder.priceEdit.getText().toString().trim().replaceAll("[^.0-9]", "");

                int qty = 0, cStck = 0;
                try {
                    // "Add" parses as 0 here, so the picker then opens only when current stock is
                    // 0 or below.
                    qty = Integer.parseInt(quantity);
                } catch (NumberFormatException e) {
                    //nothing to do
                }
                try {
                    cStck = Integer.parseInt(item.getCurrentStock());
                } catch (NumberFormatException e) {
                    //nothing to do
                }

                String aDate = item.getNextDate();
                String dt;
                String position1 = position + "";
                if(item.getNextStock().equals("0")){
                    dt = item.getNextStock() +" stock available on " +formatApiDate(item.getNextDate());
                }else if (qty >= cStck) {

                    // The picker's minimum is the next date, so the user can only move the date to
                    // that day or later.
                    showDatePicker(toSlashDate(aDate), item, price, quantity, position1);

                    return;
                } else{
                    dt = item.getCurrentStock() +" stock available on " +formatDashDate(item.getCurrentDate());
                }
                Toast.makeText(context, dt,Toast.LENGTH_LONG).show();

            }
        });

        // Same rules as the next-stock row, using the future date and count.
        holder.futureStockLayout.setOnClickListener(v -> {
            if (item.getFutureDate() != null && !item.getFutureDate().isEmpty() && !item.getFutureDate().equalsIgnoreCase("N/A")) {

                quantity = holder.addButton.getText().toString().trim();
                price = holder.priceEdit.getText().toString().trim().replaceAll("[^.0-9]", "");

                int qty = 0, cStck = 0;
                try {
                    qty = Integer.parseInt(quantity);
                } catch (NumberFormatException e) {
                    //nothing to do
                }
                try {
                    cStck = Integer.parseInt(item.getCurrentStock());
                } catch (NumberFormatException e) {
                    //nothing to do
                }

                String aDate = item.getFutureDate();
                String dt;
                String position1 = position + "";
                if(item.getFutureStock().equals("0")){
                    dt = item.getFutureStock() +" stock available on " +formatApiDate(item.getFutureDate());
                }else if (qty >= cStck) {

                    showDatePicker(toSlashDate(aDate), item, price, quantity, position1);

                    return;
                } else{
                    dt = item.getCurrentStock() +" stock available on " +formatDashDate(item.getCurrentDate());
                }
                Toast.makeText(context, dt,Toast.LENGTH_LONG).show();

            }
        });

        // The alert button needs both values non-null. The banner also needs getAlertFlag() to be
        // "display". The popup further requires both to be non-empty.
        if (item.getOriginalDate() != null && item.getOriginalStock() != null) {
            holder.alertButton.setVisibility(View.VISIBLE);

        } else {
            holder.alertButton.setVisibility(View.GONE);
        }

        if (item.getAlertFlag() != null && item.getAlertFlag().equals("display") && item.getOriginalDate() != null && item.getOriginalStock() != null) {
            holder.alertLayout.setVisibility(View.VISIBLE);
            // The banner date comes from formatDisplayDate, so it must be dd/MM/yyyy to be
            // reformatted.
            holder.alertText.setText(item.getOriginalStock() + " Piece of the item is not available on "
                    + formatDisplayDate(item.getOriginalDate()));
        } else {
            holder.alertLayout.setVisibility(View.GONE);
            holder.alertText.setText("");
        }

        holder.alertButton.setOnClickListener(view -> {

            if (item.getOriginalDate() != null && !item.getOriginalDate().isEmpty() && item.getOriginalStock() != null) {
                if (!item.getOriginalStock().isEmpty()) {
                    // The popup is anchored to the row's main layout and tinted by the item's
                    // color.
                    showInfoPopup(holder.mainLayout, item.getOriginalStock(), item.getOriginalDate(), item.getColor());
                }

            }
        });

        // Hides the banner for this binding only; the next bind shows it again while the flag is
        // still "display".
        holder.alertActionButton.setOnClickListener(view -> {
            holder.alertLayout.setVisibility(View.GONE);
        });

    }

    /**
     * Opens the expanded layout: the vertical icon strip slides in, the data layout's weight sum
     * drops to 2 and the horizontal strip is hidden. Nothing here closes it again; the holder
     * constructor sets the opposite state.
     */
    private void expandStockRows(LinearLayout iconVert, LinearLayout dataLayout, LinearLayout iconHori) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.item_animation_open);
        iconVert.setVisibility(View.VISIBLE);
        iconVert.startAnimation(anim);
        dataLayout.setWeightSum(2);
        iconHori.setVisibility(View.GONE);
    }

    /**
     * Returns the view's bounds in screen coordinates, or null for a null view.
     */
    private static Rect getViewRect(View view) {
        if (view == null) return null;
        int[] location = new int[2];
        try {
            view.getLocationOnScreen(location);
        } catch (NullPointerException e) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = location[0];
        rect.top = location[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
        return rect;
    }

    /**
     * Removes the row from the shown list only; the stored entry is left as it is.
     */
    public void removeItemAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Adds to the store at the same position as in the shown list. position must be between 0 and
     * the list size.
     */
    public void insertItemAt(Product item, int position) {


        // saveMove receives the list size read before items.add, so with 4 shown items and
        // position 1 it gets 4 and 1; adding to the list first would change that number.
        itemStore.addItem(context, item);
        itemStore.saveMove(context, items.size(), position);

        items.add(position, item);

        notifyItemInserted(position);
    }

    /**
     * The layout depends only on viewMode, so all rows of one adapter share the same layout.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v;

        if (viewMode != null && viewMode.equals("1")) {

            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_product_menu_3, viewGroup, false);

        } else {

            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_product_menu_2, viewGroup, false);

        }

        return new ItemViewHolder(v);
    }

    /**
     * Sets each page's Y rotation to -50 degrees per unit of offset from the centre.
     */
    private static void applyFlipRotation(View page, float position) {

        page.setRotationY(position * -50);
    }

    /**
     * Holds one row's views plus the three watchers last attached, so onBindViewHolder can remove
     * them before binding another item.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView itemIcon;
        TextView titleView, modelView;
        TextView incrementButton, decrementButton, addButton;
        LinearLayout containerLayout, priceLayout, operationLayout;
        EditText priceEdit, qtyEdit;
        TextView amountView;
        View divider;
        RelativeLayout mainLayout;

        ViewPager imagePager;
        TabLayout tabLayout;

        TextView curStockView, nextStockView, futureStockView;
        LinearLayout dataLayout, verticalIconLayout, horizontalIconLayout, nextStockLayout, futureStockLayout,alertLayout;
        ImageButton nextStockButton, futureStockButton,alertButton ;
        TextView alertText;
        Button alertActionButton;
        /**
         * Null until the first bind; removing a null watcher is accepted by TextView.
         */
        TextWatcher qtyWatcher, priceWatcher, amountWatcher;

        ItemViewHolder(View v) {
            super(v);
            mainLayout = v.findViewById(R.id.rel_main);
            containerLayout = v.findViewById(R.id.lin_main);
            operationLayout = v.findViewById(R.id.lin_operation);
            itemIcon = v.findViewById(R.id.item_icon);
            titleView = v.findViewById(R.id.item_title);
            modelView = v.findViewById(R.id.item_model);
            incrementButton = v.findViewById(R.id.item_inc_quantity);
            decrementButton = v.findViewById(R.id.item_dec_quantity);
            addButton = v.findViewById(R.id.item_dis_quantity);
            divider = v.findViewById(R.id.view_1);
            priceLayout = v.findViewById(R.id.lin_price);
            qtyEdit = v.findViewById(R.id.ed_qty);
            amountView = v.findViewById(R.id.tv_amount);
            priceEdit = v.findViewById(R.id.ed_price);
            dataLayout = v.findViewById(R.id.lin_data);
            verticalIconLayout = v.findViewById(R.id.l_icon_vertical);
            horizontalIconLayout = v.findViewById(R.id.l_icon_horizontal);

            imagePager = v.findViewById(R.id.viewPager);

            tabLayout = v.findViewById(R.id.tablayout);

            // Starts every new row in the collapsed state, the opposite of what expandStockRows
            // sets.
            verticalIconLayout.setVisibility(View.GONE);
            dataLayout.setWeightSum(3f);
            horizontalIconLayout.setVisibility(View.VISIBLE);

            curStockView = v.findViewById(R.id.item_cur_stock);
            nextStockLayout = v.findViewById(R.id.lin_nxt_stock);
            nextStockView = v.findViewById(R.id.item_nxt_stock);
            nextStockButton = v.findViewById(R.id.item_nxt_bttn);
            futureStockLayout = v.findViewById(R.id.lin_fut_stock);
            futureStockView = v.findViewById(R.id.item_fut_stock);
            futureStockButton = v.findViewById(R.id.item_fut_bttn);

            alertLayout = v.findViewById(R.id.lin_alert);
            alertButton = v.findViewById(R.id.ib_alert);
            alertText = v.findViewById(R.id.tv_alert);
            alertActionButton = v.findViewById(R.id.bt_alert);



        }
    }
}
