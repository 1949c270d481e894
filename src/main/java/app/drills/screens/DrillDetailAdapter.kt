/*
 * Binds DetailItem rows into expandable sections: position 0 is a fixed summary row with its
 * right-hand text shown, and every other position is a collapsible section with a header, an arrow
 * and an optional diagram. Per-position state sits in the shared ExpandableState, with measured
 * heights, animated heights, animating flags and expanded flags all keyed by adapter position and
 * seeded in init. Tapping a header picks a direction from the content's current height, runs a 300
 * ms height animation through HeightAnimationListener, then flips the expanded flag and arrow.
 * Each bind reapplies the stored animated height, so rebound rows keep their size.
 */
package app.drills.screens

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.adapter.ExpandableState
import app.data.adapter.HeightAnimationListener
import app.data.adapter.HtmlUtil
import app.data.adapter.ImageViewer
import app.data.adapter.MeasureHeightListener
import app.form.template.FilterableListAdapter
import com.footballsessions.squirtsoccer.android.R
import com.squareup.picasso.Picasso
import com.qualelia.footballsession.model.DetailItem
import kotlin.math.roundToInt

/**
 * init sizes the state from detailItems, while binding reads the base adapter's items, so both
 * must describe the same list.
 */
class DrillDetailAdapter(context: Context?, var detailItems: List<DetailItem>) : FilterableListAdapter<DetailItem>(context, detailItems) {

    /**
     * Public so the fragment can flag rows and rebind them after a configuration change.
     */
    var expansionState: ExpandableState = ExpandableState()

    init {
        val itemCount = detailItems.size
        expansionState.apply {
            // selectedPosition is the item count, one past the last index; with the fragment's six
            // items it is 6.
            selectedPosition = itemCount
            for (i in 0 until itemCount) {
                // -1 marks a height not yet recorded, and the click handler uses this to decide
                // when to record one.
                measuredHeights.put(i, -1)
                animatedHeights.put(i, -1)
                animatingItems.put(i, false)
                // Every section starts expanded, so the first arrow drawn points up.
                expandedItems.put(i, true)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.i_drill_detail, parent, false)
        return DrillDetailViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DrillDetailViewHolder) {
            val item = items[position]
            holder.titleView.text = item.title
            // Requires a non-null context; a null one throws here.
            holder.leftView.text = HtmlUtil.fromHtml(context!!, item.content)
            holder.rightView.text = item.rightContent

            when (position) {
                0 -> {
                    holder.rightView.visibility = View.VISIBLE
                    holder.headerLayout.visibility = View.GONE
                    holder.photoView.visibility = View.GONE
                    // The summary row never collapses, so it always wraps its content.
                    holder.contentLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                else -> {
                    holder.rightView.visibility = View.GONE
                    holder.headerLayout.visibility = View.VISIBLE
                    val iconArrow = holder.arrowView
                    val arrow = context!!.getDrawable(
                        if (expansionState.expandedItems[position]) {
                            R.drawable.ic_arrow_drop_up
                        } else {
                            R.drawable.ic_arrow_drop_down
                        }
                    )
                    arrow?.setTint(context!!.resources.getColor(R.color.colorHeaderText, null))
                    iconArrow.background = arrow

                    holder.headerLayout.setOnClickListener {
                        val state = expansionState
                        val contentLayout = holder.contentLayout
                        val measuredHeight = state.measuredHeights[position]

                        // Records a height when none exists yet or a configuration change flagged
                        // the row, but only while the content is not collapsed to 0. It stores the
                        // layout's current height as the expanded height and clears the flag.
                        if ((measuredHeight == -1 || state.animatingItems[position]) && contentLayout.height != 0) {
                            contentLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                            state.measuredHeights.put(position, contentLayout.height)
                            state.animatingItems.put(position, false)
                        }

                        // A layout height of 0 means collapsed, so the animation expands from 0 to
                        // the stored height (e.g. 0→420 px); otherwise it collapses from the
                        // stored height to 0.
                        val valueAnimator = if (contentLayout.layoutParams.height == 0)
                            ValueAnimator.ofInt(0, state.measuredHeights.get(position))
                        else ValueAnimator.ofInt(state.measuredHeights.get(position), 0)
                        valueAnimator.addUpdateListener(HeightAnimationListener(state, contentLayout, position))
                        valueAnimator.duration = 300L
                        valueAnimator.start()

                        // The flag is set from the height as it was when the tap started:
                        // collapsed means it is now expanding and is marked expanded, and the
                        // arrow below is redrawn from this flag.
                        state.expandedItems.put(position, contentLayout.layoutParams.height == 0)

                        val iconArrow = holder.arrowView
                        val arrow = context!!.getDrawable(
                            if (state.expandedItems[position]) {
                                R.drawable.ic_arrow_drop_up
                            } else {
                                R.drawable.ic_arrow_drop_down
                            }
                        )
                        arrow?.setTint(context!!.resources.getColor(R.color.colorHeaderText, null))
                        iconArrow.background = arrow
                    }

                    if (item.image) {
                        Picasso.get().load(item.diagramUrl).placeholder(R.mipmap.ic_launcher).into(holder.photoView)
                        holder.photoView.visibility = View.VISIBLE
                        // 300 dp converted with the system density, e.g. 600 px at density 2.0.
                        holder.photoView.layoutParams.height =
                            (Resources.getSystem().displayMetrics.density * 300).roundToInt()

                        holder.photoView.setOnClickListener {
                            ImageViewer.showImageDialog(context!!, item.diagramUrl)
                        }
                    } else {
                        holder.photoView.visibility = View.GONE
                        // Clears any listener left from an earlier image row, so a rebound holder
                        // opens no stale dialog.
                        holder.photoView.setOnClickListener(null)
                    }
                }
            }

            // Reapplies the height last written for this position. An entry that was never
            // animated still holds -1, the value of MATCH_PARENT.
            if (position != 0) {
                val state = expansionState
                val contentView: View = holder.contentLayout
                val count = state.animatedHeights.size()
                for (i in 0 until count) {
                    val index = state.animatedHeights.keyAt(i)
                    val value = state.animatedHeights.valueAt(i)
                    if (position == index) {
                        contentView.layoutParams.height = value

                        // For a row flagged by a configuration change and collapsed to 0, a
                        // MeasureHeightListener is attached to run on the next global layout with
                        // the state and position.
                        if (state.animatingItems[position] && contentView.layoutParams.height == 0) {
                            if (contentView is ImageView) {
                                contentView.adjustViewBounds = true
                            }
                            contentView.viewTreeObserver
                                .addOnGlobalLayoutListener(MeasureHeightListener(state, position, contentView))
                        }
                    }
                }
            }
        }
    }

    /**
     * A tap anywhere on the row forwards the view and adapterPosition to itemClickListener, if one
     * is set.
     */
    inner class DrillDetailViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        var headerLayout: LinearLayout = v.findViewById(R.id.rl_header)
        var contentLayout: LinearLayout = v.findViewById(R.id.ll_content)

        var titleView: TextView = v.findViewById(R.id.tv_title)
        var leftView: TextView = v.findViewById(R.id.tv_content_left)
        var rightView: TextView = v.findViewById(R.id.tv_content_right)
        var photoView: ImageView = v.findViewById(R.id.iv_photo)
        var arrowView: ImageView = v.findViewById(R.id.iv_arrow)

        init {
            v.setOnClickListener {
                itemClickListener?.onItemClick(it, adapterPosition)
            }
        }
    }
}
