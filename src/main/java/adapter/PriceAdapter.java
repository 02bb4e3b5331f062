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

public class PriceAdapter extends RecyclerView.Adapter<PriceAdapter.ViewHolder> {

    List<ProductItem> products;
    Context context;
    ItemClickListener listener;

    public PriceAdapter(List<ProductItem> products, Context context) {
        this.products = products;
        this.context = context;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_price, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductItem item = products.get(position);
        holder.image.setImageResource(item.getImageRes());
        holder.price.setText(item.getPrice());
        holder.label.setText(item.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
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
        TextView price;
        TextView label;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.ivPrice);
            price = view.findViewById(R.id.tvPrice);
            label = view.findViewById(R.id.tvLabel);
        }
    }
}
