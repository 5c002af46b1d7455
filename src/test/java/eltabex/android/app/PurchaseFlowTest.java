/*
 * Drives one purchase end to end under Robolectric. Home's checkout button opens a checkout web
 * page for the two cart lines, and a success message through the page bridge sets RESULT_OK. Home
 * then opens the confirmation screen with the order total, and continuing shopping returns to a
 * home screen whose cart is empty. Each screen is built from the intent the previous one started,
 * so the steps must run in this order.
 */
package eltabex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import eltabex.android.app.activities.MainActivityContainer;
import eltabex.android.app.fragments.CheckoutWebFragment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    /**
     * Order payload whose two lines match setUp's cart: 2 × 25.00 + 1 × 12.50 = 62.50. That sum is
     * the subtotal, the total and the transaction amount, with zero tax.
     */
    private static final String ORDER = "{\"payload\":{\"timestamp\":\"2026-12-01T10:00:00Z\",\"data\":{\"checkout\":{"
            + "\"transactions\":[{\"gateway\":\"card\",\"amount\":{\"amount\":62.5,\"currencyCode\":\"USD\"}}],"
            + "\"currencyCode\":\"USD\",\"order\":{\"id\":\"gid://shopify/Order/9001\"},"
            + "\"shippingAddress\":{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"address1\":\"1 Main St\",\"city\":\"Springfield\",\"country\":\"US\",\"zip\":\"12345\"},"
            + "\"subtotalPrice\":{\"amount\":\"62.50\"},\"totalPrice\":{\"amount\":\"62.50\"},\"totalTax\":{\"amount\":\"0\"},"
            + "\"email\":\"ann@example.com\",\"lineItems\":["
            + "{\"title\":\"Canvas Tote\",\"quantity\":2,\"variant\":{\"id\":\"gid://shopify/ProductVariant/5001\",\"title\":\"Natural\",\"product\":{\"id\":\"gid://shopify/Product/1001\"},\"price\":{\"amount\":\"25.00\"}}},"
            + "{\"title\":\"Trail Mug\",\"quantity\":1,\"variant\":{\"id\":\"gid://shopify/ProductVariant/5003\",\"title\":\"Enamel\",\"product\":{\"id\":\"gid://shopify/Product/1002\"},\"price\":{\"amount\":\"12.50\"}}}]}}}}";

    @Before
    public void setUp() {
        // Clears the shared singletons first, so lines left by other tests don't enter this cart.
        TestSupport.reset();
        TestSupport.addToCart("1001", "Canvas Tote", "5001", "25.00", 2);
        TestSupport.addToCart("1002", "Trail Mug", "5003", "12.50", 1);
    }

    @Test
    public void cartToCheckoutToConfirmationAndBackHome() throws Exception {
        MainMenuTypeThree home = Robolectric.buildActivity(MainMenuTypeThree.class).setup().get();
        home.findViewById(R.id.checkout_button).performClick();
        // Checkout is started for a result, which home is handed further down.
        ShadowActivity.IntentForResult toCheckout = shadowOf(home).getNextStartedActivityForResult();

        MainActivityContainer checkout = Robolectric.buildActivity(MainActivityContainer.class, toCheckout.intent).setup().get();
        // Runs posted main-thread work so the web page has been loaded before its URL is read.
        TestSupport.idle();
        WebView page = checkout.findViewById(R.id.webview_1_webview);
        // The path lists each line as variant id:quantity, comma-separated in cart order: 5001 ×
        // 2, then 5003 × 1.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://shop.eltabex.example/cart/5001:2,5003:1"));

        // Reports the start of the shop's own page. The bridge acts only for a page of that site,
        // as BridgeRulesTest shows with another site.
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        ((CheckoutWebFragment.CheckoutJsBridge) shadowOf(page).getJavascriptInterface("AndroidBridge")).successV2(ORDER);
        // The result is set after a delay, so the looper is advanced two seconds rather than just
        // idled.
        shadowOf(checkout.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());

        // Passes the checkout's result intent back to home as the answer to its request; that is
        // what makes home start the confirmation screen.
        shadowOf(home).receiveResult(toCheckout.intent, Activity.RESULT_OK, shadowOf(checkout).getResultIntent());
        Intent toConfirmation = shadowOf(home).getNextStartedActivity();
        MainActivityContainer confirmation = Robolectric.buildActivity(MainActivityContainer.class, toConfirmation).setup().get();
        TestSupport.idle();
        // The 62.50 total is shown with the dollar sign for USD.
        assertEquals("$62.50", ((TextView) confirmation.findViewById(R.id.total_text)).getText().toString());

        confirmation.findViewById(R.id.continue_shopping_button).performClick();
        Intent backHome = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(MainMenuTypeThree.class.getName(), backHome.getComponent().getClassName());
        MainMenuTypeThree newHome = Robolectric.buildActivity(MainMenuTypeThree.class, backHome).setup().get();
        // A fresh home screen shows no rows, so completing the order emptied the local cart.
        assertEquals(0, ((RecyclerView) newHome.findViewById(R.id.cart_items_recycler_view)).getAdapter().getItemCount());
    }
}
