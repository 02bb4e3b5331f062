package com.talvaza.crestfitnessapp.vendor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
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

    private Host() {
    }

    /** Call before each test: backend stand-in (fresh seed), URL routing and the device path. */
    public static void start() {
        if (System.getProperty("backend.url") == null) {
            System.setProperty("backend.url", "http://127.0.0.1:" + backend.Backend.start(0));
            System.setProperty("backend.inProcess", "true");
        } else if (System.getProperty("backend.inProcess") != null) {
            backend.Backend.reset();
        }
        if (System.getProperty("backend.routed") == null) {
            System.setProperty("backend.routed", "true");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.getHost().endsWith(".example")) {
                        throw new UnknownHostException(u.getHost() + " (the tests reach no real host)");
                    }
                    return new URL(System.getProperty("backend.url") + u.getFile()).openConnection();
                }

                @Override
                protected int getDefaultPort() {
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
            Files.deleteIfExists(device);
            Files.createSymbolicLink(device, context.getDataDir().toPath());
        } catch (IOException e) {
            throw new IllegalStateException("cannot link " + device, e);
        }
    }

    /** Resolves MAIN/LAUNCHER from the manifest and starts that activity. */
    public static Activity launch() {
        Context context = ApplicationProvider.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, launcher.activityInfo.name);
        try {
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first shown TextView under root whose text is text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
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
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
