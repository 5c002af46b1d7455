/*
 * Builds a recommendations path from the page and the product id and fetches it through the graph
 * client on the io scheduler. It takes the "items" array of the JSON reply. On the main thread,
 * each item becomes an item_product row with its title and its price as money, appended to the
 * container. The subscription goes into the caller's CompositeDisposable, so the caller decides
 * when it ends.
 */
package eltabex.android.app.common

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ecommerce.plobalapps.shopify.common.SDKUtility
import eltabex.android.app.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Shows what the store offers on a page for a product: each item's title and price, added to the
 * container. A failed request leaves the container as it is.
 */
class CheckoutCompleteTracker(
    context: Context,
    private val page: String,
    private val commonFunctions: CommonFunctions,
    private val container: ViewGroup,
    private val inflater: LayoutInflater,
    private val productId: String,
    private val disposables: CompositeDisposable
) {
    fun load() {
        // Both values are URL-encoded. For example, page "order complete" becomes
        // "order+complete".
        val path = "/recommendations?page=" + URLEncoder.encode(page, "UTF-8") +
                "&product_id=" + URLEncoder.encode(productId, "UTF-8")
        // A reply that is not JSON, or that has no "items", throws inside fromCallable and is only
        // logged.
        disposables.add(Observable.fromCallable { JSONObject(SDKUtility.graphClient().get(path)).getJSONArray("items") }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items -> show(items) }, { e -> Log.w("CheckoutCompleteTracker", "Nothing to show on $page", e) }))
    }

    private fun show(items: JSONArray) {
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // attachToRoot is false, so the row gets layout params from the container without
            // being attached. addView attaches it below.
            val row = inflater.inflate(R.layout.item_product, container, false)
            row.findViewById<TextView>(R.id.product_title).text = item.getString("title")
            // A price that is not a number is shown as it is, through getMoneyFormat.
            row.findViewById<TextView>(R.id.product_price).text = commonFunctions.getMoneyFormat(item.getString("price"))
            container.addView(row)
        }
    }
}
