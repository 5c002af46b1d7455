/*
 * Each test drives one job of the web checkout fragment through the harness. The jobs are the
 * first load's URL and headers, the no-back configuration with its delayed finish, hiding the
 * loader and injecting a script later, the `successV2` bridge call, and the discount sheet checked
 * against the test store. They also cover the reload after sign-in and the 3-D Secure shortcut.
 * Preferences, sign-in and cart contents are set before `open`, because the fragment reads them
 * while building its first load. Timed behaviour is checked by stepping the main looper to just
 * short of each delay and then past it.
 */
package eltabex.android.app.fragments;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import ecommerce.plobalapps.shopify.buy.model.*;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import eltabex.android.app.*;
import eltabex.android.app.activities.LoginActivity;
import plobalapps.android.baselib.helpers.AppConfigStore;

/** One run per job of the web checkout, in the app's host. */
public class CheckoutJobsTest extends CheckoutHarness {
    @Test
    public void webviewUrlWithExtraQueryAndToken() {
        pref("checkout_url_param", PARAMS);
        signIn("tok");
        open(checkoutIntent(URL));
        // The disabled `off` entry is dropped, and b's `x & y` is form-encoded as `x+%26+y`.
        assertEquals(URL + "?a=1&b=x+%26+y", loaded());
        // When signed in, the only extra header is the customer's access token.
        assertEquals(Map.of(TOKEN, "tok"), headers());
    }

    @Test
    public void cartUrlWithExtraQueryAndInstallationId() throws Exception {
        pref("checkout_url_param", PARAMS);
        TestSupport.addToCart("1001", "Canvas Tote", "5001", "25.00", 2);
        TestSupport.addToCart("1002", "Trail Mug", "5003", "12.50", 1);
        // The installation ID arrives asynchronously. The loop waits up to about five seconds (500
        // × 10 ms) for it, because the cart URL ends with it.
        Task<String> id = FirebaseInstallations.getInstance().getId();
        for (int i = 0; i < 500 && !id.isComplete(); i++) Thread.sleep(10);
        open();
        // Cart URL shape: the shop, `/cart/`, then `variant:quantity` pairs comma-joined in the
        // order they were added, then the enabled params, then `user_pseudo_id`. Here variant 5001
        // ×2 and 5003 ×1 give `5001:2,5003:1`.
        assertEquals(SHOP + "/cart/5001:2,5003:1?a=1&b=x+%26+y&user_pseudo_id=" + id.getResult(), loaded());
    }

    @Test
    public void noBackAndSuccessUrlFinishesAfter3s() {
        // With back-press disabled, the toolbar loses its navigation icon and the view consumes
        // the Back key, so `dispatchKeyEvent` returns true.
        AppConfigStore.config.checkout.addProperty("checkout_backpress", false);
        open(checkoutIntent(URL));
        assertNull(((Toolbar) view(R.id.toolbar)).getNavigationIcon());
        assertTrue(fragment.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // A thank-you URL is taken as success. The finish is delayed by 3000 ms, so the host is
        // still open at 2900 ms and has its result at 3000 ms.
        client().shouldOverrideUrlLoading(web, URL + "/thank_you");
        after(2900);
        assertFalse(host.isFinishing());
        after(100);
        assertEquals(RESULT_OK, shadowOf(host).getResultCode());
        assertEquals(URL + "/thank_you", result().getStringExtra("url"));
        // The order ID is `0` because a success URL alone carries no order ID.
        assertEquals("0", result().getStringExtra("orderId"));
    }

    @Test
    public void loadedPageHidesLoaderAndGetsScript() {
        pref("web_checkout_injected_js", "https://cdn.example/track.js");
        open(checkoutIntent(URL));
        // Commit-visible and finished both fire. The loader hides at once and the URL is
        // unchanged, while the preference script loads only 500 ms later as a `javascript:` URL.
        client().onPageCommitVisible(web, URL);
        client().onPageFinished(web, URL);
        assertEquals(View.GONE, view(R.id.webview_1_progressBar).getVisibility());
        assertEquals(URL, loaded());
        after(500);
        assertTrue(loaded().contains("script.src = 'https://cdn.example/track.js'"));
    }

    @Test
    public void successV2KeepsCheckoutAndFinishesAfter1s() {
        open();
        // `successV2` stores the order ID as the checkout's ID right away, and the host finishes
        // one second later with that ID in the result.
        bridge().successV2(BridgeRulesTest.SUCCESS_V2);
        assertEquals("gid://shopify/Order/9001", sdk().getCheckoutNew().id);
        after(900);
        assertFalse(host.isFinishing());
        after(100);
        assertEquals(RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("gid://shopify/Order/9001", result().getStringExtra("orderId"));
    }

    @Test
    public void discountSheetChecksCodeWithStore() throws Exception {
        TestSupport.startStore();
        // The store-checked code is lowercased and this suffix is appended, so `SAVE10` is applied
        // on the page as `save10-app`, after which the sheet closes.
        pref("tag_mobile_discount", "-app");
        open();
        bridge().openDialogueGiftDiscount("{}");
        ((EditText) fragment.offersSheet.findViewById(R.id.editTxt_offer)).setText("SAVE10");
        fragment.offersSheet.findViewById(R.id.btn_offer).performClick();
        TestSupport.idle();
        assertEquals("javascript:applyDiscount(\"save10-app\")", loaded());
        assertFalse(fragment.offersSheet.isShowing());
    }

    @Test
    public void signInReloadsWithNewToken() {
        open(checkoutIntent(URL));
        // `loginscreen` starts the login screen for a result. The test completes it and feeds its
        // result back, and the fragment reloads the same URL with the new customer's token.
        bridge().redirectTo(json("{'app_feature_id':'loginscreen'}"));
        Intent login = shadowOf(host).getNextStartedActivityForResult().intent;
        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) signIn.findViewById(android.R.id.edit)).setText("ann@example.com");
        signIn.findViewById(android.R.id.button1).performClick();
        shadowOf(host).receiveResult(login, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertEquals(URL, loaded());
        assertEquals(Map.of(TOKEN, SDKUtility.getCustomer().accessInfo.accessToken), headers());
    }

    @Test
    public void threeDSecureFinishesWithPaymentId() {
        // The `3d-secure` type finishes the host with RESULT_OK at open, copying the payment ID
        // from the details without loading any page.
        open(checkoutIntent(null).putExtra("TYPE", "3d-secure").putExtra("extra_details", new ThreeDSecureDetails("pay_42")));
        assertEquals(RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("pay_42", result().getStringExtra("payment_id"));
    }
}
