/*
 * Lists four fixed equipment categories and, on a row tap, stores the chosen name in the
 * HeaderName preferences and opens CProductActivity, which reads that stored value for its title.
 * The position from HeaderAdapter indexes the same headers list that was given to the adapter.
 */
package com.talvaza.crestfitnessapp.vendor.product_price.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import adapter.HeaderAdapter;

public class ProductPriceActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate; openChildProducts uses it to build the Intent, so it
     * relies on onCreate having run first.
     */
    private Context context;
    private final List<String> headers = new ArrayList<>();
    private void openChildProducts(int position) {
        // Saved header is read by CProductActivity for its title
        SharedPreferences preferences = getSharedPreferences("HeaderName", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("header", headers.get(position));
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // CProductActivity's getString sees the new header.
        editor.apply();

        String headerText = headers.get(position);
        Intent intent = new Intent(context, CProductActivity.class);
        // CProductActivity's onCreate takes its title from preferences, not from this extra.
        intent.putExtra("childPrice", headerText);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_price);
        context=this;

        RecyclerView rv=findViewById(R.id.rvPrice);

        Objects.requireNonNull(getSupportActionBar()).setTitle("Product Price");

        headers.clear();
        headers.add("BENCHES & RACKS");
        headers.add("STRENGTH - PLATE LOADED");
        headers.add("STRENGTH - SELECTORISED");
        headers.add("TREADMILLS");

        HeaderAdapter adapter=new HeaderAdapter(context,headers);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);

        adapter.setOnItemClickListener(this::openChildProducts);
    }
}
