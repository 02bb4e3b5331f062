/*
 * Tests ProductAdapter cart rows in stock mode "1". The plus button and typed quantities are
 * capped by each line's stock on hand, and rows reused while scrolling keep their own quantity and
 * images. setUp stores two cart lines through ItemStore, reloads them, and binds them in a
 * RecyclerView inside a bare AppCompatActivity whose change and date callbacks do nothing. Each
 * check compares the quantity shown in the row with the quantity saved in the cart, so a change
 * must reach both the view and ItemStore.
 */
package app.productsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.order.Product;
import app.store.ItemStore;

/** The cart rows of the new-PI and edit-PI screens, in stock mode "1". */
@RunWith(RobolectricTestRunner.class)
public class CartRowTest {

    private AppCompatActivity activity;
    private RecyclerView list;
    private ProductChangeListener listener;

    /**
     * The seventh argument is the stock on hand and the ninth the cart quantity, which getStock
     * later returns. The image name is the same for every line.
     */
    private static Product line(String id, String stockOnHand, String qty) {
        return new Product(id, "M-" + id, "C-" + id, "nf-sp-102.png", "Item " + id, "spec", stockOnHand, "1000", qty, "green",
                "0", "N/A", "01/01/2030", "0", "N/A", "p4", "p2", "p3", "p5", new ArrayList<>());
    }

    @Before
    public void setUp() {
        Host.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new ItemStore().addItem(activity, line("3", "6", "5"));
        new ItemStore().addItem(activity, line("7", "20", "3"));
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        listener = new ProductChangeListener() {
            @Override
            public void onItemsChanged() {
            }

            @Override
            public void notifyShown() {
            }

            @Override
            public void notifyReset() {
            }
        };
        // The adapter gets the lines as loaded back from storage, not the objects built above.
        list.setAdapter(new ProductAdapter(activity, new ItemStore().loadItems(activity), listener, (id, position, date) -> { }, "1"));
        activity.setContentView(list);
        // Advances the looper 100 ms so the RecyclerView lays out its rows before the tests read
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        return Views.row(list, position);
    }

    private String shown(int position) {
        return Views.text(row(position), R.id.item_dis_quantity);
    }

    private String stored(int position) {
        // Reads the cart from storage, not from the adapter, so it checks what was saved.
        return Views.cart().get(position).getStock();
    }

    @Test
    public void plusStopsAtTheStockOnHand() {
        // 5 + 1 = 6 reaches the 6 on hand. The next press leaves 6 in both the view and storage.
        row(0).findViewById(R.id.item_inc_quantity).performClick();
        assertEquals("6", shown(0));
        assertEquals("6", stored(0));

        row(0).findViewById(R.id.item_inc_quantity).performClick();
        assertEquals("6", shown(0));
        assertEquals("6", stored(0));

        ((EditText) row(0).findViewById(R.id.ed_qty)).setText("9");
        assertEquals("9 piece of item not available.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) row(0).findViewById(R.id.ed_qty)).getText().toString());
    }

    @Test
    public void longPressOnPlusAddsFiveWithinTheStockOnHand() {
        row(1).findViewById(R.id.item_inc_quantity).performLongClick();
        assertEquals("8", shown(1));
        assertEquals("8", stored(1));

        row(0).findViewById(R.id.item_inc_quantity).performLongClick();
        assertEquals("5", shown(0));
        assertEquals("5", stored(0));
    }

    /** A cart longer than the screen: rows scrolled out are bound again to other lines. */
    @Test
    public void scrolledRowsKeepTheirLineAndShowOnlyItsImages() {
        // Clears the Item preferences, where the cart is stored, so the 40 lines below are the
        // only ones.
        activity.getSharedPreferences("Item", 0).edit().clear().commit();
        for (int i = 0; i < 40; i++) {
            Product line = line("" + (i + 10), "99", "" + (i + 1));
            // Even lines get one image and odd lines none.
            line.setImages(i % 2 == 0 ? List.of("nf-sp-102.png") : new ArrayList<>());
            new ItemStore().addItem(activity, line);
        }
        list.setAdapter(new ProductAdapter(activity, new ItemStore().loadItems(activity), listener, (id, position, date) -> { }, "1"));
        // Taps the icon of each image-bearing row so its ViewPager gets an adapter.
        for (int i = 0; i < 40; i += 2) {
            row(i).findViewById(R.id.item_icon).performClick();
        }
        // Walks back from the end so views are rebound to other lines. Every row must show and
        // store quantity i + 1. Odd rows must have no ViewPager adapter left over from an even
        // line that used the same view.
        for (int i = 39; i >= 0; i--) {
            assertEquals("" + (i + 1), shown(i));
            assertEquals("" + (i + 1), stored(i));
            if (i % 2 == 1) {
                assertNull(((ViewPager) row(i).findViewById(R.id.viewPager)).getAdapter());
            }
        }
    }
}
