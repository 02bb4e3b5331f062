/*
 * Callback a cart row uses to have stock fetched for a changed date.
 */
package app.productsearch;

public interface StockUpdater {
    /**
     * The row at position got a new delivery date (dd/MM/yyyy); its stock is to be loaded for it.
     */
    void update(String productId, String position, String date);
}
