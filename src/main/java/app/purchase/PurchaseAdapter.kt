/*
 * Renders billing SkuDetails as subscription rows. The title and description come from AuthManager
 * by SKU. The price line shows either the price with a period label or, for a SKU the user is
 * subscribed to, the uppercased "subscribed" text plus the current subscription's end date in the
 * accent color. One yearly SKU gets a boots icon and the others get the default IconStyle. Row
 * taps go to itemClickListener, which must be set before any tap because it is force-unwrapped.
 */
package app.purchase

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.auth.AuthManager
import app.form.template.FilterableListAdapter
import com.android.billingclient.api.SkuDetails
import com.footballsessions.squirtsoccer.android.R
import java.util.Locale

class PurchaseAdapter(context: Context?) : FilterableListAdapter<SkuDetails>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.i_purchase, parent, false)
        return PurchaseViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val skuItem = items[position]
        if (holder is PurchaseViewHolder) {
            val subscribed = AuthManager.isSubscribed(skuItem)
            val iconStyle = if (skuItem.sku == "subs_comprehensive_yearly") {
                AuthManager.IconStyle(R.drawable.boots, -1, -1)
            } else {
                AuthManager.IconStyle()
            }
            // With a null context the row's views are left unbound.
            context?.let { ctx ->
                val textColor =
                    ContextCompat.getColor(ctx, if (subscribed) R.color.colorAccent else R.color.white)
                val subscriptionText = AuthManager.getSubscriptionText(skuItem.sku)
                holder.titleView.text = subscriptionText.title
                holder.contentView.text = subscriptionText.description
                holder.priceView.text = if (subscribed) {
                    "${ctx.getString(R.string.subscribed).uppercase(Locale.getDefault())} ${AuthManager.currentSubscription?.endDateInString?.uppercase(Locale.getDefault())}"
                } else {
                    "${skuItem.price} ${AuthManager.periodLabel(skuItem)}"
                }

                holder.priceView.setTextColor(textColor)
                holder.imageView.background = ctx.resources
                    ?.getDrawable(iconStyle.drawableRes, null)
            }
        }
    }

    inner class PurchaseViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.iv_image)
        val titleView: TextView = v.findViewById(R.id.tv_title)
        val contentView: TextView = v.findViewById(R.id.tv_content)
        val priceView: TextView = v.findViewById(R.id.tv_price)

        init {
            // Throws if a row is tapped before itemClickListener is assigned.
            v.setOnClickListener { v -> itemClickListener!!.onItemClick(v, adapterPosition) }
        }
    }
}
