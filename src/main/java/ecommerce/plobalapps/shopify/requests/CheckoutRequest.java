package ecommerce.plobalapps.shopify.requests;

import android.content.Context;

import io.reactivex.Observable;
import plobalapps.android.baselib.model.ConfigModel;
import plobalapps.android.baselib.model.LocalCart;
import plobalapps.android.baselib.utils.LocalCartStore;

/**
 * Refreshes the cart after an order: an order placed from the cart has used up its lines, a buy-now
 * order leaves them. Emits the cart's items as object1.
 */
public class CheckoutRequest {
    private final boolean fromBuyNow;

    public CheckoutRequest(Context context, boolean fromBuyNow) {
        this.fromBuyNow = fromBuyNow;
    }

    public Observable<ConfigModel> execute() {
        return Observable.fromCallable(() -> {
            LocalCart cart = LocalCart.getInstance();
            if (!fromBuyNow) {
                cart.items.clear();
                LocalCartStore.save(cart);
            }
            ConfigModel model = new ConfigModel();
            model.object1 = cart.items;
            return model;
        });
    }
}
