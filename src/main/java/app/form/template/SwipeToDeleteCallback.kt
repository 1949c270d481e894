package app.form.template

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.footballsessions.squirtsoccer.android.R
import d.r.e.o.g_2
import kotlin.math.roundToInt

class SwipeToDeleteCallback(var context: Context, var title: String = "", var message: String = "",
                            val listener: DeleteListener, dragDirs: Int = 0, swipeDirs: Int = 0) : g_2(dragDirs, swipeDirs) {
    interface DeleteListener {
        fun onPositive(dialog: DialogInterface, which: Int)
        fun onNegative(dialog: DialogInterface, which: Int)
    }

    val paint: Paint = Paint()

    override fun a(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.d0, dX: Float, dY: Float,
                   actionState: Int, isCurrentlyActive: Boolean) {
        // 1 is the swipe state: paint the delete background and icon
        if (actionState == 1) {
            val itemView: View = viewHolder.a_5

            val drawable = context.resources.getDrawable(R.drawable.ic_delete, null)
            val intrinsicWidth: Int = drawable.intrinsicWidth
            val intrinsicHeight: Int = drawable.intrinsicHeight
            val bitmap: Bitmap = (if (drawable is BitmapDrawable) {
                if (intrinsicWidth != drawable.intrinsicWidth || intrinsicHeight != drawable.intrinsicHeight) {
                    Bitmap.createScaledBitmap(drawable.getBitmap(), intrinsicWidth, intrinsicHeight, true)
                } else {
                    drawable.getBitmap()
                }
            } else {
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
            c.drawRect(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat(), paint)
            val left: Float = itemView.right.toFloat() - (32f * Resources.getSystem().displayMetrics.density).roundToInt()
            val top: Float = itemView.top + (itemView.bottom.toFloat() - itemView.top) / 2
            val right: Float = left + bitmap.width
            val bottom: Float = top + bitmap.height
            c.drawBitmap(bitmap, null, RectF(left - bitmap.width, top - bitmap.height, right, bottom), paint)
        }
        super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

}
