package ecommerce.plobalapps.shopify.requests;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import ecommerce.plobalapps.shopify.common.GraphClient;
import io.reactivex.Observable;

/**
 * Asks the read-discount service for the price rules that hold a discount code.
 */
public class DiscountReadRequest {
    private final JSONObject body;
    private final String url;

    public DiscountReadRequest(FragmentActivity activity, JSONObject body, String url) {
        this.body = body;
        this.url = url;
    }

    public Observable<JSONObject> build() {
        return Observable.fromCallable(() -> new JSONObject(GraphClient.send(url, body.toString())));
    }
}
