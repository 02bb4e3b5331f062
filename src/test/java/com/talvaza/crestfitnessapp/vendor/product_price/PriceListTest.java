/*
 * Robolectric tests that walk the pricing flow from the third home tile through a category and its
 * series to a dealer-priced product list, then share price PDFs from that list and read them back.
 * openHammerDealerPrices differs from a plain list walk in one step. Tapping a series starts
 * nothing and raises a bottom sheet whose radio buttons choose the price kind, and only that
 * choice starts the product screen. Both PDF checks read the same file under the "Price" folder,
 * one after the other.
 */
package com.talvaza.crestfitnessapp.vendor.product_price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.Pdfs;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;
import com.talvaza.crestfitnessapp.vendor.product_price.activity.CProductActivity;
import com.talvaza.crestfitnessapp.vendor.product_price.activity.ProductPriceActivity;
import com.talvaza.crestfitnessapp.vendor.product_price.activity.SubChildPriceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PriceListTest {

    /**
     * Heading lines expected before the product names in every price PDF: the title, category and
     * series joined by a slash, and a name line.
     */
    private static final List<String> HEADER = Arrays.asList("Product Price", "BENCHES & RACKS/HAMMER SERIES", "Bluepeak Gym");

    /**
     * Runs before each test, so every walk starts signed in and with the PDF helper's
     * file-provider roots forgotten.
     */
    @Before
    public void setUp() throws Exception {
        Host.signIn("orgName", "Org", "topterm_1", "t", "bottomterm_1", "b");
        Pdfs.forgetFileProviderRoots();
    }

    /** Home tile, a category, a series, then the dealer price kind: the intent the sheet sends. */
    private Intent openHammerDealerPrices() {
        Intent next = Views.tapHomeTile(2);
        assertEquals(ProductPriceActivity.class.getName(), next.getComponent().getClassName());
        ProductPriceActivity prices = Robolectric.buildActivity(ProductPriceActivity.class, next).setup().get();
        // The first category row opens CProductActivity, which shows the category as its title.
        next = Views.tapRow(prices, prices.findViewById(R.id.rvPrice), 0);
        assertEquals(CProductActivity.class.getName(), next.getComponent().getClassName());

        CProductActivity series = Robolectric.buildActivity(CProductActivity.class, next).setup().get();
        assertEquals("BENCHES & RACKS", series.getSupportActionBar().getTitle());
        // Tapping the fifth series row starts no activity, hence the null intent; instead it shows
        // the price-kind sheet, picked up below as the latest dialog.
        assertNull(Views.tapRow(series, series.findViewById(R.id.rvPrice), 4));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RadioButton dealer = sheet.findViewById(R.id.rb_deal_included);
        // Clicking the dealer button both starts the product screen and closes the sheet. Its
        // label is passed on as the "subChildPrice" extra, so the extra always equals the button
        // text.
        dealer.performClick();
        next = shadowOf(series).getNextStartedActivity();
        assertFalse(sheet.isShowing());
        assertEquals(SubChildPriceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(dealer.getText().toString(), next.getStringExtra("subChildPrice"));
        assertEquals("HAMMER SERIES", next.getStringExtra("Header"));
        return next;
    }

    @Test
    public void pricingTileAndPriceKindOpenThePricedProducts() {
        SubChildPriceActivity products = Robolectric.buildActivity(SubChildPriceActivity.class, openHammerDealerPrices()).setup().get();
        assertEquals("HAMMER SERIES", products.getSupportActionBar().getTitle());
        RecyclerView list = products.findViewById(R.id.rvSubPrice);
        assertEquals(10, list.getAdapter().getItemCount());
        // The chosen kind is also kept as "Dealer Price" in the "Price" preferences once the list
        // screen is set up.
        assertEquals("Dealer Price", products.getSharedPreferences("Price", Context.MODE_PRIVATE).getString("price", null));
    }

    @Test
    public void productAndSelectAllPdfsAreShared() throws Exception {
        Intent next = openHammerDealerPrices();
        SubChildPriceActivity products = Robolectric.buildActivity(SubChildPriceActivity.class, next).setup().get();
        // The "&" of the category stays in the file name, while the slash between category and
        // series becomes an underscore.
        File file = new File(products.getExternalFilesDir(""), products.getString(R.string.app_name) + "/Price/BENCHES & RACKS_HAMMER SERIES.pdf");

        // The sixth row shares a one-page PDF with only "Exercise ball" under the heading.
        Views.tap(products.findViewById(R.id.rvSubPrice), 5);
        Pdfs.Pdf pdf = Pdfs.read(products, Pdfs.awaitShare(products), file);
        assertEquals(1, pdf.pages);
        assertEquals("logo and one product image", 2, pdf.images);
        assertEquals(Pdfs.text(HEADER, Arrays.asList("Exercise ball")), pdf.text);

        shadowOf(products).clickMenuItem(R.id.menu_select_all);
        pdf = Pdfs.read(products, Pdfs.awaitShare(products), file);
        // Select all puts the ten listed products on 4 pages with 11 images: the logo plus one per
        // product, named in list order.
        assertEquals(4, pdf.pages);
        assertEquals(11, pdf.images);
        assertEquals(Pdfs.text(HEADER, Arrays.asList("Adjustable bench", "Barbell stand", "Cable Crossover or Functional Trainer",
                "Dumbbells stand", "Decline Bench press", "Exercise ball", "Incline bench press", "Lat Pulling Down",
                "LKey Dumbbells", "Olympic bar")), pdf.text);

        // Robolectric does not carry out navigateUpTo; Up must find its parent without throwing
        shadowOf(products).clickMenuItem(android.R.id.home);
        // As with the catalogue, only the declared parent is checked, read through NavUtils.
        assertEquals(CProductActivity.class.getName(), NavUtils.getParentActivityIntent(products).getComponent().getClassName());
    }
}
