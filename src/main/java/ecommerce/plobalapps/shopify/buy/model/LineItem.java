/*
 * Holds one purchased line: variant and product ids, titles, a mutable quantity, price, image,
 * per-line discount allocations and custom attributes.
 */
package ecommerce.plobalapps.shopify.buy.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import plobalapps.android.baselib.model.ImageInfo;

/**
 * One line of a checkout.
 */
public class LineItem {
    /**
     * The global variant id; ShopPayUriBuilder strips the product-variant prefix from it to get
     * the bare number for its lines parameter.
     */
    public final String variantId;
    public final String productId;
    public final String title;
    public final String variantTitle;
    /**
     * The only non-final field, so quantity can change on an existing line; ShopPayUriBuilder
     * writes it after the colon of each variant:quantity pair.
     */
    public int quantity;
    public final List<Checkout.DiscountAllocation> discountLineItem;
    public final BigDecimal price;
    public final ImageInfo image;
    public final Map<String, String> customAttributes;

    public LineItem(String variantId, String productId, String title, String variantTitle, int quantity,
                    List<Checkout.DiscountAllocation> discountLineItem, BigDecimal price, ImageInfo image,
                    Map<String, String> customAttributes) {
        this.variantId = variantId;
        this.productId = productId;
        this.title = title;
        this.variantTitle = variantTitle;
        this.quantity = quantity;
        this.discountLineItem = discountLineItem;
        this.price = price;
        this.image = image;
        this.customAttributes = customAttributes;
    }
}
