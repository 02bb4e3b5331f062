/*
 * Helpers that screen tests call in a fixed order. forgetFileProviderRoots runs before a test
 * builds any share URI. awaitShare runs after the export action and picks up the share intent once
 * the worker has closed the file and dismissed its progress dialog. read then checks that intent
 * and parses the file with iText into a Pdf of page count, image count and text. Tests compare
 * that text with the string that text builds from a header and a list of names.
 */
package com.talvaza.crestfitnessapp.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The PDFs the catalogue, price-list and View PI screens share. */
public final class Pdfs {

    private Pdfs() {
    }

    /**
     * FileProvider keeps each authority's roots in a static cache; every Robolectric test has its
     * own data folder, so a root cached by an earlier test in this JVM must be forgotten.
     */
    public static void forgetFileProviderRoots() throws Exception {
        // Reflection reaches the private static field, and the cast assumes it holds a Map.
        // Clearing it means the roots are read again for this test's folders on the next lookup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Waits for the share intent, which the worker thread posts once it has closed the file, and for
     * the progress dialog it dismisses after that.
     */
    public static Intent awaitShare(Activity activity) {
        // Both conditions must hold before the intent is taken: the intent must be queued and the
        // dialog must be gone. getLatestDialog assumes some dialog was shown in this test; with
        // none it returns null and the check throws.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null && !ShadowDialog.getLatestDialog().isShowing());
        // peek leaves the intent queued while waiting; get takes it off, so a later call sees the
        // next one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The shared file, which the share intent must send with read permission through the app's
     * FileProvider: its page count, image count and text.
     */
    public static Pdf read(Activity activity, Intent share, File expected) throws Exception {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The message names the path, so a missing file is reported by name.
        assertTrue(expected + " written", expected.isFile());
        // The stream must be exactly the URI FileProvider gives for the expected file under the
        // app's authority, so sharing any other file fails here.
        assertEquals(FileProvider.getUriForFile(activity, "com.talvaza.crestfitnessapp.vendor.fileProvider", expected),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        PdfReader reader = new PdfReader(expected.getPath());
        Pdf pdf = new Pdf();
        pdf.pages = reader.getNumberOfPages();
        // iText numbers pages from 1, so the loop runs from 1 to pages inclusive.
        for (int i = 1; i <= pdf.pages; i++) {
            PdfDictionary images = reader.getPageResources(i).getAsDict(PdfName.XOBJECT);
            // Each entry in a page's XObject resources counts as one image; a page without that
            // dictionary adds 0.
            pdf.images += images == null ? 0 : images.size();
            // Pages are joined by one space and line breaks become spaces. Pages reading "A\nB"
            // and "C" give "A B C", so tests can match across lines and pages.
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
        // Header [X, Y] and names [a, b] give "X Y 1 a 2 b". Numbering starts at 1, and an empty
        // names list leaves only the joined header.
        StringBuilder text = new StringBuilder(String.join(" ", header));
        for (int i = 0; i < names.size(); i++) {
            text.append(' ').append(i + 1).append(' ').append(names.get(i));
        }
        return text.toString();
    }
}
