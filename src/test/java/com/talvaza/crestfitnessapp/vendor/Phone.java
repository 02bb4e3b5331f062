/*
 * A test ContentProvider that answers call-log and contacts requests from one in-memory SQLite
 * database held in a static field. The static helpers that fill it and every provider instance
 * Robolectric creates therefore see the same rows. install must run first: it builds the tables
 * and views in SCHEMA and registers the class under both system authorities. Tests then add calls
 * and contacts, the app reads them through query and writes through insert, and contacts reads
 * back what was saved.
 */
package com.talvaza.crestfitnessapp.vendor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's call log and contacts, served as the system providers serve them, from one database the tests fill. */
public class Phone extends ContentProvider {

    /**
     * Contacts are raw_contacts rows with typed rows in data, and the views supply the column
     * names callers ask for. A contact's display_name is the data1 of its structured-name row. Its
     * has_phone_number is 1 when it has at least one phone row, else 0.
     */
    private static final String[] SCHEMA = {
            "create table calls(_id integer primary key, number, name, type, date, duration)",
            "create table raw_contacts(_id integer primary key, account_type, account_name)",
            "create table data(_id integer primary key, raw_contact_id integer, mimetype, data1, data2)",
            "create view contacts as select _id, (select data1 from data where raw_contact_id = r._id and mimetype = '"
                    + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') display_name, "
                    + "exists (select 1 from data where raw_contact_id = r._id and mimetype = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') has_phone_number from raw_contacts r",
            kind("phones", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
            kind("emails", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),
            kind("postals", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE),
            "create view phone_lookup as select contact_id _id, data1 number, display_name from phones join contacts on _id = contact_id"};

    /**
     * Static, because provider instances are created by Robolectric and must reach the database
     * the static helpers filled.
     */
    private static SQLiteDatabase phone;

    /**
     * Builds a view over data for one mimetype, exposing raw_contact_id as contact_id and the
     * value as data1. The view name matches the last segment of that kind's content URI, so query
     * can use it as a table name.
     */
    private static String kind(String view, String mimetype) {
        return "create view " + view + " as select raw_contact_id contact_id, data1 from data where mimetype = '" + mimetype + "'";
    }

    /** An empty call log and contact book, served under the system providers' authorities. */
    public static void install() {
        // Each call creates a fresh in-memory database, so rows never carry over from an earlier
        // install.
        phone = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            phone.execSQL(sql);
        }
        Robolectric.setupContentProvider(Phone.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
    }

    /** Logs a call made now. */
    public static void addCall(String number, String name, int type) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.CACHED_NAME, name);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        call.put(CallLog.Calls.DURATION, 30);
        phone.insert("calls", null, call);
    }

    /** Adds a contact; a null number, email or address is left out. */
    public static void addContact(String name, String number, String email, String address) {
        // An empty ContentValues cannot form an insert, so account_type is given as the null
        // column hack and stored as null. The returned row id becomes the contact id of every data
        // row below.
        long id = phone.insert("raw_contacts", "account_type", new ContentValues());
        add(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        add(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number);
        add(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
        add(id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, address);
    }

    private static void add(long contact, String mimetype, String value) {
        // Skipping nulls means a contact given only a name has no phones row. It then shows
        // has_phone_number 0 and is absent from contacts().
        if (value != null) {
            phone.execSQL("insert into data(raw_contact_id, mimetype, data1) values (?, ?, ?)", new Object[]{contact, mimetype, value});
        }
    }

    /** The phone's contacts, "name=number", as the contacts provider holds them. */
    public static List<String> contacts() {
        List<String> out = new ArrayList<>();
        // The join with phones drops contacts without a number and yields one line per number.
        // Ordering by _id keeps the order of insertion.
        try (Cursor c = phone.rawQuery("select display_name || '=' || data1 from contacts join phones on contact_id = _id order by _id", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // Lookup URIs carry the number as their second segment. For example,
        // phone_lookup/9811100001 matches only rows whose data1 is exactly that string, and the
        // caller's selection and sort are ignored.
        if (path.get(0).equals("phone_lookup")) {
            return phone.query("phone_lookup", projection, "number = ?", new String[]{path.get(1)}, null, null, null);
        }
        // Any other URI is answered from the table or view named by its last segment, so the
        // calls, contacts, phones, emails and postals URIs each reach their own view. Selection,
        // args and sort pass through unchanged.
        return phone.query(path.get(path.size() - 1), projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The target table is also the last segment, and the new row id is appended to the given
        // URI.
        return ContentUris.withAppendedId(uri, phone.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes and updates change nothing and report zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
