/*
 * Parses the raw config with Gson, then copies parts of it into static fields here, into AppKeys
 * and into AppData, so other code can read them without a Context. load must run before any of
 * these are read; until then they are null or 0. A failure to read or parse becomes an
 * IllegalStateException.
 */
package plobalapps.android.baselib.helpers;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import plobalapps.android.baselib.model.AppConfig;
import plobalapps.android.baselib.utils.AppData;

/**
 * Holds the app's settings, read once at start from the config file shipped in res/raw.
 */
public class AppConfigStore {
    public static AppConfig config;
    public static AppConfig.FeatureFlags featureFlags;
    public static int errorColor;

    public static void load(Context context, int configResId) {
        // try-with-resources closes the reader, and with it the raw stream, even when parsing
        // fails.
        try (Reader reader = new InputStreamReader(context.getResources().openRawResource(configResId),
                StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, AppConfig.class);
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable app config", e);
        }
        featureFlags = config.feature_flags;
        // error_color must be a string that Color.parseColor accepts, such as "#D32F2F". Any other
        // value throws outside the try.
        errorColor = Color.parseColor(config.error_color);
        AppKeys.appId = config.getApp_id();
        AppKeys.apiKey = config.api_key;
        AppData.appConfig = config;
    }
}
