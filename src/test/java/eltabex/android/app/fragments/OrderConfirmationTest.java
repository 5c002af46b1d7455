/*
 * Tests the order confirmation screen end to end on checkouts made through the web checkout's
 * bridge. `pay` opens the checkout, fires `successV2` or `successV1` with a payload, and steps the
 * clock past the finish delay to get the checkout's result intent. `confirmation` passes that
 * intent to a fresh host showing the confirmation container, as the cart page does. What the
 * screen shows comes both from the result extras and from state that `pay` leaves in `SDKUtility`,
 * the local cart and `CartHelper`. That is why `setUp` resets shared state before each test.
 */
package eltabex.android.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ecommerce.plobalapps.shopify.buy.model.*;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import eltabex.android.app.*;
import eltabex.android.app.activities.ContactUsActivity;
import eltabex.android.app.activities.MainActivityContainer;
import plobalapps.android.baselib.model.*;
import plobalapps.android.baselib.utils.AppData;
import plobalapps.android.baselib.utils.LocalCartStore;
import store.StoreServer;

/** The order confirmation jobs, on checkouts made by the web checkout's successV2 and successV1. */
@RunWith(RobolectricTestRunner.class)
public class OrderConfirmationTest {
    /**
     * Address fields shared by both payloads. Shipping and billing use the same street but
     * different first names, so the two rows can be told apart.
     */
    static final String SHIP = "'address1':'1 Main St','city':'Springfield','country':'US','zip':'12345'";
    /**
     * Payload with two transactions (gift card 10.0, card 30.0), 5.00 shipping, subtotal 35.00,
     * total 40.00 and zero tax. The first line has a 2.50 discount allocation. Written with `'`,
     * which `pay` turns into `"`.
     */
    static final String V2 = "{'payload':{'timestamp':'2026-12-01T10:00:00Z','data':{'checkout':{'transactions':["
            + "{'gateway':'gift_card','amount':{'amount':10.0}},{'gateway':'card','amount':{'amount':30.0}}],"
            + "'delivery':{'selectedDeliveryOptions':[{'cost':{'amount':'5.00'},'title':'Standard'}]},"
            + "'order':{'id':'gid://shopify/Order/9001'},'shippingAddress':{'firstName':'Ann','lastName':'Lee'," + SHIP + "},"
            + "'billingAddress':{'firstName':'Bo','lastName':'Lee'," + SHIP + "},'subtotalPrice':{'amount':'35.00'},"
            + "'totalPrice':{'amount':'40.00'},'totalTax':{'amount':'0'},'email':'ann@example.com','lineItems':["
            + "{'title':'Canvas Tote','variant':{'product':{'id':'gid://shopify/Product/1001'},"
            + "'price':{'amount':'25.00'}},'discountAllocations':[{'amount':{'amount':'2.50'}}]},"
            + "{'title':'Trail Mug','variant':{'product':{'id':'gid://shopify/Product/1002'},"
            + "'price':{'amount':'12.50'}}}]}}}}";
    /**
     * Payload with snake_case keys and a top-level `order_id`. It has one gift card using 10.00
     * and a page discount of 2.50, and no transactions.
     */
    static final String V1 = "{'order_id':'1042','checkout_data':{'created_at':'2026-12-01T10:00:00Z',"
            + "'line_items':[{'product_id':1001,'title':'Canvas Tote','price':'25.00'},"
            + "{'product_id':1002,'title':'Trail Mug','price':'12.50'}],"
            + "'shipping_rate':{'price':'5.00','title':'Standard'},'gift_cards':[{'id':'gc1','amount_used':'10.00'}],"
            + "'shipping_address':{'first_name':'Ann','last_name':'Lee'," + SHIP + "},'billing_address':{'first_name':'Bo','last_name':'Lee'," + SHIP + "},"
            + "'subtotal_price':'35.00','total_price':'40.00','taxes_included':false,'total_tax':'0','email':'ann@example.com',"
            + "'discount':{'applicable':true,'amount':'2.50','code':'SAVE'}}}";

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Pays on the web checkout through its page bridge and returns the checkout's result. */
    static Intent pay(boolean v2, String payload, boolean buyNow) {
        // `tag_is_from_buy_now` decides whether the order empties the cart, as the last test
        // shows.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivityContainer.class).putExtra("feature_details",
                "{'container_id':'CONTAINER_WEB_CHECKOUT','elements_json':{'webview_url':'https://shop.eltabex.example/checkouts/c1'}}")
                .putExtra("tag_is_from_buy_now", buyNow);
        MainActivityContainer web = Robolectric.buildActivity(MainActivityContainer.class, start).setup().get();
        WebView view = web.findViewById(R.id.webview_1_webview);
        // Starts the page at the URL the fragment loaded, so the bridge is read as a just-started
        // checkout page would call it.
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        CheckoutWebFragment.CheckoutJsBridge bridge = (CheckoutWebFragment.CheckoutJsBridge) shadowOf(view).getJavascriptInterface("AndroidBridge");
        if (v2) bridge.successV2(payload.replace('\'', '"')); else bridge.successV1(payload.replace('\'', '"'));
        // Two seconds is past the one-second delay before `successV2` finishes, as
        // `CheckoutJobsTest` shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(web).getResultIntent();
    }

    /** Opens the order confirmation with the checkout's result, as the cart page does. */
    static ActivityController<MainActivityContainer> confirmation(Intent result) {
        // `putExtras` copies every extra of the checkout result, and `feature_details` is put
        // after it, so the confirmation container wins over any value the result carried.
        return Robolectric.buildActivity(MainActivityContainer.class, new Intent(RuntimeEnvironment.getApplication(), MainActivityContainer.class)
                .putExtras(result).putExtra("feature_details", "{'container_id':'CONTAINER_ORDER_CONFIRMATION'}")).setup();
    }

    static Activity confirm(Intent result) {
        return confirmation(result).get();
    }

    static String t(View parent, int id) {
        // Reads the text of the TextView with this ID under `parent`, and fails if that view is
        // not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String t(Activity a, int id) {
        return t(a.getWindow().getDecorView(), id);
    }

    static String started(Activity a) {
        // `getNextStartedActivity` consumes the entry, so calling it twice returns two successive
        // starts.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void orderDetailsOfASuccessV2Checkout() {
        Activity a = confirm(pay(true, V2, false));
        RecyclerView lines = a.findViewById(R.id.line_items_recycler_view);
        // A layout pass creates the child rows, which `getChildAt` needs. The list does not scroll
        // by itself.
        lines.layout(0, 0, 1000, 1000);
        assertFalse(lines.getLayoutManager().canScrollVertically());
        // Both payload lines are listed, in payload order.
        assertEquals(2, lines.getAdapter().getItemCount());
        assertEquals("Canvas Tote", t(lines.getChildAt(0), R.id.line_item_title));
        assertEquals("$37.50", t(a, R.id.subtotal_text)); // 35.00 with the line discount added back
        assertEquals("-$2.50", t(a, R.id.discount_text));
        // A zero tax hides the whole tax row.
        assertEquals(View.GONE, a.findViewById(R.id.tax_layout).getVisibility());
        assertEquals("$5.00", t(a, R.id.shipping_price_text));
        assertEquals("Standard", t(a, R.id.shipping_method_text));
        ViewGroup cards = a.findViewById(R.id.gift_cards_container);
        assertEquals(1, cards.getChildCount());
        // Gift card rows are shown as negatives. The payload has one gift-card transaction of
        // 10.0.
        assertEquals("-$10.00", t(cards.getChildAt(0), R.id.gift_card_amount));
        // 40.00 total less the 10.00 gift card gives 30.00.
        assertEquals("$30.00", t(a, R.id.total_text));
        // Transaction gateways are joined with ` + ` in payload order.
        assertEquals("gift_card + card", t(a, R.id.payment_gateway_text));
        // The paid amount is the sum of the transactions, 10 + 30 = 40, shown as a negative.
        assertEquals("-$40.00", t(a, R.id.paid_amount_text));
    }

    @Test
    public void orderDetailsOfASuccessV1Checkout() {
        Activity a = confirm(pay(false, V1, false));
        // Unlike `successV2`, the subtotal stays at the page's 35.00, since these lines carry no
        // discount allocations to add back.
        assertEquals("$35.00", t(a, R.id.subtotal_text));
        assertEquals("-$2.50", t(a, R.id.discount_text));
        assertEquals("-$10.00", t(a.findViewById(R.id.gift_cards_container), R.id.gift_card_amount));
        assertEquals("$40.00", t(a, R.id.total_text)); // with a page discount the shipping-adjusted total is the last written
        assertEquals(View.GONE, a.findViewById(R.id.payment_gateway_text).getVisibility()); // successV1 records no transaction
    }

    @Test
    public void greetingEmailAndAddresses() {
        Intent result = pay(false, V1, false);
        Activity a = confirm(result);
        // The greeting takes its name from the shipping address, and the email from the payload,
        // while the stored guest email stays empty.
        assertEquals("Thank you Ann Lee!", t(a, R.id.greeting_text));
        assertEquals("ann@example.com", t(a, R.id.email_text));
        assertEquals("", SDKUtility.getInstance(a).getGuestEmail());
        // A guest has no orders screen, so the button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.view_orders_button).getVisibility());
        // Address rows join name, street, city, country and ZIP with newlines. Empty parts leave
        // no blank line.
        assertEquals("Ann Lee\n1 Main St\nSpringfield\nUS\n12345", t(a, R.id.shipping_address_text));
        assertEquals("Bo Lee\n1 Main St\nSpringfield\nUS\n12345", t(a, R.id.billing_address_text));

        // Extras on the result override the payload: a guest email and a full billing address
        // whose second line, region and phone add lines of their own.
        a = confirm(new Intent(result).putExtra("guest_email", "guest@example.com").putExtra("billing_address",
                new AddressModel("Cy", "Ray", "2 Oak Ave", "Apt 3", "Ogden", "UT", "US", "84401", "555-0100")));
        assertEquals("guest@example.com", t(a, R.id.email_text));
        assertEquals("Cy Ray\n2 Oak Ave\nApt 3\nOgden\nUT\nUS\n84401\n555-0100", t(a, R.id.billing_address_text));

        SDKUtility.setCustomer(new Customer("cat@example.com", "Cat", "Cole", new Customer.Token("t")));
        // The same result is reused without a billing extra. Clearing the session's billing
        // address hides the billing row, so that row reads `SDKUtility` and not the payload.
        SDKUtility.getInstance(a).setBillingAddress(null);
        a = confirm(result);
        // A signed-in customer's name and email replace those from the payload.
        assertEquals("Thank you Cat Cole!", t(a, R.id.greeting_text));
        assertEquals("cat@example.com", t(a, R.id.email_text));
        assertEquals(View.GONE, a.findViewById(R.id.billing_address_text).getVisibility());
    }

    @Test
    public void continueShoppingSavesTheCartAndGoesHome() {
        TestSupport.addToCart("1002", "Trail Mug", "5003", "12.50", 2);
        // Buy Now leaves the cart item in place for the button to save.
        Activity a = confirm(pay(true, V2, true));
        a.findViewById(R.id.continue_shopping_button).performClick();
        // Continue shopping clears the checkout's subtotal and shipping rate and writes the cart
        // to the `local_cart_store` preferences before finishing.
        assertEquals("0", SDKUtility.getInstance(a).getSubtotalprice());
        assertNull(SDKUtility.getInstance(a).getShippingRate());
        assertTrue(a.getSharedPreferences("local_cart_store", 0).getString("local_cart", "").contains("Trail Mug"));
        assertTrue(a.isFinishing());
        // The home screen depends on `AppData.appConfig.menu_type`. `7` selects
        // `MainMenuTypeSeven`, which the second click proves on the same, already finishing,
        // activity.
        assertEquals(MainMenuTypeThree.class.getName(), started(a));
        AppData.appConfig.menu_type = "7";
        a.findViewById(R.id.continue_shopping_button).performClick();
        assertEquals(MainMenuTypeSeven.class.getName(), started(a));
    }

    @Test
    public void contactUsOpensTheContactScreen() {
        Activity a = confirm(pay(true, V2, false));
        a.findViewById(R.id.contact_us_button).performClick();
        assertEquals(ContactUsActivity.class.getName(), started(a));
    }

    @Test
    public void viewOrdersOpensMyOrdersOrShowsTheOfflineError() throws Exception {
        // Signed in, so the View Orders button is shown.
        SDKUtility.setCustomer(new Customer("cat@example.com", "Cat", "Cole", new Customer.Token("t")));
        Activity a = confirm(pay(true, V2, false));
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online state is kept so it can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.view_orders_button).performClick();
        // Offline, the click shows a toast and starts nothing.
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        a.findViewById(R.id.view_orders_button).performClick();
        // Online, the screen finishes and starts a host whose `feature_details` names the My
        // Orders container and records where it came from. That host takes its title from it.
        assertTrue(a.isFinishing());
        Intent orders = shadowOf(a).getNextStartedActivity();
        JSONObject details = new JSONObject(orders.getStringExtra("feature_details"));
        assertEquals("CONTAINER_MY_ORDERS", details.getString("container_id"));
        assertTrue(details.getBoolean("tag_is_from_order_confirmation"));
        assertEquals("order_confirmation", details.getString("source_screen"));
        assertEquals("My Orders", Robolectric.buildActivity(MainActivityContainer.class, orders).setup().get().getTitle());
    }

    @Test
    public void orderHistoryArrowTogglesTheSection() {
        Activity a = confirm(pay(true, V2, false));
        ImageView arrow = a.findViewById(R.id.order_history_arrow);
        arrow.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.order_history_layout).getVisibility());
        assertEquals("Hide order history", t(a, R.id.order_history_toggle_text));
        // The arrow's icon is checked by the resource it was created from: up while the history is
        // shown, down while it is hidden.
        assertEquals(R.drawable.ic_patharr_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        arrow.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.order_history_layout).getVisibility());
        assertEquals("Show order history", t(a, R.id.order_history_toggle_text));
        assertEquals(R.drawable.ic_path_arrow_dwn, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void checkoutCompletePageShowsTheStoreItemsForTheFirstProduct() throws Exception {
        // Holds the running test store so the `finally` block can stop it even when an assertion
        // fails.
        StoreServer store = TestSupport.startStore();
        try {
            // The first product of the V2 order is 1001. The store's answer for it fills this
            // container once idle, in the store's order with its prices.
            Activity a = confirm(pay(true, V2, false));
            TestSupport.idle();
            ViewGroup items = a.findViewById(R.id.checkout_complete_container);
            assertEquals(2, items.getChildCount());
            assertEquals("Trail Mug", t(items.getChildAt(0), R.id.product_title));
            assertEquals("$12.50", t(items.getChildAt(0), R.id.product_price));
            assertEquals("Wool Socks", t(items.getChildAt(1), R.id.product_title));
            assertEquals("$9.00", t(items.getChildAt(1), R.id.product_price));

            // For a product the store answers with 404, the container stays empty.
            a = confirm(pay(false, V1.replace("'product_id':1001", "'product_id':1003"), false)); // the store answers 404
            TestSupport.idle();
            assertEquals(0, ((ViewGroup) a.findViewById(R.id.checkout_complete_container)).getChildCount());
        } finally {
            store.stop();
        }
    }

    @Test
    public void theOrderEmptiesTheCartUnlessBuyNowAndDestroyClearsTheCheckout() {
        TestSupport.addToCart("1001", "Canvas Tote", "5001", "25.00", 1);
        // Saves the cart first, so the later re-read shows whether the order emptied the saved
        // copy.
        LocalCartStore.save(LocalCart.getInstance());
        CartHelper.setDiscount(new WebDiscount("2.50", true, "SAVE"));
        SDKUtility sdk = SDKUtility.getInstance(RuntimeEnvironment.getApplication());
        confirm(pay(false, V1, false));
        // `LocalCartStore.init` re-reads the saved cart, and without Buy Now the order has emptied
        // it and cleared both the cart's and the session's discount.
        LocalCartStore.init(RuntimeEnvironment.getApplication()); // the next start reads the saved cart
        assertTrue(LocalCart.getInstance().items.isEmpty());
        assertNull(CartHelper.getDiscount());
        assertNull(sdk.getLocalDiscount());

        TestSupport.addToCart("1001", "Canvas Tote", "5001", "25.00", 1);
        CartHelper.setDiscount(new WebDiscount("2.50", true, "SAVE"));
        // With Buy Now the cart and both discounts survive, and the companion's static gift card
        // list is filled from the `successV1` payload.
        ActivityController<MainActivityContainer> c = confirmation(pay(false, V1, true));
        assertEquals(1, LocalCart.getInstance().items.size());
        assertNotNull(CartHelper.getDiscount());
        assertNotNull(sdk.getLocalDiscount());
        assertFalse(OrderConfirmationFragment.Companion.getGiftCards().isEmpty());
        // Destroying the confirmation host clears the checkout, resets the subtotal to `0` and
        // empties the static gift card list, which would otherwise carry into the next order.
        c.destroy();
        assertNull(sdk.getCheckoutNew());
        assertEquals("0", sdk.getSubtotalprice());
        assertTrue(OrderConfirmationFragment.Companion.getGiftCards().isEmpty());
    }
}
