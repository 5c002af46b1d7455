package plobalapps.android.baselib.model;

import java.util.ArrayList;

import plobalapps.android.baselib.helpers.AppConfigStore;

/**
 * The cart kept on the device: each product with its chosen variant and quantity.
 */
public class LocalCart {
    private static final LocalCart INSTANCE = new LocalCart();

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
            if (lines.length() > 0) {
                lines.append(',');
            }
            lines.append(item.getVariantList().get(0).getId()).append(':').append(item.getQuantity());
        }
        return "https://" + AppConfigStore.config.shop_url + "/cart/" + lines;
    }
}
