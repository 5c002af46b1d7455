/*
 * Looks up each view of the order confirmation layout once, by id, and keeps it in a public final
 * field, so callers reach the views without repeated searches. Instances come only from bind,
 * because the constructor is private. Each bind call searches the given root again and returns a
 * new object. The fields cover the order history toggle, the order totals, payment and gift cards,
 * shipping, the addresses, and the closing buttons with an overlay.
 */
package eltabex.android.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import eltabex.android.app.R;

/**
 * Binding of layout/fragment_order_confirmation, as data binding generates it: a field per view.
 */
public class OrderConfirmationBinding extends ViewDataBinding {
    public final ImageView orderHistoryArrow;
    public final LinearLayout orderHistoryLayout;
    public final TextView orderHistoryToggleText;
    public final LinearLayout orderDetailsLayout;
    public final LinearLayout checkoutCompleteContainer;
    /**
     * Like any RecyclerView, it shows no rows until its user gives it a layout manager and an
     * adapter.
     */
    public final RecyclerView lineItemsRecyclerView;
    public final TextView itemsPriceText;
    public final TextView subtotalText;
    public final TextView discountText;
    public final LinearLayout discountLayout;
    public final TextView totalText;
    public final TextView cartSubtotalText;
    public final LinearLayout taxLayout;
    public final TextView taxText;
    public final TextView paymentGatewayText;
    public final TextView paymentGatewayLabel;
    public final TextView paidAmountText;
    public final TextView paidAmountLabel;
    public final LinearLayout giftCardsContainer;
    public final LinearLayout shippingLayout;
    public final TextView shippingMethodLabel;
    public final TextView shippingMethodText;
    public final TextView shippingPriceText;
    public final LinearLayout extraInfoLayout;
    public final TextView emailText;
    public final TextView viewOrdersButton;
    public final TextView greetingText;
    public final TextView billingAddressText;
    public final TextView billingAddressLabel;
    public final LinearLayout shippingAddressLayout;
    public final TextView shippingAddressText;
    public final TextView shippingAddressLabel;
    public final TextView continueShoppingButton;
    public final TextView contactUsButton;
    /**
     * Typed as a plain View, so any kind of view with that id fits.
     */
    public final View overlayLayout;

    /**
     * Every field is assigned once here. Because they are final, a field that finds no view stays
     * null for the life of the binding.
     */
    private OrderConfirmationBinding(View root) {
        super(root);
        // findViewById searches root and all its descendants. An id that the root lacks gives null
        // instead of an exception.
        orderHistoryArrow = root.findViewById(R.id.order_history_arrow);
        orderHistoryLayout = root.findViewById(R.id.order_history_layout);
        orderHistoryToggleText = root.findViewById(R.id.order_history_toggle_text);
        orderDetailsLayout = root.findViewById(R.id.order_details_layout);
        checkoutCompleteContainer = root.findViewById(R.id.checkout_complete_container);
        lineItemsRecyclerView = root.findViewById(R.id.line_items_recycler_view);
        itemsPriceText = root.findViewById(R.id.items_price_text);
        subtotalText = root.findViewById(R.id.subtotal_text);
        discountText = root.findViewById(R.id.discount_text);
        discountLayout = root.findViewById(R.id.discount_layout);
        totalText = root.findViewById(R.id.total_text);
        cartSubtotalText = root.findViewById(R.id.cart_subtotal_text);
        taxLayout = root.findViewById(R.id.tax_layout);
        taxText = root.findViewById(R.id.tax_text);
        paymentGatewayText = root.findViewById(R.id.payment_gateway_text);
        paymentGatewayLabel = root.findViewById(R.id.payment_gateway_label);
        paidAmountText = root.findViewById(R.id.paid_amount_text);
        paidAmountLabel = root.findViewById(R.id.paid_amount_label);
        giftCardsContainer = root.findViewById(R.id.gift_cards_container);
        shippingLayout = root.findViewById(R.id.shipping_layout);
        shippingMethodLabel = root.findViewById(R.id.shipping_method_label);
        shippingMethodText = root.findViewById(R.id.shipping_method_text);
        shippingPriceText = root.findViewById(R.id.shipping_price_text);
        extraInfoLayout = root.findViewById(R.id.extra_info_layout);
        emailText = root.findViewById(R.id.email_text);
        viewOrdersButton = root.findViewById(R.id.view_orders_button);
        greetingText = root.findViewById(R.id.greeting_text);
        billingAddressText = root.findViewById(R.id.billing_address_text);
        billingAddressLabel = root.findViewById(R.id.billing_address_label);
        shippingAddressLayout = root.findViewById(R.id.shipping_address_layout);
        shippingAddressText = root.findViewById(R.id.shipping_address_text);
        shippingAddressLabel = root.findViewById(R.id.shipping_address_label);
        continueShoppingButton = root.findViewById(R.id.continue_shopping_button);
        contactUsButton = root.findViewById(R.id.contact_us_button);
        overlayLayout = root.findViewById(R.id.overlay_layout);
    }

    /**
     * Keep the returned binding; calling bind again repeats every lookup.
     */
    public static OrderConfirmationBinding bind(View root) {
        return new OrderConfirmationBinding(root);
    }
}
