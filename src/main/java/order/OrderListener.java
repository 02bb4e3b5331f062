/*
 * Callback through which a product chosen from the catalogue is passed back for the cart line
 * being replaced.
 */
package order;

import app.order.Product;

public interface OrderListener {
    /**
     * The user picked this catalogue product for the cart line being replaced.
     */
    void updateProduct(Product product);
}
