/*
 * Lazily created shared instance whose getCartItems hands out the LocalCart singleton's own item
 * list, so changes to the returned list change the cart itself.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;

import java.util.ArrayList;

import plobalapps.android.baselib.model.LocalCart;
import plobalapps.android.baselib.model.ProductModel;

/**
 * Access to the products in the local cart.
 */
public class CartManager {
    private static CartManager instance;

    public static synchronized CartManager getInstance(Context context) {
        // Synchronized, so two threads can't both see null and create two instances.
        if (instance == null) {
            instance = new CartManager();
        }
        return instance;
    }

    public ArrayList<ProductModel> getCartItems() {
        return LocalCart.getInstance().items;
    }
}
