/*
 * Shows the confirmation screen after a completed checkout. It reads launch arguments into fields,
 * clears the stored payment model and starts background checkout requests, then fills the layout
 * from the checkout and totals held by the SDKUtility singleton. Rendering depends on state that
 * other code sets: the SDK's discounts, subtotal, tax, shipping rate and addresses, plus the
 * companion lists giftCards and discountAllocations. onCreateView must set binding, disposables
 * and sdkUtility before load, initView, handleShowOrderHistory and setListeners run. The buttons
 * leave for the main menu, contact page or order list, and onDestroy clears the shared checkout
 * state so it does not carry into the next order.
 */
package eltabex.android.app.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import ecommerce.plobalapps.shopify.buy.model.Checkout.DiscountAllocation
import ecommerce.plobalapps.shopify.buy3.model.CartHelper
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.model.Discount
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility
import ecommerce.plobalapps.shopify.requests.CheckoutRequest

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.ArrayList

import eltabex.android.app.MainMenuTypeSeven
import eltabex.android.app.MainMenuTypeThree
import eltabex.android.app.R
import eltabex.android.app.activities.ContactUsActivity
import eltabex.android.app.activities.MainActivityContainer
import eltabex.android.app.adapters.LineItemAdapter
import eltabex.android.app.common.AddressFormatter
import eltabex.android.app.common.AppSession
import eltabex.android.app.common.CheckoutCompleteTracker
import eltabex.android.app.common.FragmentCommunication
import eltabex.android.app.databinding.OrderConfirmationBinding

import org.json.JSONObject

import plobalapps.android.baselib.model.AddressModel
import plobalapps.android.baselib.model.ConfigModel
import plobalapps.android.baselib.model.GiftCard
import plobalapps.android.baselib.model.LocalCart
import plobalapps.android.baselib.model.PaymentOptionsModel
import plobalapps.android.baselib.utils.AppData
import plobalapps.android.baselib.utils.CartManager
import plobalapps.android.baselib.utils.LocalCartStore
import plobalapps.android.baselib.utils.UserSession

/**
 * Draws the summary synchronously from whatever the SDK already holds. The CheckoutRequest calls
 * started here deliver results later, on the main thread, and do not feed the values shown.
 */
class OrderConfirmationFragment : BaseCheckoutFragment() {

    /**
     * Assigned as the first step of onCreateView, and every render and listener method reads it,
     * so none of them may run before the inflate.
     */
    private lateinit var binding: OrderConfirmationBinding

    private var appSession: AppSession? = null
    private var userSession: UserSession? = null
    /**
     * Created in onCreateView before initView, which passes it with !! to CheckoutCompleteTracker,
     * and disposed in onDestroy.
     */
    private var disposables: CompositeDisposable? = null
    private var isWebCheckout: Boolean = false
    private var showCurrency: Boolean = false
    /**
     * The host activity is cast directly, so an activity that does not implement
     * FragmentCommunication throws ClassCastException when the view is created.
     */
    private var fragmentCommunication: FragmentCommunication? = null
    /**
     * Source of the checkout, discounts, totals, addresses and transactions used in rendering;
     * most uses apply !!, so it must be set before load and initView run.
     */
    private var sdkUtility: SDKUtility? = null
    /**
     * Set to true by both load and initView before initView tests it.
     */
    private var paymentSuccessful: Boolean = false
    private var sdkOrderId: String? = null
    /**
     * Starts from the "orderId" argument and is then replaced in initView by the checkout's order
     * id. A null id becomes the text "null" there, which openMyOrders treats as missing.
     */
    private var orderId: String? = null
    /**
     * Read from the "payment_amount" argument; it stays 0f when the key is absent.
     */
    private var paymentAmount: Float = 0f
    /**
     * A non-empty value picks the guest greeting path in renderOrderDetails and hides the
     * view-orders button.
     */
    private var guestEmail: String? = null
    /**
     * Passed to each CheckoutRequest.
     */
    private var fromBuyNow: Boolean = false
    private var paymentOptions: PaymentOptionsModel? = null
    /**
     * When present, it takes precedence over the SDK billing address in renderOrderDetails.
     */
    private var billingAddress: AddressModel? = null
    private val logTag = "SuccessFailPg-"
    /**
     * Assigned only inside the arguments block of onCreateView, so without arguments it stays
     * uninitialized and any read throws UninitializedPropertyAccessException.
     */
    lateinit var cardNo: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated without attaching to the container; the fragment framework
        // attaches the returned root.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_order_confirmation, container, false)
        fragmentCommunication = fragmentActivity as FragmentCommunication
        // Each key is checked with containsKey first, so an absent key leaves the field at its
        // declared default rather than overwriting it.
        if (arguments != null) {
            if (arguments!!.containsKey(getString(R.string.tag_is_from_buy_now))) {
                fromBuyNow = arguments!!.getBoolean(getString(R.string.tag_is_from_buy_now))
            }
            if (arguments!!.containsKey(getString(R.string.guest_email)))
                guestEmail = arguments!!.getString(getString(R.string.guest_email))
            if (arguments!!.containsKey("orderId"))
                orderId = arguments!!.getString("orderId")
            if (arguments!!.containsKey("payment_amount"))
                paymentAmount = arguments!!.getFloat("payment_amount")
            if (arguments!!.containsKey(getString(R.string.billing_address))) {
                billingAddress = arguments!!.getParcelable(getString(R.string.billing_address)) as AddressModel?
            }
            if (arguments!!.containsKey("isWebCheckout")) {
                isWebCheckout = arguments!!.getBoolean("isWebCheckout", false)
            }
            if (arguments!!.containsKey(getString(R.string.card_end))) {
                // Defaults to an empty string when the stored value is null, then passes through
                // commonFunctions.cardStringStarts; without the key, cardNo is set to an empty
                // string directly.
                cardNo = arguments!!.getString(getString(R.string.card_end), "")
                cardNo = commonFunctions.cardStringStarts(cardNo)
            } else {
                cardNo = ""
            }
            if (arguments!!.containsKey(getString(R.string.tag_payment_model))) {
                paymentOptions = arguments!!.getParcelable(getString(R.string.tag_payment_model)) as PaymentOptionsModel?
            }
            // Read only when arguments exist, so a fragment created without arguments keeps
            // showCurrency false.
            showCurrency = preferenceStore.getBoolean(getString(R.string.tag_shopify_currency), false)
        }
        // These assignments must precede load and initView, which dereference disposables and
        // sdkUtility with !!.
        disposables = CompositeDisposable()
        appSession = AppSession.getInstance()
        userSession = UserSession.getInstance()
        sdkUtility = SDKUtility.getInstance(fragmentActivity)
        // load and initView both clear the payment model and start a CheckoutRequest, so two
        // requests are issued per view creation. initView renders immediately from the SDK state,
        // and only then are the history toggle and button listeners attached.
        load()
        initView()
        handleShowOrderHistory()
        setListeners()
        return binding.root
    }

    /**
     * Marks payment as successful, caches the SDK order id and clears the stored payment model
     * before requesting the checkout. When the request emits, it empties the CartHelper and the
     * SDK's local discount if the cart is empty. The try catches only exceptions thrown while
     * building or subscribing; errors reported through the stream reach the empty onError.
     */
    private fun load() {
        try {
            paymentSuccessful = true
            sdkOrderId = sdkUtility?.getOrderId()
            clearPaymentModel()
            // subscribeOn(io) runs the request off the main thread, and observeOn(main) delivers
            // onNext there, so the cart and SDK calls in onNext run on the UI thread.
            CheckoutRequest(fragmentActivity.applicationContext, fromBuyNow).execute().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(object : DisposableObserver<ConfigModel>() {
                    override fun onNext(configModel: ConfigModel) {
                        val items = CartManager.getInstance(fragmentActivity).getCartItems()
                        // A null list and an empty list are both treated as an empty cart; a cart
                        // with any item keeps the CartHelper contents and the local discount.
                        if (items == null || items.size == 0) {
                            CartHelper.clear()
                            SDKUtility.getInstance(fragmentActivity).setLocalDiscount(null)
                        }
                    }

                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                    }
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Toggles the order history section. A visible section is hidden with the "show" text and a
     * down arrow; in any other state, GONE or INVISIBLE, it becomes visible with the "hide" text
     * and an up arrow.
     */
    private fun handleShowOrderHistory() {
        binding.orderHistoryArrow.setOnClickListener(View.OnClickListener {
            if (binding.orderHistoryLayout.visibility == View.VISIBLE) {
                binding.orderHistoryLayout.visibility = View.GONE
                binding.orderHistoryToggleText.text = requireContext().getString(R.string.show_oder_history)
                binding.orderHistoryArrow.setImageResource(R.drawable.ic_path_arrow_dwn)
            } else {
                binding.orderHistoryToggleText.text = requireContext().getString(R.string.hide_oder_history)
                binding.orderHistoryArrow.setImageResource(R.drawable.ic_patharr_up)
                binding.orderHistoryLayout.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Renders the completed order. It prefers the SDK's new checkout and falls back to the old
     * one; the !! throws if both are null. It copies the order id into both id fields, draws the
     * details and starts a CheckoutCompleteTracker keyed by the first line item's product id.
     */
    private fun initView() {
        paymentSuccessful = true
        // This runs inside onCreateView, before the root view is returned, so the fragment's view
        // property is still null when it is passed here.
        logAnalytics(view, 16)
        // The request runs asynchronously, so the render below uses the checkout already held in
        // sdkUtility, not this request's result.
        fetchCheckout()
        if (paymentSuccessful) {
            var checkout: Checkout? = null
            if (sdkUtility!!.getCheckoutNew() != null) {
                checkout = sdkUtility!!.getCheckoutNew()
            } else {
                checkout = sdkUtility!!.getCheckoutOld()
            }
            // Kotlin's toString on a null id yields the text "null", so a checkout without an
            // order gives orderId "null" rather than null.
            orderId = checkout!!.order?.id.toString()
            sdkOrderId = checkout.order?.id.toString()
            binding.orderDetailsLayout.visibility = View.VISIBLE
            renderOrderDetails(checkout)
            // Indexing the first element requires the checkout to hold at least one line item; an
            // empty list throws IndexOutOfBoundsException.
            var productId = checkout.lineItems[0].productId
            if (productId.contains("gid://shopify/Product/")) {
                productId = productId.replace("gid://shopify/Product/", "")
            }
            // The tracker fills checkoutCompleteContainer and registers its work in disposables,
            // which onDestroy disposes.
            CheckoutCompleteTracker(
                requireContext(),
                "checkout_complete_page",
                commonFunctions,
                binding.checkoutCompleteContainer,
                layoutInflater,
                productId,
                disposables!!
            ).load()

        } else {
            paymentAnalytics.sendPaymentFailAnalytics(
                fragmentActivity.applicationContext, paymentAmount.toString(),
                paymentOptions
            )
        }
    }

    /**
     * Clears the stored payment model and starts the same CheckoutRequest as load; its observer
     * leaves every callback empty, so the emitted ConfigModel is not used here.
     */
    private fun fetchCheckout() {
        clearPaymentModel()
        CheckoutRequest(fragmentActivity.applicationContext, fromBuyNow).execute().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(object : DisposableObserver<ConfigModel>() {
                override fun onNext(configModel: ConfigModel) {
                }

                override fun onComplete() {
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    /**
     * Overwrites the "checkout_payment_model" preference rather than removing the key.
     */
    private fun clearPaymentModel() {
        preferenceStore.putString("checkout_payment_model", "")
    }

    /**
     * Fills every section of the summary from the checkout and the SDK in a fixed order: items,
     * subtotal, discount, total, tax, payment, gift cards, shipping, greeting and addresses.
     * totalText is written several times, and the last matching branch wins. For example, the
     * checkout total is shown first, replaced by baseTotal under a web discount, then by the total
     * less gift cards, then by a shipping-inclusive total in the shipping branches.
     */
    fun renderOrderDetails(cObj: Checkout) {
        binding.orderDetailsLayout.visibility = View.VISIBLE

        // Line items scroll horizontally.
        binding.lineItemsRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // This is a cast, not a copy; a lineItems list that is not an ArrayList throws
        // ClassCastException.
        val lineItems = cObj.lineItems as ArrayList<LineItem>
        val itemAdapter = LineItemAdapter(lineItems, requireContext(), cObj.currency)
        binding.lineItemsRecyclerView.adapter = itemAdapter

        // Plain concatenation with no separator or formatting; the formatted subtotal written to
        // itemsPriceText further down replaces it.
        val total = cObj.currency + cObj.totalPrice
        binding.itemsPriceText.text = total
        val utility = Utility.getInstance(this.context)
        // Starts from the checkout subtotal, which already has line-item discounts taken off; the
        // loop below adds them back.
        var subTotal = cObj.subtotalPrice

        // The line-item discount amounts; two items discounted 2.50 and 1.00 give 3.50, which is
        // then added back onto the subtotal.
        var lineDiscountTotal = BigDecimal.valueOf(0)

        // Line-item discounts are added back onto the subtotal shown to the user
        for (li in cObj.lineItems) {
            // A discount with a null amount counts as zero. A non-numeric amount string makes the
            // BigDecimal constructor throw NumberFormatException, which nothing here catches.
            var totalDiscount = BigDecimal.valueOf(0)
            val discountArray = li.discountLineItem
            for (discount in discountArray) {
                val discountAmount =
                    if (discount?.amount != null) BigDecimal(discount.amount) else BigDecimal.ZERO
                totalDiscount = totalDiscount.add(discountAmount)
            }
            lineDiscountTotal = lineDiscountTotal.add(totalDiscount)
        }

        // Only a positive total is added; e.g. a subtotal of 50.00 with line discounts of 3.50
        // shows 53.50.
        if (lineDiscountTotal.compareTo(BigDecimal.ZERO) > 0)
            subTotal = subTotal.add(lineDiscountTotal)
        binding.subtotalText.text = commonFunctions.getMoneyFormat(subTotal?.toString())

        // Discount row source, in priority order: local discount, web discount, the shared
        // discountAllocations, then the summed line-item discounts. If the local amount does not
        // parse, the catch shows the web discount amount instead, or hides the row without one.
        if (sdkUtility!!.getLocalDiscount() != null && sdkUtility!!.getLocalDiscount().amount != null && sdkUtility!!.getLocalDiscount().amount.length > 0) {
            // Shows the local discount only when it parses to a positive number; "0" hides the
            // row, and text that does not parse goes to the catch.
            try {
                if (sdkUtility!!.getLocalDiscount().amount.toDouble() > 0) {
                    binding.discountText.text = "-" + commonFunctions.getMoneyFormat("" + sdkUtility!!.getLocalDiscount().amount)
                } else {
                    binding.discountLayout.visibility = View.GONE
                }
            } catch (e: Exception) {
                if (sdkUtility!!.getDiscountFromWeb() != null)
                    binding.discountText.text = "-" + commonFunctions.getMoneyFormat("" + sdkUtility!!.getDiscountFromWeb().amount)
                else
                    binding.discountLayout.visibility = View.GONE
            }

        } else if (sdkUtility!!.getDiscountFromWeb() != null && sdkUtility!!.getDiscountFromWeb().amount != null && sdkUtility!!.getDiscountFromWeb().amount.length > 0) {
            // Same rule for the web discount: positive shows it negated, zero or negative hides
            // the row.
            try {
                if (sdkUtility!!.getDiscountFromWeb().amount.toDouble() > 0) {
                    binding.discountText.text =
                        "-" + commonFunctions.getMoneyFormat("" + sdkUtility!!.getDiscountFromWeb().amount)
                } else {
                    binding.discountLayout.visibility = View.GONE
                }
            } catch (e: Exception) {
                // A web amount that does not parse is still shown, formatted from the raw string.
                binding.discountText.text = "-" + commonFunctions.getMoneyFormat("" + sdkUtility!!.getDiscountFromWeb().amount)
            }

        } else {
            // Each allocation amount passes through Float before Double, so the sum carries Float
            // precision; e.g. "0.1" adds 0.10000000149011612 before formatting.
            if (discountAllocations.size > 0) {
                var totalDiscount = 0.0

                for (i in discountAllocations.indices) {
                    totalDiscount += discountAllocations[i].amount.toFloat().toDouble()
                }

                if (totalDiscount > 0) {
                    val value = totalDiscount.toString()
                    binding.discountText.text = "-" + commonFunctions.getMoneyFormat(value)
                } else {
                    binding.discountLayout.visibility = View.GONE
                }
            } else {
                // With no allocations, the row falls back to the summed line-item discounts from
                // the loop above.
                if (lineDiscountTotal.compareTo(BigDecimal.ZERO) > 0) {
                    binding.discountText.text = "-" + commonFunctions.getMoneyFormat(lineDiscountTotal.toDouble().toString())
                } else {
                    binding.discountLayout.visibility = View.GONE
                }
            }
        }

        // First value of the total; the branches below can replace it.
        binding.totalText.text = commonFunctions.getMoneyFormat(cObj.totalPrice.toString())
        // baseTotal is the base for the paid and shipping-inclusive totals. It starts as the SDK
        // subtotal, which must parse as a number because this call is outside any try.
        var baseTotal = sdkUtility!!.getSubtotalprice().toDouble()
        // Non-null only when the SDK holds a web discount. The shipping branches below use it to
        // decide whether the total is rebuilt from baseTotal plus shipping. It stays set even if
        // parsing later in the try throws.
        var discObj: Discount? = null
        // With a web discount that excludes tax and prices that exclude tax, the base is subtotal
        // plus tax, e.g. 50.0 + 4.0 = 54.0. In the other cases it is the subtotal alone, and that
        // base replaces the total text.
        if (sdkUtility!!.getDiscountFromWeb() != null) {
            try {
                discObj = sdkUtility!!.getDiscountFromWeb()
                if (discObj != null) {
                    if (!discObj.includesTax) {
                        if (!sdkUtility!!.getTaxIncluded()) {
                            baseTotal =
                                sdkUtility!!.getTotalTax().toDouble() + sdkUtility!!.getSubtotalprice()
                                    .toDouble()
                        } else {
                            baseTotal = sdkUtility!!.getSubtotalprice().toDouble()
                        }
                    } else {
                        baseTotal = sdkUtility!!.getSubtotalprice().toDouble()
                    }
                    val totalPrice = commonFunctions.getMoneyFormat(baseTotal.toString())
                    binding.totalText.text = totalPrice
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (sdkUtility!!.getSubtotalprice() != "0") {
            if (!sdkUtility!!.getTaxIncluded()) {
                baseTotal =
                    sdkUtility!!.getTotalTax().toDouble() + sdkUtility!!.getSubtotalprice()
                        .toDouble()
            } else {
                baseTotal = sdkUtility!!.getSubtotalprice().toDouble()
            }
        }
        // Both rows show the checkout subtotal as given, without the line discounts added back
        // into subtotalText.
        binding.itemsPriceText.text = commonFunctions.getMoneyFormat(cObj.subtotalPrice.toString())
        binding.cartSubtotalText.text = commonFunctions.getMoneyFormat(cObj.subtotalPrice.toString())

        // When the checkout excludes tax, its own positive total tax is shown. A web discount then
        // lets the SDK tax overwrite it, and a non-numeric SDK tax is caught and printed. When the
        // checkout includes tax, the SDK flag decides whether the SDK tax is shown.
        if (!cObj.taxesIncluded) {
            if (cObj.totalTax.compareTo(BigDecimal.ZERO) > 0) {
                binding.taxLayout.visibility = View.VISIBLE
                binding.taxText.text = commonFunctions.getMoneyFormat("" + cObj.totalTax)
            } else {
                binding.taxLayout.visibility = View.GONE
            }
            try {
                if (sdkUtility!!.getDiscountFromWeb() != null && discObj != null) {
                    if (sdkUtility!!.getTotalTax().toFloat() > 0) {
                        binding.taxLayout.visibility = View.VISIBLE
                        binding.taxText.text = commonFunctions.getMoneyFormat("" + sdkUtility!!.getTotalTax())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (sdkUtility!!.getTaxIncluded()) {
            if (sdkUtility!!.getTotalTax().toFloat() > 0) {
                binding.taxLayout.visibility = View.VISIBLE
                binding.taxText.text = commonFunctions.getMoneyFormat("" + sdkUtility!!.getTotalTax())
            } else {
                binding.taxLayout.visibility = View.GONE
            }
        } else {
            binding.taxLayout.visibility = View.GONE
        }

        // With a transaction, the gateway name and the paid amount are shown; without one, all
        // four payment views are hidden.
        val transactionObj = sdkUtility?.transactions
        if (transactionObj != null) {
            binding.paymentGatewayText.text = transactionObj.gateway ?: ""
            if (transactionObj.totalDeductAmount.isNotEmpty()) {
                // A missing or non-numeric shipping rate counts as 0.0. With baseTotal 54.0 and
                // shipping 5.0 the paid amount shows 59.0; without shipping it falls back to the
                // checkout total.
                val shippingRate = sdkUtility?.getShippingRate()?.toDoubleOrNull() ?: 0.0
                val totalWithShipping = if (shippingRate > 0) {
                    baseTotal + shippingRate
                } else {
                    cObj.totalPrice.toDouble()
                }
                binding.paidAmountText.text = "-" + commonFunctions.getMoneyFormat(totalWithShipping.toString())
            } else {
                // With an empty deduct amount, the paid amount is simply the checkout total,
                // negated.
                binding.paidAmountText.text = "-" + commonFunctions.getMoneyFormat(cObj.totalPrice.toString())
            }
        } else {
            binding.paymentGatewayLabel.visibility = View.GONE
            binding.paymentGatewayText.visibility = View.GONE
            binding.paidAmountLabel.visibility = View.GONE
            binding.paidAmountText.visibility = View.GONE
        }


        // The number of rows follows the checkout's applied gift cards, but the amounts are read
        // from the shared giftCards list at the same index. giftCards must therefore hold at least
        // as many entries, or the index throws. E.g. a total of 100.00 with cards using 30 and 20
        // shows 50.00.
        if (cObj.appliedGiftCards.size > 0) {
            var tempPrice = cObj.totalPrice

            if (giftCards.size > 0) {
                for (i in cObj.appliedGiftCards.indices) {
                    // Each card gets its own inflated row, added to the container before its
                    // amount is filled in.
                    val layout = layoutInflater.inflate(R.layout.layout_gift_card, null)
                    binding.giftCardsContainer.addView(layout)
                    tempPrice = tempPrice.subtract(BigDecimal(giftCards[i].getAmount_used()))
                    val giftCardNo = layout.findViewById<TextView>(R.id.gift_card_amount)
                    giftCardNo.text = "-" + commonFunctions.getMoneyFormat(giftCards[i].getAmount_used().toString())
                }
            }
            binding.totalText.text = commonFunctions.getMoneyFormat(tempPrice.toString())
            // A positive SDK shipping rate replaces the paid amount with baseTotal plus that rate,
            // even when the payment views were hidden above.
            if (sdkUtility!!.getShippingRate() != null && sdkUtility!!.getShippingRate().toDouble() > 0) {
                val totalWithShipping = sdkUtility!!.getShippingRate().toDouble() + (baseTotal)
                binding.paidAmountText.text = "-" + commonFunctions.getMoneyFormat(totalWithShipping.toString())
            }
        } else if (giftCards.size > 0) {
            var tempPrice = cObj.totalPrice

            for (i in giftCards.indices) {
                val layout = layoutInflater.inflate(R.layout.layout_gift_card, null)
                binding.giftCardsContainer.addView(layout)
                tempPrice = tempPrice.subtract(BigDecimal(giftCards[i].getAmount_used()))
                val giftCardNo = layout.findViewById<TextView>(R.id.gift_card_amount)
                giftCardNo.text = "-" + commonFunctions.getMoneyFormat(giftCards[i].getAmount_used().toString())
            }
            binding.totalText.text = commonFunctions.getMoneyFormat(tempPrice.toString())
            if (sdkUtility!!.getShippingRate() != null && sdkUtility!!.getShippingRate().toDouble() > 0) {
                val totalWithShipping = sdkUtility!!.getShippingRate().toDouble() + (baseTotal)
                binding.paidAmountText.text = "-" + commonFunctions.getMoneyFormat(totalWithShipping.toString())
            }
        }

        // A shipping line on the checkout takes precedence over the SDK shipping rate for this
        // section.
        if (cObj.shippingLine != null) {
            binding.shippingLayout.visibility = View.VISIBLE
            // An empty title hides both shipping method views.
            if (cObj.shippingLine!!.title.length > 0) {
                binding.shippingMethodLabel.visibility = View.VISIBLE
                binding.shippingMethodText.visibility = View.VISIBLE
                binding.shippingMethodText.text = cObj.shippingLine!!.title
            } else {
                binding.shippingMethodLabel.visibility = View.GONE
                binding.shippingMethodText.visibility = View.GONE
            }
            // Only the first shipping discount allocation is subtracted; e.g. a price of 10.00
            // less an allocation of 6.00 shows 4.00.
            if (cObj.discountAllocationShipping != null && cObj.discountAllocationShipping!!.size > 0) {

                val shippingPrice =
                    cObj.shippingLine!!.price.subtract(BigDecimal(cObj.discountAllocationShipping!![0].amount))
                if (shippingPrice.compareTo(BigDecimal.ZERO) > 0) {
                    binding.shippingPriceText.text = commonFunctions.getMoneyFormat("" + shippingPrice)
                    // Under a web discount the total is rebuilt as baseTotal plus the discounted
                    // shipping, e.g. 54.0 + 4.0 = 58.0.
                    if (discObj != null) {
                        binding.totalText.text = commonFunctions.getMoneyFormat((baseTotal + shippingPrice.toString().toDouble()).toString())
                    }
                } else {
                    // Fully discounted shipping is labelled free, unless the SDK has a positive
                    // subtotal and a positive rate; then the rate is shown and the total becomes
                    // the rounded baseTotal plus rate.
                    var shippingPriceLabel = getString(R.string.txt_free)
                    if (sdkUtility!!.getSubtotalprice().toFloat() > 0) {
                        if (sdkUtility!!.getShippingRate() != null && sdkUtility!!.getShippingRate().toDouble() > 0) {
                            // Rounds to two decimals: baseTotal 54.333 plus shipping 5.0 gives 59.33.
                            val roundedTotal =
                                Math.round(
                                    (baseTotal + sdkUtility!!.getShippingRate().toDouble())
                                            * 100.0
                                ) / 100.0

                            binding.totalText.text = commonFunctions.getMoneyFormat(roundedTotal.toString())
                            shippingPriceLabel = commonFunctions.getMoneyFormat(sdkUtility!!.getShippingRate())
                        }
                    }
                    binding.shippingPriceText.text = shippingPriceLabel
                }

            } else {
                // Without a shipping discount, a positive line price is shown as is, and under a
                // web discount it is added to baseTotal for the total.
                if (cObj.shippingLine!!.price.compareTo(BigDecimal.ZERO) > 0) {
                    binding.shippingPriceText.text = commonFunctions.getMoneyFormat("" + cObj.shippingLine!!.price)
                    if (discObj != null) {
                        binding.totalText.text =
                            commonFunctions.getMoneyFormat((baseTotal + cObj.shippingLine!!.price.toString().toDouble()).toString())
                    }
                } else {
                    var shippingPriceLabel = getString(R.string.txt_free)
                    if (sdkUtility!!.getSubtotalprice().toFloat() > 0) {
                        if (sdkUtility!!.getShippingRate() != null && sdkUtility!!.getShippingRate().toDouble() > 0) {
                            val roundedTotal =
                                Math.round(
                                    (baseTotal + sdkUtility!!.getShippingRate().toDouble())
                                            * 100.0
                                ) / 100.0
                            binding.totalText.text = commonFunctions.getMoneyFormat(roundedTotal.toString())
                            shippingPriceLabel = commonFunctions.getMoneyFormat(sdkUtility!!.getShippingRate())
                        }
                    }
                    binding.shippingPriceText.text = shippingPriceLabel
                }
            }
        } else if (sdkUtility!!.getShippingRate() != null && sdkUtility!!.getShippingRate() != "") {
            // With no shipping line, the SDK's shipping rate string is parsed as the price, and
            // the first shipping discount allocation is subtracted as in the branch above.
            if (cObj.discountAllocationShipping != null && cObj.discountAllocationShipping!!.size > 0) {
                binding.shippingLayout.visibility = View.VISIBLE
                val shippingPrice = BigDecimal(sdkUtility!!.getShippingRate())
                    .subtract(BigDecimal(cObj.discountAllocationShipping!![0].amount))
                if (shippingPrice.compareTo(BigDecimal.ZERO) > 0) {
                    binding.shippingPriceText.text = commonFunctions.getMoneyFormat("" + shippingPrice)
                    if (discObj != null) {
                        binding.totalText.text =
                            commonFunctions.getMoneyFormat((baseTotal + shippingPrice.toString().toDouble()).toString())
                    }
                } else {
                    var shippingPriceLabel = getString(R.string.txt_free)
                    if (sdkUtility!!.getSubtotalprice().toFloat() > 0) {
                        if (sdkUtility!!.getShippingRate() != null && sdkUtility!!.getShippingRate().toDouble() > 0) {
                            val roundedTotal =
                                Math.round(
                                    (baseTotal + sdkUtility!!.getShippingRate().toDouble())
                                            * 100.0
                                ) / 100.0
                            binding.totalText.text = commonFunctions.getMoneyFormat(roundedTotal.toString())
                            shippingPriceLabel = commonFunctions.getMoneyFormat(sdkUtility!!.getShippingRate())
                        }
                    }
                    binding.shippingPriceText.text = shippingPriceLabel
                }

            } else {
                // Shows the shipping rate when it applies, otherwise falls through to the "free" label
                run shippingPrice@{
                    // Requires a positive SDK subtotal and a positive rate to show the rate as the
                    // shipping price.
                    if (sdkUtility!!.getSubtotalprice().toFloat() > 0) {
                        if (sdkUtility!!.getShippingRate() != null && sdkUtility!!.getShippingRate().toDouble() > 0) {
                            binding.shippingPriceText.text = commonFunctions.getMoneyFormat(sdkUtility!!.getShippingRate().toString())
                            // The enclosing check already guarantees a positive rate, so this
                            // block always runs and adds the rate into baseTotal.
                            if (discObj != null || (sdkUtility!!.getShippingRate() != null && sdkUtility!!.getShippingRate().toDouble() > 0)) {
                                // baseTotal itself grows here, e.g. 54.0 + 5.0 = 59.0, which
                                // becomes the total.
                                baseTotal = baseTotal + sdkUtility!!.getShippingRate().toDouble()
                                binding.totalText.text = commonFunctions.getMoneyFormat(baseTotal.toString())
                                // Without a web discount, the subtotal row is reset to the SDK
                                // subtotal, replacing the value with line discounts added back,
                                // and a positive SDK tax rewrites the tax row.
                                if (discObj == null) {
                                    binding.subtotalText.text =
                                        commonFunctions.getMoneyFormat(sdkUtility!!.getSubtotalprice()?.toString())
                                    if (sdkUtility!!.getTotalTax() != null && sdkUtility!!.getTotalTax().toFloat() > 0) {
                                        binding.taxText.text =
                                            commonFunctions.getMoneyFormat("" + sdkUtility!!.getTotalTax())
                                    }
                                }
                            }
                            // Leaves only the labelled run block, skipping the free label below;
                            // the shipping method check after it still runs.
                            return@shippingPrice
                        }
                    }
                    // Reached when the SDK subtotal or rate is not positive; the label starts as
                    // free.
                    var shippingPriceLabel = getString(R.string.txt_free)
                    if (sdkUtility!!.getSubtotalprice().toFloat() > 0) {
                        if (sdkUtility!!.getShippingRate() != null && sdkUtility!!.getShippingRate().toDouble() > 0) {
                            val roundedTotal =
                                Math.round((baseTotal + sdkUtility!!.getShippingRate().toDouble()) * 100.0) / 100.0
                            binding.totalText.text = commonFunctions.getMoneyFormat(roundedTotal.toString())
                            shippingPriceLabel = commonFunctions.getMoneyFormat(sdkUtility!!.getShippingRate())
                        }
                    }
                    binding.shippingPriceText.text = shippingPriceLabel
                }
            }
            // In this branch the method name comes from the SDK, since there is no shipping line
            // title.
            if (sdkUtility!!.getShippingMethod().toString().length > 0) {
                binding.shippingMethodLabel.visibility = View.VISIBLE
                binding.shippingMethodText.visibility = View.VISIBLE
                binding.shippingMethodText.text = sdkUtility!!.getShippingMethod().toString()
            }
        } else {
            // With neither a shipping line nor an SDK rate, the whole shipping section is hidden.
            binding.shippingLayout.visibility = View.GONE
            binding.shippingMethodLabel.visibility = View.GONE
            binding.shippingMethodText.visibility = View.GONE
        }
        // The extra info section is hidden in every case.
        binding.extraInfoLayout.setVisibility(View.GONE)
        // Three greeting cases. An email passed in the arguments marks a guest: it is shown and
        // the view-orders button hidden. A logged-in customer gets their own email and names. In
        // any other case, a stored SDK guest email is shown once and then cleared.
        if (!TextUtils.isEmpty(guestEmail)) {
            binding.emailText.text = guestEmail
            binding.viewOrdersButton.visibility = View.GONE
            handleGreetingSection()
        } else if (utility.IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
            binding.emailText.text = SDKUtility.getCustomer().email
            val greetingText = getString(R.string.title_thank_you)
            val fName =
                (resolveFirstName(cObj, utility.IsUserLoggedIn(), SDKUtility.getCustomer())).trim()
            val lName =
                (resolveLastName(cObj, utility.IsUserLoggedIn(), SDKUtility.getCustomer())).trim()
            // Both names are trimmed, so the trailing space that resolveFirstName can add does not
            // double up before the last name.
            binding.greetingText.text = "$greetingText $fName $lName!"
        } else {
            handleGreetingSection()
            if (sdkUtility!!.getGuestEmail() != null && sdkUtility!!.getGuestEmail() != "") {
                binding.emailText.text = sdkUtility!!.getGuestEmail()
                // Clearing the SDK guest email after display means a later confirmation does not
                // show it again.
                sdkUtility!!.setGuestEmail("")
                binding.viewOrdersButton.visibility = View.GONE
            }
        }
        // Runs after handleGreetingSection, so its choice of shipping address text replaces any
        // set there.
        renderShippingAddress(cObj)

        // The billing address from the arguments is preferred, then the SDK's; with neither, the
        // billing label and text are hidden.
        if (billingAddress != null) {
            val billingAddressString = formatAddress(
                billingAddress!!.getFirst_name() ?: "",
                billingAddress!!.getLast_name() ?: "",
                billingAddress!!.getAddress1() ?: "",
                billingAddress!!.getAddress2() ?: "",
                billingAddress!!.getCity() ?: "",
                billingAddress!!.getState() ?: "",
                billingAddress!!.getCountry() ?: "",
                billingAddress!!.getPincode() ?: "",
                billingAddress!!.getMobile() ?: ""
            )
            binding.billingAddressText.text = billingAddressString
        } else {
            if (sdkUtility?.getBillingAddress() != null) {
                val billingAddressString = formatAddress(
                    sdkUtility!!.getBillingAddress().getFirstName(),
                    sdkUtility!!.getBillingAddress().getLastName(),
                    sdkUtility!!.getBillingAddress().getAddress1(),
                    sdkUtility!!.getBillingAddress().getAddress2() ?: "",
                    sdkUtility!!.getBillingAddress().getCity(),
                    sdkUtility!!.getBillingAddress().getProvince(),
                    sdkUtility!!.getBillingAddress().getCountry(),
                    sdkUtility!!.getBillingAddress().getZip(),
                    sdkUtility!!.getBillingAddress().getPhone() ?: ""
                )
                binding.billingAddressText.text = billingAddressString
            } else {
                binding.billingAddressLabel.visibility = View.GONE
                binding.billingAddressText.visibility = View.GONE
            }
        }
    }

    /**
     * Shared across all instances. giftCards is public and is read during rendering, while
     * discountAllocations is private to this class. onDestroy clears both.
     */
    companion object {
        var giftCards =  ArrayList<GiftCard>()
        private var discountAllocations: ArrayList<DiscountAllocation> =  ArrayList<DiscountAllocation>()
    }

    /**
     * Builds the greeting from the old checkout's shipping address names, then fills the shipping
     * address text. The old checkout is dereferenced without a null check, so it must exist. Names
     * that are null, empty or the literal "null" are skipped, so first "A" and last "B" give the
     * thank-you title plus " A B!", and no names give the title plus " !".
     */
    private fun handleGreetingSection() {
        if (sdkUtility!!.getCheckoutOld().shippingAddress != null) {
            binding.shippingAddressLayout.visibility = View.VISIBLE
            val st = StringBuilder()
            if (sdkUtility!!.getCheckoutOld().shippingAddress.firstName != null && sdkUtility!!.getCheckoutOld().shippingAddress.firstName.length > 0) {
                if (sdkUtility!!.getCheckoutOld().shippingAddress.firstName != "null") {
                    st.append(sdkUtility!!.getCheckoutOld().shippingAddress.firstName.trim())
                }
            }
            if (sdkUtility!!.getCheckoutOld().shippingAddress.lastName != null && sdkUtility!!.getCheckoutOld().shippingAddress.lastName.length > 0) {
                if (sdkUtility!!.getCheckoutOld().shippingAddress.lastName != "null") {
                    st.append(if (st.isEmpty()) "" else " ").append(sdkUtility!!.getCheckoutOld().shippingAddress.lastName)
                }
            }
            // The last name is not trimmed, unlike the first name, and gets a separating space
            // only when a first name was added.
            binding.greetingText.text = getString(R.string.title_thank_you) + " " + st + "!"
        } else {
            binding.greetingText.text = getString(R.string.title_thank_you) + "!"
            binding.shippingAddressLayout.visibility = View.GONE
        }

        // The SDK shipping address takes precedence; otherwise the new checkout's address is used,
        // and with neither the address text is left unchanged.
        if (sdkUtility!!.getShippingAddress() != null) {

            binding.shippingAddressLayout.visibility = View.VISIBLE

            val shippingAddressString = formatAddress(
                sdkUtility!!.getShippingAddress().firstName,
                sdkUtility!!.getShippingAddress().lastName,
                sdkUtility!!.getShippingAddress().address1,
                sdkUtility!!.getShippingAddress().address2 ?: "",
                sdkUtility!!.getShippingAddress().city,
                sdkUtility!!.getShippingAddress().province ?: "",
                sdkUtility!!.getShippingAddress().country,
                sdkUtility!!.getShippingAddress().zip,
                sdkUtility!!.getShippingAddress().phone ?: ""
            )
            binding.shippingAddressText.text = shippingAddressString
        } else {
            if (sdkUtility!!.getCheckoutNew() != null && sdkUtility!!.getCheckoutNew().shippingAddress != null) {
                val shippingAddressString = formatAddress(
                    sdkUtility!!.getCheckoutNew().shippingAddress.firstName ?: "",
                    sdkUtility!!.getCheckoutNew().shippingAddress.lastName,
                    sdkUtility!!.getCheckoutNew().shippingAddress.address1 ?: "",
                    sdkUtility!!.getCheckoutNew().shippingAddress.address2 ?: "",
                    sdkUtility!!.getCheckoutNew().shippingAddress.city,
                    sdkUtility!!.getCheckoutNew().shippingAddress.province ?: "",
                    sdkUtility!!.getCheckoutNew().shippingAddress.country,
                    sdkUtility!!.getCheckoutNew().shippingAddress.zip,
                    sdkUtility!!.getCheckoutNew().shippingAddress?.phone ?: ""
                )
                binding.shippingAddressText.text = shippingAddressString
            }
        }
    }

    /**
     * Shipping address text, in priority order: the SDK address, then the checkout's own address,
     * then the old checkout's. With none of them, the label and text are hidden.
     */
    private fun renderShippingAddress(cObj: Checkout) {
        if (sdkUtility!!.getShippingAddress() != null) {
            val shippingAddressString = formatAddress(
                sdkUtility!!.getShippingAddress().firstName,
                sdkUtility!!.getShippingAddress().lastName,
                sdkUtility!!.getShippingAddress().address1,
                sdkUtility!!.getShippingAddress().address2 ?: "",
                sdkUtility!!.getShippingAddress().city,
                sdkUtility!!.getShippingAddress().province ?: "",
                sdkUtility!!.getShippingAddress().country,
                sdkUtility!!.getShippingAddress().zip,
                sdkUtility!!.getShippingAddress().phone ?: ""
            )
            binding.shippingAddressText.text = shippingAddressString
        } else if (cObj.shippingAddress != null) {

            val formattedAddress = formatAddress(
                cObj.shippingAddress?.firstName,
                cObj.shippingAddress?.lastName,
                cObj.shippingAddress?.address1,
                cObj.shippingAddress?.address2 ?: "",
                cObj.shippingAddress?.city,
                cObj.shippingAddress?.province ?: "",
                cObj.shippingAddress?.country,
                cObj.shippingAddress?.zip,
                cObj.shippingAddress?.phone ?: ""
            )
            binding.shippingAddressText.text = formattedAddress
        } else {
            if (sdkUtility!!.getCheckoutOld() != null && sdkUtility!!.getCheckoutOld().shippingAddress != null) {
                val formattedAddress = formatAddress(
                    sdkUtility!!.getCheckoutOld().shippingAddress.firstName,
                    sdkUtility!!.getCheckoutOld().shippingAddress.lastName,
                    sdkUtility!!.getCheckoutOld().shippingAddress.address1,
                    sdkUtility!!.getCheckoutOld().shippingAddress?.address2 ?: "",
                    sdkUtility!!.getCheckoutOld().shippingAddress.city,
                    sdkUtility!!.getCheckoutOld().shippingAddress?.province ?: "",
                    sdkUtility!!.getCheckoutOld().shippingAddress.country,
                    sdkUtility!!.getCheckoutOld().shippingAddress.zip,
                    sdkUtility!!.getCheckoutOld().shippingAddress?.phone ?: ""
                )
                binding.shippingAddressText.text = formattedAddress
            } else {
                binding.shippingAddressLabel.visibility = View.GONE
                binding.shippingAddressText.visibility = View.GONE
            }
        }
    }

    /**
     * Joins the address parts, skipping any that are null, empty or the literal "null". The first
     * name is followed by a space and the last name is appended directly. Each later part goes
     * through AddressFormatter.formatLine, and if every part is skipped the result is an empty
     * string.
     */
    private fun formatAddress(
        firstName: String?,
        lastName: String?,
        address1: String?,
        address2: String?,
        city: String?,
        state: String?,
        country: String?,
        pincode: String?,
        phoneno: String?
    ): String {
        val stringBuilder = StringBuilder()

        if (firstName != null && firstName.isNotEmpty() && firstName != "null") {
            stringBuilder.append(firstName).append(" ")
        }
        if (lastName != null && lastName.isNotEmpty() && lastName != "null") {
            stringBuilder.append(lastName)
        }
        if (address1 != null && address1.isNotEmpty() && address1 != "null") {
            stringBuilder.append(AddressFormatter.formatLine(address1))
        }
        if (address2 != null && address2.isNotEmpty() && address2 != "null") {
            stringBuilder.append(AddressFormatter.formatLine(address2))
        }
        if (city != null && city.isNotEmpty() && city != "null") {
            stringBuilder.append(AddressFormatter.formatLine(city))
        }
        if (state != null && state.isNotEmpty() && state != "null") {
            stringBuilder.append(AddressFormatter.formatLine(state))
        }
        if (country != null && country.isNotEmpty() && country != "null") {
            stringBuilder.append(AddressFormatter.formatLine(country))
        }
        if (pincode != null && pincode.isNotEmpty() && pincode != "null") {
            stringBuilder.append(AddressFormatter.formatLine(pincode))
        }
        if (phoneno != null && phoneno.isNotEmpty() && phoneno != "null") {
            stringBuilder.append(AddressFormatter.formatLine(phoneno))
        }
        return stringBuilder.toString()
    }

    private fun setListeners() {

        // Resets the SDK subtotal to "0" and clears the shipping rate, saves the local cart, then
        // finishes this task's activities and opens the main menu. The type-seven menu is used
        // when menu_type equals "7" in any case, and type three otherwise.
        binding.continueShoppingButton.setOnClickListener(View.OnClickListener {
            logAnalytics(it, 6)
            sdkUtility?.let {
                it.subtotalprice = "0"
                it.shippingRate = null
            }
            LocalCartStore.save(LocalCart.getInstance())

            // finishAffinity finishes this activity and the ones below it in the task; the new
            // menu activity then starts from the still-attached activity.
            fragmentActivity.finishAffinity()
            var intent = Intent(fragmentActivity, MainMenuTypeThree::class.java)
            if (!TextUtils.isEmpty(AppData.appConfig.menu_type) && AppData.appConfig.menu_type
                    .equals("7", ignoreCase = true)
            ) {
                intent = Intent(fragmentActivity, MainMenuTypeSeven::class.java)
            }
            startActivity(intent)
            fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        })
        // Opens the contact page on top without finishing the current activities.
        binding.contactUsButton.setOnClickListener(View.OnClickListener {
            startActivity(Intent(activity, ContactUsActivity::class.java))
            requireActivity().overridePendingTransition(
                R.anim.shopify_right_in,
                R.anim.shopify_left_out
            )
        })

        // Swallows taps so they don't reach the views underneath
        binding.overlayLayout.setOnClickListener(View.OnClickListener {
            return@OnClickListener
        })
        binding.viewOrdersButton.setOnClickListener(View.OnClickListener {
            // Without a network connection the orders page is not opened and an error message is
            // shown instead.
            if (networkHelper.isNetworkAvailable()) {
                logAnalytics(it, 6)
                openMyOrders()
            } else {
                showLoadError(getString(R.string.check_internet))
            }
        })
    }

    /**
     * Resolves an order id when the current one is null, empty or "null": first from the new
     * checkout's order, then from the SDK's stored id. It then finishes the task's activities and
     * opens the container activity. The container target travels as a JSON string extra under
     * "feature_details".
     */
    private fun openMyOrders() {
        if (orderId == null || orderId!!.isEmpty() || orderId == "null") {
            val checkout = sdkUtility?.getCheckoutNew()
            orderId = checkout?.order?.id?.toString()
            // An empty id is normalised to null so the SDK fallback applies; unlike initView, the
            // safe calls here yield null rather than the text "null".
            orderId = if (orderId == null || orderId!!.isEmpty()) null else orderId
            if (orderId == null) {
                orderId = sdkUtility?.getOrderId()
            }
        }
        try {
            fragmentActivity.finishAffinity()
            val menu = getString(R.string.my_orders)
            val menuId = "CONTAINER_MY_ORDERS"
            val intent = Intent(fragmentActivity, MainActivityContainer::class.java)
            val jsonObject = JSONObject()
            jsonObject.put("feature_name", menu)
            jsonObject.put("container_id", menuId)
            // Marks the container launch as coming from this confirmation screen, alongside the
            // source screen name.
            jsonObject.put(getString(R.string.tag_is_from_order_confirmation), true)
            jsonObject.put("source_screen", requireContext().getString(R.string.order_confirmation_screen))
            intent.putExtra("feature_details", jsonObject.toString())
            startActivity(intent)
            fragmentActivity.overridePendingTransition(
                R.anim.shopify_right_in,
                R.anim.shopify_left_out
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A logged-in customer's first name wins. Otherwise it uses the checkout's shipping first name
     * with a trailing space, then the old checkout's, then an empty string. The old checkout is
     * dereferenced without a null check on the fallback path.
     */
    private fun resolveFirstName(
        cObj: Checkout,
        isUserLoggedIn: Boolean,
        customer: Customer?
    ): String {
        if (isUserLoggedIn && customer != null) {
            return customer.firstName
        }

        return if (cObj.shippingAddress?.firstName != null && !cObj.shippingAddress?.firstName!!.isEmpty()) {
            (cObj.shippingAddress?.firstName ?: "") + " "
        }
        else if (sdkUtility!!.getCheckoutOld().shippingAddress != null && sdkUtility!!.getCheckoutOld().shippingAddress.firstName != null) {
            sdkUtility!!.getCheckoutOld().shippingAddress.firstName
        } else {
            ""
        }
    }

    /**
     * Same order of sources as resolveFirstName, without the trailing space.
     */
    private fun resolveLastName(
        cObj: Checkout,
        isUserLoggedIn: Boolean,
        customer: Customer?
    ): String {
        if (isUserLoggedIn && customer != null) {
            return customer.lastName
        }

        return if (cObj.shippingAddress?.lastName != null && !cObj.shippingAddress?.lastName!!.isEmpty()){
            cObj.shippingAddress?.lastName ?: ""
        } else if (sdkUtility!!.getCheckoutOld().shippingAddress != null && sdkUtility!!.getCheckoutOld().shippingAddress.lastName != null) {
            sdkUtility!!.getCheckoutOld().shippingAddress.lastName
        } else {
            ""
        }
    }



    /**
     * The completion tracker's requests end with the screen. Clearing here keeps checkout data and
     * the shared gift card and discount lists from carrying into the next order.
     */
    override fun onDestroy() {
        // The superclass call comes first, then the tracker's disposables are disposed before the
        // shared session state is cleared.
        super.onDestroy()
        disposables?.dispose()
        clearSessionData()
    }

    /**
     * Clears the SDK checkout and web-checkout data, then empties both companion lists. Any
     * exception from the list clears is printed and not rethrown.
     */
    private fun clearSessionData() {
        sdkUtility?.clearCheckOut()
        sdkUtility?.clearWebCheckoutdata()
        try {
            giftCards.clear()
            discountAllocations.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
