/*
 * Lists the equipment series within the category saved by ProductCatelog and titles the bar with
 * that saved "header" value. A tapped series name goes to SubCChildProduct as the "Header" extra.
 * The category thus travels through preferences and the series through the intent, and
 * SubCChildProduct needs both to name and head its PDF.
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

import adapter.SeriesAdapter;
import listener.ItemClickListener;

public class SubCatelogActivity extends AppCompatActivity {
    private final List<String> seriesNames = new ArrayList<>();
    public String headerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_catelog);

        //receiving data
        SharedPreferences sharedPreferences = getSharedPreferences("HeaderName", MODE_PRIVATE);
        // Falls back to an empty string when no category was saved, which leaves the title blank.
        headerTitle = sharedPreferences.getString("header", "");

        //setting title
        getSupportActionBar().setTitle(headerTitle);

        RecyclerView recyclerView = findViewById(R.id.recyclerCate);

        //setting data

        seriesNames.add("BOLD SERIES");
        seriesNames.add("BOX SERIES");
        seriesNames.add("ALTRA SERIES");
        seriesNames.add("DELUXE SERIES");
        seriesNames.add("HAMMER SERIES");
        seriesNames.add("MANUAL JOGGERS");
        seriesNames.add("RAFALE SERIES");

        SeriesAdapter seriesAdapter = new SeriesAdapter(this, seriesNames);
        recyclerView.setAdapter(seriesAdapter);
        seriesAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(SubCatelogActivity.this, SubCChildProduct.class);
                // The extra key "Header" differs from the preference key "header".
                // SubCChildProduct reads this extra through getExtras(), so it must be set on
                // every launch.
                intent.putExtra("Header", seriesNames.get(position));
                startActivity(intent);
            }
        });

    }
}
