/*
 * Binds past sales to rows of six text fields, with no tap handling. The list is held, not copied,
 * and shown in its current order. Any sorting, such as HistoryItem's newest-first order, must
 * happen before the list is handed over.
 */
package app.productsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.List;

/**
 * Rows of a product's sales history: quantity, date, client, ordered by, PI number and type.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    final List<HistoryItem> items;

    public HistoryAdapter(Context context, RecyclerView recyclerView, List<HistoryItem> items) {
        this.items = items;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        HistoryItem item = items.get(position);
        // The quantity is a String, so the CharSequence overload of setText is used; an int would
        // be taken as a resource id.
        holder.qtyText.setText(item.getQty());
        holder.dateText.setText(item.getDate());
        holder.clientText.setText(item.getClientName());
        holder.orderByText.setText(item.getOrderBy());
        holder.piText.setText(item.getPiNumber());
        holder.typeText.setText(item.getType());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView qtyText, dateText, clientText, orderByText, piText, typeText;

        HistoryViewHolder(View itemView) {
            // Looks up every view once per holder, so binding only sets text.
            super(itemView);
            qtyText = itemView.findViewById(R.id.tv_qty);
            dateText = itemView.findViewById(R.id.tv_date);
            clientText = itemView.findViewById(R.id.tv_client);
            orderByText = itemView.findViewById(R.id.tv_order_by);
            piText = itemView.findViewById(R.id.tv_pi);
            typeText = itemView.findViewById(R.id.tv_type);
        }
    }
}
