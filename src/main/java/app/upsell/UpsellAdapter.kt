/*
 * Binds each Upsell to an i_discover row: a logo loaded from the API through Picasso, the title,
 * the content, and an action button tinted with the item's own color. The button text is black or
 * white, chosen from the tint's perceived brightness. Items with a blank color fall back to theme
 * colors. Both the lock icon and the button report clicks to the adapter's itemClickListener with
 * the row position, leaving the action to whoever set that listener.
 */
package app.upsell

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.ApiClient
import app.form.template.FilterableListAdapter
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.model.Upsell
import com.squareup.picasso.Picasso

class UpsellAdapter(context: Context?, items: MutableList<Upsell>) : FilterableListAdapter<Upsell>(context, items) {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is ViewHolder) {
            // Every row hides the lock icon.
            holder.lockIcon.visibility = View.GONE
                context?.resources?.getString(R.string.select)?.let {
                    holder.actionButton.text = it
                }
                Picasso.get()
                    .load(ApiClient.buildUrl(item.logo))
                    .fit()
                    .centerInside()
                    .into(holder.logoView)
                holder.titleView.text = item.title
                holder.contentView.text = item.content

                // Colors are applied only when a context exists; the button background must be a
                // RippleDrawable, or the cast throws ClassCastException.
                context?.let { context ->

                    val background = holder.actionButton.background as RippleDrawable

                val color = item.color


                    // A non-blank color must parse, since Color.parseColor throws
                    // IllegalArgumentException otherwise; UpsellFragment drops items whose color
                    // fails to parse.
                    if (color.isNotBlank()) {
                        val buttonColor = Color.parseColor(color)
                        background.setColorFilter(PorterDuffColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP))
                        holder.actionButton.backgroundTintList = android.content.res.ColorStateList.valueOf(buttonColor)

                        // Counting the perceptive luminance - human eye favors green color...
                        val darkness = 1 - (0.299 * Color.red(buttonColor) + 0.587 * Color.green(buttonColor) + 0.114 * Color.blue(buttonColor)) / 255
                        // Example: #FFCC00 gives (0.299*255 + 0.587*204 + 0.114*0)/255 ≈ 0.769, so
                        // darkness ≈ 0.231 and the text is black. Navy (#000080) gives darkness ≈
                        // 0.943, which is 0.5 or more, so its text is white.
                        val txtColor = if (darkness < 0.5) Color.BLACK else Color.WHITE
                        holder.actionButton.setTextColor(txtColor)
                    } else {
                                // For a blank color, the theme's dark primary tints the ripple and
                                // colorText is used for the label.
                                val buttonColor = context.resources.getColor(R.color.colorPrimaryDark, null)
                                background.setColorFilter(PorterDuffColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP))
                                holder.actionButton.setBackground(background)

                                holder.actionButton.setTextColor(context.resources.getColor(R.color.colorText, null))
                            }
                        }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.i_discover, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var titleView: TextView
        lateinit var contentView: TextView
        lateinit var lockIcon: ImageView
        lateinit var logoView: ImageView
        lateinit var actionButton: Button

        /**
         * Each view is looked up once per holder, so the layout must contain every one of these
         * ids.
         */
        init {
            titleView = itemView.findViewById(R.id.tv_title)
            contentView = itemView.findViewById(R.id.tv_content)
            lockIcon = itemView.findViewById(R.id.iv_lock)
            logoView = itemView.findViewById(R.id.club_logo)
            actionButton = itemView.findViewById(R.id.btn)
            lockIcon.setOnClickListener(ClickListener(0))
            actionButton.setOnClickListener(ClickListener(1))
        }

        /**
         * id 0 is the lock icon and 1 the button; both send the same event, and any other id
         * throws.
         */
        inner class ClickListener(private val id: Int) : View.OnClickListener {

            override fun onClick(v: View) {
                when (id) {
                    // itemClickListener must be set before any click, because it is dereferenced
                    // with !!.
                    0 -> itemClickListener!!.onItemClick(v, this@ViewHolder.adapterPosition)
                    1 -> itemClickListener!!.onItemClick(v, this@ViewHolder.adapterPosition)
                    else -> throw IllegalStateException()
                }
            }
        }
    }
}
