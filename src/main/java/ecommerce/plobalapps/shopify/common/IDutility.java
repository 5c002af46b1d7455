package ecommerce.plobalapps.shopify.common;

public class IDutility {
    /**
     * The global id of a numeric id, e.g. gid://shopify/ProductVariant/ + 5001.
     */
    public static String getEndPointwithID(String prefix, String id) {
        return prefix + id;
    }
}
