/*
 * Gets a label each time a row is moved; the adapter passes "Dragged".
 */
package app.reorder;

public
interface DragTracker
{
    void track(String position );
}
