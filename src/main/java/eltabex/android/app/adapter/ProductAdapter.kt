/*
 * Binds each product of a fixed list to an item_product row that shows its title with its quantity
 * and its first variant's price as money. The list is only read by position. A change to it
 * reaches the screen only after a notify call on this adapter.
 */
package eltabex.android.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eltabex.android.app.R
import eltabex.android.app.common.CommonFunctions
import plobalapps.android.baselib.model.ProductModel

/**
 * Rows of the cart page: each product with its quantity and the price of its variant.
 */
class ProductAdapter(private val products: List<ProductModel>) : RecyclerView.Adapter<ProductAdapter.Holder>() {
    /**
     * One formatter for all rows, made with the adapter rather than on each bind.
     */
    private val commonFunctions = CommonFunctions()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.product_title)
        val price: TextView = view.findViewById(R.id.product_price)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = products[position]
        // For example, title "Mug" with quantity 2 shows "Mug x 2".
        holder.title.text = "${product.title} x ${product.quantity}"
        // Each product needs at least one variant, because only the first one's price is read.
        holder.price.text = commonFunctions.getMoneyFormat(product.variantList[0].price)
    }

    override fun getItemCount() = products.size
}
