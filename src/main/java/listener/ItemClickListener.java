/*
 * Receives the adapter position of a tapped row, read at tap time.
 */
package listener;

public interface ItemClickListener {
    void onItemClick(int position);
}
