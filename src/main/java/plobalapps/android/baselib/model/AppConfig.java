/*
 * Plain fields that Gson fills by name from the config JSON, so each field name must match its
 * JSON key, such as app_id. Keys missing from the file leave their fields null or false. checkout
 * is kept as raw JSON. Language and FeatureFlags are nested objects of the config.
 */
package plobalapps.android.baselib.model;

import com.google.gson.JsonObject;

/**
 * The app's settings as read from res/raw/app_config.json.
 */
public class AppConfig {
    public String app_id;
    public String api_key;
    public String shop_url;
    public String shop_domain;
    public String myshopify_domain;
    public String storefront_access_key;
    public String menu_type;
    public String currency;
    public String error_color;
    public String customer_account;
    public String store_url;
    public String read_discount_url;
    public Language selected_language;
    public FeatureFlags feature_flags;
    public JsonObject checkout;

    public String getApp_id() {
        return app_id;
    }

    public Language getSelectedLanguage() {
        return selected_language;
    }

    public String getMyshopify_domain() {
        return myshopify_domain;
    }

    public static class Language {
        public String code;
        public String country_code;

        public String getCountry_code() {
            return country_code;
        }
    }

    public static class FeatureFlags {
        public boolean enabled;
    }
}
