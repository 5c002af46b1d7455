/*
 * Reads shop settings from AppConfigStore.config on each call, reports sign-in from SDKUtility's
 * static customer, and hashes text. One eagerly created instance serves every getInstance call.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import plobalapps.android.baselib.helpers.AppConfigStore;

/**
 * The shop's settings and the customer's sign-in state.
 */
public class Utility {
    private static final Utility INSTANCE = new Utility();

    public static Utility getInstance(Context context) {
        return INSTANCE;
    }

    public boolean IsUserLoggedIn() {
        // True exactly while a Customer is stored; a logout request sets it to null, making this
        // false.
        return SDKUtility.getCustomer() != null;
    }

    public String get_Sdk_api_key() {
        return AppConfigStore.config.storefront_access_key;
    }

    /**
     * Whether customer accounts are "required" or "optional" for this shop.
     */
    public String getCustomerAccountSettings() {
        return AppConfigStore.config.customer_account;
    }

    public String getShop_url() {
        return AppConfigStore.config.shop_url;
    }

    public String getShopDomain() {
        return AppConfigStore.config.shop_domain;
    }

    public String getSHA256_Base64(String text) {
        try {
            // Hashes the UTF-8 bytes and Base64-encodes the 32-byte digest on one line (NO_WRAP),
            // giving 44 characters that end in one padding character.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice;
            // it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
