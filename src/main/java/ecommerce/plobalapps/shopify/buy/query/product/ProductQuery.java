/*
 * Fetches the products that contain one variant. forVariant stores the id on the instance and
 * returns it for chaining. toObservable then builds an Observable that, on subscription, GETs the
 * products path through GraphClient and parses the JSON array into ProductModel objects with Gson.
 */
package ecommerce.plobalapps.shopify.buy.query.product;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;

import ecommerce.plobalapps.shopify.common.GraphClient;
import io.reactivex.Observable;
import plobalapps.android.baselib.model.ProductModel;

/**
 * Looks products up on the store; forVariant finds the product of a variant, that variant first.
 */
public class ProductQuery {
    private final GraphClient client;
    private String variantId;

    public ProductQuery(GraphClient client, Context context) {
        this.client = client;
    }

    public ProductQuery forVariant(String variantId) {
        this.variantId = variantId;
        return this;
    }

    public Observable<ArrayList<ProductModel>> toObservable() {
        // Nothing runs until subscription, and variantId is read at that moment, so forVariant
        // must be called first; a null id makes URLEncoder throw, and the Observable reports that
        // as an error.
        return Observable.fromCallable(() -> new Gson().<ArrayList<ProductModel>>fromJson(
                client.get("/products?variant_id=" + URLEncoder.encode(variantId, "UTF-8")),
                new TypeToken<ArrayList<ProductModel>>() {
                }.getType()));
    }
}
