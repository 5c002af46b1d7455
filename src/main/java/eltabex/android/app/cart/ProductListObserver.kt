/*
 * Refreshes the product adapter's whole list when a product-list result succeeds; other statuses
 * are ignored.
 */
package eltabex.android.app.cart

import eltabex.android.app.adapter.ProductAdapter
import plobalapps.android.baselib.model.ProductModel

class ProductListObserver(private val adapter: ProductAdapter) {
    /**
     * Lets an instance be passed where a function taking the result is expected.
     */
    operator fun invoke(result: ApiResult<ArrayList<ProductModel>>) {
        onResult(result)
    }

    fun onResult(result: ApiResult<ArrayList<ProductModel>>) {
        when (result.status) {
            ResultStatus.SUCCESS -> {
                adapter.notifyDataSetChanged()
            }

            else -> {}
        }
    }
}
