/*
 * Keeps one in-memory cart as a list of products and derives checkout data from it on each call,
 * with nothing cached. Every line uses only the first variant of its product. getCheckoutUrl joins
 * the lines into the shop's cart URL. getCheckout builds a Checkout that uses that URL, line
 * items, and a subtotal summed from price times quantity.
 */
package plobalapps.android.baselib.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import ecommerce.plobalapps.shopify.buy.model.Checkout;
import ecommerce.plobalapps.shopify.buy.model.LineItem;
import ecommerce.plobalapps.shopify.common.IDutility;
import plobalapps.android.baselib.helpers.AppConfigStore;

/**
 * The cart kept on the device: each product with its chosen variant and quantity.
 */
public class LocalCart {
    private static final LocalCart INSTANCE = new LocalCart();

    /**
     * Public and mutable; callers add and remove products directly.
     */
    public final ArrayList<ProductModel> items = new ArrayList<>();

    public static LocalCart getInstance() {
        return INSTANCE;
    }

    /**
     * The shop's cart URL holding every line as variantId:quantity.
     */
    public String getCheckoutUrl() {
        StringBuilder lines = new StringBuilder();
        for (ProductModel item : items) {
            // Commas go only between lines. For example, variant 11 with quantity 2 and variant 12
            // with quantity 1 give ".../cart/11:2,12:1", and an empty cart gives ".../cart/".
            if (lines.length() > 0) {
                lines.append(',');
            }
            lines.append(item.getVariantList().get(0).getId()).append(':').append(item.getQuantity());
        }
        return "https://" + AppConfigStore.config.shop_url + "/cart/" + lines;
    }

    /**
     * A checkout made afresh from the cart's lines, in the shop's currency, not yet placed.
     */
    public Checkout getCheckout() {
        ArrayList<LineItem> lineItems = new ArrayList<>();
        BigDecimal subtotal = BigDecimal.ZERO;
        for (ProductModel item : items) {
            Variant variant = item.getVariantList().get(0);
            // The price string must be a plain number, or BigDecimal throws NumberFormatException.
            BigDecimal price = new BigDecimal(variant.getPrice());
            // The variant id goes through IDutility with the ProductVariant prefix to form the
            // line's id.
            lineItems.add(new LineItem(IDutility.getEndPointwithID("gid://shopify/ProductVariant/", variant.getId()),
                    item.getProduct_id(), item.getTitle(), variant.getTitle(), item.getQuantity(), new ArrayList<>(),
                    price, null, new HashMap<>()));
            // For example, price 12.50 with quantity 3 adds 37.50. The sum starts at zero, so an
            // empty cart gives 0.
            subtotal = subtotal.add(price.multiply(BigDecimal.valueOf(item.getQuantity())));
        }
        // The currency comes from the app config, so load must have run first.
        return new Checkout("", false, getCheckoutUrl(), AppConfigStore.config.currency, true, lineItems, null, null,
                BigDecimal.ZERO, subtotal, subtotal, false, "", null, null, new ArrayList<>(), new ArrayList<>(),
                new HashMap<>(), "");
    }
}
