package app.store;

import static com.talvaza.crestfitnessapp.vendor.Views.cartIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.order.Product;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Fills every field with a value tied to id, including two images and the original stock and
     * date strings, so updateItem can be checked field by field.
     */
    private static Product line(String id, String qty) {
        return new Product(id, "M-" + id, "C-" + id, id + ".png", "Item " + id, "spec " + id, "10", "500", qty, "green",
                "4", "2030-01-05", "01/01/2030", "6", "2030-02-01", "p4", "p2", "p3", "p5",
                new ArrayList<>(List.of(id + ".png", id + "-a.png")), "3 | 2", "01/01/2030 | 05/01/2030");
    }

    @Test
    public void addUpdateRemoveAndMoveAreSeenFromAFreshInstance() {
        for (String id : new String[]{"1", "2", "3", "4"}) {
            new ItemStore().addItem(context, line(id, "1"));
        }
        assertEquals("1234", cartIds());

        new ItemStore().updateItem(context, line("9", "7"), 1);
        Product stored = new ItemStore().loadItems(context).get(1);
        assertEquals("19" + "34", cartIds());
        assertEquals("7", stored.getStock());
        assertEquals("500", stored.getSellingPrice());
        assertEquals("10", stored.getCurrentStock());
        assertEquals("spec 9", stored.getSpecification());
        assertEquals("01/01/2030", stored.getCurrentDate());
        assertEquals(List.of("9.png", "9-a.png"), stored.getImages());
        assertEquals("3 | 2", stored.getOriginalStock());
        assertEquals("01/01/2030 | 05/01/2030", stored.getOriginalDate());

        // Removing position 0 leaves 9, 3, 4.
        new ItemStore().removeItem(context, 0);
        assertEquals("934", cartIds());
        // Moving 0 to 2 takes 9 out and inserts it at the end, giving 349. Moving 2 back to 0
        // restores 934.
        new ItemStore().saveMove(context, 0, 2);
        assertEquals("349", cartIds());
        new ItemStore().saveMove(context, 2, 0);
        assertEquals("934", cartIds());
    }

    @Test
    public void aClearMadeElsewhereIsSeen() {
        ItemStore store = new ItemStore();
        store.addItem(context, line("1", "2"));
        // The clear is made with apply, and the same store instance still sees it at once, so
        // loadItems reads the preferences on every call rather than keeping its own list.
        context.getSharedPreferences("Item", Context.MODE_PRIVATE).edit().clear().apply();
        assertTrue(store.loadItems(context).isEmpty());
        store.addItem(context, line("2", "1"));
        assertEquals("2", cartIds());
    }
}
