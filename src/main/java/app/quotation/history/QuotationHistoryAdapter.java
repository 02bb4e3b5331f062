/*
 * Binds a list of Bill records into a RecyclerView as quotation history cards, and shows a null
 * list entry as a spinner row. The constructor adds a scroll listener. When the last visible row
 * reaches the end of the list, that listener asks the LoadMoreListener for the next page. It then
 * sets isLoading, which blocks further requests until the caller calls resetLoading. Each card's
 * buttons open the view or edit screens, ask the BillActionListener to duplicate a bill, or POST a
 * delete and then ask the listener to reload. The "pidata" preferences link edit and bind: the
 * edited bill id is stored there and later highlighted, and a stored typePI of "deleted" switches
 * every card to a dimmed restore mode.
 */
package app.quotation.history;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.bill.activity.VBill;
import com.talvaza.crestfitnessapp.vendor.quotation.editquotation.EBill;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import listener.BillActionListener;
import model.Bill;

public class QuotationHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Bill> bills;
    private String type;
    /**
     * Receives reload after a successful delete and onDuplicateBill after a confirmed duplicate.
     */
    private BillActionListener listener;
    private LoadMoreListener loadMoreListener;
    /**
     * Set true after each end-of-list trigger and cleared only by resetLoading, so no later page
     * is requested until the caller resets it.
     */
    private boolean isLoading;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int itemViewType = 0;
    private final int loadingViewType = 1;
    private final int initialPage = 1;
    /**
     * Starting at -1 lets position 0 animate first. After that, only positions beyond the highest
     * one already animated get an animation, so scrolling back up does not replay it.
     */
    private int totalItemCount, lastVisibleItem, lastAnimatedPosition = -1;
    /**
     * Shared across binds, so it is reset at the start of each bind.
     */
    double piAmount = 0;
    /**
     * orgId is read once in the constructor and sent with every delete; it stays empty when no
     * value is stored.
     */
    String orgId = "", mode;

    public interface LoadMoreListener {
        void onLoadMore();
    }



    /**
     * Holds the views of one item_mquotation card. The header shows highlight and dimming, and the
     * bottom layouts hold the edit, duplicate, view and delete actions.
     */
    public static class BillViewHolder extends RecyclerView.ViewHolder {
        LinearLayout headerLayout, mainLayout;
        TextView titleText, customerNameText, customerMobileText, deliveryDateText, itemsAmountText, addressText, viewButtonText, cityText, areaText, generatedByText;
        LinearLayout bottomLayout, editLayout, duplicateLayout, viewLayout, deleteLayout;

        public BillViewHolder(View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(R.id.lin_header);
            mainLayout = itemView.findViewById(R.id.lin_main);
            titleText = itemView.findViewById(R.id.quo_hist_line_1);
            customerNameText = itemView.findViewById(R.id.quo_hist_line_2);
            customerMobileText = itemView.findViewById(R.id.quo_hist_line_3);
            deliveryDateText = itemView.findViewById(R.id.quo_hist_line_4);
            itemsAmountText = itemView.findViewById(R.id.quo_hist_line_5);
            addressText = itemView.findViewById(R.id.quo_hist_line_6);
            viewButtonText = itemView.findViewById(R.id.tv_view);
            cityText = itemView.findViewById(R.id.quo_hist_line_7);
            areaText = itemView.findViewById(R.id.quo_hist_line_8);
            generatedByText = itemView.findViewById(R.id.quo_hist_line_9);
            bottomLayout = itemView.findViewById(R.id.bttm_layout);
            editLayout = itemView.findViewById(R.id.lin_edit);
            duplicateLayout = itemView.findViewById(R.id.lin_duplicate);
            viewLayout = itemView.findViewById(R.id.lin_view);
            deleteLayout = itemView.findViewById(R.id.lin_delete);
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }


    /**
     * The RecyclerView must already have a LinearLayoutManager. Any other manager type fails the
     * cast here, and a null manager fails on the first scroll event.
     */
    public QuotationHistoryAdapter(Context context, List<Bill> bills, BillActionListener listener, String type, String mode, RecyclerView recyclerView) {
        this.context = context;
        this.bills = bills;
        this.type = type;
        this.listener = listener;
        this.mode = mode;

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // For example, with 20 rows and last visible position 19, 20 <= 20 triggers a
                // load. isLoading is set even when no listener is registered.
                if (!isLoading && totalItemCount <= lastVisibleItem + 1) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });

        // Read only here, so later changes to the stored orgId are not seen by an existing
        // adapter.
        SharedPreferences prefs = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        orgId = prefs.getString("orgId", "");
    }

    /**
     * Reparses a yyyy-MM-dd string and writes it as dd-MMM-yyyy, with the month as a short name.
     * If parsing fails, the input string is returned unchanged.
     */
    public static String formatDate(String dateStr) {
        DateFormat from = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat to = new SimpleDateFormat("dd-MMM-yyyy");
        Date date = null;

        try {
            date = from.parse(dateStr);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        if (date != null) {
            return to.format(date);
        } else {
            return dateStr;
        }
    }

    /**
     * Shows a progress dialog, then sends the bill id and orgId as POST form fields. Volley
     * delivers the response or error callback on the main thread, and either callback dismisses
     * the dialog. Each call creates its own request queue.
     */
    private void deleteBill(String billId) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Deleting");
        progressDialog.show();
        Uri.Builder builder = Uri.parse("https://backend.example/api_v2/delete_bill.php").buildUpon();
        builder.appendQueryParameter("delete", billId);
        builder.appendQueryParameter("org_id", orgId);

        StringRequest delRequest = new StringRequest(Request.Method.POST, "https://backend.example/api_v2/delete_bill.php", response -> onDeleteSuccess(progressDialog, response),
                error -> onDeleteError(progressDialog, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("delete", billId);
                params.put("org_id", orgId);

                return params;
            }
        };
        Volley.newRequestQueue(context).add(delRequest);
    }

    /**
     * Any successful HTTP response triggers a reload; the response text is not inspected.
     */
    private void onDeleteSuccess(ProgressDialog progressDialog, String response) {
        progressDialog.dismiss();
        listener.reload();
    }

    private void onDeleteError(ProgressDialog progressDialog, VolleyError error) {
        // Nothing is reported to the listener on error, so the list stays as it was; the user is
        // told the bill was not deleted.
        progressDialog.dismiss();
        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
    }

    private static void onItemClick(View itemView) {
    }

    /**
     * Returning true consumes the long press.
     */
    private boolean onItemLongClick(View v) {
        Toast.makeText(context, "Coming Soon", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Branches on the label set in onBindViewHolder. "View" opens VBill with the bill id; any
     * other label, such as "Restore", only shows a toast.
     */
    private void onViewBillClick(BillViewHolder holder, Bill bill, View view) {
        if (holder.viewButtonText.getText().toString().equalsIgnoreCase("View")) {
            Intent viewBill = new Intent(context, VBill.class);
            viewBill.putExtra("billId", bill.getBillId());
            context.startActivity(viewBill);
        } else {
            Toast.makeText(context, "Coming Soon", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the bill id as "key" and the adapter type before opening EBill. onBindViewHolder
     * compares "key" with each card's bill id, so this bill stays highlighted whenever the list
     * rebinds. apply writes in the background, but later reads of these preferences already see
     * the new values.
     */
    private void onEditBillClick(Bill bill, View view) {
        SharedPreferences pidata = context.getSharedPreferences("pidata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editData = pidata.edit();
        editData.putString("key", bill.getBillId());
        editData.putString("type", type);
        editData.apply();

        Intent editBill = new Intent(context, EBill.class);
        editBill.putExtra("billId", bill.getBillId());
        context.startActivity(editBill);
    }

    private  void animateItem(View itemView, int position) {
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_open);
            itemView.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }

    /**
     * DecimalFormat uses only the last grouping size, so "#,##,###" groups by threes, and with no
     * fraction digits the value is rounded half-even. For example, "2500.0" becomes "2,500" and
     * "1234.5" becomes "1,234". Text that does not parse is returned unchanged.
     */
    private static String formatAmount(String amount) {
        double amountDouble;

        try {
            amountDouble = Double.parseDouble(amount);
            DecimalFormat decimalFormat = new DecimalFormat("#,##,###");
            amount = decimalFormat.format(amountDouble);
        } catch (NumberFormatException ignored) {
        }

        return amount;
    }

    public void setLoadMoreListener(LoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

    /**
     * Call this after a page has been added to the list, so that reaching the end again can
     * request the next page.
     */
    public void resetLoading() {
        isLoading = false;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return bills == null ? 0 : bills.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list marks the spinner row; each other entry is a bill card.
        return bills.get(position) == null ? loadingViewType : itemViewType;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Runs for both row types before the type check.
        animateItem(viewHolder.itemView, position);

        if (viewHolder instanceof BillViewHolder) {
            BillViewHolder holder = (BillViewHolder) viewHolder;
            Bill bill = bills.get(position);
            SharedPreferences getBill = context.getSharedPreferences("pidata", Context.MODE_PRIVATE);
            String keyId = getBill.getString("key", "");

            // The card whose id matches the last edited bill gets the shadow colour and raised
            // elevation. Every other card is reset explicitly, because recycled holders keep
            // earlier styling.
            if (keyId.equals(bill.getBillId())) {
                holder.headerLayout.setElevation(100);
                holder.headerLayout.setBackgroundColor(context.getColor(R.color.shadow));
            } else {
                holder.headerLayout.setElevation(0);
                holder.headerLayout.setBackgroundColor(context.getColor(R.color.White));
            }

            SharedPreferences getType = context.getSharedPreferences("pidata", Context.MODE_PRIVATE);
            String typePI = getType.getString("typePI", "");
            // typePI is one stored value, not a field of the bill, so it puts every card in the
            // list into the same mode.
            if (typePI.equalsIgnoreCase("deleted")) {
                holder.headerLayout.setAlpha(0.4f);
                holder.duplicateLayout.setVisibility(View.GONE);
                holder.editLayout.setVisibility(View.GONE);
                holder.viewLayout.setVisibility(View.GONE);
                holder.deleteLayout.setVisibility(View.GONE);
                holder.viewButtonText.setText("Restore");
            } else {
                holder.headerLayout.setAlpha(1f);
                holder.duplicateLayout.setVisibility(View.VISIBLE);
                holder.editLayout.setVisibility(View.VISIBLE);
                holder.viewLayout.setVisibility(View.VISIBLE);
                holder.deleteLayout.setVisibility(View.VISIBLE);
                holder.viewButtonText.setText("View");
            }

            // The title joins the trimmed number and version, for example number " 123 " and
            // version "2" give "123-v2".
            String billNumber = bill.getBillNumber().trim();
            String versionNumber = bill.getVersion().trim();
            versionNumber = "v" + versionNumber;
            String separator = "-";
            String billNumberAndVersion = billNumber + separator + versionNumber;
            holder.titleText.setText(billNumberAndVersion);

            // Upper-casing is applied only to a non-empty name; a null or empty name is
            // concatenated as it is.
            if (bill.getCustomerName() == null || bill.getCustomerName().isEmpty()) {
                holder.customerNameText.setText("Customer Name : " + bill.getCustomerName());
            } else {
                holder.customerNameText.setText("Customer Name : " + bill.getCustomerName().toUpperCase());
            }

            holder.customerMobileText.setText("Customer Mobile : " + bill.getCustomerMobile());
            String deliveryDate = formatDate(bill.getDeliveryDate());
            holder.deliveryDateText.setText("Delivery Date : " + deliveryDate);

            // An empty or non-numeric amount shows 0, not the amount of the bill bound before.
            piAmount = 0;
            try {
                piAmount = Double.parseDouble(bill.getPiAmount());
            } catch (NumberFormatException ignored) {
            }

            // The amount is first converted to text such as "2500.0", which formatAmount turns
            // into "2,500".
            holder.itemsAmountText.setText("PI Items : " + bill.getPiItems() + ", PI Amount : " + formatAmount(piAmount + ""));
            holder.addressText.setText("Customer Address : " + bill.getCustomerAddress());
            holder.cityText.setText("Customer City : " + bill.getCustomerCity());
            holder.areaText.setText("Gym Area : " + bill.getGymArea());
            String generatedBy = "";

            // A null, empty or literal "null" generator clears the label. Otherwise an id equal to
            // "16" shows Admin, and any other id shows the name with the "Mr. " title removed.
            if (bill.getGeneratedBy() == null || bill.getGeneratedBy().equalsIgnoreCase("null") || bill.getGeneratedBy().isEmpty()) {
                holder.generatedByText.setText(generatedBy);
            } else {
                if (bill.getGeneratedById().equalsIgnoreCase("16")) {
                    generatedBy = "Generated By : Admin";
                } else {
                    generatedBy = "Generated By : " + bill.getGeneratedBy().replaceAll("Mr. ", "");
                }

                holder.generatedByText.setText(generatedBy);
            }

            // Listeners are set again on every bind because holders are reused. Each lambda
            // captures this bind's bill, not the bill of an earlier bind.
            holder.mainLayout.setOnClickListener(QuotationHistoryAdapter::onItemClick);
            holder.mainLayout.setOnLongClickListener(this::onItemLongClick);
            holder.viewLayout.setOnClickListener(v -> onViewBillClick(holder, bill, v));

            // The confirmation dialog cannot be cancelled by tapping outside it. Yes passes the
            // bill id to onDuplicateBill, and No does nothing.
            holder.duplicateLayout.setOnClickListener(new View.OnClickListener() {
                private void confirmDuplicate(Bill bill, DialogInterface dialog, int whichButton) {
                    String billId = bill.getBillId();
                    listener.onDuplicateBill(billId);
                }

                private static void ignore(DialogInterface dialog, int whichButton) {
                }

                public void onClick(View view) {
                    AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                            .setTitle("Duplicate Bill")
                            .setMessage("Do you want to duplicate bill of "+ bill.getBillNumber() +" ?")
                            .setPositiveButton("Yes", (di, which) -> confirmDuplicate(bill, di, which))
                            .setNegativeButton("No", (di, which) -> ignore(di, which))
                            .setCancelable(false)
                            .show();

                    // The button colours are set after show, because AlertDialog.getButton returns
                    // null until the dialog has been shown.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.Black));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.Black));
                }
            });

            holder.editLayout.setOnClickListener(v -> onEditBillClick(bill, v));

            // Yes starts deleteBill for this card's bill; the list changes only through the reload
            // after the server succeeds.
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                private void confirmDelete(Bill bill, DialogInterface dialog, int whichButton) {
                    deleteBill(bill.getBillId());
                }

                private static void ignore(DialogInterface dialog, int whichButton) {
                }

                public void onClick(View view) {
                    AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                            .setTitle("Delete Bill!")
                            .setMessage("Do you want to delete bill of "+ bill.getBillNumber() +" ?")
                            .setPositiveButton("Yes", (di, which) -> confirmDelete(bill, di, which))
                            .setNegativeButton("No", (di, which) -> ignore(di, which))
                            .setCancelable(false)
                            .show();

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.Black));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.Black));
                }
            });
        } else if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            // The footer spinner has no progress value, so it runs as indeterminate.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the card layout or the loading layout according to the code from
        // getItemViewType.
        if (viewType == itemViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mquotation, parent, false);
            return new BillViewHolder(view);
        } else if (viewType == loadingViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_2, parent, false);
            return new LoadingViewHolder(view);
        }

        return null;
    }
}
