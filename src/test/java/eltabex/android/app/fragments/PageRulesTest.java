/*
 * Robolectric tests that open the checkout web page through the shared harness and check its
 * behaviour. They cover the address it loads or posts, which links it handles itself, when the
 * progress loader hides, and which error text shows for timeouts, HTTP failures, offline network
 * errors and SSL errors. Each test drives the page's WebViewClient and WebChromeClient directly.
 * It then reads the result back from the last loaded URL and headers, the posted URL and body, the
 * started intents and the error views.
 */
package eltabex.android.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.webkit.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.*;

import eltabex.android.app.*;
import plobalapps.android.baselib.helpers.AppConfigStore;
import plobalapps.android.baselib.model.PaymentOptionsModel;

/** Building the checkout address, the page's own navigations, the loader and the error paths. */
public class PageRulesTest extends CheckoutHarness {
    /**
     * Gives null while the error view is not visible, so assertNull means no error is shown;
     * otherwise it gives the description text the user sees.
     */
    String error() {
        return view(R.id.error_view).getVisibility() != View.VISIBLE ? null : ((TextView) view(R.id.tv_error_description)).getText().toString();
    }

    /**
     * Builds a request from a dynamic proxy. getUrl gives the parsed URL, every boolean method
     * (isForMainFrame among them) answers true, and any other method gives null.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getReturnType() == boolean.class ? true : null);
    }

    @Test
    public void extraQueryJoinsAnExistingQueryAndShopPayUsesTheCheckoutsLines() {
        // The extra parameters are joined to the existing "?step=1" with "&" rather than opening a
        // second "?". Their values are form-encoded, so a space becomes "+" and "&" becomes "%26".
        pref("checkout_url_param", PARAMS);
        open(checkoutIntent(URL + "?step=1"));
        assertEquals(URL + "?step=1&a=1&b=x+%26+y", loaded());
        assertNull(headers());

        TestSupport.addToCart("1001", "Canvas Tote", "5001", "25.00", 2);
        TestSupport.addToCart("1002", "Trail Mug", "5003", "12.50", 1);
        PaymentOptionsModel shopPay = new PaymentOptionsModel();
        shopPay.setId("shop_pay");
        open(fromCart().putExtra("tag_payment_model", shopPay));
        // The Shop Pay lines are the cart's variant:quantity pairs in the order they were added,
        // joined by a comma and URL-encoded. Here 5001 with 2 and 5003 with 1 give
        // "5001%3A2%2C5003%3A1". The extra parameters still follow the locale.
        assertTrue(loaded().startsWith("https://shop.app/pay?shop=eltabex.myshopify.example"
                + "&lines=5001%3A2%2C5003%3A1&access_token=demo-storefront-access-key&locale=en&a=1&b=x+%26+y&user_pseudo_id="));
    }

    @Test
    public void paramsArePostedAndTheAccountPageLoadsThePendingUrl() throws Exception {
        open(checkoutIntent(null).putExtra("feature_details", json("{'container_id':'CONTAINER_WEB_CHECKOUT','elements_json':"
                + "{'webview_url':'" + URL + "','param':'{\\'checkout\\':\\'c1\\',\\'lang\\':\\'en\\'}'}}")));
        // When the feature details carry a param JSON, the page posts to webview_url instead of
        // loading it. The JSON {checkout:c1, lang:en} becomes the form body "checkout=c1&lang=en".
        assertEquals(URL + " checkout=c1&lang=en", page().postedUrl + " " + page().postedBody);

        // The page is reopened in a host that records its reply Messenger, so the test can answer
        // the page's request as the host would.
        hostClass = RecordingHost.class;
        open();
        Bundle reply = new Bundle();
        reply.putBoolean("REQUEST_STATUS", true);
        reply.putString("ID", "get_url");
        reply.putString("TAG", SHOP + "/cart/5001:1");
        reply.putString("param", json("{'token':'t1'}"));
        reply.putString("URL", "https://auth.example/multipass");
        Message message = Message.obtain(null, 16);
        message.setData(reply);
        ((RecordingHost) host).replyTo.send(message);
        // Idling lets the queued message be handled before the posted URL is checked.
        TestSupport.idle();
        // The reply's param JSON is posted to the reply's URL. Its TAG is kept back rather than
        // loaded.
        assertEquals("https://auth.example/multipass token=t1", page().postedUrl + " " + page().postedBody);
        client().shouldOverrideUrlLoading(web, SHOP + "/account");
        // Only the later navigation to the shop's account page loads the kept TAG URL, with
        // user_pseudo_id appended.
        assertTrue(loaded().startsWith(SHOP + "/cart/5001:1?user_pseudo_id="));
    }

    @Test
    public void shopAppPayGetsCountryPhoneAndMailLeave() {
        open(checkoutIntent(URL));
        client().shouldOverrideUrlLoading(web, "https://shop.app/pay?shop=s&locale=en");
        String loaded = loaded();
        // On a shop.app pay link the page swaps the locale value "en" for the country "US" and
        // loads the rewritten address itself.
        assertEquals("https://shop.app/pay?shop=s&locale=US", loaded);
        // tel: and mailto: links are claimed by returning true and handed to other apps, as a dial
        // intent and as a view intent for the mail address.
        assertTrue(client().shouldOverrideUrlLoading(web, "tel:+15550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(host).getNextStartedActivity().getAction());
        assertTrue(client().shouldOverrideUrlLoading(web, "mailto:help@eltabex.example"));
        Intent mail = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " mailto:help@eltabex.example", mail.getAction() + " " + mail.getDataString());
    }

    @Test
    public void loaderHidesPastProgressIntegrationGetsPaymentMode() {
        // With estimated_progress at 80, progress of exactly 80 keeps the loader visible. Only 81
        // hides it, so the loader goes only once progress is strictly past the threshold.
        AppConfigStore.config.checkout.addProperty("estimated_progress", 80);
        PaymentOptionsModel cod = new PaymentOptionsModel();
        cod.setName("Cash on delivery");
        open(checkoutIntent(URL).putExtra("tag_payment_model", cod));
        page().getWebChromeClient().onProgressChanged(web, 80);
        client().onPageFinished(web, URL);
        // Once the page finishes, the selected payment option's name is passed into the page
        // through window.setPaymentMode.
        assertEquals("window.setPaymentMode({\"payment_mode\":\"Cash on delivery\"})", page().getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, view(R.id.webview_1_progressBar).getVisibility());
        page().getWebChromeClient().onProgressChanged(web, 81);
        assertEquals(View.GONE, view(R.id.webview_1_progressBar).getVisibility());
    }

    @Test
    public void timeoutShowsErrorTryAgainReloadsWithToken() {
        signIn("tok");
        open(checkoutIntent(URL));
        client().onPageStarted(web, URL + "/shipping", null);
        // At 19900 ms after the page started no error shows. The next 100 ms reaches 20000 ms and
        // brings the timeout message.
        after(19900);
        assertNull(error());
        after(100);
        assertEquals(string(R.string.time_out_error), error());
        List<String> loads = new ArrayList<>();
        // Try again is pressed twice. The first reload goes to the opened URL and the second to
        // the last started page (/shipping), each carrying the signed-in token header.
        for (int i = 0; i < 2; i++) {
            view(R.id.tv_try_again).performClick();
            loads.add(loaded() + " " + headers().get(TOKEN));
        }
        assertEquals(List.of(URL + " tok", URL + "/shipping tok"), loads);
        assertEquals(View.GONE, view(R.id.group_error_view).getVisibility());
    }

    @Test
    public void pageHttpErrorAndOfflineNetworkErrorShowMessage() {
        open(checkoutIntent(URL));
        client().onPageStarted(web, URL, null);
        WebResourceResponse failed = new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null);
        // Both proxy requests count as main-frame, so only the URL separates them. A 500 for the
        // logo shows nothing, while the same 500 for the page URL leads to base_url_failure once
        // the 20000 ms wait passes.
        client().onReceivedHttpError(web, request(URL + "/logo.png"), failed);
        assertNull(error());
        client().onReceivedHttpError(web, request(URL), failed);
        after(20000);
        assertEquals(string(R.string.base_url_failure), error());

        WebResourceError lookup = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client().onPageStarted(web, URL, null);
        client().onReceivedError(web, request(URL), lookup);
        // The name-lookup failure (code -2) shows nothing while the device is online. The same
        // error while offline shows check_internet.
        assertNull(error());
        offline();
        client().onReceivedError(web, request(URL), lookup);
        assertEquals(string(R.string.check_internet), error());
    }

    @Test
    public void sslErrorNeverProceedsBackLeaves() {
        open(checkoutIntent(URL));
        List<String> calls = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { calls.add("proceed"); }
            public void cancel() { calls.add("cancel"); }
        };
        // The positive button is tried first because the negative one finishes the host, which
        // would leave no page for a second dialog.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            client().onReceivedSslError(web, handler, null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            TestSupport.idle();
            calls.add("finishing " + host.isFinishing());
        }
        // Both buttons cancel the SSL handler and neither ever proceeds. Only the negative button
        // also finishes the host.
        assertEquals(List.of("cancel", "finishing false", "cancel", "finishing true"), calls);
    }
}
