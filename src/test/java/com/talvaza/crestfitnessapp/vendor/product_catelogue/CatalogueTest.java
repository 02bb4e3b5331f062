/*
 * Robolectric tests that walk the catalogue from a home tile through the category and series lists
 * to one series' product grid, then share product PDFs from that grid and read them back. Every
 * test starts from the signed-in session setUp prepares. openAltraSeries builds each screen from
 * the intent the previous screen started and checks the target class and the hand-off at every
 * hop. Both PDF checks read one fixed file path, so the single-product share and the select-all
 * share are compared in turn against the same file.
 */
package com.talvaza.crestfitnessapp.vendor.product_catelogue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.Pdfs;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;
import com.talvaza.crestfitnessapp.vendor.product_catelogue.activity.ProductCatelog;
import com.talvaza.crestfitnessapp.vendor.product_catelogue.activity.SubCChildProduct;
import com.talvaza.crestfitnessapp.vendor.product_catelogue.activity.SubCatelogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Heading lines expected before the product names in every shared PDF text: the title, the
     * category and series joined by a slash, and a name line.
     */
    private static final List<String> HEADER = Arrays.asList("PRODUCT CATALOGUE", "STRENGTH - PLATE LOADED/ALTRA SERIES", "Oakridge Supply");

    /**
     * Runs before each test, so every walk begins signed in and with the PDF helper's
     * file-provider roots forgotten.
     */
    @Before
    public void setUp() throws Exception {
        Host.signIn("orgName", "Org", "topterm_1", "t", "bottomterm_1", "b");
        Pdfs.forgetFileProviderRoots();
    }

    /** Home tile, a category, then a series: the intent the series list sends. */
    private Intent openAltraSeries() {
        Intent next = Views.tapHomeTile(0);
        // Each hop asserts the started class first, so a wrong route fails at that hop rather than
        // when the next screen is built from the intent.
        assertEquals(ProductCatelog.class.getName(), next.getComponent().getClassName());
        ProductCatelog catalog = Robolectric.buildActivity(ProductCatelog.class, next).setup().get();
        next = Views.tapRow(catalog, catalog.findViewById(R.id.rvCatelog), 1);
        assertEquals(SubCatelogActivity.class.getName(), next.getComponent().getClassName());
        Context context = ApplicationProvider.getApplicationContext();
        // The category name reaches the series screen through the "HeaderName" preferences, not an
        // intent extra; the title check after setup shows the series screen reads it from there.
        assertEquals("STRENGTH - PLATE LOADED", context.getSharedPreferences("HeaderName", Context.MODE_PRIVATE).getString("header", null));

        SubCatelogActivity series = Robolectric.buildActivity(SubCatelogActivity.class, next).setup().get();
        assertEquals("STRENGTH - PLATE LOADED", series.getSupportActionBar().getTitle());
        next = Views.tapRow(series, series.findViewById(R.id.recyclerCate), 2);
        assertEquals(SubCChildProduct.class.getName(), next.getComponent().getClassName());
        // The series name, by contrast, travels as the "Header" extra, and the product screen
        // shows it as its title.
        assertEquals("ALTRA SERIES", next.getStringExtra("Header"));
        return next;
    }

    @Test
    public void catalogueTileOpensTheSeriesProductGrid() {
        SubCChildProduct products = Robolectric.buildActivity(SubCChildProduct.class, openAltraSeries()).setup().get();
        assertEquals("ALTRA SERIES", products.getSupportActionBar().getTitle());
        RecyclerView grid = products.findViewById(R.id.rv_pcChild);
        // The grid is expected to hold twenty products, the same twenty that select all puts in
        // the PDF below.
        assertEquals(20, grid.getAdapter().getItemCount());
    }

    @Test
    public void productAndSelectAllPdfsAreShared() throws Exception {
        Intent next = openAltraSeries();
        Context context = ApplicationProvider.getApplicationContext();
        SubCChildProduct products = Robolectric.buildActivity(SubCChildProduct.class, next).setup().get();
        // The file name joins category and series with an underscore where the PDF heading uses a
        // slash.
        File file = new File(products.getExternalFilesDir(""), context.getString(R.string.app_name) + "/Catelogue/STRENGTH - PLATE LOADED_ALTRA SERIES.pdf");

        // Tapping the fourth grid row shares a one-page PDF naming only DELUXE SERIES.
        Views.tap(products.findViewById(R.id.rv_pcChild), 3);
        Pdfs.Pdf pdf = Pdfs.read(products, Pdfs.awaitShare(products), file);
        assertEquals(1, pdf.pages);
        assertEquals("logo and one product image", 2, pdf.images);
        assertEquals(Pdfs.text(HEADER, Arrays.asList("DELUXE SERIES")), pdf.text);

        // Select all shares every product: twenty names over 7 pages with 21 images, which is the
        // logo plus one image per product.
        shadowOf(products).clickMenuItem(R.id.menu_select_all);
        pdf = Pdfs.read(products, Pdfs.awaitShare(products), file);
        List<String> ten = Arrays.asList("BOLD SERIES", "BOX SERIES", "ALTRA SERIES", "DELUXE SERIES", "HAMMER SERIES",
                "MANUAL JOGGERS", "RAFALE SERIES", "BOLD SERIES", "BOX SERIES", "ALTRA SERIES");
        // The grid repeats the same ten names, so the expected list is the ten written twice.
        List<String> all = new ArrayList<>(ten);
        all.addAll(ten);
        assertEquals(7, pdf.pages);
        assertEquals(21, pdf.images);
        assertEquals(Pdfs.text(HEADER, all), pdf.text);

        // Robolectric does not carry out navigateUpTo; Up must find its parent without throwing
        shadowOf(products).clickMenuItem(android.R.id.home);
        // Only the declared parent is checked, read through NavUtils from the activity's parent
        // declaration.
        assertEquals(SubCatelogActivity.class.getName(), NavUtils.getParentActivityIntent(products).getComponent().getClassName());
    }
}
