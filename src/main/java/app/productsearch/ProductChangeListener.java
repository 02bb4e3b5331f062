/*
 * Callbacks that the product popup and the cart rows send to the cart screen so it refreshes.
 */
package app.productsearch;

public interface ProductChangeListener {
    /**
     * A stored cart entry changed: reload the cart and the totals.
     */
    void onItemsChanged();

    /**
     * An entry was removed or the product popup closed: rebuild the cart list.
     */
    void notifyShown();

    /**
     * The product popup closed: it may be opened again.
     */
    void notifyReset();
}
