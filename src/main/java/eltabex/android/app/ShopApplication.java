package eltabex.android.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import plobalapps.android.baselib.helpers.AppConfigStore;
import plobalapps.android.baselib.utils.LocalCartStore;

/**
 * Loads the app's settings and the saved cart, and starts Firebase.
 */
public class ShopApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfigStore.load(this, R.raw.app_config);
        LocalCartStore.init(this);
        FirebaseApp.initializeApp(this);
    }
}
