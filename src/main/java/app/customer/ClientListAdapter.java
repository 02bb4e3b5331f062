/*
 * Binds clients to rows of name, mobile and city, and colours the first place the search key
 * appears in the name and the mobile. The key is fixed for the adapter's life, so a new search
 * needs a new adapter; the list is held, not copied. A tap passes every field of the client to the
 * listener.
 */
package app.customer;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.List;

/**
 * Lists clients, marking the search key in each name and mobile. A tap hands the client to the
 * listener as "selected".
 */
public class ClientListAdapter extends RecyclerView.Adapter<ClientListAdapter.ClientViewHolder> {
    private final Context context;
    private final List<ClientItem> items;
    private final String searchKey;
    private final CustomerFormListener listener;

    public ClientListAdapter(Context context, List<ClientItem> items, RecyclerView recyclerView, String searchKey, CustomerFormListener listener) {
        this.context = context;
        this.items = items;
        this.searchKey = searchKey;
        this.listener = listener;
    }

    /**
     * Finds the first case-insensitive match and colours only that span with colorAccent; null
     * text, an empty key or no match returns the text unchanged. Example: key "gym" in "Grand Gym"
     * matches at index 6, so characters 6 to 9 are coloured.
     */
    private CharSequence markKey(String text) {
        if (text == null || searchKey.isEmpty()) {
            return text;
        }
        int start = text.toLowerCase().indexOf(searchKey.toLowerCase());
        if (start < 0) {
            return text;
        }
        SpannableString marked = new SpannableString(text);
        marked.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), start, start + searchKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return marked;
    }

    @Override
    public ClientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_client, parent, false);
        return new ClientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClientViewHolder holder, int position) {
        // Final so the click handler captures this row's client as bound.
        final ClientItem item = items.get(position);
        // Only the name and the mobile are marked; the city is shown as plain text.
        holder.nameText.setText(markKey(item.getName()));
        holder.mobileText.setText(markKey(item.getMobile()));
        holder.cityText.setText(item.getCity());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The literal "selected" tells the listener the client was picked from the list
                // rather than added or updated.
                listener.onClientAction(item.getId(), item.getName(), item.getCity(), item.getAddress(), item.getEmail(), item.getMobile(), "selected");
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ClientViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, mobileText, cityText;

        ClientViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tv_name);
            mobileText = view.findViewById(R.id.tv_mobile);
            cityText = view.findViewById(R.id.tv_city);
        }
    }
}
