package com.talvaza.crestfitnessapp.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.talvaza.crestfitnessapp.vendor.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Steps shared by the catalogue and price-list tests: the home tile, and the shared PDF. */
public final class Pdfs {

    private Pdfs() {
    }

    /**
     * FileProvider keeps each authority's roots in a static cache; every Robolectric test has its
     * own data folder, so a root cached by an earlier test in this JVM must be forgotten.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens the home screen for a signed-in user (details cached, so nothing is fetched) and taps a tile. */
    public static Intent tapHomeTile(int position) {
        Context context = ApplicationProvider.getApplicationContext();
        context.getSharedPreferences("teraSession", Context.MODE_PRIVATE).edit()
                .putString("uId", "7").putString("orgId", "1").putString("orgName", "Org")
                .putString("topterm_1", "t").putString("bottomterm_1", "b").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return tapRow(home, home.findViewById(R.id.rv_home), position);
    }

    /** Lays out the list and clicks the row at position. */
    public static void tap(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(1080, 4000);
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at position and returns the intent it started. */
    public static Intent tapRow(Activity activity, RecyclerView list, int position) {
        tap(list, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits for the share intent, which the worker thread posts before it closes the file, and for
     * the progress dialog it dismisses after closing it.
     */
    public static Intent awaitShare(Activity activity) {
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null && !ShadowDialog.getLatestDialog().isShowing());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        assertEquals("content", uri.getScheme());
        assertEquals("com.talvaza.crestfitnessapp.vendor.fileProvider", uri.getAuthority());
        return share;
    }

    /** The shared file, which the stream URI must name: its page count, image count and text. */
    public static Pdf read(Activity activity, Intent share, File expected) throws Exception {
        assertTrue(expected + " written", expected.isFile());
        assertEquals(FileProvider.getUriForFile(activity, "com.talvaza.crestfitnessapp.vendor.fileProvider", expected),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        PdfReader reader = new PdfReader(expected.getPath());
        Pdf pdf = new Pdf();
        pdf.pages = reader.getNumberOfPages();
        for (int i = 1; i <= pdf.pages; i++) {
            PdfDictionary images = reader.getPageResources(i).getAsDict(PdfName.XOBJECT);
            pdf.images += images == null ? 0 : images.size();
            pdf.text += (i > 1 ? " " : "") + PdfTextExtractor.getTextFromPage(reader, i).replace('\n', ' ');
        }
        reader.close();
        return pdf;
    }

    public static final class Pdf {
        public int pages;
        public int images;
        /** All pages' text, lines joined by spaces. */
        public String text = "";
    }

    /** The text a PDF should hold: its header lines, then one numbered row for each name. */
    public static String text(List<String> header, List<String> names) {
        StringBuilder text = new StringBuilder(String.join(" ", header));
        for (int i = 0; i < names.size(); i++) {
            text.append(' ').append(i + 1).append(' ').append(names.get(i));
        }
        return text.toString();
    }
}
