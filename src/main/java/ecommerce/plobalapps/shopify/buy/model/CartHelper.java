/*
 * Keeps one cart discount in a static field shared by every caller in the process. setDiscount
 * replaces it, and both clear and clearDiscount reset it to null.
 */
package ecommerce.plobalapps.shopify.buy.model;

/**
 * Holds the discount applied to the cart.
 */
public class CartHelper {
    private static WebDiscount discount;

    public static void setDiscount(WebDiscount webDiscount) {
        discount = webDiscount;
    }

    public static WebDiscount getDiscount() {
        return discount;
    }

    public static void clearDiscount() {
        discount = null;
    }

    public static void clear() {
        clearDiscount();
    }
}
