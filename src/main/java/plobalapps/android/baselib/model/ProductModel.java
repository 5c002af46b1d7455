package plobalapps.android.baselib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A product; in the local cart its first variant is the one chosen, in the given quantity.
 */
public class ProductModel {
    private String product_id;
    private String title;
    private List<Variant> variantList = new ArrayList<>();
    private int quantity = 1;

    public ProductModel() {
    }

    public ProductModel(String productId, String title, Variant variant, int quantity) {
        this.product_id = productId;
        this.title = title;
        this.variantList.add(variant);
        this.quantity = quantity;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getTitle() {
        return title;
    }

    public List<Variant> getVariantList() {
        return variantList;
    }

    public int getQuantity() {
        return quantity;
    }
}
