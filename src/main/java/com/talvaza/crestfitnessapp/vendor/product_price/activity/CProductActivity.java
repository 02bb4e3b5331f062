/*
 * Shows a fixed list of series names under the category saved by ProductPriceActivity, and puts
 * that saved header in the action bar title. Tapping a row opens a bottom sheet with five price
 * radio buttons. Each button's handler records a label in priceType, starts SubChildPriceActivity
 * with the button's text and the tapped series name, and then closes the sheet. The click position
 * travels from the adapter into showPriceOptions and on into the select method that runs, where it
 * indexes headers, so onCreate must fill headers before any tap arrives.
 */
package com.talvaza.crestfitnessapp.vendor.product_price.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import adapter.SeriesAdapter;

public class CProductActivity extends AppCompatActivity {
    /**
     * Holds the label of the most recently chosen price; each select method overwrites it, and it
     * is not put into the Intent.
     */
    private String  priceType;
    /**
     * The same list is handed to SeriesAdapter and is looked up by click position, so its order
     * must match the rows on screen.
     */
    private final List<String> headers = new ArrayList<>();

    /**
     * A new bottom sheet is built on every row tap, and each listener captures position so the
     * chosen price stays paired with that row's series.
     */
    private void showPriceOptions(int position) {
        BottomSheetDialog dialog = new BottomSheetDialog(CProductActivity.this);
        dialog.setContentView(R.layout.bottom_price_2);

        // findViewById on the dialog returns null for an id missing from bottom_price_2, and the
        // matching setOnClickListener call below would then throw.
        RadioButton rbAgencyPrice = dialog.findViewById(R.id.rb_age_included);
        RadioButton rbGeneralPrice = dialog.findViewById(R.id.rb_general_excluded);
        RadioButton rbDealerPrice = dialog.findViewById(R.id.rb_deal_included);
        RadioButton rbOfferPrice = dialog.findViewById(R.id.rb_offer_included);
        RadioButton rbMrpPrice = dialog.findViewById(R.id.rb_mrp_excluded);


        rbAgencyPrice.setOnClickListener(view -> selectAgencyPrice(rbAgencyPrice, position, dialog,view));
        rbGeneralPrice.setOnClickListener(view -> selectGeneralPrice(rbGeneralPrice, position, dialog,view));
        rbDealerPrice.setOnClickListener(view -> selectDealerPrice(rbDealerPrice, position, dialog,view));
        rbOfferPrice.setOnClickListener(view -> selectOfferPrice(rbOfferPrice, position, dialog,view));
        rbMrpPrice.setOnClickListener(view -> selectMrpPrice(rbMrpPrice, position, dialog,view));

        dialog.show();
    }

    /**
     * Checks the button, sends its visible text as subChildPrice and headers.get(position) as
     * Header, then dismisses the sheet; the other four select methods repeat these steps with
     * their own label and button, and none of them reads view.
     */
    private void selectAgencyPrice(RadioButton rbAgencyPrice, int position, BottomSheetDialog dialog, View view) {
        rbAgencyPrice.setChecked(true);
        priceType = "Agency P.";
        Intent intent = new Intent(CProductActivity.this, SubChildPriceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subChildPrice", rbAgencyPrice.getText().toString());
        // Example: a tap at position 6 sends "BOLD SERIES", the same as position 0, because the
        // list holds that name twice.
        intent.putExtra("Header", headers.get(position));
        startActivity(intent);
        // The sheet is dismissed only after startActivity has been called, so it closes once the
        // next screen has been requested.
        dialog.dismiss();
    }
    private void selectGeneralPrice(RadioButton rbGeneralPrice, int position, BottomSheetDialog dialog, View view) {
        rbGeneralPrice.setChecked(true);
        priceType = "General P.";
        Intent intent = new Intent(CProductActivity.this, SubChildPriceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subChildPrice", rbGeneralPrice.getText().toString());
        intent.putExtra("Header", headers.get(position));
        startActivity(intent);
        dialog.dismiss();
    }
    private void selectDealerPrice(RadioButton rbDealerPrice, int position, BottomSheetDialog dialog, View view) {
        rbDealerPrice.setChecked(true);
        priceType = "Dealer P.";
        Intent intent = new Intent(CProductActivity.this, SubChildPriceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subChildPrice", rbDealerPrice.getText().toString());
        intent.putExtra("Header", headers.get(position));
        startActivity(intent);
        dialog.dismiss();
    }
    private void selectOfferPrice(RadioButton rbOfferPrice, int position, BottomSheetDialog dialog, View view) {
        rbOfferPrice.setChecked(true);
        priceType = "Offer P.";
        Intent intent = new Intent(CProductActivity.this, SubChildPriceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subChildPrice", rbOfferPrice.getText().toString());
        intent.putExtra("Header", headers.get(position));
        startActivity(intent);
        dialog.dismiss();
    }
    private void selectMrpPrice(RadioButton rbMrpPrice, int position, BottomSheetDialog dialog, View view) {
        rbMrpPrice.setChecked(true);
        priceType = "MRP P.";
        Intent intent = new Intent(CProductActivity.this, SubChildPriceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subChildPrice", rbMrpPrice.getText().toString());
        intent.putExtra("Header", headers.get(position));
        startActivity(intent);
        dialog.dismiss();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_product);

        RecyclerView rv=findViewById(R.id.rvPrice);

        // Reads the header stored by ProductPriceActivity.openChildProducts; if nothing was saved,
        // the title falls back to an empty string.
        SharedPreferences preferences = getSharedPreferences("HeaderName", Context.MODE_PRIVATE);
        String headerValue = preferences.getString("header", "");

        // requireNonNull throws if the activity's theme supplies no action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(headerValue);

        // Clearing before adding leaves exactly these nine entries, in this order, before the
        // adapter is built.
        headers.clear();
        headers.add("BOLD SERIES");
        headers.add("BOX SERIES");
        headers.add("ALTRA SERIES");
        headers.add("DELUXE SERIES");
        headers.add("HAMMER SERIES");
        headers.add("RAFALE SERIES");
        headers.add("BOLD SERIES");
        headers.add("ALTRA SERIES");
        headers.add("BOX SERIES");


        SeriesAdapter adapter=new SeriesAdapter(getApplicationContext(),    headers);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Row taps are routed to showPriceOptions with the adapter's position.
        adapter.setOnItemClickListener(new listener.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                showPriceOptions(position);
            }
        });
    }
}
