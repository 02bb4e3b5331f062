/*
 * Builds the vendor home screen: a title, a version label, an auto-cycling image slider, a
 * two-column grid of six menu entries and a logout icon. The organisation id, name and logo come
 * from the "teraSession" preferences, and a server request for the full organisation details runs
 * only when the cached first top and bottom terms are both empty. The response callback writes the
 * parsed values into this activity's fields and back into the same preferences, so later launches
 * take the cached path. Logout wipes both "pidata" and "teraSession" preferences, which makes the
 * next visit here fetch again.
 */
package com.talvaza.crestfitnessapp.vendor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.window.appLogin;

import homemenu.HomeMenuAdapter;
import homemenu.HomeMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    TextView versionText, titleText;
    SliderLayout slider;
    RecyclerView recyclerView;
    HomeMenuAdapter menuAdapter;
    List<HomeMenuItem> menuItems;
    /**
     * orgId must hold the value read in onCreate before fetchOrgDetails runs, because it is
     * appended straight onto the request URL; an empty id still sends the request.
     */
    String orgId = "", orgLogo = "", orgName = "";
    /**
     * The term fields are filled only by the fetch response, and here their only use is being
     * copied into the session preferences.
     */
    String topTerm1 = "", topTerm2 = "", topTerm3 = "";
    String bottomTerm1 = "", bottomTerm2 = "", bottomTerm3 = "", bottomTerm4 = "", bottomTerm5 = "", bottomTerm6 = "", bottomTerm7 = "", bottomTerm8 = "", bottomTerm9 = "", bottomTerm10 = "";
    /**
     * The view argument is ignored; it exists so the method matches View.OnClickListener and can
     * be passed as a method reference. Because the dialog is not cancelable, back presses and
     * outside touches do nothing and only the two buttons close it.
     */
    private void showLogoutDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setMessage("Are you sure you want to logout?");
        builder.setPositiveButton("Yes", (dialog, which) -> logout(dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> cancelDialog(dialog, which));
        builder.create().show();
    }

    /**
     * Both preference files are cleared, so a later onCreate finds an empty orgId and empty cached
     * terms and will request the details again.
     */
    private void logout(DialogInterface dialog, int id) {

        SharedPreferences.Editor editor = getSharedPreferences(
                "pidata", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        SharedPreferences session = getSharedPreferences("teraSession",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = session.edit();
        ed.clear();
        ed.apply();
        // Finishing this activity keeps it off the back stack, so pressing back on the login
        // screen does not return to a logged-out home screen.
        finish();
        Intent intent = new Intent(getBaseContext(), appLogin.class);
        startActivity(intent);
        overridePendingTransition(
                R.anim.slide_in_right_1, R.anim.slide_out_left_1);


    }

    private static void cancelDialog(DialogInterface dialog, int id) {

        dialog.cancel();

    }
    /**
     * Asynchronous; the fields and preferences change only when the callback runs, after onCreate
     * has returned.
     */
    private void fetchOrgDetails() {
        // Define the URL for the API endpoint
        String url = "https://api.example/api_v2/organization_details.php?org_id=" + orgId;


        // Request the organization details and cache them in the session
        Request<JSONArray> jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray response) {
                        // An empty array leaves every field, the title and the preferences
                        // untouched.
                        if (response.length() > 0) {
                        try {
                            // Only the first element of the array is read; any further objects are
                            // ignored.
                            JSONObject orgObj = response.getJSONObject(0);
                            orgName = orgObj.getString("name");
                            // The title changes before the remaining keys are read, so a later
                            // missing key still leaves the new name on screen. For example, if
                            // "bottom_5" is absent, getString throws there, the title and earlier
                            // fields are updated, nothing is saved, and the next launch fetches
                            // again.
                            titleText.setText(orgName);
                            orgLogo = orgObj.getString("logo");
                            topTerm1 = orgObj.getString("topterm_1");
                            topTerm2 = orgObj.getString("topterm_2");
                            topTerm3 = orgObj.getString("topterm_3");
                            bottomTerm1 = orgObj.getString("bottom_1");
                            bottomTerm2 = orgObj.getString("bottom_2");
                            bottomTerm3 = orgObj.getString("bottom_3");
                            bottomTerm4 = orgObj.getString("bottom_4");
                            bottomTerm5 = orgObj.getString("bottom_5");
                            bottomTerm6 = orgObj.getString("bottom_6");
                            bottomTerm7 = orgObj.getString("bottom_7");
                            bottomTerm8 = orgObj.getString("bottom_8");
                            bottomTerm9 = orgObj.getString("bottom_9");
                            bottomTerm10 = orgObj.getString("bottom_10");

                            // Server keys "bottom_N" are saved under "bottomterm_N"; onCreate
                            // checks "bottomterm_1" and "topterm_1", so these names must stay in
                            // step with it.
                            SharedPreferences sessionManager = getSharedPreferences(
                                    "teraSession", Context.MODE_PRIVATE);
                            SharedPreferences.Editor sessionManagerEditor = sessionManager.edit();
                            sessionManagerEditor.putString("orgName", orgName);
                            sessionManagerEditor.putString("orgLogo", orgLogo);
                            sessionManagerEditor.putString("topterm_1", topTerm1);
                            sessionManagerEditor.putString("topterm_2", topTerm2);
                            sessionManagerEditor.putString("topterm_3", topTerm3);
                            sessionManagerEditor.putString("bottomterm_1", bottomTerm1);
                            sessionManagerEditor.putString("bottomterm_2", bottomTerm2);
                            sessionManagerEditor.putString("bottomterm_3", bottomTerm3);
                            sessionManagerEditor.putString("bottomterm_4", bottomTerm4);
                            sessionManagerEditor.putString("bottomterm_5", bottomTerm5);
                            sessionManagerEditor.putString("bottomterm_6", bottomTerm6);
                            sessionManagerEditor.putString("bottomterm_7", bottomTerm7);
                            sessionManagerEditor.putString("bottomterm_8", bottomTerm8);
                            sessionManagerEditor.putString("bottomterm_9", bottomTerm9);
                            sessionManagerEditor.putString("bottomterm_10", bottomTerm10);
                            sessionManagerEditor.apply();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        }
                    }
                }, new Response.ErrorListener() {
            // Failures are dropped silently: the title keeps the cached name and nothing is saved,
            // so the request is repeated on the next onCreate.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Adding retry policy
        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Both getters return the same fixed value on every call, and retry() rethrows, so
                // a timeout goes to the error listener with no later attempt.
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError { throw error;

            }
        });

        // Adding the request to RequestQueue
        Volley.newRequestQueue(this).add(jsonArrayRequest);
    }


    /**
     * HashMap iteration order is not insertion order, so the slides are not guaranteed to appear
     * as 1, 2, 3, 4; the string keys serve only as map keys.
     */
    private void setupSlider() {
        HashMap<String, Integer> file_maps = new HashMap<>();
        file_maps.put("Gym 1", R.drawable.slide11);
        file_maps.put("Gym 2", R.drawable.slide22);
        file_maps.put("Gym 3", R.drawable.slide33);
        file_maps.put("Gym 4", R.drawable.slide44);
        for (String name : file_maps.keySet()) {
            DefaultSliderView sliderView = new DefaultSliderView(this);
            // show the drawable cropped to fill the slide
            sliderView
                    .image(file_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);
            sliderView.bundle(new Bundle());
            sliderView.getBundle().putString("extra", "");
            slider.addSlider(sliderView);
        }
        slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        slider.setCustomAnimation(new DescriptionAnimation());

        // Time between automatic slide changes, in milliseconds.
        slider.setDuration(6000);
    }
    /**
     * Returns 0 when the package lookup fails, which makes the label read "V1.0.0".
     */
    public int getVersionCode() {
        int ver = 0;
        try {
            ver = HomeActivity.this.getPackageManager().getPackageInfo(
                    HomeActivity.this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ver;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        titleText = findViewById(R.id.tv_title);
        versionText = findViewById(R.id.tvVersion);

        // With a version code of 7 the label reads "V1.0.7".
        String versionName = "V" + "1.0" + "." + getVersionCode();
        versionText.setText(versionName);
        ImageView logout = findViewById(R.id.ivLogout);

        logout.setOnClickListener(this::showLogoutDialog);
        slider = findViewById(R.id.top_slider);
        setupSlider();
        recyclerView = findViewById(R.id.rv_home);
        // Two columns, so the six entries below form three rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        menuItems = new ArrayList<>();
        menuItems.add(new HomeMenuItem("1", R.drawable.home_catalogue, "Product Catalogue", "100"));
        menuItems.add(new HomeMenuItem("2", R.drawable.home_customer, "Customer Details", "100"));
        menuItems.add(new HomeMenuItem("3", R.drawable.home_price, "Product Pricing", "100"));
        menuItems.add(new HomeMenuItem("4", R.drawable.home_quotation, "Quotation", "100"));
        menuItems.add(new HomeMenuItem("5", R.drawable.home_pi, "Proforma Invoice (PI)", "100"));
        menuItems.add(new HomeMenuItem("6", R.drawable.home_workorder, "Work Order", "100"));

        menuAdapter = new HomeMenuAdapter(this, menuItems);
        recyclerView.setAdapter(menuAdapter);


        SharedPreferences sessionManager = getSharedPreferences(
                "teraSession",
                Context.MODE_PRIVATE);

        // Only the first top and bottom terms are checked, and their presence is taken to mean the
        // whole set was cached by an earlier successful fetch.
        String cachedBottomTerm1 = sessionManager.getString("bottomterm_1", "");
        String cachedTopTerm1 = sessionManager.getString("topterm_1", "");

        orgId = sessionManager.getString("orgId", "");
        orgLogo = sessionManager.getString("orgLogo", "");
        orgName = sessionManager.getString("orgName", "");
        // On a first launch orgName is empty, so the title stays blank until the fetch response
        // sets it.
        titleText.setText(orgName);
        // A fetch runs only when both cached terms are empty; if either one is present, the cached
        // values are kept and no request is made.
        if (cachedBottomTerm1.isEmpty() && cachedTopTerm1.isEmpty()) {
            fetchOrgDetails();
        }
    }

}
