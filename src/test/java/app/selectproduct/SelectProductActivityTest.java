package app.selectproduct;

import static com.talvaza.crestfitnessapp.vendor.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.Host;
import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.Views;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import app.order.Product;
import app.store.ItemStore;

/** "Update Item": a right swipe on a cart line of the new-PI screen starts it for request 720. */
@RunWith(RobolectricTestRunner.class)
public class SelectProductActivityTest {

    private final Context context = androidx.test.core.app.ApplicationProvider.getApplicationContext();
    private final String date = LocalDate.now().plusDays(1).toString();
    private final String dateDmy = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    private Activity activity;

    /** The catalogue page as the new-PI screen loads it and passes it on as mPrd. */
    private ArrayList<Product> catalogue() throws Exception {
        JSONArray rows = Host.get("product_by_date.php?date=" + date + "&page=1&org_id=1");
        ArrayList<Product> products = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            Product p = new Product();
            p.setId(r.getString("id"));
            p.setModel(r.getString("model_no"));
            p.setCategory(r.getString("product_code"));
            p.setThumbnail(r.getString("p_image"));
            p.setName(r.getString("product"));
            p.setExtraFive(r.getString("specification"));
            p.setCurrentStock(r.getString("stock_bal"));
            p.setExtraEleven(r.getString("selling_price"));
            p.setStock("-1");
            p.setColor(r.getString("stock_color"));
            p.setCurrentDate(dateDmy);
            p.setNextStock(r.getString("next_stock").equals("null") ? "0" : r.getString("next_stock"));
            p.setNextDate(r.getString("next_avl").equals("null") ? "N/A" : r.getString("next_avl"));
            p.setFutureStock(r.getString("next_stock2").equals("null") ? "0" : r.getString("next_stock2"));
            p.setFutureDate(r.getString("next_avl2").equals("null") ? "N/A" : r.getString("next_avl2"));
            p.setHistory(new ArrayList<>(List.of(r.getString("p_image"))));
            products.add(p);
        }
        return products;
    }

    private static Product cartLine(Product p, String price, String qty) {
        return new Product(p.getId(), p.getModel(), p.getCategory(), p.getThumbnail(), p.getName(), p.getExtraFive(),
                p.getCurrentStock(), price, qty, p.getColor(), p.getNextStock(), p.getNextDate(), p.getCurrentDate(),
                p.getFutureStock(), p.getFutureDate(), p.getStockNote(), p.getStockDate(), p.getQuantityLabel(),
                p.getStockTitle(), p.getHistory());
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        context.getSharedPreferences("teraSession", Context.MODE_PRIVATE).edit().putString("orgId", "1").commit();
        ArrayList<Product> products = catalogue();
        new ItemStore().addItem(context, cartLine(products.get(0), "84000", "2"));
        new ItemStore().addItem(context, cartLine(products.get(2), "27500", "3"));

        Intent intent = new Intent(context, SelectProductActivity.class);
        intent.putExtra("mPos", "1");
        intent.putExtra("mPrice", "27500");
        intent.putExtra("mQty", "3");
        intent.putExtra("mDate", date);
        intent.putExtra("mStatus", "1");
        intent.putExtra("mPrd", products);
        activity = Robolectric.buildActivity(SelectProductActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    private View row(int listId, int position) {
        return Views.row(list(listId), position);
    }

    private String button(int listId, int position) {
        return text(row(listId, position), R.id.item_dis_quantity);
    }

    private String count() {
        return text(activity, R.id.tv_count);
    }

    @Test
    public void addReplacesTheCartLineKeepingItsPriceAndQuantity() {
        assertEquals("Result (50)", count());
        assertEquals("Added", button(R.id.all_recycler_view, 0));
        assertEquals("Added", button(R.id.all_recycler_view, 2));
        assertEquals("Add", button(R.id.all_recycler_view, 3));

        row(R.id.all_recycler_view, 3).findViewById(R.id.item_dis_quantity).performClick();
        idle();

        List<Product> cart = Views.cart();
        assertEquals(2, cart.size());
        assertEquals("1", cart.get(0).getId());
        assertEquals("4", cart.get(1).getId());
        assertEquals("Elliptical Trainer", cart.get(1).getName());
        assertEquals("27500", cart.get(1).getExtraEleven());
        assertEquals("3", cart.get(1).getStock());
        assertEquals("8", cart.get(1).getCurrentStock());
        assertEquals("Added", button(R.id.all_recycler_view, 3));
        assertEquals("Add", button(R.id.all_recycler_view, 2));

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        row(R.id.all_recycler_view, 49);
        list(R.id.all_recycler_view).scrollBy(0, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.idleUntil(() -> count().equals("Result (60)"));
        assertEquals("Add", button(R.id.all_recycler_view, 59));
    }

    @Test
    public void keywordSearchListsTheMatchingProducts() {
        ((EditText) activity.findViewById(R.id.search_item)).setText("bench");
        Host.idleUntil(() -> list(R.id.filt_recycler_view).getAdapter() != null
                && list(R.id.filt_recycler_view).getAdapter().getItemCount() > 0);
        int shown = list(R.id.filt_recycler_view).getAdapter().getItemCount();
        assertEquals("Result (" + shown + ")", count());
        for (int i = 0; i < shown; i++) {
            String title = text(row(R.id.filt_recycler_view, i), R.id.item_title);
            assertTrue(title, title.toLowerCase().contains("bench"));
        }
        assertEquals("bench", context.getSharedPreferences("pidata", Context.MODE_PRIVATE).getString("srckey", ""));
    }

    @Test
    public void longPressShowsTheSalesHistory() {
        row(R.id.all_recycler_view, 2).findViewById(R.id.lin_main).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        RecyclerView history = sheet.findViewById(R.id.recycler_view);
        Host.idleUntil(() -> history.getAdapter() != null);
        idle();
        assertEquals(3, history.getAdapter().getItemCount());
        assertEquals("Spin Bike (SP120)", ((TextView) sheet.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(text(Views.row(history, 0), R.id.tv_pi).startsWith("10"));
    }
}
