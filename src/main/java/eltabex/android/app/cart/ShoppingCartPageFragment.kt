/*
 * Lists the device cart's products, adds a text field for each checkout integration from the
 * checkout config, and starts checkout from a button. On each resume the cart is read again from
 * CartManager and posted as a successful ApiResult to a LiveData. Its lifecycle-bound observer
 * hands the result to ProductListObserver, which is built on the adapter. Logged-in users go
 * through LoginCheckoutCoroutine inside a coroutine. Guests go straight to the web checkout
 * container with no URL. The coroutine scope and the Rx subscriptions end in onDestroy.
 */
package eltabex.android.app.cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ecommerce.plobalapps.shopify.common.GetConfigHandlerNew
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility
import eltabex.android.app.R
import eltabex.android.app.activities.MainActivityContainer
import eltabex.android.app.adapter.ProductAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.json.JSONObject
import plobalapps.android.baselib.model.IntegrationsModel
import plobalapps.android.baselib.model.LocalCart
import plobalapps.android.baselib.model.ProductModel
import plobalapps.android.baselib.utils.CartManager
import plobalapps.android.ui.databinding.IntegrationFieldBinding

/**
 * The cart page: the local cart's products, a field per checkout integration and the checkout
 * button. The checkout runs in MainActivityContainer; its result opens the order confirmation.
 */
class ShoppingCartPageFragment : Fragment() {
    var sdkUtility: SDKUtility? = null
    /**
     * When set, it is sent to the web checkout as webview_url. When null, that key is left out.
     */
    var checkoutUrl: String? = null

    /**
     * MainScope runs on the main thread with a supervisor job, so a failed checkout request does
     * not cancel the scope. onDestroy cancels it.
     */
    private val scope = MainScope()
    /**
     * Holds the config subscription so that onDestroy can dispose of it.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set on each resume and observed with the view's lifecycle, so updates stop when the view is
     * destroyed.
     */
    private val products = MutableLiveData<ApiResult<ArrayList<ProductModel>>>()
    /**
     * Set in onViewCreated before products is observed. onProducts would throw if it ran before
     * that.
     */
    private lateinit var productListObserver: ProductListObserver

    /**
     * The LiveData is only given ApiResult<ArrayList<ProductModel>> values, so the untyped value
     * the wrapper passes in is cast back to that type.
     */
    @Suppress("UNCHECKED_CAST")
    private val onProducts: (Any?) -> Unit = { productListObserver(it as ApiResult<ArrayList<ProductModel>>) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_shopping_cart, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter starts with the cart as it is now. Later values arrive through
        // ProductListObserver.
        val adapter = ProductAdapter(CartManager.getInstance(requireContext()).getCartItems())
        productListObserver = ProductListObserver(adapter)
        view.findViewById<RecyclerView>(R.id.cart_items_recycler_view).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // When the view lifecycle becomes active, LiveData delivers its latest value, including
        // the one that onResume posts.
        products.observe(viewLifecycleOwner, FunctionObserverWrapper(onProducts))
        loadIntegrations(view.findViewById(R.id.integrations_container))
        view.findViewById<View>(R.id.checkout_button).setOnClickListener { startCheckout() }
    }

    override fun onResume() {
        super.onResume()
        // The cart is read again on every resume, so changes made on other screens show up when
        // the user returns here.
        products.value = ApiResult(ResultStatus.SUCCESS, CartManager.getInstance(requireContext()).getCartItems())
    }

    private fun loadIntegrations(container: LinearLayout) {
        // Loaded on the io scheduler and handled on the main thread, because the fields are views.
        // An exception in the handler, such as a failed cast, reaches the error callback and is
        // logged.
        disposables.add(GetConfigHandlerNew.getCheckoutConfig(requireContext())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ config ->
                @Suppress("UNCHECKED_CAST")
                for (model in config.object1 as ArrayList<IntegrationsModel>) {
                    // attachToParent is true, so each field is added to the container in config
                    // order.
                    val field = IntegrationFieldBinding.inflate(layoutInflater, container, true)
                    field.textInputLayout.hint = model.name
                    // The layout must contain an EditText. Each field's watcher is given its
                    // binding and its model.
                    field.textInputLayout.editText!!.addTextChangedListener(ErrorClearingTextWatcher(field, model))
                }
            }, { e -> Log.e(TAG, "Checkout integrations not loaded", e) }))
    }

    private fun startCheckout() {
        // Logged-in users fetch a checkout through LoginCheckoutCoroutine. Guests skip that step.
        if (Utility.getInstance(requireContext()).IsUserLoggedIn()) {
            scope.launch {
                try {
                    // Exceptions from requestCheckout are caught and only logged, so the user
                    // stays on the cart page.
                    supervisorScope { LoginCheckoutCoroutine(this@ShoppingCartPageFragment).requestCheckout(this) }
                } catch (e: Exception) {
                    Log.e(TAG, "Checkout URL not fetched", e)
                }
            }
        } else {
            // Cleared so that no earlier value reaches the web checkout. proceedToCheckout then
            // sends no webview_url.
            checkoutUrl = null
            proceedToCheckout()
        }
    }

    fun initSdkUtility() {
        sdkUtility = SDKUtility.getInstance(requireContext())
    }

    /**
     * Opens the web checkout, on checkoutUrl when it is set, else on the URL the host gives.
     */
    fun proceedToCheckout() {
        // LocalCart builds a fresh checkout from its items on each call. It is handed to
        // SDKUtility before the activity opens.
        SDKUtility.getInstance(requireContext()).setCheckoutNew(LocalCart.getInstance().checkout)
        val elements = JSONObject()
        // With no URL, elements_json stays an empty JSON object.
        checkoutUrl?.let { elements.put("webview_url", it) }
        val featureDetails = JSONObject()
            .put("container_id", MainActivityContainer.CONTAINER_WEB_CHECKOUT)
            .put("elements_json", elements)
        val intent = Intent(requireContext(), MainActivityContainer::class.java)
            .putExtra("feature_details", featureDetails.toString())
        // The request code lets onActivityResult pick out this result.
        startActivityForResult(intent, REQUEST_CHECKOUT)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Confirmation needs RESULT_OK, a result intent, and isFromPreviousMenu that is not true.
        // A missing flag counts as false.
        if (requestCode == REQUEST_CHECKOUT && resultCode == Activity.RESULT_OK && data != null &&
            !data.getBooleanExtra("isFromPreviousMenu", false)
        ) {
            // Every extra of the checkout result is passed on to the confirmation screen, along
            // with its own feature_details.
            val featureDetails = JSONObject().put("container_id", MainActivityContainer.CONTAINER_ORDER_CONFIRMATION)
            startActivity(
                Intent(requireContext(), MainActivityContainer::class.java)
                    .putExtras(data)
                    .putExtra("feature_details", featureDetails.toString())
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a checkout request that is still pending.
        scope.cancel()
        // clear disposes of the subscriptions but leaves the container usable.
        disposables.clear()
    }

    companion object {
        private const val TAG = "ShoppingCartPage"
        /**
         * Matched in onActivityResult to recognise the web checkout's result.
         */
        const val REQUEST_CHECKOUT = 200
    }
}
