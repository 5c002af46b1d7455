package eltabex.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import ecommerce.plobalapps.shopify.buy.model.CartHelper;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import eltabex.android.app.fragments.OrderConfirmationFragment;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import plobalapps.android.baselib.helpers.AppConfigStore;
import plobalapps.android.baselib.model.LocalCart;
import plobalapps.android.baselib.model.ProductModel;
import plobalapps.android.baselib.model.Variant;
import store.StoreServer;

/**
 * Shared by the tests: a fresh shop session, background work run in place, the store stand-in.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Clears what the singletons keep between tests and runs io/computation work on the calling thread.
     */
    public static void reset() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        SDKUtility sdk = SDKUtility.getInstance(RuntimeEnvironment.getApplication());
        sdk.clearCheckOut();
        sdk.clearWebCheckoutdata();
        SDKUtility.setCustomer(null);
        CartHelper.clear();
        LocalCart.getInstance().items.clear();
        OrderConfirmationFragment.Companion.getGiftCards().clear();
    }

    /**
     * Starts the store stand-in on a free port and points the settings at it.
     */
    public static StoreServer startStore() throws IOException {
        StoreServer store = StoreServer.start(new File("stubs/store/store-data.json"), 0);
        AppConfigStore.config.store_url = store.baseUrl();
        AppConfigStore.config.read_discount_url = store.baseUrl() + "/read-discount";
        return store;
    }

    public static void addToCart(String productId, String title, String variantId, String price, int quantity) {
        LocalCart.getInstance().items.add(new ProductModel(productId, title, new Variant(variantId, "", price), quantity));
    }

    /**
     * Runs what is posted to the main thread.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
