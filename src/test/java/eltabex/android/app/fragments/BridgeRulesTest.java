/*
 * Tests how the checkout fragment handles calls from the page's AndroidBridge. It covers tracking
 * of guest emails and pushed events, coupon and gift card events, logout and redirects. It also
 * covers both success messages, cart edits, sign-in results and the discount sheet. Each test
 * opens the checkout host through the inherited helpers and calls bridge methods. It then checks
 * the analytics log, the SDK checkout, the host's result intent or what the page loaded. Results
 * that the host sets after a delay are read only after advancing time with after.
 */
package eltabex.android.app.fragments;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.*;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.*;

import ecommerce.plobalapps.shopify.buy.model.*;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import eltabex.android.app.*;
import eltabex.android.app.activities.LoginActivity;
import plobalapps.android.baselib.helpers.AppConfigStore;
import plobalapps.android.baselib.model.PaymentOptionsModel;

/** The page's calls on AndroidBridge, the discount sheet and the result of signing in. */
public class BridgeRulesTest extends CheckoutHarness {
    /**
     * Checkout payload with one line: 37.50 subtotal + 5.00 shipping − 2.50 discount = 40.00
     * total, matching the 40.0 card transaction. shippingLine is empty, so shipping must come from
     * the selected delivery option.
     */
    static final String SUCCESS_V2 = json("{'payload':{'timestamp':'2026-12-01T10:00:00Z','data':{'checkout':{"
            + "'transactions':[{'gateway':'card','amount':{'amount':40.0,'currencyCode':'USD'}}],'shippingLine':{},"
            + "'delivery':{'selectedDeliveryOptions':[{'cost':{'amount':'5.00'},'handle':'std','title':'Standard'}]},"
            + "'order':{'id':'gid://shopify/Order/9001'},'shippingAddress':{'firstName':'Ann'},'billingAddress':{'firstName':'Bob'},"
            + "'subtotalPrice':{'amount':'37.50'},'totalPrice':{'amount':'40.00'},"
            + "'discountsAmount':{'amount':'2.50'},'discountApplications':[{'title':'SAVE'}],'lineItems':[{'quantity':1,"
            + "'variant':{'id':'gid://shopify/ProductVariant/5001','title':'Natural','product':{'id':'gid://shopify/Product/1001'},"
            + "'price':{'amount':'25.00'},'image':{'src':'https://img.example/t.png'}}}]}}}}");

    /** The analytics stand-in's log, newest first. */
    static List<String> analytics() {
        List<String> lines = new ArrayList<>();
        // Each item is put at the front, so the list runs newest first and get(0) is the latest
        // entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) lines.add(0, item.msg);
        return lines;
    }

    void redirectTo(String featureId) {
        bridge().redirectTo(json("{'app_feature_id':'" + featureId + "'}"));
    }

    String paymentModelId() {
        // Reads the PaymentOptionsModel that the host put into its result intent.
        return ((PaymentOptionsModel) result().getParcelableExtra("tag_payment_model")).getId();
    }

    static void assertContains(String text, String... parts) {
        // The whole text is the failure message, so a miss shows the full log line.
        for (String part : parts) assertTrue(text, text.contains(part));
    }

    @Test
    public void guestEmailTrackedOncePerNewAddress() {
        // Sets the web checkout flag in the app preferences before the page opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("eltabex.android.app", 0).edit().putBoolean("tag_iswebcheckout", true).commit();
        open();
        // The second address differs from the first only in letter case.
        for (String email : new String[]{"ann@example.com", "ANN@example.com", "bob@example.com"}) bridge().emailUpdate(email);
        signIn("t");
        bridge().emailUpdate("ann@example.com");
        // Only two login lines come from four calls, so the case-only repeat and the call after
        // signing in log nothing.
        assertEquals(2, analytics().stream().filter(line -> line.startsWith("firebase login")).count());
        // The guest login line names the second distinct address and the web checkout source.
        assertContains(analytics().get(1), "Guest Login", "=bob@example.com", "=web_checkout");
    }

    @Test
    public void pushEventsMappedOrLoggedAsTheyCome() {
        open();
        bridge().pushEvent(json("{'event_name':'Choose Shipping Rate','event_body':{'currency':'USD','price':'5.00','title':'Standard'}}"));
        // A known event name is mapped to a standard event, with the body's price, title and
        // currency as named parameters.
        assertContains(analytics().get(0), "firebase add_shipping_info", "shipping=5.00", "shipping_tier=Standard", "currency=USD");
        bridge().pushEvent(json("{'event_name':'Newsletter Opt In','event_body':{'List Name':'weekly'}}"));
        // An unknown event name is logged with its name and body keys turned to lower case with
        // underscores: Newsletter Opt In becomes newsletter_opt_in and List Name becomes
        // list_name.
        assertEquals("firebase newsletter_opt_in Bundle[{list_name=weekly}]", analytics().get(0));
    }

    @Test
    public void couponAndGiftCardEventsUseCheckout() {
        TestSupport.addToCart("1001", "Canvas Tote", "5001", "25.00", 1);
        // Opened from the cart, so the SDK holds a checkout built from it; the discount and gift
        // card are then added to that checkout.
        open(fromCart());
        Checkout checkout = sdk().getCheckoutNew();
        checkout.discountAllocations.add(new Checkout.DiscountAllocation("2.50", "USD", null, "SAVE"));
        checkout.giftCards.add(new Checkout.GiftCardUsage("1234", new BigDecimal("15.00"), BigDecimal.TEN));
        // Prefix of the coupon event; the action word appended next makes the Applied and Removed
        // events.
        String coupon = json("{'event_name':'Discount Coupon','event_body':{'price':'2.00','discount_code':'SAVE','action':'");
        bridge().pushEvent(coupon + json("Applied'}}"));
        // The stored amount 2.5 comes from the checkout's discount allocation of 2.50, not from
        // the event's price of 2.00.
        assertEquals(List.of("SAVE", "2.5"), List.of(CartHelper.getDiscount().code, CartHelper.getDiscount().amount));
        assertContains(analytics().get(0), "firebase apply_coupon", "coupon=SAVE", "value=2.5");
        bridge().pushEvent(coupon + json("Removed'}}"));
        // A Removed event clears the stored discount.
        assertNull(CartHelper.getDiscount());
        bridge().pushEvent(json("{'event_name':'Gift Card','event_body':{'gift_card_code':'GIFT-CARD-1234'}}"));
        // The logged balance 15.00 comes from the checkout's gift card usage, since the event body
        // holds only the code.
        assertContains(analytics().get(0), "firebase gift_card", "balance=15.00");
    }

    @Test
    public void logoutEndsSessionRequiredAccountOpensSignIn() {
        // With a required customer account, logging out must send the user back to sign-in.
        AppConfigStore.config.customer_account = "required";
        signIn("tok");
        open();
        bridge().logout();
        // The broadcast and the sign-in screen follow from posted work, so the main looper is run
        // first.
        TestSupport.idle();
        assertNull(SDKUtility.getCustomer());
        assertEquals("user_update_broadcast", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anotherSitesPageCannotUseTheBridge() {
        open();
        // Reports that the WebView started a page of another site; the bridge then ignores the
        // redirect.
        client().onPageStarted(web, "https://pay.other.example/cart", null);
        ((CheckoutWebFragment.CheckoutJsBridge) page().getJavascriptInterface("AndroidBridge")).redirectTo(json("{'app_feature_id':'paymentCompleted'}"));
        assertFalse(host.isFinishing());
        // The same redirect through bridge() does finish the host, so only the other site's call
        // was refused.
        redirectTo("paymentCompleted");
        assertTrue(host.isFinishing());
    }

    @Test
    public void redirectsFinishOrShowOfflineError() {
        open();
        redirectTo("paymentCompleted");
        // paymentCompleted sets RESULT_OK, with Success as the url extra.
        assertEquals(List.of(RESULT_OK, "Success"), List.of(shadowOf(host).getResultCode(), result().getStringExtra("url")));
        open();
        redirectTo("previousmenu");
        // previousmenu finishes the host with the isFromPreviousMenu flag set.
        assertTrue(host.isFinishing() && result().getBooleanExtra("isFromPreviousMenu", false));

        open();
        offline();
        // Without a connection, loginscreen starts nothing after 200 ms and shows the
        // check-internet message instead.
        redirectTo("loginscreen");
        after(200);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(string(R.string.check_internet), ((TextView) view(R.id.tv_error_description)).getText().toString());
    }

    @Test
    public void successV2KeepsLinesAddressesTotalsDiscountPayment() {
        open();
        bridge().successV2(SUCCESS_V2);
        Checkout checkout = sdk().getCheckoutNew();
        LineItem item = checkout.lineItems.get(0);
        // The product id keeps its full global id form, and shipping 5.00 comes from the selected
        // delivery option.
        assertEquals(List.of("gid://shopify/Product/1001", "Natural", "25.00", "https://img.example/t.png", "40.00", "37.50", "5.00"),
                List.of(item.productId, item.variantTitle, item.price.toString(), item.image.src, checkout.totalPrice.toString(),
                        checkout.subtotalPrice.toString(), checkout.shippingLine.price.toString()));
        // The billing address is kept on the SDK, apart from the checkout's shipping address.
        assertEquals(List.of("Ann", "Bob", "2.50", "SAVE"), List.of(checkout.shippingAddress.getFirstName(),
                sdk().getBillingAddress().getFirstName(), sdk().getLocalDiscount().amount, sdk().getLocalDiscount().code));
        // The transaction amount is kept as the text of the JSON number, hence 40.0 rather than
        // 40.00.
        assertEquals(List.of("40.0", "card", "USD"), List.of(sdk().getTransactions().totalDeductAmount,
                sdk().getTransactions().gateway, sdk().getTransactions().currencyCode));
        // After one second the host's result is in, and its payment model id is the gateway, card.
        after(1000);
        assertEquals("card", paymentModelId());
    }

    @Test
    public void successV1KeepsOrderAndSuccessNeedsOrderReference() {
        open();
        // The first message version uses snake_case keys and a numeric variant id.
        bridge().successV1(json("{'order_id':'1001','checkout_data':{'line_items':[{'variant_id':5001,'quantity':2,"
                + "'applied_discounts':[{'amount':'5.00'}]}],'shipping_rate':{'price':'5.00'},'created_at':'2026-12-01T10:00:00Z',"
                + "'gift_cards':[{'amount_used':'10.00'}],'shipping_address':{'first_name':'Ann'},"
                + "'total_price':'45.00','discount':{'applicable':true,'amount':'5.00','code':'SAVE'}}}"));
        Checkout checkout = sdk().getCheckoutNew();
        LineItem item = checkout.lineItems.get(0);
        // The order id becomes the checkout id, and the numeric variant id becomes the text 5001.
        // The gift card's used amount goes to the confirmation fragment's shared list.
        assertEquals(List.of("1001", "5001", 2, "5.00", "45.00", "5.00", "Ann", "10.00", "SAVE"), List.of(checkout.id, item.variantId,
                item.quantity, item.discountLineItem.get(0).amount, checkout.totalPrice.toString(), checkout.shippingLine.price.toString(),
                checkout.shippingAddress.getFirstName(), OrderConfirmationFragment.Companion.getGiftCards().get(0).getAmount_used(),
                sdk().getLocalDiscount().code));
        after(1000);
        assertEquals("1001", result().getStringExtra("orderId"));

        open();
        // A success without order_name doesn't finish the host.
        bridge().success(json("{'payment_mode':'cod'}"));
        after(1000);
        assertFalse(host.isFinishing());
        bridge().success(json("{'order_name':'#1002','payment_mode':'cod'}"));
        after(1000);
        // With order_name present, the host returns it as orderId and the payment mode as the
        // payment model id.
        assertEquals("#1002", result().getStringExtra("orderId"));
        assertEquals("cod", paymentModelId());
    }

    @Test
    public void addToCartRaisesOrAddsLineRemoveDropsIt() throws Exception {
        // The details asserted below for variant 5003 come from the store data served here.
        TestSupport.startStore();
        TestSupport.addToCart("1001", "Canvas Tote", "5001", "25.00", 1);
        open(fromCart());
        // Adding a variant already in the checkout raises its quantity: 1 + 2 = 3.
        bridge().addToCart(json("{'variant_id':'5001','quantity':2}"));
        // A new variant sent without a quantity is added as a line of 1.
        bridge().addToCart(json("{'variant_id':'5003'}"));
        TestSupport.idle();
        List<LineItem> lines = sdk().getCheckoutNew().lineItems;
        LineItem added = lines.get(1);
        assertEquals(List.of(3, "gid://shopify/ProductVariant/5003", "1002", "Trail Mug", "Enamel", 1, "12.50"), List.of(lines.get(0).quantity,
                added.variantId, added.productId, added.title, added.variantTitle, added.quantity, added.price.toString()));
        // Each cart change reloads the page: two adds, two reloads.
        assertEquals(2, page().getReloadInvocations());
        bridge().removeFromCart(json("{'variant_id':'5001'}"));
        // Removing 5001 leaves only the added line and reloads the page a third time.
        assertEquals(List.of(added), sdk().getCheckoutNew().lineItems);
        assertEquals(3, page().getReloadInvocations());
    }

    @Test
    public void signInOnCartFlowSyncsCancelFinishesRequiredAccount() {
        // A new customer token saved in preferences, which the fragment is expected to send after
        // sign-in.
        pref("CUSTOMERNEWTOKEN", json("{'accessToken':'new'}"));
        // A recording host lets the test see which requests the fragment makes.
        hostClass = RecordingHost.class;
        open();
        redirectTo("loginscreen");
        // Answers the sign-in request with RESULT_OK.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, RESULT_OK, null);
        assertTrue(((RecordingHost) host).requests.contains("get_view_type"));
        // After sign-in the fragment asks for the view type and sends the new token as a header.
        assertEquals(Map.of(TOKEN, "new"), headers());

        AppConfigStore.config.customer_account = "required";
        redirectTo("loginscreen");
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        // Cancelling sign-in while an account is required finishes the host.
        assertTrue(host.isFinishing());
    }

    /** Applies the code on a new discount sheet; returns the field's error. */
    String applyDiscount(String code) {
        // Opens a new discount sheet; the page passes an empty JSON object.
        bridge().openDialogueGiftDiscount("{}");
        ((EditText) fragment.offersSheet.findViewById(R.id.editTxt_offer)).setText(code);
        fragment.offersSheet.findViewById(R.id.btn_offer).performClick();
        TestSupport.idle();
        CharSequence error = ((TextInputLayout) fragment.offersSheet.findViewById(R.id.offer_TextInputLayout)).getError();
        // null means the field shows no error.
        return error == null ? null : error.toString();
    }

    @Test
    public void discountWithoutSuffixGoesToPageNotEmptyOrOffline() {
        open();
        // A code of only spaces counts as empty and never reaches the page.
        assertEquals(string(R.string.discount_empty_coupon), applyDiscount("  "));
        fragment.offersSheet.dismiss();
        applyDiscount("Save10");
        // The code is lower-cased before it is passed to the page's applyDiscount.
        assertEquals("javascript:applyDiscount(\"save10\")", loaded());
        offline();
        // Offline, the sheet shows the no-internet error and the page gets no load with the code.
        assertEquals(string(R.string.internet_unavailble), applyDiscount("OTHER"));
        assertFalse(loaded().contains("other"));
    }

    @Test
    public void unknownOrFailedDiscountLookupAppliesCodeWithoutSuffix() throws Exception {
        TestSupport.startStore();
        // A discount suffix preference makes codes get looked up at the store's read-discount
        // address first.
        pref("tag_mobile_discount", "-app");
        open();
        applyDiscount("NOPE");
        // An unknown code is still applied on the page, lower-cased.
        assertEquals("javascript:applyDiscount(\"nope\")", loaded());
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket closes when the try block ends, so that port refuses connections and the
            // lookup fails.
            AppConfigStore.config.read_discount_url = "http://127.0.0.1:" + closed.getLocalPort() + "/read-discount";
        }
        applyDiscount("SAVE10");
        // A failed lookup still applies the typed code, lower-cased.
        assertEquals("javascript:applyDiscount(\"save10\")", loaded());
    }
}
