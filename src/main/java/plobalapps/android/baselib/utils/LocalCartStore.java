/*
 * Saves the LocalCart item list as JSON in private shared preferences and restores it on start.
 * init must run before save, because save writes through the preferences that init opens.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import plobalapps.android.baselib.model.LocalCart;
import plobalapps.android.baselib.model.ProductModel;

/**
 * Keeps the local cart on the device across starts.
 */
public class LocalCartStore {
    private static final String KEY_CART = "local_cart";
    private static SharedPreferences preferences;

    /**
     * Opens the store and puts the saved lines back into the local cart.
     */
    public static void init(Context context) {
        preferences = context.getSharedPreferences("local_cart_store", Context.MODE_PRIVATE);
        String json = preferences.getString(KEY_CART, null);
        // With nothing saved, the in-memory cart is left as it is; otherwise its items are
        // replaced by the saved ones.
        if (json != null) {
            List<ProductModel> saved = new Gson().fromJson(json, new TypeToken<ArrayList<ProductModel>>() {
            }.getType());
            LocalCart.getInstance().items.clear();
            LocalCart.getInstance().items.addAll(saved);
        }
    }

    public static void save(LocalCart cart) {
        // The whole list is written each time, replacing the earlier value; apply does the disk
        // write in the background.
        preferences.edit().putString(KEY_CART, new Gson().toJson(cart.items)).apply();
    }
}
