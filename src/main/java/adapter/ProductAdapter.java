/*
 * Binds products to rows that show an image resource and a name, and reports taps by adapter
 * position to an optional listener. Context, list and listener are package-visible, so
 * PriceAdapter reuses them and only adds the price. The list is held, not copied, so the owner
 * must notify the adapter after changing it.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.List;

import listener.ItemClickListener;
import model.ProductItem;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    Context context;
    List<ProductItem> products;
    /**
     * Null until setOnItemClickListener is called; until then taps are ignored.
     */
    ItemClickListener listener;

    public ProductAdapter(Context context, List<ProductItem> products) {
        this.context = context;
        this.products = products;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_product, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductItem item = products.get(position);
        holder.image.setImageResource(item.getImageRes());
        holder.name.setText(item.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reads the position at tap time, so a row that has moved reports where it is
                    // now.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView price; // item_price only

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.ivProduct);
            name = view.findViewById(R.id.tvProduct);
            // findViewById returns null when the layout has no tvPrice, so price is null in
            // item_product rows and only a subclass that inflates item_price may use it.
            price = view.findViewById(R.id.tvPrice);
        }
    }
}
