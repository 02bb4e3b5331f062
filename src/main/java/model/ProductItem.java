/*
 * Holds one product tile's image resource with a name, or with a price and a label. The
 * three-argument constructor stores the label as the name; the two-argument form leaves price
 * null.
 */
package model;

public class ProductItem {

    int imageRes;
    String name;
    String price;

    public ProductItem(int imageRes, String name) {
        this.imageRes = imageRes;
        this.name = name;
    }

    public ProductItem(int imageRes, String price, String label) {
        this.imageRes = imageRes;
        this.price = price;
        this.name = label;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
