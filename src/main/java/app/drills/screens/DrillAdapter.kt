/*
 * Binds drills to list rows, each with a title, two theme lines, a lock state, a diagram image and
 * four-corner tag chips. Each view holder inflates one hidden chip per entry of
 * DataLoader.fourCorners when it is created. Binding only switches chip visibility, so rows never
 * add or remove views while scrolling. Row clicks and the lock handling both use
 * itemClickListener, which must be set before rows are created or bound, or the non-null
 * assertions throw.
 */
package app.drills.screens

import android.content.Context
import android.graphics.Color
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.forEach
import androidx.recyclerview.widget.RecyclerView
import app.auth.AuthManager
import app.data.ApiClient
import app.data.DataLoader
import app.form.template.FilterableListAdapter
import com.footballsessions.squirtsoccer.android.R
import com.google.android.flexbox.FlexboxLayout
import com.qualelia.footballsession.model.Drill
import com.squareup.picasso.Picasso

open class DrillAdapter(context: Context?, items: List<Drill>) : FilterableListAdapter<Drill>(context, items) {

  inner class DrillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var titleView : TextView
    var contentView: TextView
    var drillImage: ImageView
    var lockImage: ImageView
    /**
     * Maps a four-corner pk to its chip view.
     */
    var fourCornerTags : SparseArray<View>
    var fourCornerLayout: FlexboxLayout

    init {
      fourCornerTags = SparseArray()
      val itemLayout = itemView.findViewById<ConstraintLayout>(R.id.item_layout)
      titleView = itemView.findViewById(R.id.tv_title)
      contentView = itemView.findViewById(R.id.tv_content)
      drillImage = itemView.findViewById(R.id.iv_drill)
      lockImage = itemView.findViewById(R.id.iv_lock)
      val tvAdded = itemView.findViewById<TextView>(R.id.tv_added)
      fourCornerLayout = itemView.findViewById(R.id.l_fourcorner_layout)

      // Chips are taken from DataLoader.fourCorners as it is when the holder is built. fc.color
      // must be a colour string Color.parseColor accepts.
      DataLoader.fourCorners.forEach({ (pk, fc) ->
        val tv: TextView = LayoutInflater.from(context)?.inflate(
            R.layout.v_fc_tag, fourCornerLayout, false) as TextView
        tv.text = fc.title
        tv.setBackgroundColor(Color.parseColor(fc.color))
        // The text colour follows perceived brightness, weighting red, green and blue by 0.299,
        // 0.587 and 0.114. For yellow (255,255,0), 1 − 225.9/255 ≈ 0.11 < 0.5, so the text is
        // black. For navy (0,0,128), 1 − 14.6/255 ≈ 0.94, so the text is white.
        tv.setTextColor(
            with(Color.parseColor(fc.color!!)) {(1 - (0.299 * Color.red(this) + 0.587 * Color.green(this) + 0.114 * Color.blue(this)) / 255) < 0.5}
                .let{ if(it) Color.BLACK else Color.WHITE })
        tv.visibility = View.GONE
        fourCornerTags.put(pk, tv)
        fourCornerLayout.addView(fourCornerTags.get(pk))
      })

      itemView.setOnClickListener {
        // Passes the holder's current adapter position, so the listener reads the item at that
        // position in the adapter's list.
        itemClickListener!!.onItemClick(it, adapterPosition)
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DrillViewHolder(
    LayoutInflater
        .from(parent.context)
        .inflate(R.layout.i_drill, parent, false)
  )

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Holders of any other type are left as they are.
    if(holder is DrillViewHolder) {

      val drill = items[position]
      // A theme key missing from the map gives the text "null", because Kotlin's toString on null
      // returns it.
      val primaryStrength: String = DataLoader.primaryThemes[drill.primary_theme].toString()
      val secondaryStrength: String = DataLoader.secondaryThemes[drill.secondary_theme].toString()
      holder.titleView.text = drill.title
      holder.contentView.text = primaryStrength + "\n" + secondaryStrength
      // Lock state is worked out again on every bind, so notifyDataSetChanged after a purchase
      // change updates the lock icons.
      val locked = !AuthManager.drillAuthorized(drill)
      // Below, every chip's visibility is set again because recycled holders keep the previous
      // drill's chips. A chip shows only when its pk is in the drill's fourCorners, and all chips
      // hide when fourCorners is null.
      AuthManager.applyLockState(context, holder.itemView, holder.lockImage, locked, position, itemClickListener!!)

      (drill.fourCorners?.toMutableList())
          ?.let{ tags ->
            holder.fourCornerTags.forEach { tag, view ->
              view.visibility = if(tags.contains(tag)) View.VISIBLE else View.GONE
            }
          } ?: (holder.fourCornerTags.forEach{ _, view -> view.visibility = View.GONE })

      // Picasso fits and centre-crops the diagram to the ImageView, showing the launcher icon
      // until it loads.
      Picasso.get().load(ApiClient.buildUrl(drill.diagram)).fit().centerCrop().placeholder(R.mipmap.ic_launcher).into(holder.drillImage)
    }
  }
}
