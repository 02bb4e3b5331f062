/*
 * Binds call-log entries to rows and narrows them with a text filter. The full list stays in
 * allItems, and each filter pass builds a new list from it that replaces items. Filtering
 * therefore never loses entries, and an empty key brings all of them back. A tap goes to the popup
 * owner with the number alone or with the name, depending on which constructor built the adapter.
 */
package app.customer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists call-log entries and filters them by name or number. A tap hands the number, and the
 * name when a name field was given, to the owner.
 */
public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> implements Filterable {
    /**
     * Held, not copied; every filter pass scans this list.
     */
    private final List<CallLogItem> allItems;
    /**
     * Starts as the same list as allItems; after a filter it is the latest result list.
     */
    private List<CallLogItem> items;
    private final ClientPopupOwner owner;
    private final EditText nameField;
    private final EditText mobileField;

    public CallLogAdapter(List<CallLogItem> items, ClientPopupOwner owner, EditText nameField, EditText mobileField) {
        this.allItems = items;
        this.items = items;
        this.owner = owner;
        this.nameField = nameField;
        this.mobileField = mobileField;
    }

    /**
     * With no name field, taps fill only the mobile field.
     */
    public CallLogAdapter(List<CallLogItem> items, ClientPopupOwner owner, EditText mobileField) {
        this(items, owner, null, mobileField);
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_log, parent, false);
        return new CallLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        final CallLogItem item = items.get(position);
        holder.nameText.setText(item.name);
        holder.numberText.setText(item.number);
        holder.typeText.setText(item.type);
        holder.dateText.setText(item.dateTime);
        // Duration is shown in seconds with a unit: "42" becomes "42 s".
        holder.durationText.setText(item.duration + " s");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whether a name field was given decides the fill; with one, both the name and the
                // number are filled.
                if (nameField != null) {
                    owner.fillTwoFields(item.name, nameField, item.number, mobileField);
                } else {
                    owner.fillOneField(item.number, mobileField);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The key is trimmed and lowercased; names are lowercased before matching, while
                // numbers are matched as stored.
                String key = constraint.toString().trim().toLowerCase();
                List<CallLogItem> found = new ArrayList<>();
                for (CallLogItem item : allItems) {
                    // Example: key "98" keeps any entry whose number contains 98, key "off" keeps
                    // a name such as "Office", and an empty key keeps every entry.
                    if (key.isEmpty() || (item.name != null && item.name.toLowerCase().contains(key))
                            || (item.number != null && item.number.contains(key))) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after performFiltering, so replacing items and notifying
                // here keeps the list and the RecyclerView in step.
                items = (List<CallLogItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class CallLogViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, numberText, typeText, dateText, durationText;

        CallLogViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tv_name);
            numberText = view.findViewById(R.id.tv_number);
            typeText = view.findViewById(R.id.tv_type);
            dateText = view.findViewById(R.id.tv_date);
            durationText = view.findViewById(R.id.tv_duration);
        }
    }
}
