/*
 * Holds a discount code, its amount as text and whether it applies. amount and includesTax can
 * change after construction, while applicable and code are fixed; includesTax starts false because
 * the constructor never sets it.
 */
package ecommerce.plobalapps.shopify.buy.model;

/**
 * A discount applied on the checkout page.
 */
public class WebDiscount {
    public String amount;
    public final boolean applicable;
    public final String code;
    public boolean includesTax;

    public WebDiscount(String amount, boolean applicable, String code) {
        this.amount = amount;
        this.applicable = applicable;
        this.code = code;
    }
}
