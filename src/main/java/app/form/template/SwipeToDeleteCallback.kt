/*
 * Lets RecyclerView rows be swiped away behind a confirmation. While a row is swiped, it paints a
 * red background and a delete icon in the area the row uncovers. Once the swipe completes, a
 * non-cancelable dialog asks for confirmation. onMove returning false turns off reordering. Swipe
 * directions come from the constructor and default to 0, which allows no swipe, so callers pass
 * swipeDirs. Each dialog button gets a DialogButtonListener built from a flag, the swiped position
 * and this callback.
 */
package app.form.template

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.footballsessions.squirtsoccer.android.R
import kotlin.math.roundToInt

class SwipeToDeleteCallback(var context: Context, var title: String = "", var message: String = "",
                            val listener: DeleteListener, dragDirs: Int = 0, swipeDirs: Int = 0) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
    interface DeleteListener {
        fun onPositive(dialog: DialogInterface, which: Int)
        fun onNegative(dialog: DialogInterface, which: Int)
    }

    /**
     * Reused on every frame, and its colour is set again before each fill.
     */
    val paint: Paint = Paint()

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                   actionState: Int, isCurrentlyActive: Boolean) {
        // while swiping: paint the delete background and icon
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            val itemView: View = viewHolder.itemView

            val drawable = context.resources.getDrawable(R.drawable.ic_delete, null)
            val intrinsicWidth: Int = drawable.intrinsicWidth
            val intrinsicHeight: Int = drawable.intrinsicHeight
            // A BitmapDrawable supplies its bitmap directly. Any other drawable is rendered into a
            // new ARGB_8888 bitmap at its intrinsic size.
            val bitmap: Bitmap = (if (drawable is BitmapDrawable) {
                if (intrinsicWidth != drawable.intrinsicWidth || intrinsicHeight != drawable.intrinsicHeight) {
                    Bitmap.createScaledBitmap(drawable.getBitmap(), intrinsicWidth, intrinsicHeight, true)
                } else {
                    drawable.getBitmap()
                }
            } else {
                // The drawable's bounds are saved and restored around the draw, so it ends with
                // the bounds it had. createBitmap needs positive sizes, so an icon with no
                // intrinsic size (-1) would throw.
                val bounds: Rect = drawable.getBounds()
                val left = bounds.left
                val top = bounds.top
                val right = bounds.right
                val bottom = bounds.bottom
                val bitmap: Bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
                drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                drawable.draw(Canvas(bitmap))
                drawable.setBounds(left, top, right, bottom)
                bitmap
            })!!

            val backgroundColor: Int = context.getColor(R.color.red)
            with(paint) {
                color = backgroundColor
            }
            // dX is negative for a leftward swipe, so the rectangle spans from right + dX to the
            // right edge, the strip the row uncovers. For example, with right 1080 and dX -300, it
            // fills x 780 to 1080.
            c.drawRect(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat(), paint)
            // The icon centre sits 32dp in from the right edge and halfway down the row. At
            // density 2 with right 1080, left is 1080 - 64 = 1016, and a row from 0 to 200 gives
            // top 100.
            val left: Float = itemView.right.toFloat() - (32f * Resources.getSystem().displayMetrics.density).roundToInt()
            val top: Float = itemView.top + (itemView.bottom.toFloat() - itemView.top) / 2
            val right: Float = left + bitmap.width
            val bottom: Float = top + bitmap.height
            // The destination runs from (left - width, top - height) to (left + width, top +
            // height), so the icon is drawn at twice its size, centred on (left, top). A 48 px
            // icon with the numbers above fills 968,52 to 1064,148.
            c.drawBitmap(bitmap, null, RectF(left - bitmap.width, top - bitmap.height, right, bottom), paint)
        }
        // The base call moves the row by dX, uncovering what was painted beneath it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Ask for confirmation to delete the swiped item
                    val position = viewHolder.adapterPosition
                        // 16dp in pixels, used as the padding of the dialog's title and message:
                        // about 42 px at density 2.625.
                        val margin = Math.round(context.resources.displayMetrics.density * 16)
                        val alertTitle = TextView(context).apply {
                            text = title
                            textSize = 20f
                            setTypeface(typeface, Typeface.BOLD_ITALIC)
                            setPadding(margin, margin, margin, margin)
                        }
                        val alertMessage = TextView(context).apply {
                            text = message
                            textSize = 16f
                            setPadding(margin, margin, margin, margin)
                        }
                        val layout = LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(alertTitle)
                            addView(alertMessage)
                        }
                        // setCancelable(false) leaves only the two buttons to close the dialog.
                        // Each DialogButtonListener gets its flag (0 for delete, 1 for cancel),
                        // this callback, and the position read at swipe time, which is NO_POSITION
                        // (-1) if the row had already left the adapter.
                        AlertDialog.Builder(context).setView(layout).setCancelable(false)
                            .setPositiveButton(R.string.delete, DialogButtonListener(0, position, this))
                            .setNegativeButton(R.string.cancel, DialogButtonListener(1, position, this)).show()
    }

}
