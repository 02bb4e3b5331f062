/*
 * Shows products as rows with their model, name and stock, and lets the user reorder them by
 * dragging up or down. A touch down on a row's drag layout or button asks the DragStarter to begin
 * a drag. DragTouchCallback then sends each move to onItemMove, which reorders the shared list in
 * place, passes the move to the ItemStore, updates the view and reports to the DragTracker. A
 * drag's start greys the row and vibrates, and its end sets the row back to white.
 */
package app.reorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.order.Product;
import app.store.ItemStore;
import com.talvaza.crestfitnessapp.vendor.R;

import java.util.Collections;
import java.util.List;

public class DragMenuAdapter extends RecyclerView.Adapter<DragMenuAdapter.DragViewHolder> implements DragTouchCallback.DragListener
{
    private final Context context;
    private final List<Product> items;
    private final DragTracker tracker;
    /**
     * Each view holder's constructor compares this case-insensitively with the empty string, so it
     * must not be null.
     */
    private final String visibilityMode;
    private final DragStarter dragStarter;
    /**
     * Gets each move's from and to positions right after the in-memory list has been reordered.
     */
    private final ItemStore orderSaver;

    public DragMenuAdapter(Context context, List<Product> items, DragTracker tracker, DragStarter dragStarter, String visibilityMode) {
        // This constructor always supplies a new ItemStore, so moves made through it are passed to
        // saveMove.
        this(context, items, tracker, dragStarter, visibilityMode, new ItemStore());
    }

    /**
     * orderSaver is the cart the list was read from; null when the list is not the cart, and moves
     * then stay in the list.
     */
    public DragMenuAdapter(Context context, List<Product> items, DragTracker tracker, DragStarter dragStarter, String visibilityMode, ItemStore orderSaver) {
        this.context = context;
        this.items = items;
        this.tracker = tracker;
        this.visibilityMode = visibilityMode;
        this.dragStarter = dragStarter;
        this.orderSaver = orderSaver;
    }



    /**
     * Returning false leaves the event unconsumed, so the view and its parents still get it; only
     * the down event starts a drag.
     */
    private boolean onHandleTouch(DragViewHolder viewHolder, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragStarter.startDrag(viewHolder);
        }
        return false;
    }

    private boolean onRowTouch(DragViewHolder viewHolder, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragStarter.startDrag(viewHolder);
        }
        return false;
    }

    @Override
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public void onBindViewHolder(DragViewHolder holder, int pos) {
        final Product item = items.get(pos);
        holder.modelText.setText(item.getModel());
        holder.nameText.setText(item.getName());
        holder.qtyText.setText(item.getStock());
        // Both listeners start a drag on touch down, which is the only way a drag begins because
        // the callback turns off long-press drags.
        holder.dragLayout.setOnTouchListener((v, event) -> onHandleTouch(holder, v, event));
        holder.dragButton.setOnTouchListener((v, event) -> onRowTouch(holder, v, event));
    }

    @Override
    public DragViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drag_menu, parent, false);
        return new DragViewHolder(view);
    }

    @Override
    public void onItemMove(int fromPos, int toPos) {
        // Swapping neighbours shifts the row into place: moving 1 to 3 swaps (1,2) and then (2,3),
        // so the item ends at 3 and the items that were at 2 and 3 each move up one.
        if (fromPos < toPos) {
            for (int i = fromPos; i < toPos; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPos; i > toPos; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // The store gets the same positions after the list changes and before the adapter is
        // notified.
        if (orderSaver != null) {
            orderSaver.saveMove(context,fromPos,toPos);
        }
        notifyItemMoved(fromPos, toPos);
        tracker.track("Dragged");
    }

    @Override
    public void onDragEnd(DragViewHolder holder) {
        holder.itemView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onDragStart(DragViewHolder holder) {
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_light));
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 100 milliseconds to show that the drag has begun; onDragEnd later sets the
        // background back to white.
        vibrator.vibrate(100);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class DragViewHolder extends RecyclerView.ViewHolder
    {
        TextView modelText;
        TextView nameText;
        TextView qtyText;
        LinearLayout dragLayout;
        ImageButton dragButton;
        DragViewHolder(View itemView) {
            super(itemView);
            modelText = itemView.findViewById(R.id.tv_model);
            nameText = itemView.findViewById(R.id.tv_name);
            qtyText = itemView.findViewById(R.id.tv_qty);
            dragLayout = itemView.findViewById(R.id.ln_drag);
            dragButton = itemView.findViewById(R.id.ib_drag);
            // The drag handle is shown only when no mode is set
            dragLayout.setVisibility(visibilityMode.equalsIgnoreCase("") ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
