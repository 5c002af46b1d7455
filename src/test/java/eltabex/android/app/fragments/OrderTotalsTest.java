/*
 * Tests the confirmation screen's totals rules on checkouts built directly in code the way the web
 * checkout builds them. `page` resets shared state and stores what the checkout page reported in
 * `SDKUtility`. `show` then builds a one-line checkout from those values and the arguments, puts
 * it in the session, and opens the confirmation with an empty intent, so every figure comes from
 * session state. Each test runs several cases in turn, and each case starts with `page`, because
 * `show` reads tax, subtotal and tax-included back from the session.
 */
package eltabex.android.app.fragments;

import static eltabex.android.app.fragments.OrderConfirmationTest.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.*;

import ecommerce.plobalapps.shopify.buy.model.*;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import eltabex.android.app.R;
import eltabex.android.app.TestSupport;
import plobalapps.android.baselib.model.GiftCard;

/** The totals rules of the order confirmation, each group on checkouts built as the web checkout builds them. */
@RunWith(RobolectricTestRunner.class)
public class OrderTotalsTest {
    final SDKUtility sdk = SDKUtility.getInstance(RuntimeEnvironment.getApplication());

    /** Starts a case with what the checkout page reported. */
    void page(String subtotal, String tax, boolean taxIncluded, String rate, String discount) {
        TestSupport.reset();
        sdk.setSubtotalprice(subtotal);
        sdk.setTotalTax(tax);
        sdk.setTaxIncluded(taxIncluded);
        sdk.setShippingRate(rate);
        sdk.setShippingMethod("Standard");
        // A page discount is recorded only when an amount is given, as applicable with code
        // `SAVE`.
        if (discount != null) sdk.setDiscountFromWeb(new WebDiscount(discount, true, "SAVE"));
    }

    /** Shows the order of one line built as the web checkout builds it; shipDiscount is the first shipping discount. */
    Activity show(String total, String ship, String shipDiscount, Checkout.GiftCardUsage... cards) {
        ArrayList<LineItem> lines = new ArrayList<>(List.of(new LineItem("5001", "1001", "Canvas Tote", "", 1,
                new ArrayList<>(), new BigDecimal("25.00"), null, null)));
        // A shipping line exists only when `ship` is given. A `0` line gets an empty title, which
        // hides the method text, and any other value is titled `Express`.
        Checkout c = new Checkout("c1", true, "", "USD", true, lines, null,
                ship == null ? null : new Checkout.ShippingLine("exp", new BigDecimal(ship), ship.equals("0") ? "" : "Express"),
                new BigDecimal(sdk.getTotalTax()), new BigDecimal(sdk.getSubtotalprice()), new BigDecimal(total), sdk.getTaxIncluded(), "", null, null,
                List.of(cards), new ArrayList<>(), null, "");
        // Becomes the checkout's first, and only, shipping discount allocation.
        if (shipDiscount != null) c.discountAllocationShipping = List.of(new Checkout.DiscountAllocation(shipDiscount, "USD", null, ""));
        sdk.setCheckoutNew(c);
        sdk.setCheckoutOld(c);
        // An empty intent, so the screen finds nothing in extras and uses the session's checkout.
        return confirm(new Intent());
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void taxIsAddedToThePageSubtotalUnlessIncluded() {
        page("50.00", "4.00", false, "5.00", null);
        sdk.setTransaction(new SDKUtility.Transaction("59.00", "card", "USD"));
        // Tax not included: 50.00 + 4.00 tax + 5.00 rate = 59.00. The paid row shows the
        // transaction amount as a negative.
        Activity a = show("59.00", null, null); // no shipping line: the page's rate is shown and added
        assertEquals("$5.00", t(a, R.id.shipping_price_text));
        assertEquals("$4.00", t(a, R.id.tax_text));
        assertEquals("$59.00", t(a, R.id.total_text));
        assertEquals("-$59.00", t(a, R.id.paid_amount_text));

        page("50.00", "4.00", true, "5.00", null);
        // Tax included: 50.00 + 5.00 = 55.00, and the tax row still shows 4.00.
        a = show("55.00", null, null);
        assertEquals("$4.00", t(a, R.id.tax_text));
        assertEquals("$55.00", t(a, R.id.total_text));

        page("48.00", "4.00", false, "5.00", "2.00");
        // With a 2.00 page discount the page subtotal 48.00 is used as is: 48 + 4 + 5 = 57.00.
        a = show("57.00", null, null);
        assertEquals("$57.00", t(a, R.id.total_text));

        page("48.00", "4.00", false, "5.00", "2.00");
        sdk.getDiscountFromWeb().includesTax = true;
        // When the page discount includes tax, tax is not added: 48 + 5 = 53.00.
        assertEquals("$53.00", t(show("53.00", null, null), R.id.total_text));
    }

    @Test
    public void shippingRowWithoutDiscounts() {
        page("50.00", "0", false, null, null);
        // A zero shipping line with no page rate shows `Free`. The empty title hides the method.
        Activity a = show("50.00", "0", null);
        assertEquals("Free", t(a, R.id.shipping_price_text));
        assertEquals(View.GONE, shown(a, R.id.shipping_method_text));

        page("50.00", "0", false, "5.00", null);
        a = show("50.00", "0", null); // a free line but a page rate: the rate is shown and added
        assertEquals("$5.00", t(a, R.id.shipping_price_text));
        assertEquals("$55.00", t(a, R.id.total_text));

        page("50.00", "0", false, null, null);
        // No shipping line and no page rate hide the whole row, and the total is the subtotal.
        a = show("50.00", null, null);
        assertEquals(View.GONE, shown(a, R.id.shipping_layout));
        assertEquals("$50.00", t(a, R.id.total_text));
    }

    @Test
    public void shippingDiscountsComeOffTheShippingPrice() {
        page("50.00", "0", false, "10.00", null);
        // The 10.00 line less the 4.00 shipping discount shows 6.00, and 50 + 6 = 56.00.
        Activity a = show("56.00", "10.00", "4.00");
        assertEquals("$6.00", t(a, R.id.shipping_price_text));
        assertEquals("$56.00", t(a, R.id.total_text));

        page("50.00", "0", false, null, null);
        // A discount that covers the whole shipping price shows `Free`.
        a = show("50.00", "10.00", "10.00");
        assertEquals("Free", t(a, R.id.shipping_price_text));

        page("50.00", "0", false, "10.00", "2.00");
        assertEquals("$56.00", t(show("56.00", "10.00", "4.00"), R.id.total_text)); // with a page discount too

        page("50.00", "0", false, "10.00", "2.00");
        // With no shipping line, the discount comes off the page rate instead: 10 - 4 = 6, and the
        // total is 50 + 6 = 56.00.
        a = show("56.00", null, "4.00");
        assertEquals("$6.00", t(a, R.id.shipping_price_text));
        assertEquals("$56.00", t(a, R.id.total_text));
    }

    @Test
    public void appliedGiftCardsComeOffTheTotal() {
        page("100.00", "0", false, null, null);
        // The rows and the deduction come from the amounts the page reported in this static list,
        // not from the checkout's usages: 100 - 30 - 20 = 50.00.
        OrderConfirmationFragment.Companion.getGiftCards().addAll(List.of(new GiftCard("30.00", "g1"), new GiftCard("20.00", "g2")));
        Checkout.GiftCardUsage used = new Checkout.GiftCardUsage("abcd", BigDecimal.ZERO, BigDecimal.TEN);
        Activity a = show("100.00", null, null, used, used);
        ViewGroup rows = a.findViewById(R.id.gift_cards_container);
        assertEquals("-$30.00", t(rows.getChildAt(0), R.id.gift_card_amount));
        assertEquals("-$20.00", t(rows.getChildAt(1), R.id.gift_card_amount));
        assertEquals("$50.00", t(a, R.id.total_text));

        page("100.00", "0", false, null, null); // applied on the checkout, none reported by the page
        // The second case's `page` reset the static list, so one applied usage alone adds no row.
        a = show("100.00", null, null, used);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.gift_cards_container)).getChildCount());
        assertEquals("$100.00", t(a, R.id.total_text));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void discountRowTakesTheLocalThenPageThenAllocatedDiscount() throws Exception {
        page("50.00", "0", false, null, "2.00");
        sdk.setLocalDiscount(new WebDiscount("3.00", true, "APP"));
        // A numeric local discount takes priority over the page's 2.00.
        assertEquals("-$3.00", t(show("47.00", null, null), R.id.discount_text));

        page("50.00", "0", false, null, "2.00");
        sdk.setLocalDiscount(new WebDiscount("n/a", true, "APP")); // not a number: the page's amount
        assertEquals("-$2.00", t(show("48.00", null, null), R.id.discount_text));

        page("50.00", "0", false, null, null);
        sdk.setLocalDiscount(new WebDiscount("n/a", true, "APP")); // nor a page discount: no row
        assertEquals(View.GONE, shown(show("50.00", null, null), R.id.discount_layout));

        page("50.00", "0", false, null, "2.00");
        sdk.setLocalDiscount(new WebDiscount("0", false, ""));
        // A local discount that is not applicable hides the row, even though the page reports
        // 2.00.
        assertEquals(View.GONE, shown(show("50.00", null, null), R.id.discount_layout));

        page("50.00", "0", false, null, "2.00");
        assertEquals("-$2.00", t(show("48.00", null, null), R.id.discount_text));

        page("50.00", "0", false, null, "0");
        // A page discount of `0` shows no row.
        assertEquals(View.GONE, shown(show("50.00", null, null), R.id.discount_layout));

        page("50.00", "0", false, null, null); // the fragment's own allocations, which nothing in the app fills
        Field f = OrderConfirmationFragment.class.getDeclaredField("discountAllocations");
        f.setAccessible(true);
        // A static field read by reflection. The entries are summed for the row: 1.25 + 0.50 =
        // 1.75.
        List<Checkout.DiscountAllocation> allocations = (List<Checkout.DiscountAllocation>) f.get(null);
        allocations.addAll(List.of(new Checkout.DiscountAllocation("1.25", "USD", null, ""), new Checkout.DiscountAllocation("0.50", "USD", null, "")));
        try {
            assertEquals("-$1.75", t(show("48.25", null, null), R.id.discount_text));
        } finally {
            // Cleared in `finally` because the list is static and would otherwise carry into other
            // tests.
            allocations.clear();
        }
    }
}
