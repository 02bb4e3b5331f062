/*
 * Shows the top-level equipment categories as a list. On a tap, it saves the chosen category under
 * "header" in the "HeaderName" preferences, then opens SubCatelogActivity. That saved value is the
 * only data passed forward: the series screen uses it as its title, and the product screen uses it
 * for the first part of the PDF file name and heading.
 */
package com.talvaza.crestfitnessapp.vendor.product_catelogue.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.ArrayList;
import java.util.List;

import adapter.HeaderAdapter;
import listener.ItemClickListener;

public class ProductCatelog extends AppCompatActivity {
    private RecyclerView catalogRecycler;
    private HeaderAdapter catalogAdapter;
    /**
     * Adapter positions index into this list, so position 0 resolves to "BENCHES & RACKS" in the
     * click handler; the order added below is the display order.
     */
    private List<String> catalogNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_catelog);
        getSupportActionBar().setTitle("Product Catelog");
        catalogRecycler = findViewById(R.id.rvCatelog);

        //setting data
        catalogNames.add("BENCHES & RACKS");
        catalogNames.add("STRENGTH - PLATE LOADED");
        catalogNames.add("STRENGTH - SELECTORISED");
        catalogNames.add("TREADMILLS");
        catalogAdapter = new HeaderAdapter(this, catalogNames);
        catalogRecycler.setAdapter(catalogAdapter);

        catalogAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the next activity already sees the new "header" value in its onCreate.
                SharedPreferences sharedPreferences = getSharedPreferences("HeaderName", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("header", catalogNames.get(position));
                editor.apply();
                Intent intent = new Intent(ProductCatelog.this, SubCatelogActivity.class);
                startActivity(intent);
            }
        });

    }
}
