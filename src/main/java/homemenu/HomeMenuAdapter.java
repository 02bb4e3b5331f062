/*
 * Binds home tiles, each an icon and a title, and routes a tap by the tile's id. Ids 1 and 3 open
 * ProductCatelog and ProductPriceActivity, ids 4 and 5 share MQuotationl, and every other id shows
 * a short notice.
 */
package homemenu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.product_catelogue.activity.ProductCatelog;
import com.talvaza.crestfitnessapp.vendor.product_price.activity.ProductPriceActivity;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.MQuotationl;

import java.util.List;

/**
 * The home screen's tiles. A tap opens the screen of the tile's id.
 */
public class HomeMenuAdapter extends RecyclerView.Adapter<HomeMenuAdapter.ViewHolder> {

    Context context;
    List<HomeMenuItem> items;

    public HomeMenuAdapter(Context context, List<HomeMenuItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HomeMenuItem item = items.get(position);
        holder.icon.setImageResource(item.icon);
        holder.title.setText(item.title);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is captured at bind time, so the tap opens the tile this row showed
                // when it was bound.
                open(item);
            }
        });
    }

    private void open(HomeMenuItem item) {
        switch (item.id) {
            case "1":
                context.startActivity(new Intent(context, ProductCatelog.class));
                break;
            // Both ids reach MQuotationl; the tile title saved under "quotation" in the
            // "Quotation" preferences is what tells them apart.
            case "3":
                context.startActivity(new Intent(context, ProductPriceActivity.class));
                break;
            case "4":
            case "5":
                SharedPreferences.Editor quotation = context.getSharedPreferences("Quotation", Context.MODE_PRIVATE).edit();
                quotation.putString("quotation", item.title);
                // apply updates the in-memory preferences at once, so the title is already
                // readable when the started screen runs.
                quotation.apply();
                context.startActivity(new Intent(context, MQuotationl.class));
                break;
            // Any id not listed, including 2, only shows "Coming Soon".
            default:
                Toast.makeText(context, "Coming Soon", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivMenu);
            title = view.findViewById(R.id.tvMenu);
        }
    }
}
