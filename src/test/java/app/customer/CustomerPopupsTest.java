/*
 * Drives the customer popups of the new-PI screen against the test backend. The tests cover
 * listing and searching clients, adding a client after its number is checked, updating a client,
 * and filling the new-client form from contacts or the call log. Before every test, signIn starts
 * or resets the backend and writes the session plus the PI quotation type; each test then opens
 * the screen through Views.openNewPi. Server replies land on the main looper, so every wait goes
 * through Host.idleUntil. Writes are checked both in the screen's form fields and by reading the
 * saved record back from the backend.
 */
package app.customer;

import static com.talvaza.crestfitnessapp.vendor.Views.latestPopup;
import static com.talvaza.crestfitnessapp.vendor.Views.row;
import static com.talvaza.crestfitnessapp.vendor.Views.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.Phone;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.EQuotation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The customer popups, as the new-PI screen (EQuotation) opens them. */
@RunWith(RobolectricTestRunner.class)
public class CustomerPopupsTest {

    /**
     * Application context, used for the preferences write in signIn and for granting permissions
     * in pick.
     */
    Application app;

    @Before
    public void signIn() {
        // Must run first: it sets up URL routing and the backend before any request the screen
        // makes.
        Host.start();
        app = ApplicationProvider.getApplicationContext();
        // in lower case, as the screen capitalises it for the clients it adds
        Host.signIn("uName", "asha verma");
        // The Quotation preference puts EQuotation in PI mode. commit writes synchronously, so the
        // value is stored before the screen reads it.
        app.getSharedPreferences("Quotation", Context.MODE_PRIVATE).edit().putString("quotation", "PI").commit();
    }

    @Test
    public void theClientListListsTheClientsSearchNarrowsThemAndAPickFillsTheForm() {
        EQuotation pi = Views.openNewPi();
        View popup = Views.openClientList(pi);
        RecyclerView all = popup.findViewById(R.id.all_recycler_view);
        // The seeded org holds six clients, and the full list shows all of them in seed order.
        assertEquals(6, all.getAdapter().getItemCount());
        assertEquals("Summit Sports Academy", text(row(all, 0), R.id.tv_name));

        RecyclerView found = popup.findViewById(R.id.src_recycler_view);
        View loading = popup.findViewById(R.id.dpbar);
        ((EditText) popup.findViewById(R.id.search_item)).setText("fit");
        Host.idleUntil(() -> found.getVisibility() == View.VISIBLE && loading.getVisibility() == View.GONE);
        // While search results show, the full list is hidden.
        assertEquals(View.GONE, all.getVisibility());
        // The keyword in lower case matches two names that contain it capitalised, so the search
        // ignores case.
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals("FitZone Studio", text(row(found, 0), R.id.tv_name));
        assertEquals("Iron Temple Fitness", text(row(found, 1), R.id.tv_name));

        // Tapping a result asks whether to update that client's basic details, naming the client
        // and its mobile.
        Views.tap(found, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to update basic details of FitZone Studio (9811100003)?", shadowOf(ask).getMessage().toString());
        // Answering no closes both the dialog and the list popup yet still copies the client into
        // the form. The looper is idled so both dismissals run before the checks.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(latestPopup().isShowing());
        assertForm(pi, "FitZone Studio", "3 College Road", "Nashik", "fitzone@studio.example", "9811100003");
    }

    @Test
    public void aNewClientNeedsANumberIsVerifiedThenAddedAndHandedBack() throws Exception {
        EQuotation pi = Views.openNewPi();
        View form = openNewClient(pi);
        View submit = form.findViewById(R.id.btn_subm);
        View others = form.findViewById(R.id.lin_othr);
        // Submitting with no mobile stops at a toast.
        submit.performClick();
        assertEquals("Mobile field is blank", ShadowToast.getTextOfLatestToast());

        type(form, R.id.ed_mobile_1, "9822200099");
        // The first submit with a mobile checks the number on the server. When the number is free,
        // the lin_othr section with the remaining fields appears.
        submit.performClick();
        Host.idleUntil(() -> others.getVisibility() == View.VISIBLE);
        // Once that section is shown, submitting validates the name.
        submit.performClick();
        assertEquals("Name field is blank", ShadowToast.getTextOfLatestToast());

        type(form, R.id.bl_name, "Kiran Joshi");
        type(form, R.id.bl_city, "Satara");
        type(form, R.id.bl_address, "7 Station Road");
        type(form, R.id.bl_email, "kiran@example.com");
        submit.performClick();
        // The success toast marks the end of the add request; after it, the popup is closed and
        // the client is in the form.
        Host.idleUntil(() -> "Customer added successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(latestPopup().isShowing());
        assertForm(pi, "Kiran Joshi", "7 Station Road", "Satara", "kiran@example.com", "9822200099");
        // Reads the record back by its mobile. In a fresh seed the new client gets id 9, and
        // log_by holds the signed-in name in title case, capitalised by the screen from the
        // lower-case session value.
        JSONObject held = Host.get("manage_customer.php?u_id=1&page=1&org_id=1&keyword=9822200099").getJSONObject(0);
        assertEquals("9", held.getString("id"));
        assertEquals("Kiran Joshi|Satara|7 Station Road|kiran@example.com|Asha Verma", held.getString("name") + "|"
                + held.getString("city") + "|" + held.getString("address") + "|" + held.getString("email") + "|" + held.getString("log_by"));
    }

    @Test
    public void aNumberAlreadyHeldNamesItsOwnerAndWhoAddedIt() {
        View form = openNewClient(Views.openNewPi());
        // A number already held is rejected with a toast naming its client and the user who added
        // it. The other fields stay hidden, so no add can follow.
        type(form, R.id.ed_mobile_2, "9811100002");
        form.findViewById(R.id.btn_subm).performClick();
        Host.idleUntil(() -> "This No. already added by Asha Verma, Name of Iron Temple Fitness".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, form.findViewById(R.id.lin_othr).getVisibility());

        // A different held number gets the shorter message, which names only the client.
        type(form, R.id.ed_mobile_2, "9811100006");
        form.findViewById(R.id.btn_subm).performClick();
        Host.idleUntil(() -> "This No. exist with name of Summit Sports Academy".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updatingAClientNeedsANameThenSavesItAndHandsItBack() throws Exception {
        EQuotation pi = Views.openNewPi();
        View list = Views.openClientList(pi);
        // The list's window is kept so awaitPopup waits for a newer popup, not this one.
        PopupWindow listWindow = latestPopup();
        // Row 5 is the last client in the list. Answering yes opens the update form filled with
        // that client's details, with the mobile shown in tv_mobile.
        Views.tap(list.findViewById(R.id.all_recycler_view), 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View form = awaitPopup(listWindow);
        assertEquals("Pulse Gym", text(form, R.id.bl_name));
        assertEquals("9811100001", text(form, R.id.tv_mobile));

        // A name of a single space counts as blank, so the screen trims before checking.
        type(form, R.id.bl_name, " ");
        form.findViewById(R.id.btn_subm).performClick();
        assertEquals("Name field is blank", ShadowToast.getTextOfLatestToast());

        type(form, R.id.bl_name, "Pulse Gym and Spa");
        type(form, R.id.bl_city, "Pune East");
        // Only name and city change; address, email and mobile keep their stored values in the
        // form.
        form.findViewById(R.id.btn_subm).performClick();
        Host.idleUntil(() -> "Customer updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertForm(pi, "Pulse Gym and Spa", "5 MG Road, Camp", "Pune East", "pulse@gym.example", "9811100001");
        // The record keeps id 1 and has the new name and city, so the update changed the existing
        // row rather than adding one.
        JSONObject held = Host.get("manage_customer.php?u_id=1&page=1&org_id=1&keyword=9811100001").getJSONObject(0);
        assertEquals("1|Pulse Gym and Spa|Pune East", held.getString("id") + "|" + held.getString("name") + "|" + held.getString("city"));
    }

    @Test
    public void aPhoneContactFillsTheNewClientFormOnceContactsMayBeRead() {
        // Sets up the device's contacts and call log. Contacts must be added before the screen
        // opens.
        Phone.install();
        Phone.addContact("Ravi Kumar", "98765 43210", "ravi@example.com", "12 Main Road, Pune");
        // A contact with no number is left out of the picker, so three contacts give two rows.
        Phone.addContact("Nisha Rao", null, "nisha@example.com", null);
        Phone.addContact("Anil Mehta", "9123456789", null, null);
        EQuotation pi = Views.openNewPi();
        View form = openNewClient(pi);
        // The ib_pbook_2 button asks for both contact permissions with request code 19.
        View picker = pick(pi, form, R.id.ib_pbook_2, 19, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        RecyclerView contacts = picker.findViewById(R.id.recycler_view);
        assertEquals(2, contacts.getAdapter().getItemCount());
        // Picking the first contact fills name, second mobile, email and address. The space in the
        // stored number is removed.
        Views.tap(contacts, 0);
        assertFalse(latestPopup().isShowing());
        assertEquals("Ravi Kumar|9876543210|ravi@example.com|12 Main Road, Pune", text(form, R.id.bl_name) + "|"
                + text(form, R.id.ed_mobile_2) + "|" + text(form, R.id.bl_email) + "|" + text(form, R.id.bl_address));
    }

    @Test
    public void aCallFromTheCallLogFillsTheNewClientFormOnceTheLogMayBeRead() {
        Phone.install();
        // Two calls are logged, one outgoing and one incoming, the second with a space in its
        // number.
        Phone.addCall("9811100077", "Sunil Das", CallLog.Calls.OUTGOING_TYPE);
        Phone.addCall("98111 00099", "Meena Iyer", CallLog.Calls.INCOMING_TYPE);
        EQuotation pi = Views.openNewPi();
        View form = openNewClient(pi);
        View picker = pick(pi, form, R.id.ib_clog_1, 18, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        RecyclerView calls = picker.findViewById(R.id.recycler_view);
        assertEquals(2, calls.getAdapter().getItemCount());
        // Row 0 is the second call added. Its number fills ed_mobile_1 without the space.
        Views.tap(calls, 0);
        assertFalse(latestPopup().isShowing());
        assertEquals("Meena Iyer|9811100099", text(form, R.id.bl_name) + "|" + text(form, R.id.ed_mobile_1));
    }

    /**
     * Opens the new-client popup from add_customer. No earlier window is passed, so any showing
     * popup counts.
     */
    private View openNewClient(EQuotation pi) {
        pi.findViewById(R.id.add_customer).performClick();
        return awaitPopup(null);
    }

    /** The content of the next popup shown after before. */
    private View awaitPopup(PopupWindow before) {
        Host.idleUntil(() -> {
            // Advances 100 ms of looper time each round so delayed posts, such as a popup shown
            // after a delay, run. The earlier window is excluded so a popup still open from the
            // previous step is not taken for the new one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            PopupWindow shown = latestPopup();
            return shown != null && shown != before && shown.isShowing();
        });
        return latestPopup().getContentView();
    }

    /** Taps a picker button: it asks for the permissions; once granted, a tap opens the picker. */
    private View pick(EQuotation pi, View form, int button, int code, String... permissions) {
        PopupWindow formWindow = latestPopup();
        form.findViewById(button).performClick();
        // The first tap only requests permissions: the request code and permission list are
        // checked, and no dialog appears.
        ShadowActivity.PermissionsRequest asked = shadowOf(pi).getLastRequestedPermission();
        assertEquals(code, asked.requestCode);
        assertArrayEquals(permissions, asked.requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());
        // After the grant, the second tap opens the picker above the form window.
        shadowOf(app).grantPermissions(permissions);
        form.findViewById(button).performClick();
        return awaitPopup(formWindow);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Joins the five fields with | so a failure shows every value at once.
     */
    private static void assertForm(EQuotation pi, String name, String address, String city, String email, String mobile) {
        assertEquals(name + "|" + address + "|" + city + "|" + email + "|" + mobile, text(pi, R.id.bl_name) + "|"
                + text(pi, R.id.bl_address) + "|" + text(pi, R.id.bl_city) + "|" + text(pi, R.id.bl_email) + "|" + text(pi, R.id.bl_mobile));
    }
}
