/*
 * Lets the adapter ask for a drag of a row on touch down.
 */
package app.reorder;

import androidx.recyclerview.widget.RecyclerView;

public
interface DragStarter
{
    void startDrag(RecyclerView.ViewHolder viewHolder );
}
