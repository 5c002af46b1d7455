/*
 * Immutable holder of a variant's id, title and price, all kept as strings; a price such as 25.00
 * stays text and is not parsed here.
 */
package plobalapps.android.baselib.model;

/**
 * A purchasable variant of a product.
 */
public class Variant {
    private String id;
    private String title;
    private String price;

    public Variant(String id, String title, String price) {
        this.id = id;
        this.title = title;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
