/*
 * Shared support for the Robolectric tests. It brings up the backend, routes the app's https
 * requests for .example hosts to it, and links the device data path to Robolectric's folder; it
 * also signs in, launches the app, reads and writes the backend, finds views by text and waits on
 * the looper. start must run before each test and before anything opens a connection. Its state is
 * kept in the system properties backend.url, backend.inProcess and backend.routed, so it lasts
 * across tests in one JVM.
 */
package com.talvaza.crestfitnessapp.vendor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The tests' host: starts the app as Android does, from the manifest's launcher intent, against
 * the backend stand-in. The setting backend.url (e.g. http://127.0.0.1:8080) points the app's
 * https://<host>.example/ URLs at a running stand-in; without it the stand-in starts in-process.
 */
public final class Host {

    /**
     * Base of the app's API URLs, which the handler below sends to the backend.
     */
    private static final String API = "https://api.example/api_v2/";

    private Host() {
    }

    /** Call before each test: backend stand-in (fresh seed), URL routing and the device path. */
    public static void start() {
        if (System.getProperty("backend.url") == null) {
            // Port 0 lets the backend choose a free port; the value start returns becomes part of
            // backend.url.
            System.setProperty("backend.url", "http://127.0.0.1:" + backend.Backend.start(0));
            System.setProperty("backend.inProcess", "true");
        } else if (System.getProperty("backend.inProcess") != null) {
            // Only an in-process backend is reseeded; one given through backend.url from outside
            // is never reset.
            backend.Backend.reset();
        }
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, so a property records that it is done.
        if (System.getProperty("backend.routed") == null) {
            System.setProperty("backend.routed", "true");
            // Returning null for any other protocol leaves it to the JDK's default handlers, so
            // the backend's own http URL still works.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Any https host not ending in .example fails here, so no test reaches the
                    // network.
                    if (!u.getHost().endsWith(".example")) {
                        throw new UnknownHostException(u.getHost() + " (the tests reach no real host)");
                    }
                    // Keeps the path and query from getFile and replaces scheme, host and port
                    // with backend.url, so an API request arrives at the same path on the backend.
                    return new URL(System.getProperty("backend.url") + u.getFile()).openConnection();
                }

                @Override
                protected int getDefaultPort() {
                    // 443 is the https default, used when a URL gives no port.
                    return 443;
                }
            });
        }
        linkDevicePath();
    }

    /** The app checks /data/data/<package>/shared_prefs/...; lead that path to Robolectric's data folder. */
    private static void linkDevicePath() {
        Context context = ApplicationProvider.getApplicationContext();
        Path device = Paths.get("/data/data", context.getPackageName());
        try {
            Files.createDirectories(device.getParent());
            // createSymbolicLink fails if the path exists, so any old link is removed first;
            // deleting a link leaves its target alone. A non-empty real directory there makes the
            // delete throw, which ends as the IllegalStateException below.
            Files.deleteIfExists(device);
            Files.createSymbolicLink(device, context.getDataDir().toPath());
        } catch (IOException e) {
            throw new IllegalStateException("cannot link " + device, e);
        }
    }

    /** Resolves MAIN/LAUNCHER from the manifest and starts that activity. */
    public static Activity launch() {
        Context context = ApplicationProvider.getApplicationContext();
        // setPackage limits resolution to this app, so only its own launcher activity can match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // If nothing matches, resolveActivity returns null and the next line throws a
        // NullPointerException.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, launcher.activityInfo.name);
        try {
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible, so the activity is ready
            // for clicks.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs in asha (user 1 of org 1, see the seed) as login leaves the session, then puts the
     * more key, value pairs: the session.
     */
    public static SharedPreferences signIn(String... more) {
        Context context = ApplicationProvider.getApplicationContext();
        // The app reads its session from teraSession. uId 1 and orgId 1 match the seeded user and
        // organisation.
        SharedPreferences session = context.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = session.edit().putString("uId", "1").putString("orgId", "1")
                .putString("uName", "Asha Verma").putString("uMobile", "9876500001");
        // more is read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. Pairs are put after the defaults, so a pair for uName replaces the default
        // name.
        for (int i = 0; i < more.length; i += 2) {
            edit.putString(more[i], more[i + 1]);
        }
        // commit writes synchronously, so the session is stored before any activity reads it.
        edit.commit();
        return session;
    }

    /** The bytes the stand-in serves at url. */
    public static byte[] fetch(String url) throws IOException {
        // Goes through the same URL routing, so an API URL reaches the backend.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A list from the stand-in's API, e.g. get("manage_bill.php?id=101&org_id=1"). */
    public static JSONArray get(String query) throws Exception {
        // The reply must be a JSON array; an object reply throws JSONException.
        return new JSONArray(new String(fetch(API + query), StandardCharsets.UTF_8));
    }

    /** A form post to the stand-in's API, as another device would send it: the reply. */
    public static JSONObject post(String endpoint, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The form is written as given, so the caller supplies it already encoded as key=value
        // pairs.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so a failed post fails the
        // test.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A bill's lines on the stand-in, "product:quantity@price" each, in order. */
    public static String lines(String billId) throws Exception {
        // Example: two rows give "5:2@100 6:1@250", separated by single spaces with none before
        // the first.
        JSONArray rows = get("bill_product.php?quo_id=" + billId + "&org_id=1");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject line = rows.getJSONObject(i);
            out.append(i == 0 ? "" : " ").append(line.getString("quo_p_id")).append(':').append(line.getString("quo_p_quty"))
                    .append('@').append(line.getString("quo_p_sell_price"));
        }
        return out.toString();
    }

    /** The first shown TextView under root whose text is text, or null. */
    public static TextView findText(View root, String text) {
        // contentEquals compares with any CharSequence, so styled text matches by its characters.
        // isShown skips views that are hidden themselves or under a hidden ancestor.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // Searches depth first with children in order, so the first match in layout order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until done holds; Volley and Glide answer on it. */
    public static void idleUntil(BooleanSupplier done) {
        // The fifteen-second limit counts wall-clock time, not looper time, because replies come
        // from real background threads.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs every task due now; the sleep gives background threads time to post their
            // answers.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; later sleeps then return at once, and the loop runs
                // until done or the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Checks done once more, so a condition met right at the deadline still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
