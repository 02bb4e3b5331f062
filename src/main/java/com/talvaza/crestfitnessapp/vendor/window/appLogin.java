/*
 * Login screen that only sets itself up when the teraSession preferences hold no user id. It wires
 * the credential fields, a show/hide password toggle and an organisation spinner. The spinner is
 * filled asynchronously from an organisation list request and starts with a placeholder entry
 * whose id is "0". Its selection listener stores the chosen id in orgId, which the login button
 * checks and login() sends along with the trimmed credentials. A successful reply writes the
 * user's id, name, mobile number, login date and organisation into teraSession, then opens
 * HomeActivity. A separate storage-permission handler creates an app folder under the external
 * files directory once the permission is granted.
 */
package com.talvaza.crestfitnessapp.vendor.window;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.activity.HomeActivity;
import com.google.android.material.snackbar.Snackbar;

import util.JsonResponseParser;
import utils.LoadingDialog;
import util.NetworkChecker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import organisation.Organisation;
import organisation.OrganisationAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class appLogin extends AppCompatActivity {

    EditText userIdField, passwordField;
    Button loginButton;
    RelativeLayout rootLayout;

    ImageView showImage, hideImage;
    Spinner orgSpinner;
    ArrayList<Organisation> orgList;
    OrganisationAdapter orgAdapter;
    /**
     * Refreshed on every login tap, so the value from onCreate only holds until the first tap.
     */
    boolean internetAvailable;
    LoadingDialog progressDialog;
    /**
     * response and parser hold the most recent parsed login reply and are overwritten by each new
     * reply.
     */
    JSONObject response;
    JsonResponseParser parser;
    File storageDir;
    /**
     * Starts empty so login stays blocked until the spinner sets it; the placeholder's "0" is
     * rejected the same way as empty.
     */
    String orgId = "";

    /**
     * username and password are captured on the button tap and read later by getParams, when
     * Volley builds the request body.
     */
    String storagePath, username, password;

    private void loadOrganisations(){

        // The list is rebuilt on each call with the placeholder at index 0, so the spinner shows a
        // prompt before any server data arrives.
        orgList = new ArrayList<>();
        Organisation placeholder = new Organisation("0", "Select Organisation", "", "");
        orgList.add(placeholder);

        Request<JSONArray> orgListRequest = new JsonArrayRequest("https://vendor-portal.example/api_v2/org_list.php", new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {

                // Each element is parsed on its own. An element missing any of the four keys
                // throws a JSONException, which is logged, and only that element is skipped. For
                // example, three elements where the second lacks "address" leave the list with the
                // placeholder plus two organisations.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);

                        String itemId = jsonObject.getString("id");
                        String orgName = jsonObject.getString("name");
                        String orgAddress = jsonObject.getString("address");
                        String orgContact = jsonObject.getString("contact_person");

                        Organisation organisation = new Organisation(itemId,  orgName, orgAddress, orgContact);

                        orgList.add(organisation);

                    }catch (JSONException j){
                        j.printStackTrace();
                    }

                }
                // The adapter was built over this same list object, so after the in-place
                // additions it only needs a change notification.
                orgAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(appLogin.this, "Something went wrong", Toast.LENGTH_SHORT).show();

            }
        });


        // The adapter is assigned here, before the request is queued at the end of this method.
        // Volley delivers responses on the main thread afterwards, so orgAdapter is already set
        // when onResponse runs.
        orgAdapter = new OrganisationAdapter(appLogin.this, orgList);
        orgSpinner.setAdapter(orgAdapter);
        orgSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {

                Organisation clickedItem = (Organisation) parent.getItemAtPosition(i);

                // Selecting the placeholder sets orgId to "0", which the login button treats as no
                // organisation chosen.
                orgId = clickedItem.getId();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each attempt may wait 50,000 ms. Because retry rethrows the error it receives, a timeout
        // or failure ends the request and reaches the error listener instead of being attempted
        // again.
        orgListRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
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

        // A new request queue is created for this single request.
        Volley.newRequestQueue(appLogin.this).add(orgListRequest);

    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it requests the
     * permission with request code 1 and returns false, and the user's answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        int write_storage = ContextCompat.checkSelfPermission(appLogin.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (write_storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(appLogin.this, listPermissionsNeeded.toArray(new String[0]), 1);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1) {
            // The map starts with the storage permission marked as granted, then each returned
            // result overwrites its entry. The branch below therefore follows the reported result
            // whenever one is present. An empty grantResults, as when the request is cancelled,
            // does nothing.
            Map<String, Integer> perm = new HashMap<>();
            perm.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perm.put(permissions[i], grantResults[i]);
                if (perm.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The folder is named after the app_name string and placed under the
                    // app-specific external files directory. mkdirs is only called when that path
                    // is not already a directory.
                    storagePath = getExternalFilesDir(null) + "/" + getString(R.string.app_name);
                    storageDir = new File(storagePath);
                    if (!storageDir.isDirectory()) {
                        storageDir.mkdirs();
                    }
                } else {
                    // The rationale check is true after a plain denial, so the user is offered a
                    // dialog that requests the permission again. When it is false, the user is
                    // sent to this app's details page in system settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(appLogin.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showAlert("Storage Permission required for this app", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                    checkStoragePermission();
                            }
                        });
                    } else {
                        Toast.makeText(appLogin.this, "Enable permissions", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        }
    }

    /**
     * Showing the keyboard is posted to the field's queue, so it runs after the current touch has
     * been handled. Disabled or non-focusable fields are ignored.
     */
    private void showKeyboard(final EditText etField){
        if (etField.isEnabled() && etField.isFocusable()) {
            etField.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etField, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Produces a two-digit day, abbreviated month name in the default locale and four-digit year.
     * The result is stored as uLDate, and appSplash compares it as an exact string.
     */
    private String currentDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        Date cDate = new Date();
        return formatter.format(cDate);
    }

    private void login(){

        progressDialog = new LoadingDialog(appLogin.this, "Loading....\nPlease Wait");

        StringRequest loginRequest = new StringRequest(Request.Method.POST, "https://vendor-portal.example/api_v2/login.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                LoadingDialog.dismiss();
                // The reply body is parsed as JSON. An "error" value equal to the string "false"
                // marks success; any other value shows the server's "msg" text.
                parser = new JsonResponseParser(result);
                response = parser.parse();

                try {
                    if (response.getString("error").equals("false")) {
                        // This local orgId shadows the field, so the organisation id returned by
                        // the server is what gets stored, not the spinner choice.
                        String userId, userName, mobileNo,  orgId;
                        userId = response.getString("id");
                        userName = response.getString("name");
                        mobileNo = response.getString("mobile_no");
                        orgId = response.getString("org_id");

                        // teraSession is the store that onCreate and appSplash read. A non-empty
                        // uId means a user is logged in, and uLDate lets the splash screen drop
                        // the session once the day changes.
                        SharedPreferences sp = getSharedPreferences("teraSession", MODE_PRIVATE);
                        SharedPreferences.Editor spe = sp.edit();
                        spe.putString("uId", userId);
                        spe.putString("uName", userName);
                        spe.putString("uMobile", mobileNo);
                        spe.putString("uLDate", currentDate());
                        spe.putString("orgId", orgId);
                        spe.apply();

                        // Finishing first removes the login screen from the back stack, so
                        // pressing back from HomeActivity does not return here.
                        finish();
                        Intent intent = new Intent(appLogin.this, HomeActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                    } else {
                        String error_msg = response.getString("msg");
                        Toast.makeText(appLogin.this, error_msg, Toast.LENGTH_LONG).show();
                    }
                }catch (JSONException j){
                    // A missing key in the reply lands here and is only logged, so the user stays
                    // on this screen with no message.
                    j.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network or HTTP failure dismisses the loading dialog and shows a
                // non-cancelable notice; its Ok button only closes the dialog.
                LoadingDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(appLogin.this,R.style.AlertDialogTheme);
                builder.setCancelable(false);
                builder.setMessage(R.string.conn_data);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                params.put("org_id", orgId);

                return params;
            }

        };

        Volley.newRequestQueue(appLogin.this).add(loginRequest);


    }

    private void showAlert(String errorMessage, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appLogin.this);
        builder.setMessage(errorMessage)
                .setPositiveButton("OK", listener)
                .create().show();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was explicitly forced open.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
        // Back clears the App_Session store only when it holds a non-empty user_Otp. Control is
        // then handed to ExitActivity.exitApplication instead of the default back behaviour.
        SharedPreferences sp = getSharedPreferences("App_Session", MODE_PRIVATE);
        String otp = sp.getString("user_Otp", "");
        if (!otp.isEmpty()){
            SharedPreferences.Editor spe = getSharedPreferences("App_Session", MODE_PRIVATE).edit();
            spe.clear();
            spe.apply();
        }
        ExitActivity.exitApplication(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_app_login);
        internetAvailable = NetworkChecker.isOnline(appLogin.this.getBaseContext());
        SharedPreferences session = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        String takeUserId = session.getString("uId", "");
        // All listener and spinner setup runs only when no user id is stored. With a stored user,
        // the layout is shown but nothing on it is wired.
        if (takeUserId.isEmpty()){
            orgSpinner = findViewById(R.id.spOrg);
            userIdField = findViewById(R.id.lgn_user_id);
            passwordField = findViewById(R.id.lgn_user_pwd);
            // The touch listener returns false, so the EditText still receives the touch for focus
            // and cursor handling, and the keyboard request is added on top.
            userIdField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showKeyboard(userIdField);
                    return false;
                }
            });

            passwordField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showKeyboard(passwordField);
                    return false;
                }
            });
            loginButton = findViewById(R.id.login_btn);
            showImage = findViewById(R.id.showimg);
            hideImage = findViewById(R.id.hideimg);
            rootLayout = findViewById(R.id.rlMain);

            // The two icons swap visibility on each tap. Tapping showImage switches the field to
            // masked password input, and tapping hideImage switches it to plain text. setSelection
            // keeps the cursor at the end after the input type changes.
            showImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideImage.setVisibility(View.VISIBLE);
                    showImage.setVisibility(View.GONE);

                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // text password
                    passwordField.setSelection(passwordField.getText().length());
                }
            });

            hideImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImage.setVisibility(View.VISIBLE);
                    hideImage.setVisibility(View.GONE);

                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT); // plain text
                    passwordField.setSelection(passwordField.getText().length());

                }

            });

            // Called only after orgSpinner has been looked up above, because loadOrganisations
            // sets the adapter and listener on it.
            loadOrganisations();

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    internetAvailable = NetworkChecker.isOnline(appLogin.this.getBaseContext());

                        // The input is trimmed, so a field containing only spaces counts as blank
                        // in the check below.
                        username = userIdField.getText().toString().trim();
                        password = passwordField.getText().toString().trim();

                        if (!internetAvailable) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(appLogin.this);
                            builder.setCancelable(false);
                            builder.setMessage(R.string.internet_unavailable);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            // The checks run in order: connectivity first, then organisation, then
                            // credentials. Only when all three pass is the keyboard hidden and the
                            // login request sent.
                            if (orgId.isEmpty() || orgId.equals("0")){
                                Snackbar.make(rootLayout, "Please select an organisation", Snackbar.LENGTH_LONG).show();
                            }else if (username.equals("") || password.equals("")) {

                                Snackbar.make(rootLayout, "User Id Or Password Field is Blank.", Snackbar.LENGTH_LONG).show();
                            } else {
                                hideKeyboard(passwordField);
                                login();
                            }


                        }
                    }



            });

        }


    }
}
