/*
 * Holds a snapshot of a checkout: its line items, money totals as BigDecimal, shipping line and
 * address, gift cards, discount allocations, custom attributes and note, plus the order it
 * produced. The nested classes are plain holders for those parts, and each sets its final fields
 * once in its constructor. Every field of Checkout is final except discountAllocationShipping.
 * SDKUtility keeps two of these, checkoutNew and checkoutOld, and its getOrderId reads order.id
 * from the newer one.
 */
package ecommerce.plobalapps.shopify.buy.model;

import com.shopify.graphql.support.ID;

import org.joda.time.DateTime;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * A completed checkout as the checkout page reports it.
 */
public class Checkout {
    public final String id;
    public final boolean ready;
    public final String webUrl;
    public final String currency;
    public final boolean requiresShipping;
    public final List<LineItem> lineItems;
    public final Options options;
    public final ShippingLine shippingLine;
    public final BigDecimal totalTax;
    public final BigDecimal subtotalPrice;
    public final BigDecimal totalPrice;
    public final boolean taxesIncluded;
    /**
     * Unlike the BigDecimal totals above, this is a String, so it must be parsed before it can be
     * compared or added to them.
     */
    public final String paymentDue;
    /**
     * The order placed by this checkout, typed as DiscountCode; SDKUtility.getOrderId returns null
     * when this field is null.
     */
    public final DiscountCode order;
    public final CheckoutAddress shippingAddress;
    public final List<GiftCardUsage> giftCards;
    public final List<DiscountAllocation> discountAllocations;
    public final Map<String, String> customAttributes;
    public final String note;
    /**
     * The only non-final field: the constructor leaves it null, so callers assign it themselves
     * and must check for null before reading it.
     */
    public List<DiscountAllocation> discountAllocationShipping;

    public Checkout(String id, boolean ready, String webUrl, String currency, boolean requiresShipping,
                    List<LineItem> lineItems, Options options, ShippingLine shippingLine, BigDecimal totalTax,
                    BigDecimal subtotalPrice, BigDecimal totalPrice, boolean taxesIncluded, String paymentDue,
                    DiscountCode order, CheckoutAddress shippingAddress, List<GiftCardUsage> giftCards,
                    List<DiscountAllocation> discountAllocations, Map<String, String> customAttributes,
                    String note) {
        this.id = id;
        this.ready = ready;
        this.webUrl = webUrl;
        this.currency = currency;
        this.requiresShipping = requiresShipping;
        this.lineItems = lineItems;
        this.options = options;
        this.shippingLine = shippingLine;
        this.totalTax = totalTax;
        this.subtotalPrice = subtotalPrice;
        this.totalPrice = totalPrice;
        this.taxesIncluded = taxesIncluded;
        this.paymentDue = paymentDue;
        this.order = order;
        this.shippingAddress = shippingAddress;
        this.giftCards = giftCards;
        this.discountAllocations = discountAllocations;
        this.customAttributes = customAttributes;
        this.note = note;
    }

    /**
     * Returns the same list object as the giftCards field, so any change made through one is seen
     * through the other.
     */
    public List<GiftCardUsage> getAppliedGiftCards() {
        return giftCards;
    }

    /**
     * Adds no fields or behaviour of its own. setShippingAddress in SDKUtility accepts only this
     * subtype, so a plain BillingAddress cannot be passed there.
     */
    public static class CheckoutAddress extends BillingAddress {
        public CheckoutAddress(String id, String address1, String address2, String phone, String company,
                               String firstName, String lastName, String zip, String country, String city,
                               String province) {
            super(id, address1, address2, phone, company, firstName, lastName, zip, country, city, province);
        }
    }

    public static class Options {
        public final boolean requiresEmail;
        public final List<String> fields;

        public Options(boolean requiresEmail, List<String> fields) {
            this.requiresEmail = requiresEmail;
            this.fields = fields;
        }
    }

    /**
     * The order placed by the checkout: its id, number and time.
     */
    public static class DiscountCode {
        /**
         * A GraphQL ID; SDKUtility.getOrderId turns it into a string with toString, so it must be
         * non-null whenever an order is set.
         */
        public final ID id;
        /**
         * A primitive int, so it is never null, unlike the object fields beside it.
         */
        public final int orderNumber;
        public final DateTime processedAt;
        public final String name;

        public DiscountCode(ID id, int orderNumber, DateTime processedAt, String name, String statusUrl,
                            String customerUrl) {
            this.id = id;
            this.orderNumber = orderNumber;
            this.processedAt = processedAt;
            this.name = name;
        }
    }

    public static class DiscountAllocation {
        /**
         * The amount is held as text, unlike ShippingLine.price, so callers must parse it before
         * doing arithmetic.
         */
        public final String amount;
        public final String currencyCode;
        public final List<DiscountTitle> titles;
        public final String key;

        public DiscountAllocation(String amount, String currencyCode, List<DiscountTitle> titles, String key) {
            this.amount = amount;
            this.currencyCode = currencyCode;
            this.titles = titles;
            this.key = key;
        }
    }

    public static class DiscountTitle {
        public final String title;

        public DiscountTitle(String title) {
            this.title = title;
        }

        /**
         * Returns only the title, so string concatenation or logging of a DiscountTitle shows just
         * that text.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    public static class ShippingLine {
        public final String handle;
        public final BigDecimal price;
        public final String title;

        public ShippingLine(String handle, BigDecimal price, String title) {
            this.handle = handle;
            this.price = price;
            this.title = title;
        }
    }

    public static class GiftCardUsage {
        /**
         * Only the trailing characters of the card are kept, never the whole code.
         */
        public final String lastCharacters;
        public final BigDecimal balance;
        public final BigDecimal amountUsed;

        public GiftCardUsage(String lastCharacters, BigDecimal balance, BigDecimal amountUsed) {
            this.lastCharacters = lastCharacters;
            this.balance = balance;
            this.amountUsed = amountUsed;
        }
    }
}
