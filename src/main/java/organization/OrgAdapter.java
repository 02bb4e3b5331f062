/*
 * Binds a list of OrgInfo to RecyclerView rows inflated from item_organization, each showing name
 * and address. Every bound row's click passes that row's OrgInfo to the OrgSelectListener given at
 * construction. The list is kept by reference, not copied, so later changes to it show only after
 * the caller notifies the adapter.
 */
package organization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.List;

/**
 * Lists the organisations, one row each with name and address. A tap hands the row's organisation
 * to the listener.
 */
public class OrgAdapter extends RecyclerView.Adapter<OrgAdapter.OrgViewHolder> {
    private final Context context;
    private final List<OrgInfo> items;
    private final OrgSelectListener listener;

    public OrgAdapter(Context context, List<OrgInfo> items, OrgSelectListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public OrgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only so the layout params in the row XML apply.
        View view = LayoutInflater.from(context).inflate(R.layout.item_organization, parent, false);
        return new OrgViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrgViewHolder holder, int position) {
        // org is final so the anonymous click listener can capture it. The listener is set again
        // on every bind, so a recycled row always reports the organisation it currently shows.
        final OrgInfo org = items.get(position);
        holder.nameText.setText(org.getOrgName());
        holder.addressText.setText(org.getAddress());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.applyOrganization(org);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class OrgViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, addressText;

        /**
         * Looks up both text views once per holder, so binding a row does no view lookups.
         */
        OrgViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tv_org_name);
            addressText = view.findViewById(R.id.tv_org_address);
        }
    }
}
