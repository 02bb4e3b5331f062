/*
 * Adds a price text to the product rows and reuses their binding and tap handling.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.List;

import model.ProductItem;

/**
 * The price list's rows: the catalogue's product rows with the price beside the name.
 */
public class PriceAdapter extends ProductAdapter {

    /**
     * Takes the list first, the reverse of ProductAdapter's argument order.
     */
    public PriceAdapter(List<ProductItem> products, Context context) {
        super(context, products);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_price, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The parent binds the image, the name and the tap first; item_price contains tvPrice, so
        // holder.price is set here.
        super.onBindViewHolder(holder, position);
        holder.price.setText(products.get(position).getPrice());
    }
}
