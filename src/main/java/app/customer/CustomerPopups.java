/*
 * Builds and drives the customer popups of one screen: a client list with server-side search, a
 * new-client form, an update-client form, and call-log and phone-book pickers that fill form
 * fields. Pickers load data on worker threads (CallLogLoader, ContactsLoader), come back to the UI
 * thread through the result handlers, and open their PopupWindow through a runnable posted with a
 * 100 ms delay. Form submissions go to the backend with Volley and report through onClientAction
 * and dismissPopups, which forward to the CustomerFormListener given to the constructor. Many view
 * fields are reassigned each time a popup is built, so they refer to the popup opened last. The
 * string flags mean idle when empty.
 */
package app.customer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import util.JsonResponseParser;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list adapters built here receive this object, so the interface methods below are how a
 * picked row or client choice reaches the forms.
 */
public class CustomerPopups implements CustomerFormListener, ClientPopupOwner{
    /**
     * appContext and activity hold the same object; the constructor casts the Context to Activity.
     */
    Context appContext;
    Activity activity;
    /**
     * Read once in the constructor. orgId goes with every backend request, and userId with all of
     * them except the mobile check.
     */
    String userId,orgId;
    //Call Log Others
    PopupWindow callLogPopup;
    /**
     * Replaced when the popup opens or the read order is toggled.
     */
    RecyclerView callLogList;
    RecyclerView.LayoutManager callLogLayoutManager;
    CallLogAdapter callLogAdapter;
    //Contact Others
    PopupWindow contactPopup;
    /**
     * contactAdapter is also replaced by ContactSearchResults and ContactSearchReset after each
     * debounced search.
     */
    RecyclerView contactList;
    RecyclerView.LayoutManager contactLayoutManager;
    ContactListAdapter contactAdapter;
    //Search Others
    EditText callSearchField,contactSearchField;
    /**
     * Shared by the client list and both picker popups. Each popup assigns them from its own view,
     * so deferred search callbacks act on whichever popup assigned them last.
     */
    ProgressBar searchProgress;
    ImageView clearSearchIcon;
    //Update other
    ProgressBar submitProgress;
    EditText nameField,emailField,cityField,addressField;
    EditText mobileField1,mobileField2,mobileField3;
    NestedScrollView scrollView;
    LinearLayout otherFieldsLayout;
    Button submitButton;
    ImageButton callLogButton1,callLogButton2,callLogButton3,bookButton1,bookButton2,bookButton3;
    //Load All Data Progress others
    ProgressBar clientProgress;
    //Load Clients others
    int page=1;
    String  searchText="";
    PopupWindow clientPopup;
    RecyclerView allClientsList,searchClientsList;
    EditText clientSearchField;
    /**
     * Holds the new-client form or the update form, whichever was built last. dismissPopups closes
     * it together with clientPopup.
     */
    PopupWindow updatePopup;
    ClientListAdapter allClientsAdapter,searchClientsAdapter;
    /**
     * Result buffer for searchClients. A fresh list is created per search and filled by the
     * response.
     */
    private List<ClientItem> clients = new ArrayList<>();
    /**
     * May be null; every forward to it checks first.
     */
    private CustomerFormListener listener;
    RecyclerView.LayoutManager allClientsLayoutManager,searchClientsLayoutManager;
    ImageButton changeSourceButton;
    /**
     * Flags tested only for emptiness. A non-empty callAction blocks another call-log load until
     * something resets it. contactAction is set when the phone book opens and cleared when it
     * closes. A non-empty verifyState means the mobile numbers passed the server check.
     * callFilterState selects the reading order of the change-source button.
     */
    String callAction="",contactAction="",verifyState="",callFilterState="";
    /**
     * Request codes given to requestPermissions; the activity's permission-result callback
     * receives them.
     */
    private int callPermissionCode = 18;
    private int contactPermissionCode = 19;
    /**
     * The Context must be an Activity, or the cast below throws ClassCastException.
     */
    public CustomerPopups(Context c,CustomerFormListener listener){
        this.appContext = c;
        this.listener = listener;
        this.activity = (Activity) c;
        SharedPreferences preferences = activity.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        // Missing preference keys give empty strings.
        userId = preferences.getString("uId","");
        orgId = preferences.getString("orgId","");
    }

    //Call Log Permission Checking
    private boolean hasCallLogPermission() {
        // Both read and write must be granted. A grant of READ_CALL_LOG alone still counts as
        // missing and sends the tap to requestCallLogPermission.
        String []PERMISSIONS = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
        int readPermission = ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]);
        int writePermission = ContextCompat.checkSelfPermission(activity, PERMISSIONS[1]);
        return readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED;
    }

    //Contacts Permissions Checking
    private boolean hasContactsPermission() {
        // Same rule for contacts: read and write must both be granted.
        String []PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        int readPermission = ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]);
        int writePermission = ContextCompat.checkSelfPermission(activity, PERMISSIONS[1]);
        return readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED;
    }

    //Get Rectangular Area of UI
    private static Rect getScreenRect(View v) {
        // Returns the view's on-screen bounds. It returns null for a null view or when
        // getLocationOnScreen throws NullPointerException. The popup show runnables read only its
        // bottom edge.
        int[] position = new int[2];
        if (v == null)
            return null;
        try {
            v.getLocationOnScreen(position);
        } catch (NullPointerException e) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = position[0];
        rect.top = position[1];
        // Width and height are the laid-out size: a view at (40, 300) that is 48 by 48 gives right
        // 88 and bottom 348, so the popup appears at y = 358.
        rect.right = rect.left + v.getWidth();
        rect.bottom = rect.top + v.getHeight();
        return rect;
    }

    //Verify Unique Mobile At Checking
    private void verifyMobile(String name, String city, String address, String email, String mobileNumber1,String mobileNumber2,String mobileNumber3,String actType) {
        // Asks the server whether any of the up to three numbers already exists for this
        // organisation. On success verifyState becomes "Verified" and the rest of the form
        // appears. If actType is non-empty, addCustomer follows at once, so the submit button
        // first verifies, then verifies again and adds.
        submitButton.setVisibility(View.GONE);
        submitProgress.setVisibility(View.VISIBLE);
        String URL = "https://backend.example/api_v2/verify_cusmobile.php";
        Request<String> submitRequest = new StringRequest(Request.Method.POST,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                // Controls are restored before parsing, so a JSON failure still leaves the button
                // usable.
                submitButton.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
                JsonResponseParser parser = new JsonResponseParser(responseString);
                JSONObject jsonObject = parser.parse();
                try {
                    // The server flags an existing number with error "true"; any other value
                    // counts as verified. A missing key throws JSONException, which is only logged
                    // and leaves verifyState unchanged.
                    if(jsonObject.getString("error").equals("true")){
                        otherFieldsLayout.setVisibility(View.GONE);
                        String error_message;
                        String customerName = jsonObject.getString("cli_name");
                        String logBy = jsonObject.getString("log_by");
                        // log_by names who recorded the number. When it is empty, the message
                        // names only the customer.
                        if(logBy==null || logBy.isEmpty()){
                            error_message = "This No. exist with name of "+customerName;
                        }else{
                            error_message = "This No. already added by "+logBy+", Name of "+customerName;
                        }
                        Toast.makeText(appContext,error_message, Toast.LENGTH_LONG).show();
                        // Clearing verifyState makes the next submit verify again rather than add.
                        verifyState = "";
                    }else{
                        otherFieldsLayout.setVisibility(View.VISIBLE);
                        verifyState = "Verified";
                        // actType is "" on the verify-only pass and "post" once a name was
                        // entered, so only the second pass creates the customer.
                        if(!actType.isEmpty()){
                            addCustomer(name,city,address,email,mobileNumber1,mobileNumber2,mobileNumber3);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the extra fields are hidden, but verifyState keeps its
                // previous value.
                otherFieldsLayout.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobileNumber1);
                params.put("mobile2", mobileNumber2);
                params.put("mobile3", mobileNumber3);
                params.put("org_id", orgId);
                return params;
            }
        };
        // Allows 50 seconds per request. retry rethrows the error, so a timeout or failure goes
        // straight to the error listener with no second attempt.
        submitRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError { throw volleyError;
            }
        });

        // A new request queue is created for every call.
        Volley.newRequestQueue(appContext).add(submitRequest);
    }

    //Add New Client
    private void addCustomer(String name, String city, String address, String email, String mobileNumber1,String mobileNumber2,String mobileNumber3) {
        String URL = "https://backend.example/api_v2/add_customer.php";
        Uri.Builder builder = Uri.parse(URL).buildUpon();
        builder.appendQueryParameter("log_by", userId);
        builder.appendQueryParameter("name", name);
        builder.appendQueryParameter("address", address);
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("mobile", mobileNumber1);
        builder.appendQueryParameter("mobile2", mobileNumber2);
        builder.appendQueryParameter("mobile3", mobileNumber3);
        builder.appendQueryParameter("org_id", orgId);
        submitButton.setVisibility(View.GONE);
        submitProgress.setVisibility(View.VISIBLE);
        // Posts the new customer. On success the server returns the stored record, which goes to
        // onClientAction as "added", so the form closes and the listener receives it.
        Request<String> submitRequest = new StringRequest(Request.Method.POST,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                submitButton.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
                JsonResponseParser parser = new JsonResponseParser(responseString);
                JSONObject jsonObject = parser.parse();
                try {
                    // Success needs error present and equal to "false". Otherwise error_msg is
                    // shown, and a missing error_msg throws JSONException, which is only logged.
                    if(jsonObject.has("error") && jsonObject.getString("error").equals("false")){
                        // Every key read here must be present, or JSONException skips both the
                        // toast and the callback.
                        String id = jsonObject.getString("id");
                        String name = jsonObject.getString("name");
                        String city = jsonObject.getString("city");
                        String address = jsonObject.getString("address");
                        String email = jsonObject.getString("email");
                        String mobile = jsonObject.getString("mobile");
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(appContext,msg, Toast.LENGTH_SHORT).show();
                        // Passes the server's values, not the typed ones, so the listener sees the
                        // record as stored.
                        onClientAction(id,name, city, address, email, mobile,"added");
                    }else{
                        String msg = jsonObject.getString("error_msg");
                        Toast.makeText(appContext,msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                submitButton.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("log_by", userId);
                params.put("name", name);
                params.put("city", city);
                params.put("address", address);
                params.put("email", email);
                params.put("mobile", mobileNumber1);
                params.put("mobile2", mobileNumber2);
                params.put("mobile3", mobileNumber3);
                params.put("org_id", orgId);
                return params;
            }
        };
        submitRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError { throw volleyError;
            }
        });

        Volley.newRequestQueue(appContext).add(submitRequest);
    }

    //Mark Field As Required
    private void markRequiredFields(EditText... fields) {
        // Appends the text of the HTML snippet, " *", to each hint, so a hint of "Name" becomes
        // "Name *". Each call appends again; it stays single because each popup build inflates
        // fresh fields.
        for (TextView field : fields) {
            String currentHint = field.getHint().toString();
            String newHint;
            // fromHtml with a mode flag exists only from API 24 (N); older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newHint = currentHint + Html.fromHtml("<font color=\"#ff0000\"> *</font>", Html.FROM_HTML_MODE_LEGACY);
            } else {
                newHint = currentHint + Html.fromHtml("<font color=\"#ff0000\"> *</font>");
            }
            field.setHint(newHint);
        }
    }

    //Update Customer
    private void editCustomer(String clientId, String name, String city, String address, String email, String mobileNumber1) {
        // Posts the edited details with clientId as the edit parameter. The mobile number is read
        // from a text view the user cannot edit in this form.
        submitButton.setVisibility(View.GONE);
        submitProgress.setVisibility(View.VISIBLE);
        String URL = "https://backend.example/api_v2/edit_customer.php";
        Request<String> submitRequest = new StringRequest(Request.Method.POST,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                submitButton.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
                JsonResponseParser parser = new JsonResponseParser(responseString);
                JSONObject jsonObject = parser.parse();
                try {
                    // Same success rule as addCustomer: error must exist and equal "false".
                    if(jsonObject.has("error") && jsonObject.getString("error").equals("false")){
                        String message = jsonObject.getString("msg");
                        Toast.makeText(appContext,message, Toast.LENGTH_SHORT).show();
                        // This reply is read only for msg, so the listener receives the values
                        // that were sent, with type "updated".
                        onClientAction(clientId,name, city, address, email, mobileNumber1,"updated");
                    }else{
                        String message = jsonObject.getString("error_msg");
                        Toast.makeText(appContext,message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                submitButton.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("log_by", userId);
                params.put("edit", clientId);
                params.put("name", name);
                params.put("city", city);
                params.put("address", address);
                params.put("email", email);
                params.put("mobile", mobileNumber1);
                params.put("org_id", orgId);
                return params;
            }
        };
        submitRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError { throw volleyError;
            }
        });

        Volley.newRequestQueue(appContext).add(submitRequest);
    }

    //Show Call Log Popup List
    private void showCallLogPicker(ImageButton imageButton,EditText nameField,EditText mobileField) {
        // The dialog is shown first and dismissed by CallLogResultHandler. The thread only reads
        // the log, and all UI work comes back through runOnUiThread.
        ProgressDialog pd = ProgressDialog.show(appContext, "", "Please Wait...", false, true);
        new Thread(new CallLogLoader(this,pd,imageButton,nameField,mobileField)).start();
    }

    //Show Phone Book Popup List
    private void showContactPicker(ImageButton imageButton,EditText nameField,EditText mobileField,EditText emailField,EditText addressField) {
        // Same pattern for the phone book. ContactsResultHandler dismisses the dialog.
        ProgressDialog pd = ProgressDialog.show(appContext, "", "Please Wait...", false, true);
        new Thread(new ContactsLoader(this,pd,imageButton,nameField,mobileField,emailField,addressField)).start();
    }

    //Client On Search
    private void searchClients(String srckey) {
        // Resets paging and starts a fresh result list. The empty adapter set next clears old
        // results while the request runs.
        searchText = "";page=1;
        clients = new ArrayList<>();
        searchClientsAdapter = new ClientListAdapter(appContext, clients,allClientsList,"",CustomerPopups.this);
        searchClientsList.setAdapter(searchClientsAdapter);
        // The keyword is trimmed and URL-encoded, so "ram kumar" is sent as ram%20kumar. userId,
        // page and orgId are inserted as they are.
        String URL = "https://backend.example/api_v2/manage_customer.php?u_id="+this.userId+"&page="+page+"&org_id="+orgId+"&keyword="+Uri.encode(srckey.trim());
        Request<JSONArray> arrayRequest = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // A row missing any of the six keys throws inside the loop and is skipped, so the
                // other rows still load.
                for (int i=0;i<jsonArray.length();i++){
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String name = jsonObject.getString("name");
                        String address = jsonObject.getString("address");
                        String city = jsonObject.getString("city");
                        String email = jsonObject.getString("email");
                        String mobileNumber = jsonObject.getString("mobile");
                        ClientItem item = new ClientItem();
                        item.setId(id);item.setName(name);item.setAddress(address);item.setCity(city);item.setEmail(email);item.setMobile(mobileNumber);
                        clients.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The adapter is rebuilt with the filled list and srckey; the empty adapter above
                // got "" instead.
                searchClientsAdapter = new ClientListAdapter(appContext, clients,allClientsList,srckey,CustomerPopups.this);
                searchClientsList.setAdapter(searchClientsAdapter);
                // The search runnable shows clientProgress right after calling this method, so the
                // response or error listener is what hides it.
                clientProgress.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                clientProgress.setVisibility(View.GONE);
            }
        });
        arrayRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError { throw volleyError;
            }
        });

        Volley.newRequestQueue(appContext).add(arrayRequest);
    }

    //Show Keyboard
    private void showKeyboard(EditText editText) {
        // Disabled or non-focusable fields get no keyboard. Posting to the view runs the request
        // after the current touch event has been handled.
        if (editText.isEnabled() && editText.isFocusable()) {
            editText.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    //Look Touch Focus to Text Field
    private void attachKeyboardOnTouch(EditText editText) {
        // Makes the field focusable, shows its cursor and requests the keyboard on every touch.
        // Returning false leaves the rest of the touch handling to the EditText, so the cursor is
        // still placed where the user tapped.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                editText.setFocusable(true);
                editText.setCursorVisible(true);
                showKeyboard(editText);
                return false;
            }
        });
    }

    //Read Contact Book
    public List<ContactItem> readContacts(Context context) {
        // Walks the contacts table in provider order. For each contact with a phone number it runs
        // three more queries, for phone, email and postal address. When a contact has several rows
        // of one kind, the last row read wins. Values that are null or the text "null" become
        // empty strings.
        List<ContactItem> contactItemList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // Contacts without a phone number are skipped and do not count toward the limit of
                // 20.
                if (hasPhoneNumber > 0) {
                    ContactItem item = new ContactItem();
                    // Read the display name
                    item.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Query for the phone number
                    Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    String phoneNumber = "";
                    while (phoneCursor.moveToNext()) {
                        phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phoneCursor.close();
                    if(phoneNumber==null || phoneNumber.equals("null")){
                        phoneNumber = "";
                    }
                    item.mobile = phoneNumber;

                    // Query for the email
                    Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    String email = "";
                    while (emailCursor.moveToNext()) {
                        email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    }
                    emailCursor.close();
                    if(email==null || email.equals("null")){
                        email = "";
                    }
                    item.email = email;

                    // Query for the address
                    Cursor addressCursor = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    String address = "";
                    while (addressCursor.moveToNext()) {
                        address = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    }
                    addressCursor.close();
                    if(address==null || address.equals("null")){
                        address = "";
                    }
                    item.address = address;
                    contactItemList.add(item);
                }
                // The count changes only inside the if above, so the loop stops right after the
                // twentieth added contact.
                if (contactItemList.size()==20){
                    break;
                }
            }
        }
        cursor.close();
        return contactItemList;
    }

    //Search Contact Book
    public List<ContactItem> searchContacts(Context context,String keyword) {
        // Uses the same per-contact reads and the same limit of 20 as readContacts. The difference
        // is that only display names containing keyword are kept, the highest contact id comes
        // first, and a null cursor gives an empty list.
        List<ContactItem> contactItemList = new ArrayList<>();
        String[] projection = null;
        String selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
        // Wildcards wrap the keyword, so any name containing it matches. A % or _ typed by the
        // user also acts as a wildcard.
        String[] selectionArgs = {"%" + keyword + "%"};
        String sortOrder = ContactsContract.Contacts._ID+" DESC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasPhoneNumber > 0) {
                    ContactItem item = new ContactItem();
                    // Read the display name
                    item.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Query for the phone number
                    Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    String phoneNumber = "";
                    while (phoneCursor.moveToNext()) {
                        phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phoneCursor.close();
                    if(phoneNumber==null || phoneNumber.equals("null")){
                        phoneNumber = "";
                    }
                    item.mobile = phoneNumber;

                    // Query for the email
                    Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    String email = "";
                    while (emailCursor.moveToNext()) {
                        email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    }
                    emailCursor.close();
                    if(email==null || email.equals("null")){
                        email = "";
                    }
                    item.email = email;

                    // Query for the address
                    Cursor addressCursor = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    String address = "";
                    while (addressCursor.moveToNext()) {
                        address = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    }
                    addressCursor.close();
                    if(address==null || address.equals("null")){
                        address = "";
                    }
                    item.address = address;
                    contactItemList.add(item);
                }
                // Stops after 20 matches with a phone number, even when more names match.
                if (contactItemList.size()==20){
                    break;
                }
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return contactItemList;
    }

    /**
     * Requests both call-log permissions under callPermissionCode when either one is missing. The
     * click handlers only request and do not load, so the user taps again after granting.
     */
    public void requestCallLogPermission() {
        String []PERMISSIONS = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
        int readPermission = ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]);
        int writePermission = ContextCompat.checkSelfPermission(activity, PERMISSIONS[1]);
        if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0])) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, callPermissionCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, callPermissionCode);
            }
        }
    }

    /**
     * Same as requestCallLogPermission, for contacts, with contactPermissionCode.
     */
    public void requestContactsPermission() {
        String []PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        int readPermission = ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]);
        int writePermission = ContextCompat.checkSelfPermission(activity, PERMISSIONS[1]);
        if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0])) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, contactPermissionCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, contactPermissionCode);
            }
        }
    }

    //Call Log Popup
    public void showCallLogPopup(List<CallLogItem> callLogItemList,ImageButton imageButton,EditText nameField,EditText mobileField) {
        // Resets the order toggle, builds a fresh window and posts its show with a 100 ms delay,
        // then wires the list. Its caller, CallLogResultHandler, runs on the UI thread, so this
        // wiring finishes before the delayed show runs.
        callFilterState = "";
        callLogPopup = new PopupWindow(appContext);
        View view = View.inflate(appContext, R.layout.call_log_cont_book_popup_1, null);
        callLogPopup.setContentView(view);
        callLogPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        callLogPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        callLogPopup.setTouchable(true);
        callLogPopup.setFocusable(true);
        callLogPopup.setOutsideTouchable(false);
        // May be null when the button cannot be measured. It is only read when the popup is shown.
        Rect location = getScreenRect(imageButton);
        callLogPopup.setAnimationStyle(R.style.Animation);
        new Handler().postDelayed(new CallLogPopupDelay(this,view,location),100);
        callSearchField = view.findViewById(R.id.search_item);
        callSearchField.setHint("Search call...");
        changeSourceButton = view.findViewById(R.id.ib_change);
        callSearchField.setVisibility(View.GONE);
        callLogList = view.findViewById(R.id.recycler_view);
        searchProgress = view.findViewById(R.id.srch_pbar);searchProgress.setVisibility(View.GONE);
        clearSearchIcon = view.findViewById(R.id.iv_cross);clearSearchIcon.setVisibility(View.GONE);
        // Filters through the adapter's Filter on every keystroke, with no debounce timer.
        callSearchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(callLogAdapter!=null){
                    callLogAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        callLogList.setHasFixedSize(true);
        callLogLayoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false);
        callLogList.setLayoutManager(callLogLayoutManager);
        callLogAdapter = new CallLogAdapter(callLogItemList,this,nameField,mobileField);
        callLogList.setAdapter(callLogAdapter);
        changeSourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap switches to the order opposite to the initial load and sets
                // callFilterState; the next tap restores the original order. With a SIM and 50 log
                // rows, the popup opens on rows 50 to 31, the first tap shows rows 1 to 20, and
                // the next tap shows rows 50 to 31 again.
                if(callFilterState.isEmpty()){
                    callFilterState = "Called";
                    changeSourceButton.setImageResource(R.drawable.ic_arrow_up);
                    List<CallLogItem> callLogItemList = new ArrayList<>();
                    // This re-read runs in the click handler on the UI thread, unlike the initial
                    // load.
                    TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if(telephonyManager.getSimState()!=TelephonyManager.SIM_STATE_ABSENT){
                        callLogItemList = new ArrayList<>(readCallLogFromStart(appContext));
                    }else{
                        callLogItemList = new ArrayList<>(readCallLogFromEnd(appContext));
                    }
                    callLogAdapter = new CallLogAdapter(callLogItemList,CustomerPopups.this,nameField,mobileField);
                }else{
                    changeSourceButton.setImageResource(R.drawable.ic_arrow_down);
                    callFilterState = "";
                    List<CallLogItem> callLogItemList = new ArrayList<>();
                    TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if(telephonyManager.getSimState()!=TelephonyManager.SIM_STATE_ABSENT){
                        callLogItemList = new ArrayList<>(readCallLogFromEnd(appContext));
                    }else{
                        callLogItemList = new ArrayList<>(readCallLogFromStart(appContext));
                    }
                    callLogAdapter = new CallLogAdapter(callLogItemList,CustomerPopups.this,nameField,mobileField);
                }
                // The new adapter holds the full re-read list, so any text filter on the previous
                // adapter no longer applies.
                callLogList.setAdapter(callLogAdapter);
            }
        });
        callSearchField.setVisibility(View.VISIBLE);
        // Any dismissal clears callAction, so the call-log buttons work again.
        callLogPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                callLogPopup.dismiss();
                callAction="";
            }
        });
    }

    //Load All Data Progress
    public void showClientPopup(Context context, TextView textView, List<ClientItem> clientList) {
        // Shows clientList 500 ms after the call. When the search field holds non-blank text one
        // second after the last keystroke, the popup switches to server search results. Clearing
        // the text switches back to the full list.
        clientPopup = new PopupWindow(appContext);
        View view = View.inflate(appContext, R.layout.new_common_client_popup, null);
        clientPopup.setContentView(view);
        clientPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        clientPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        clientPopup.setTouchable(true);
        clientPopup.setFocusable(true);
        clientPopup.setOutsideTouchable(false);
        Rect location = getScreenRect(textView);
        new Handler().postDelayed(new ClientPopupDelay(this,view,location),100);
        LinearLayout clientDataLayout =  view.findViewById(R.id.ll_cs_data);
        // The data area stays INVISIBLE, keeping its space, while the spinner shows. The 500 ms
        // runnable reveals it.
        clientDataLayout.setVisibility(View.INVISIBLE);
        clientProgress = view.findViewById(R.id.dpbar);
        clientProgress.setVisibility(View.VISIBLE);
        clientSearchField = view.findViewById(R.id.search_item);
        allClientsList = view.findViewById(R.id.all_recycler_view);
        searchClientsList = view.findViewById(R.id.src_recycler_view);
        allClientsList.setNestedScrollingEnabled(true);
        allClientsLayoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false);
        allClientsList.setLayoutManager(allClientsLayoutManager);
        searchClientsList.setNestedScrollingEnabled(true);
        searchClientsLayoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false);
        searchClientsList.setLayoutManager(searchClientsLayoutManager);
        // These take over the shared icon and spinner fields from any picker popup. A picker
        // opened later takes them back.
        clearSearchIcon = view.findViewById(R.id.iv_cross); clearSearchIcon.setVisibility(View.GONE);
        searchProgress = view.findViewById(R.id.srch_pbar); searchProgress.setVisibility(View.GONE);
        // Setting empty text fires the watcher below, which after the delay shows the full list
        // again.
        clearSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clientSearchField.setText("");
            }
        });
        clientSearchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showKeyboard(clientSearchField);
                return false;
            }
        });
        clientSearchField.addTextChangedListener(new TextWatcher() {
            // Same debounce as ContactSearchWatcher: each edit cancels the pending timer and
            // schedules a new one, so only the text one second after the last keystroke is used.
            private Timer timer=new Timer();
            private final long delay = 1000;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(final Editable editable) {
                timer.cancel();
                searchProgress.setVisibility(View.VISIBLE);
                clearSearchIcon.setVisibility(View.GONE);
                timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Reads the field on the timer thread when the task fires, so the decision
                        // uses the final text, not the edit that scheduled it.
                        final String srckey = clientSearchField.getText().toString().trim();
                        if(!srckey.equals("")){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // searchProgress is shown and hidden within this one pass.
                                    // clientProgress stays visible until the search response or
                                    // error arrives.
                                    searchClientsList.setVisibility(View.VISIBLE);
                                    allClientsList.setVisibility(View.GONE);
                                    searchProgress.setVisibility(View.VISIBLE);
                                    searchClients(srckey);
                                    clearSearchIcon.setVisibility(View.VISIBLE);
                                    searchProgress.setVisibility(View.GONE);
                                    clientProgress.setVisibility(View.VISIBLE);
                                }
                            });
                        }else{
                            activity.runOnUiThread(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    // An emptied search also clears srckey in a separate
                                    // preferences file.
                                    SharedPreferences preferences = appContext.getSharedPreferences("pidata", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("srckey", "");
                        editor.apply();
                        clearSearchIcon.setVisibility(View.GONE);
                        searchProgress.setVisibility(View.GONE);
                        searchClientsList.setVisibility(View.GONE);
                        allClientsList.setVisibility(View.VISIBLE);
                                    clientProgress.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }, delay);
            }
        });

        // Runs 400 ms after ClientPopupDelay, since both come from the same thread's Handler. The
        // views are revealed only if the activity is not finishing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                allClientsAdapter = new ClientListAdapter(appContext, clientList,allClientsList,"",CustomerPopups.this);
                allClientsList.setAdapter(allClientsAdapter);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()){
                            allClientsList.setVisibility(View.VISIBLE);
                            clientProgress.setVisibility(View.GONE);
                            clientSearchField.setVisibility(View.VISIBLE);
                            clientDataLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, 500);
        // Closing the client list also closes any form popup and notifies the listener through
        // dismissPopups.
        clientPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopups();
            }
        });
    }

    /**
     * Builds the phone-book popup from the same layout as the call-log picker. The watcher gets
     * list, so a blank search can restore the original contacts.
     */
    public void showContactPopup(List<ContactItem> list, ImageButton button, EditText nameField, EditText mobileField, EditText emailField, EditText addressField) {
        contactPopup = new PopupWindow(appContext);
        View popUpView = View.inflate(appContext, R.layout.call_log_cont_book_popup_1, null);
        contactPopup.setContentView(popUpView);
        contactPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        contactPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        contactPopup.setTouchable(true);
        contactPopup.setFocusable(true);
        contactPopup.setOutsideTouchable(false);
        Rect location = getScreenRect(button);
        contactPopup.setAnimationStyle(R.style.Animation);
        new Handler().postDelayed(new ContactPopupDelay(this,popUpView,location),100);
        contactSearchField = popUpView.findViewById(R.id.search_item);
        contactSearchField.setHint("Search contact by name...");
        contactSearchField.setVisibility(View.GONE);
        contactList = popUpView.findViewById(R.id.recycler_view);
        searchProgress = popUpView.findViewById(R.id.srch_pbar);searchProgress.setVisibility(View.GONE);
        clearSearchIcon = popUpView.findViewById(R.id.iv_cross);clearSearchIcon.setVisibility(View.GONE);
        // Clearing the text fires the watcher, which after one second restores the original list.
        clearSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSearchField.setText("");
            }
        });
        contactSearchField.addTextChangedListener(new ContactSearchWatcher(this,nameField,mobileField,emailField,addressField,list));
        contactList.setHasFixedSize(true);
        contactLayoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false);
        contactList.setLayoutManager(contactLayoutManager);
        contactAdapter = new ContactListAdapter(list,this,nameField,mobileField,emailField,addressField);
        contactList.setAdapter(contactAdapter);
        contactSearchField.setVisibility(View.VISIBLE);
        // Any dismissal clears contactAction.
        contactPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                contactPopup.dismiss();
                contactAction="";
            }
        });
    }

    /**
     * Puts field1Value into field1 as given and field2Value into field2 with all spaces removed,
     * so "98 76 54" becomes "987654". It moves both cursors to the end, then closes whichever
     * picker popup exists and clears its flag. Dismissing a window that is not showing does
     * nothing, so closing both is harmless.
     */
    @Override
    public void fillTwoFields(String field1Value, EditText field1, String field2Value, EditText field2) {
        if(field2Value.length()>0){
            field2Value = field2Value.replaceAll(" ","");
        }
        field1.setText(field1Value);
        field1.setSelection(field1.getText().length());
        field2.setText(field2Value);
        field2.setSelection(field2.getText().length());
        if(callLogPopup!=null){
            callAction="";
            callLogPopup.dismiss();
        }
        if(contactPopup!=null){
            contactAction="";
            contactPopup.dismiss();
        }
    }

    /**
     * Removes spaces from the second and third values only; the first and fourth are set as given.
     * Each cursor moves to the end, and any picker popup closes as in fillTwoFields.
     */
    @Override
    public void fillFourFields(String field1Value, EditText field1, String field2Value, EditText field2, String field3Value, EditText field3, String field4Value, EditText field4) {
        if(field2Value.length()>0){
            field2Value = field2Value.replaceAll(" ","");
        }
        if(field3Value.length()>0){
            field3Value = field3Value.replaceAll(" ","");
        }
        field1.setText(field1Value);
        field1.setSelection(field1.getText().length());
        field2.setText(field2Value);
        field2.setSelection(field2.getText().length());
        field3.setText(field3Value);
        field3.setSelection(field3.getText().length());
        field4.setText(field4Value);
        field4.setSelection(field4.getText().length());
        if(callLogPopup!=null){
            callAction="";
            callLogPopup.dismiss();
        }
        if(contactPopup!=null){
            contactAction="";
            contactPopup.dismiss();
        }
    }

    /**
     * Fills a single field with spaces removed, so "12 34" becomes "1234", then closes any picker
     * popup.
     */
    @Override
    public void fillOneField(String field1Value, EditText field1) {
        if(field1Value.length()>0){
            field1Value = field1Value.replaceAll(" ","");
        }
        field1.setText(field1Value);
        field1.setSelection(field1.getText().length());
        if(callLogPopup!=null){
            callAction="";
            callLogPopup.dismiss();
        }
        if(contactPopup!=null){
            contactAction="";
            contactPopup.dismiss();
        }
    }

    //Update Client Popup
    public void showUpdateClientPopup(Context context, String clientId, String name, String city, String address, String email, String mobileNumber,String acttype) {
        // Builds the edit form prefilled with the client's values. The mobile number sits in a
        // TextView and is sent back unchanged. Submitting needs only a non-blank name.
        updatePopup = new PopupWindow(context);
        View upView = View.inflate(context, R.layout.update_client_vendor_popup, null);
        updatePopup.setContentView(upView);
        updatePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        updatePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        updatePopup.setTouchable(true);
        updatePopup.setFocusable(true);
        updatePopup.setOutsideTouchable(false);
        updatePopup.setAnimationStyle(R.style.Animation);
        // Shown at top centre with no anchor after 100 ms. UpdatePopupShow reads the updatePopup
        // field, not this local window.
        new Handler().postDelayed(new UpdatePopupDelay(this,upView),100);
        scrollView = upView.findViewById(R.id.nes_scroll);
        nameField = upView.findViewById(R.id.bl_name);
        emailField = upView.findViewById(R.id.bl_email);
        cityField = upView.findViewById(R.id.bl_city);
        addressField = upView.findViewById(R.id.bl_address);
        TextView mobileEditText = upView.findViewById(R.id.tv_mobile);
        mobileEditText.setText(mobileNumber);
        nameField.setText(name);
        emailField.setText(email);
        cityField.setText(city);
        addressField.setText(address);
        submitButton = upView.findViewById(R.id.btn_subm);
        submitProgress = upView.findViewById(R.id.pbar_subm);
        // The two calls each mark one field once, because upView is freshly inflated.
        markRequiredFields(nameField);
        markRequiredFields(addressField);
        attachKeyboardOnTouch(nameField);
        attachKeyboardOnTouch(cityField);
        attachKeyboardOnTouch(addressField);
        attachKeyboardOnTouch(emailField);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are trimmed, so a name of only spaces counts as blank.
                String name = nameField.getText().toString().trim();
                String address = addressField.getText().toString().trim();
                String city = cityField.getText().toString().trim();
                String email = emailField.getText().toString().trim();
                String mobileNumber = mobileEditText.getText().toString().trim();
                if(name.equals("")){
                    Toast.makeText(appContext,"Name field is blank", Toast.LENGTH_SHORT).show();
                    nameField.setCursorVisible(true);
                    nameField.requestFocus();
                }else{
                    editCustomer(clientId, name, city, address, email, mobileNumber);
                }
            }
        });
        updatePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopups();
            }
        });
    }

    //New Client Popup
    public void showNewClientPopup(Context context) {
        // verifyState starts empty. The first submit with any mobile number only verifies; the
        // name check and the add happen on a later submit, after verification.
        verifyState = "";
        updatePopup = new PopupWindow(context);
        View upView = View.inflate(context, R.layout.new_client_vendor_popup, null);
        updatePopup.setContentView(upView);
        updatePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        updatePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        updatePopup.setTouchable(true);
        updatePopup.setFocusable(true);
        updatePopup.setOutsideTouchable(false);
        new Handler().postDelayed(new NewClientPopupDelay(this,upView),100);
        scrollView = upView.findViewById(R.id.nes_scroll);
        // verifyMobile shows this layout on success and hides it on a duplicate or a network
        // error.
        otherFieldsLayout = upView.findViewById(R.id.lin_othr);
        nameField = upView.findViewById(R.id.bl_name);
        cityField = upView.findViewById(R.id.bl_city);
        addressField = upView.findViewById(R.id.bl_address);
        emailField = upView.findViewById(R.id.bl_email);
        mobileField1 = upView.findViewById(R.id.ed_mobile_1);
        mobileField2 = upView.findViewById(R.id.ed_mobile_2);
        mobileField3 = upView.findViewById(R.id.ed_mobile_3);
        submitButton = upView.findViewById(R.id.btn_subm);
        submitProgress = upView.findViewById(R.id.pbar_subm);
        callLogButton1 = upView.findViewById(R.id.ib_clog_1);
        callLogButton2 = upView.findViewById(R.id.ib_clog_2);
        callLogButton3 = upView.findViewById(R.id.ib_clog_3);
        bookButton1 = upView.findViewById(R.id.ib_pbook_1);
        bookButton2 = upView.findViewById(R.id.ib_pbook_2);
        bookButton3 = upView.findViewById(R.id.ib_pbook_3);
        callLogButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without permission the tap only requests it. With permission, callAction stops a
                // second load from starting while one is running or its popup is open. The dismiss
                // listener, the empty-log branch of the result handler or any fill method resets
                // it.
                if(hasCallLogPermission()){
                    if(callAction.isEmpty()){
                        callAction = "Called";
                        showCallLogPicker(callLogButton1,nameField,mobileField1);
                    }
                }else{
                    requestCallLogPermission();
                }
            }
        });
        // Same as the first button, but fills mobileField2. All three call-log buttons share
        // nameField.
        callLogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasCallLogPermission()){
                    if(callAction.isEmpty()){
                        callAction = "Called";
                        showCallLogPicker(callLogButton2,nameField,mobileField2);
                    }
                }else{
                    requestCallLogPermission();
                }
            }
        });
        // Same again for mobileField3.
        callLogButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasCallLogPermission()){
                    if(callAction.isEmpty()){
                        callAction = "Called";
                        showCallLogPicker(callLogButton3,nameField,mobileField3);
                    }
                }else{
                    requestCallLogPermission();
                }
            }
        });
        // The book buttons fill one mobile field each but share the name, email and address
        // fields. They set contactAction without testing it first.
        bookButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasContactsPermission()){
                    contactAction = "Called";
                    showContactPicker(bookButton1,nameField,mobileField1,emailField,addressField);
                }else{
                    requestContactsPermission();
                }
            }
        });
        bookButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasContactsPermission()){
                    contactAction = "Called";
                    showContactPicker(bookButton2,nameField,mobileField2,emailField,addressField);
                }else{
                    requestContactsPermission();
                }
            }
        });
        bookButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hasContactsPermission()){
                    contactAction = "Called";
                    showContactPicker(bookButton3,nameField,mobileField3,emailField,addressField);
                }else{
                    requestContactsPermission();
                }
            }
        });
        markRequiredFields(nameField);
        markRequiredFields(addressField);
        markRequiredFields(mobileField1);
        attachKeyboardOnTouch(nameField);
        attachKeyboardOnTouch(cityField);
        attachKeyboardOnTouch(addressField);
        attachKeyboardOnTouch(emailField);
        attachKeyboardOnTouch(mobileField1);
        attachKeyboardOnTouch(mobileField2);
        attachKeyboardOnTouch(mobileField3);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameField.getText().toString().trim();
                String address = addressField.getText().toString().trim();
                String city = cityField.getText().toString().trim();
                String email = emailField.getText().toString().trim();
                String mobileNumber1 = mobileField1.getText().toString().trim();
                String mobileNumber2 = mobileField2.getText().toString().trim();
                String mobileNumber3 = mobileField3.getText().toString().trim();
                // At least one of the three numbers is required. The name is required only once
                // verifyState is set.
                if(mobileNumber1.isEmpty() && mobileNumber2.isEmpty() && mobileNumber3.isEmpty()){
                    mobileField1.setCursorVisible(true);
                    mobileField1.requestFocus();
                    Toast.makeText(appContext,"Mobile field is blank", Toast.LENGTH_SHORT).show();
                }else{
                    // On the first tap with a number, verifyMobile(..., "") sets verifyState to
                    // "Verified" and reveals the other fields. On the next tap with a name,
                    // verifyMobile(..., "post") checks again and, if the numbers are still unique,
                    // calls addCustomer.
                    if(verifyState.isEmpty()){
                        verifyMobile(name,city,address,email,mobileNumber1,mobileNumber2,mobileNumber3,"");
                    }else{
                        if(name.equals("")){
                            Toast.makeText(appContext,"Name field is blank", Toast.LENGTH_SHORT).show();
                            nameField.setCursorVisible(true);
                            nameField.requestFocus();
                        }else{
                            verifyMobile(name,city,address,email,mobileNumber1,mobileNumber2,mobileNumber3,"post");
                        }
                    }
                }
            }
        });
        updatePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopups();
            }
        });
    }

    /**
     * Closes the client list and the form popup if they exist, then forwards to the listener. Each
     * of these popups' dismiss listeners calls this method, so closing one closes the others. A
     * window that is not showing ignores dismiss.
     */
    @Override
    public void dismissPopups() {
        if(clientPopup!=null){
            clientPopup.dismiss();
        }
        if(updatePopup!=null){
            updatePopup.dismiss();
        }
        if(listener!=null){
            listener.dismissPopups();
        }
    }

    /**
     * Closes the client list first. For "selected" it asks whether to edit: "Now" opens the update
     * form, and "Later" closes any form and forwards the choice. Any other type, such as "added"
     * or "updated", closes the form and forwards at once.
     */
    @Override
    public void onClientAction(String id, String name, String city, String address, String email, String mobile, String type) {
        if(clientPopup!=null){
            clientPopup.dismiss();
        }
        if(type.equals("selected")){
            AlertDialog dialog = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme)
                    .setTitle("Customer Details")
                    .setMessage("Do you want to update basic details of " + name + " (" + mobile + ")?")
                    .setPositiveButton("Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showUpdateClientPopup(appContext,id, name, city, address, email, mobile,type);
                        }
                    })
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(updatePopup!=null){
                                updatePopup.dismiss();
                            }
                            if(listener!=null){
                                listener.onClientAction(id,name,city,address,email,mobile,type);
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
            // Dialog buttons exist only after show(), so their colours are set afterwards.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveButton.setTextColor(appContext.getResources().getColor(R.color.Black));
            negativeButton.setTextColor(appContext.getResources().getColor(R.color.Black));
        }else{
            if(updatePopup!=null){
                updatePopup.dismiss();
            }
            if(listener!=null){
                listener.onClientAction(id,name,city,address,email,mobile,type);
            }
        }
    }

    //Read Call Log From End
    public List<CallLogItem> readCallLogFromEnd(Context context) {
        // Walks the call log from its last row backwards and returns up to 20 entries. A missing
        // cached name becomes "UNKNOWN".
        List<CallLogItem> callLogItemList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor callLogCursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        // An empty log skips the loop, because after moveToLast an empty cursor has no row to
        // read.
        if(callLogCursor.getCount()>0){
            int numberColumn = callLogCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int nameColumn = callLogCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
            int typeColumn = callLogCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
            int dateColumn = callLogCursor.getColumnIndex(CallLog.Calls.DATE);
            int durationColumn = callLogCursor.getColumnIndex(CallLog.Calls.DURATION);
            // moveToLast with moveToPrevious walks backwards. With 50 rows, the result holds rows
            // 50 down to 31.
            callLogCursor.moveToLast();
            do {
                String name = callLogCursor.getString(nameColumn)!=null?callLogCursor.getString(nameColumn):"UNKNOWN";
                String number = callLogCursor.getString(numberColumn);
                String callType = callLogCursor.getString(typeColumn);
                String callDate = callLogCursor.getString(dateColumn);
                // DATE holds milliseconds since the epoch. It is formatted in the device's default
                // time zone: a call at 14:05:09 gives "yyyy-MM-dd 14:05:09" and a time of
                // "14:05:09 PM".
                Date callDateDate = new Date(Long.valueOf(callDate));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss aa");
                String dateTime = sdf.format(callDateDate);
                String time = tf.format(callDateDate);
                // DURATION is in seconds and is kept as text.
                String duration = callLogCursor.getString(durationColumn);
                String dir = null;
                // TYPE is parsed from its text form. Codes other than the three handled, such as
                // voicemail or blocked, all become "REJECTED".
                int dircode = Integer.parseInt(callType);
                switch (dircode) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        dir = "OUTGOING";
                        break;
                    case CallLog.Calls.INCOMING_TYPE:
                        dir = "INCOMING";
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        dir = "MISSED";
                        break;
                    default:
                        dir = "REJECTED";
                }
                CallLogItem callLogItem = new CallLogItem(number,name,dir,dateTime,time,duration);
                callLogItemList.add(callLogItem);
                if (callLogItemList.size()==20){
                    break;
                }
            } while (callLogCursor.moveToPrevious());
        }
        callLogCursor.close();
        return callLogItemList;
    }

    //Read Call Log From Start
    public List<CallLogItem> readCallLogFromStart(Context context) {
        // Same reading as readCallLogFromEnd, but from the first row forwards.
        List<CallLogItem> callLogItemList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor callLogCursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if(callLogCursor.getCount()>0){
            int numberColumn = callLogCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int nameColumn = callLogCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
            int typeColumn = callLogCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
            int dateColumn = callLogCursor.getColumnIndex(CallLog.Calls.DATE);
            int durationColumn = callLogCursor.getColumnIndex(CallLog.Calls.DURATION);
            // moveToFirst with moveToNext walks forwards. With 50 rows, the result holds rows 1 to
            // 20.
            callLogCursor.moveToFirst();
            do {
                String name = callLogCursor.getString(nameColumn)!=null?callLogCursor.getString(nameColumn):"UNKNOWN";
                String number = callLogCursor.getString(numberColumn);
                String callType = callLogCursor.getString(typeColumn);
                String callDate = callLogCursor.getString(dateColumn);
                Date callDateDate = new Date(Long.valueOf(callDate));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss aa");
                String dateTime = sdf.format(callDateDate);
                String time = tf.format(callDateDate);
                String duration = callLogCursor.getString(durationColumn);
                String dir = null;
                int dircode = Integer.parseInt(callType);
                switch (dircode) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        dir = "OUTGOING";
                        break;
                    case CallLog.Calls.INCOMING_TYPE:
                        dir = "INCOMING";
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        dir = "MISSED";
                        break;
                    default:
                        dir = "REJECTED";
                }
                CallLogItem callLogItem = new CallLogItem(number,name,dir,dateTime,time,duration);
                callLogItemList.add(callLogItem);
                if (callLogItemList.size()==20){
                    break;
                }
            } while (callLogCursor.moveToNext());
        }
        callLogCursor.close();
        return callLogItemList;
    }
}
