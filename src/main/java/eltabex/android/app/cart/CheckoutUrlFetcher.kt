/*
 * Initializes the fragment's SDK utility, then returns its cart checkout URL; throws
 * NullPointerException if the utility is still null.
 */
package eltabex.android.app.cart

class CheckoutUrlFetcher(private val fragment: ShoppingCartPageFragment) {
    fun fetchCheckoutUrl(): String {
        fragment.initSdkUtility()
        val utility = fragment.sdkUtility
        return utility!!.cart.checkoutUrl
    }
}
