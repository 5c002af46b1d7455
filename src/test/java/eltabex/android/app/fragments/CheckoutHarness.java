/*
 * Base class for Robolectric tests that open the web checkout fragment inside its host activity
 * and then play the shop's page against it. A test builds a start intent with `checkoutIntent`, or
 * with `fromCart` through the real cart button, and passes it to `open`. `open` launches the host,
 * lets queued work run, and keeps the host, fragment and WebView in fields. The other instance
 * helpers read those fields, so `open` must come first. They reach the WebView through its shadow
 * to read the last loaded URL and headers, call the WebViewClient callbacks, and fetch the
 * JavaScript bridge. Static helpers set up session, preferences, network and main-looper time, and
 * `resetSession` clears shared state before each test.
 */
package eltabex.android.app.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.os.*;
import android.view.View;
import android.webkit.*;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.*;

import ecommerce.plobalapps.shopify.buy.model.*;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import eltabex.android.app.*;
import eltabex.android.app.activities.MainActivityContainer;

/** Opens the checkout screen in its host as the cart page does; the tests play the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CheckoutHarness.PostingWebView.class)
public abstract class CheckoutHarness {
    static final String SHOP = "https://shop.eltabex.example";
    static final String URL = SHOP + "/checkouts/c1";
    static final String TOKEN = "X-Shopify-Customer-Access-Token";
    /**
     * Three query entries, and the middle one is disabled. The tests expect only `a` and `b` to be
     * appended, with b's space and ampersand form-encoded, giving `?a=1&b=x+%26+y`.
     */
    static final String PARAMS = json("[{'enabled':true,'key':'a','value':'1'},{'enabled':false,'key':'off','value':'x'},"
            + "{'enabled':true,'key':'b','value':'x & y'}]");
    /**
     * Not final, so a subclass can point it at another host class, such as `RecordingHost`, before
     * calling `open`.
     */
    Class<? extends MainActivityContainer> hostClass = MainActivityContainer.class;
    MainActivityContainer host;
    CheckoutWebFragment fragment;
    WebView web;

    @Before
    public void resetSession() {
        TestSupport.reset();
    }

    /** JSON written with ' for ". */
    static String json(String text) {
        // Swaps every single quote, so JSON written this way cannot hold a literal apostrophe in
        // any value.
        return text.replace('\'', '"');
    }

    static Intent checkoutIntent(String webviewUrl) {
        // With a null URL the `elements_json` object is empty, e.g.
        // `{"container_id":"CONTAINER_WEB_CHECKOUT","elements_json":{}}`. The fragment then builds
        // its URL from the cart, as `cartUrlWithExtraQueryAndInstallationId` shows.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivityContainer.class).putExtra("feature_details", json(
                "{'container_id':'CONTAINER_WEB_CHECKOUT','elements_json':{" + (webviewUrl == null ? "" : "'webview_url':'" + webviewUrl + "'") + "}}"));
    }

    /** The intent the cart page starts from the launcher for a guest; it puts the cart's checkout into SDKUtility. */
    static Intent fromCart() {
        // `setup` runs the full create, start and resume sequence, and `idle` then runs the work
        // the home screen posted before the button is pressed.
        MainMenuTypeThree home = Robolectric.buildActivity(MainMenuTypeThree.class).setup().get();
        TestSupport.idle();
        home.findViewById(R.id.checkout_button).performClick();
        // Returns the intent the click started for a result, so the cart must be filled before
        // calling this.
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    void open() {
        open(checkoutIntent(null));
    }

    void open(Intent intent) {
        // The intent is handed to the activity's launch, so whatever the fragment reads from its
        // extras must already be on it.
        host = Robolectric.buildActivity(hostClass, intent).setup().get();
        // Flushes the main looper so the fragment transaction has committed and the first page
        // load has been issued before the fields below are read.
        TestSupport.idle();
        // This cast fails if the container holds a fragment of any other type.
        fragment = (CheckoutWebFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        web = host.findViewById(R.id.webview_1_webview);
    }

    PostingWebView page() {
        // `Shadow.extract` yields a `PostingWebView` here only because the class-level `@Config`
        // registers that shadow for `WebView`.
        return Shadow.extract(web);
    }

    String loaded() {
        // Also records `javascript:` URLs, so after a script is injected this returns the script
        // and not the page address.
        return page().getLastLoadedUrl();
    }

    Map<String, String> headers() {
        return page().getLastAdditionalHttpHeaders();
    }

    WebViewClient client() {
        return page().getWebViewClient();
    }

    /** The bridge as the shop's checkout page, just started, calls it. */
    CheckoutWebFragment.CheckoutJsBridge bridge() {
        // Signals that the shop's checkout URL has started loading before the interface is read,
        // so the bridge sees the state of a freshly started checkout page.
        client().onPageStarted(web, URL, null);
        return (CheckoutWebFragment.CheckoutJsBridge) page().getJavascriptInterface("AndroidBridge");
    }

    <T extends View> T view(int id) {
        return host.findViewById(id);
    }

    /**
     * Whatever the host last passed to `setResult`, and null if it has set no result intent.
     */
    Intent result() {
        return shadowOf(host).getResultIntent();
    }

    static SDKUtility sdk() {
        return SDKUtility.getInstance(RuntimeEnvironment.getApplication());
    }

    static void signIn(String token) {
        // Sets a signed-in customer whose token the checkout tests expect to see as the
        // access-token header.
        SDKUtility.setCustomer(new Customer("ann@example.com", "Ann", "Lee", new Customer.Token(token)));
    }

    static void pref(String key, String value) {
        Context app = RuntimeEnvironment.getApplication();
        // Writes to the preferences file named after the package, in private mode. `commit` is
        // synchronous, so the value is stored before the fragment reads it on `open`.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString(key, value).commit();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void offline() {
        // With no active network info, the app's connectivity check sees the device as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static void after(long millis) {
        // Advances the main looper's clock and runs every delayed message that falls due within
        // `millis`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app's host, recording the requests' IDs and the reply Messenger. */
    public static class RecordingHost extends MainActivityContainer {
        final List<String> requests = new ArrayList<>();
        Messenger replyTo;

        @Override
        public void sendRequest(int requestType, Bundle requestData, Messenger messenger) {
            // Records only the `ID` string of each request, in call order, and then still
            // delegates, so the real request handling goes ahead.
            requests.add(requestData.getString("ID"));
            // Each call overwrites this, so a test can only answer the most recent request.
            replyTo = messenger;
            super.sendRequest(requestType, requestData, messenger);
        }
    }

    /** ShadowWebView that also records postUrl, which Robolectric does not. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decodes with the platform default charset.
            postedBody = new String(postData);
        }
    }
}
