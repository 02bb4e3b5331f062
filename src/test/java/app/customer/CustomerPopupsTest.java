package app.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.Pdfs;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.EQuotation;
import com.talvaza.crestfitnessapp.vendor.quotation.activity.MQuotationl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** The customer popups, as the new-PI screen (EQuotation) opens them. */
@RunWith(RobolectricTestRunner.class)
public class CustomerPopupsTest {

    Application app;

    @Before
    public void signIn() {
        Host.start();
        app = ApplicationProvider.getApplicationContext();
        app.getSharedPreferences("teraSession", Context.MODE_PRIVATE).edit().putString("uId", "1")
                .putString("orgId", "1").putString("uName", "asha verma").putString("uMobile", "9876500001").commit();
        app.getSharedPreferences("Quotation", Context.MODE_PRIVATE).edit().putString("quotation", "PI").commit();
    }

    @Test
    public void theClientListListsTheClientsSearchNarrowsThemAndAPickFillsTheForm() {
        EQuotation pi = openNewPi();
        View popup = openClientList(pi);
        RecyclerView all = popup.findViewById(R.id.all_recycler_view);
        assertEquals(6, all.getAdapter().getItemCount());
        assertEquals("Summit Sports Academy", rowText(all, 0));

        RecyclerView found = popup.findViewById(R.id.src_recycler_view);
        View loading = popup.findViewById(R.id.dpbar);
        ((EditText) popup.findViewById(R.id.search_item)).setText("fit");
        Host.idleUntil(() -> found.getVisibility() == View.VISIBLE && loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, all.getVisibility());
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals("FitZone Studio", rowText(found, 0));
        assertEquals("Iron Temple Fitness", rowText(found, 1));

        Pdfs.tap(found, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to update basic details of FitZone Studio (9811100003)?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertForm(pi, "FitZone Studio", "3 College Road", "Nashik", "fitzone@studio.example", "9811100003");
    }

    @Test
    public void aNewClientNeedsANumberIsVerifiedThenAddedAndHandedBack() throws Exception {
        EQuotation pi = openNewPi();
        View form = openNewClient(pi);
        View submit = form.findViewById(R.id.btn_subm);
        View others = form.findViewById(R.id.lin_othr);
        submit.performClick();
        assertEquals("Mobile field is blank", ShadowToast.getTextOfLatestToast());

        type(form, R.id.ed_mobile_1, "9822200099");
        submit.performClick();
        Host.idleUntil(() -> others.getVisibility() == View.VISIBLE);
        submit.performClick();
        assertEquals("Name field is blank", ShadowToast.getTextOfLatestToast());

        type(form, R.id.bl_name, "Kiran Joshi");
        type(form, R.id.bl_city, "Satara");
        type(form, R.id.bl_address, "7 Station Road");
        type(form, R.id.bl_email, "kiran@example.com");
        submit.performClick();
        Host.idleUntil(() -> "Customer added successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertForm(pi, "Kiran Joshi", "7 Station Road", "Satara", "kiran@example.com", "9822200099");
        JSONObject held = clientsMatching("9822200099").getJSONObject(0);
        assertEquals("9", held.getString("id"));
        assertEquals("Kiran Joshi|Satara|7 Station Road|kiran@example.com|Asha Verma", held.getString("name") + "|"
                + held.getString("city") + "|" + held.getString("address") + "|" + held.getString("email") + "|" + held.getString("log_by"));
    }

    @Test
    public void aNumberAlreadyHeldNamesItsOwnerAndWhoAddedIt() {
        View form = openNewClient(openNewPi());
        type(form, R.id.ed_mobile_2, "9811100002");
        form.findViewById(R.id.btn_subm).performClick();
        Host.idleUntil(() -> "This No. already added by Asha Verma, Name of Iron Temple Fitness".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, form.findViewById(R.id.lin_othr).getVisibility());

        type(form, R.id.ed_mobile_2, "9811100006");
        form.findViewById(R.id.btn_subm).performClick();
        Host.idleUntil(() -> "This No. exist with name of Summit Sports Academy".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updatingAClientNeedsANameThenSavesItAndHandsItBack() throws Exception {
        EQuotation pi = openNewPi();
        View list = openClientList(pi);
        PopupWindow listWindow = shadowOf(app).getLatestPopupWindow();
        Pdfs.tap(list.findViewById(R.id.all_recycler_view), 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View form = awaitPopup(listWindow);
        assertEquals("Pulse Gym", ((TextView) form.findViewById(R.id.bl_name)).getText().toString());
        assertEquals("9811100001", ((TextView) form.findViewById(R.id.tv_mobile)).getText().toString());

        type(form, R.id.bl_name, " ");
        form.findViewById(R.id.btn_subm).performClick();
        assertEquals("Name field is blank", ShadowToast.getTextOfLatestToast());

        type(form, R.id.bl_name, "Pulse Gym and Spa");
        type(form, R.id.bl_city, "Pune East");
        form.findViewById(R.id.btn_subm).performClick();
        Host.idleUntil(() -> "Customer updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertForm(pi, "Pulse Gym and Spa", "5 MG Road, Camp", "Pune East", "pulse@gym.example", "9811100001");
        JSONObject held = clientsMatching("9811100001").getJSONObject(0);
        assertEquals("1|Pulse Gym and Spa|Pune East", held.getString("id") + "|" + held.getString("name") + "|" + held.getString("city"));
    }

    @Test
    public void aPhoneContactFillsTheNewClientFormOnceContactsMayBeRead() {
        Robolectric.buildContentProvider(Phone.class).create(ContactsContract.AUTHORITY);
        EQuotation pi = openNewPi();
        View form = openNewClient(pi);
        View picker = pick(pi, form, R.id.ib_pbook_2, 19, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        RecyclerView contacts = picker.findViewById(R.id.recycler_view);
        assertEquals(2, contacts.getAdapter().getItemCount());
        Pdfs.tap(contacts, 0);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("Ravi Kumar|9876543210|ravi@example.com|12 Main Road, Pune", text(form, R.id.bl_name) + "|"
                + text(form, R.id.ed_mobile_2) + "|" + text(form, R.id.bl_email) + "|" + text(form, R.id.bl_address));
    }

    @Test
    public void aCallFromTheCallLogFillsTheNewClientFormOnceTheLogMayBeRead() {
        Robolectric.buildContentProvider(Phone.class).create(CallLog.AUTHORITY);
        EQuotation pi = openNewPi();
        View form = openNewClient(pi);
        View picker = pick(pi, form, R.id.ib_clog_1, 18, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        RecyclerView calls = picker.findViewById(R.id.recycler_view);
        assertEquals(2, calls.getAdapter().getItemCount());
        Pdfs.tap(calls, 0);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("Meena Iyer|9811100099", text(form, R.id.bl_name) + "|" + text(form, R.id.ed_mobile_1));
    }

    /** The history screen's add button, followed to the new-PI screen. */
    private EQuotation openNewPi() {
        MQuotationl history = Robolectric.buildActivity(MQuotationl.class).setup().get();
        history.findViewById(R.id.lv_edit).performClick();
        Intent started = shadowOf(history).getNextStartedActivity();
        assertEquals(EQuotation.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EQuotation.class, started).setup().get();
    }

    /** Taps "choose customer" until the client list has loaded and its popup shows its rows. */
    private View openClientList(EQuotation pi) {
        Host.idleUntil(() -> {
            pi.findViewById(R.id.choose_customer).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            PopupWindow shown = shadowOf(app).getLatestPopupWindow();
            return shown != null && shown.isShowing();
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private View openNewClient(EQuotation pi) {
        pi.findViewById(R.id.add_customer).performClick();
        return awaitPopup(null);
    }

    /** The content of the next popup shown after before. */
    private View awaitPopup(PopupWindow before) {
        Host.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            PopupWindow shown = shadowOf(app).getLatestPopupWindow();
            return shown != null && shown != before && shown.isShowing();
        });
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Taps a picker button: it asks for the permissions; once granted, a tap opens the picker. */
    private View pick(EQuotation pi, View form, int button, int code, String... permissions) {
        PopupWindow formWindow = shadowOf(app).getLatestPopupWindow();
        form.findViewById(button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(pi).getLastRequestedPermission();
        assertEquals(code, asked.requestCode);
        assertArrayEquals(permissions, asked.requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(permissions);
        form.findViewById(button).performClick();
        return awaitPopup(formWindow);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String rowText(RecyclerView list, int position) {
        list.measure(1080, 4000);
        list.layout(0, 0, 1080, 4000);
        return text(list.findViewHolderForAdapterPosition(position).itemView, R.id.tv_name);
    }

    private static void assertForm(EQuotation pi, String name, String address, String city, String email, String mobile) {
        View root = pi.getWindow().getDecorView();
        assertEquals(name + "|" + address + "|" + city + "|" + email + "|" + mobile, text(root, R.id.bl_name) + "|"
                + text(root, R.id.bl_address) + "|" + text(root, R.id.bl_city) + "|" + text(root, R.id.bl_email) + "|" + text(root, R.id.bl_mobile));
    }

    /** The stand-in's clients of org 1 whose name or number holds keyword. */
    private static JSONArray clientsMatching(String keyword) throws Exception {
        URL url = new URL("https://api.example/api_v2/manage_customer.php?u_id=1&page=1&org_id=1&keyword=" + keyword);
        try (InputStream in = url.openStream()) {
            return new JSONArray(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The phone's contacts and call log: the host's part, filled by the test. */
    public static class Phone extends ContentProvider {
        // id, has a number, name, number, email, postal address
        static final String[][] CONTACTS = {
                {"1", "1", "Ravi Kumar", "98765 43210", "ravi@example.com", "12 Main Road, Pune"},
                {"2", "0", "Nisha Rao", null, "nisha@example.com", null},
                {"3", "1", "Anil Mehta", "9123456789", null, null}};
        // oldest first: number, cached name, type, date, duration
        static final String[][] CALLS = {
                {"9811100077", "Sunil Das", "2", "1700000000000", "30"},
                {"98111 00099", "Meena Iyer", "1", "1700000500000", "42"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath();
            if (path.equals("/calls")) {
                MatrixCursor calls = new MatrixCursor(new String[] {"number", "name", "type", "date", "duration"});
                for (String[] call : CALLS) {
                    calls.addRow(call);
                }
                return calls;
            } else if (path.equals("/contacts")) {
                MatrixCursor contacts = new MatrixCursor(new String[] {"_id", "has_phone_number", "display_name"});
                for (String[] contact : CONTACTS) {
                    contacts.addRow(new Object[] {contact[0], Integer.parseInt(contact[1]), contact[2]});
                }
                return contacts;
            }
            int column = path.equals("/data/phones") ? 3 : path.equals("/data/emails") ? 4 : 5;
            MatrixCursor data = new MatrixCursor(new String[] {"data1"});
            for (String[] contact : CONTACTS) {
                if (contact[0].equals(args[0]) && contact[column] != null) {
                    data.addRow(new Object[] {contact[column]});
                }
            }
            return data;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
