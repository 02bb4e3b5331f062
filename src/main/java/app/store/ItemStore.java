/*
 * Every add, update, remove or move reads the list, changes it and writes it back, so each change
 * rewrites the whole JSON.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.order.Product;

/**
 * The cart: a list of Product kept as JSON in the "Item" preferences under "item". Every call reads
 * the preferences afresh, so a clear made elsewhere is seen by the next call.
 */
public class ItemStore {

    public List<Product> loadItems(Context context) {
        String json = context.getSharedPreferences("Item", Context.MODE_PRIVATE).getString("item", "");
        List<Product> items = null;
        if (!json.isEmpty()) {
            items = new Gson().fromJson(json, new TypeToken<ArrayList<Product>>() {}.getType());
        }
        // Null covers both an empty preference and JSON that parses to null, so callers always get
        // a list they can change.
        return items == null ? new ArrayList<>() : items;
    }

    public void addItem(Context context, Product item) {
        List<Product> items = loadItems(context);
        items.add(item);
        saveItems(context, items);
    }

    public void updateItem(Context context, Product item, int index) {
        List<Product> items = loadItems(context);
        // The index must lie inside the stored list; List.set throws otherwise, and nothing is
        // saved.
        items.set(index, item);
        saveItems(context, items);
    }

    public void removeItem(Context context, int index) {
        List<Product> items = loadItems(context);
        items.remove(index);
        saveItems(context, items);
    }

    /**
     * Moves the entry at from to to, shifting the ones between by one, as the arrange list does.
     */
    public void saveMove(Context context, int from, int to) {
        List<Product> items = loadItems(context);
        // Example: [A,B,C,D] with from 0 and to 2 becomes [B,C,D] after the remove and [B,C,A,D]
        // after the add; to counts positions in the list after removal.
        items.add(to, items.remove(from));
        saveItems(context, items);
    }

    private void saveItems(Context context, List<Product> items) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Item", Context.MODE_PRIVATE).edit();
        editor.putString("item", new Gson().toJson(items));
        // commit writes synchronously, so the next loadItems sees the change.
        editor.commit();
    }
}
