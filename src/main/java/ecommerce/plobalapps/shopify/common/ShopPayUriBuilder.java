/*
 * Builds a payment URI from a checkout. Each line item becomes its bare variant number and
 * quantity joined by a colon, and the items are joined by commas. The URI also carries the shop
 * domain, the storefront access key, an optional discount code and a fixed English locale.
 */
package ecommerce.plobalapps.shopify.common;

import android.net.Uri;

import ecommerce.plobalapps.shopify.buy.model.Checkout;
import ecommerce.plobalapps.shopify.buy.model.LineItem;
import ecommerce.plobalapps.shopify.buy.model.WebDiscount;
import plobalapps.android.baselib.helpers.AppConfigStore;

/**
 * Builds the Shop Pay address that pays for a checkout's lines.
 */
public class ShopPayUriBuilder {
    public static Uri buildShopPayURI(Checkout checkout, String storefrontAccessKey, WebDiscount discount) {
        StringBuilder lines = new StringBuilder();
        for (LineItem item : checkout.lineItems) {
            // A comma goes only between items, so two lines give for example 5001:2,5002:1, with
            // no comma at the end.
            if (lines.length() > 0) {
                lines.append(',');
            }
            // variantId must be non-null; an id without the prefix is used unchanged.
            lines.append(item.variantId.replace("gid://shopify/ProductVariant/", "")).append(':').append(item.quantity);
        }
        // appendQueryParameter percent-encodes each value, so the commas and colons in lines
        // arrive encoded.
        Uri.Builder builder = Uri.parse("https://shop.app/pay").buildUpon()
                .appendQueryParameter("shop", AppConfigStore.config.myshopify_domain)
                .appendQueryParameter("lines", lines.toString())
                .appendQueryParameter("access_token", storefrontAccessKey);
        // The discount parameter is left out for a null discount, a null code or an empty code.
        if (discount != null && discount.code != null && !discount.code.isEmpty()) {
            builder.appendQueryParameter("discount", discount.code);
        }
        return builder.appendQueryParameter("locale", "en").build();
    }
}
