/*
 * One shared holder for the shop session. The signed-in Customer sits in a static field; the rest
 * sits on a lazily created singleton from getInstance: two checkouts, two discounts, billing and
 * shipping addresses, totals as strings, guest email, shipping choice, card type and the payment
 * Transaction. clearCheckOut drops only the two checkouts, while clearWebCheckoutdata resets
 * everything else on the instance to its starting values. graphClient builds a new client from the
 * configured store URL on each call.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import ecommerce.plobalapps.shopify.buy.model.BillingAddress;
import ecommerce.plobalapps.shopify.buy.model.Checkout;
import ecommerce.plobalapps.shopify.buy.model.Customer;
import ecommerce.plobalapps.shopify.buy.model.WebDiscount;
import plobalapps.android.baselib.helpers.AppConfigStore;
import plobalapps.android.baselib.model.LocalCart;

/**
 * Holds the shop session: the signed-in customer, the cart and the data of the last checkout.
 */
public class SDKUtility {
    /**
     * Created on the first getInstance call and then kept; nothing here resets it.
     */
    private static SDKUtility instance;
    /**
     * Static, so getCustomer and setCustomer work without getInstance; Utility.IsUserLoggedIn
     * reads it, and a logout request in MainActivityContainer sets it to null.
     */
    private static Customer customer;

    private Checkout checkoutNew;
    private Checkout checkoutOld;
    private WebDiscount localDiscount;
    private WebDiscount discountFromWeb;
    private BillingAddress billingAddress;
    private Checkout.CheckoutAddress shippingAddress;
    /**
     * Starting values that clearWebCheckoutdata restores: "0" for both totals and an empty guest
     * email, not null.
     */
    private String subtotalprice = "0";
    private boolean taxIncluded;
    private String totalTax = "0";
    private String guestEmail = "";
    private String shippingRate;
    private String shippingMethod;
    private String cardType;
    private Transaction transaction;

    /**
     * synchronized makes the null check and creation atomic, so concurrent first calls still share
     * one instance.
     */
    public static synchronized SDKUtility getInstance(Context context) {
        if (instance == null) {
            instance = new SDKUtility();
        }
        return instance;
    }

    public static Customer getCustomer() {
        return customer;
    }

    public static void setCustomer(Customer signedIn) {
        customer = signedIn;
    }

    /**
     * A client of the store's servers at the address in the settings.
     */
    public static GraphClient graphClient() {
        // Reads store_url from the config on every call, so a changed URL takes effect with the
        // next client.
        return new GraphClient(AppConfigStore.config.store_url);
    }

    public LocalCart getCart() {
        return LocalCart.getInstance();
    }

    public Checkout getCheckoutNew() {
        return checkoutNew;
    }

    public void setCheckoutNew(Checkout checkout) {
        checkoutNew = checkout;
    }

    public Checkout getCheckoutOld() {
        return checkoutOld;
    }

    public void setCheckoutOld(Checkout checkout) {
        checkoutOld = checkout;
    }

    /**
     * The id of the order placed by the last checkout, or null.
     */
    public String getOrderId() {
        // Returns null unless both the newer checkout and its order are set; when an order is set,
        // its id must be non-null for toString.
        return checkoutNew != null && checkoutNew.order != null ? checkoutNew.order.id.toString() : null;
    }

    public WebDiscount getLocalDiscount() {
        return localDiscount;
    }

    public void setLocalDiscount(WebDiscount discount) {
        localDiscount = discount;
    }

    public WebDiscount getDiscountFromWeb() {
        return discountFromWeb;
    }

    public void setDiscountFromWeb(WebDiscount discount) {
        discountFromWeb = discount;
    }

    public BillingAddress getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(BillingAddress address) {
        billingAddress = address;
    }

    public Checkout.CheckoutAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Checkout.CheckoutAddress address) {
        shippingAddress = address;
    }

    public String getSubtotalprice() {
        return subtotalprice;
    }

    public void setSubtotalprice(String subtotal) {
        subtotalprice = subtotal;
    }

    public boolean getTaxIncluded() {
        return taxIncluded;
    }

    public void setTaxIncluded(boolean included) {
        taxIncluded = included;
    }

    public String getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(String tax) {
        totalTax = tax;
    }

    public String getGuestEmail() {
        return guestEmail;
    }

    public void setGuestEmail(String email) {
        guestEmail = email;
    }

    public String getShippingRate() {
        return shippingRate;
    }

    public void setShippingRate(String rate) {
        shippingRate = rate;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public void setShippingMethod(String method) {
        shippingMethod = method;
    }

    public void setCardType(String type) {
        cardType = type;
    }

    public void setTransaction(Transaction paid) {
        transaction = paid;
    }

    public Transaction getTransactions() {
        return transaction;
    }

    /**
     * Leaves addresses, totals, discounts and payment as they are; call clearWebCheckoutdata as
     * well for a full reset.
     */
    public void clearCheckOut() {
        checkoutNew = null;
        checkoutOld = null;
    }

    /**
     * Forgets what the checkout page reported: addresses, totals, discounts and payment.
     */
    public void clearWebCheckoutdata() {
        localDiscount = null;
        discountFromWeb = null;
        billingAddress = null;
        shippingAddress = null;
        // These match the field initializers, so a cleared instance looks like a fresh one; the
        // static customer is not touched here.
        subtotalprice = "0";
        taxIncluded = false;
        totalTax = "0";
        guestEmail = "";
        shippingRate = null;
        shippingMethod = null;
        cardType = null;
        transaction = null;
    }

    /**
     * The payment of an order: the amount taken and the gateways that took it.
     */
    public static class Transaction {
        /**
         * All three values are strings fixed at construction, and the amount is never parsed here.
         */
        public final String totalDeductAmount;
        public final String gateway;
        public final String currencyCode;

        public Transaction(String totalDeductAmount, String gateway, String currencyCode) {
            this.totalDeductAmount = totalDeductAmount;
            this.gateway = gateway;
            this.currencyCode = currencyCode;
        }
    }
}
