/*
 * Fetches the checkout URL in a child coroutine of the given scope, stores it on the fragment,
 * then starts checkout.
 */
package eltabex.android.app.cart

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class LoginCheckoutCoroutine(private val fragment: ShoppingCartPageFragment) {
    suspend fun requestCheckout(coroutineScope: CoroutineScope) {
        val deferred = coroutineScope.async { CheckoutUrlFetcher(fragment).fetchCheckoutUrl() }
        val url = deferred.await()
        fragment.checkoutUrl = url
        fragment.proceedToCheckout()
    }
}
