/*
 * Shows an order's line items as item_line_item rows: the title, the quantity through the
 * quantity_format string and the price followed by the currency. Rows are inflated with the given
 * context, not the parent's. The list is read by position, so it must not shrink while it is
 * shown.
 */
package eltabex.android.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import eltabex.android.app.R

/**
 * The lines of an order: title, quantity and price in the order's currency.
 */
class LineItemAdapter(
    private val lineItems: ArrayList<LineItem>,
    private val context: Context,
    private val currency: String?
) : RecyclerView.Adapter<LineItemAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.line_item_title)
        val quantity: TextView = view.findViewById(R.id.line_item_quantity)
        val price: TextView = view.findViewById(R.id.line_item_price)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_line_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = lineItems[position]
        holder.title.text = item.title
        // The quantity fills the format argument of the quantity_format string.
        holder.quantity.text = context.getString(R.string.quantity_format, item.quantity)
        // With a null currency the trailing space is trimmed away, so price 10.00 gives "10.00"
        // instead of "10.00 ".
        holder.price.text = "${item.price} ${currency ?: ""}".trim()
    }

    override fun getItemCount() = lineItems.size
}
