/*
 * Runs vertical drag reordering for the list, with swiping and long-press drags turned off, and
 * passes events to a DragListener. Moves are reported with adapter positions. Selection into a
 * non-idle state reports a drag start for DragMenuAdapter rows, and clearing a row's view reports
 * the drag end.
 */
package app.reorder;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragTouchCallback extends ItemTouchHelper.Callback
{
    private final DragListener listener;

    public DragTouchCallback(DragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long press off, a drag starts only when it is asked for directly, as the adapter
        // does on touch down.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move took place, so it keeps tracking from the
        // target position.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Swiping is turned off, so any non-idle state here is a drag.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof DragMenuAdapter.DragViewHolder) {
            DragMenuAdapter.DragViewHolder holder = (DragMenuAdapter.DragViewHolder) viewHolder;
            listener.onDragStart(holder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof DragMenuAdapter.DragViewHolder) {
            DragMenuAdapter.DragViewHolder holder = (DragMenuAdapter.DragViewHolder) viewHolder;
            listener.onDragEnd(holder);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    public interface DragListener
    {
        void onItemMove(int from, int to);

        void onDragEnd(DragMenuAdapter.DragViewHolder viewHolder);

        void onDragStart(DragMenuAdapter.DragViewHolder viewHolder);
    }
}
