package d.r.e

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.form.template.SwipeToDeleteCallback
import com.footballsessions.squirtsoccer.android.R
import d.b.k.f_2
import unnamed.DialogButtonListener

open class p(@JvmField val d: o,
             @JvmField val b: o.f_2,
             @JvmField val c: Int): Runnable {
    override fun run() {
        val recyclerView = d.r

        if (recyclerView != null && recyclerView.isAttachedToWindow) {
            if (!(b.k || b.e.c() == RecyclerView.NO_POSITION)) {
                val animationRunning = recyclerView.itemAnimator != null &&
                        recyclerView.itemAnimator!!.c()
                var inProgressUpdate = false

                for (pendingUpdate in d.p) {
                    if (!pendingUpdate.l) {
                        inProgressUpdate = true
                        break
                    }
                }

                if (!(animationRunning || inProgressUpdate)) {
                    // Nothing is animating any more: ask for confirmation to delete the swiped item
                    val position = b.e.c()
                    with(d.m as SwipeToDeleteCallback) {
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
                        f_2.a_2(context).apply {
                            val params = a
                            params.l = true
                            params.s = layout
                            params.r = 0
                            params.t = false
                            params.h = "OK"
                            params.i = null
                            params.l = false
                            a(R.string.delete, DialogButtonListener(0, position, this@with))
                            val cancelListener = DialogButtonListener(1, position, this@with)
                            params.j = params.a.getText(R.string.cancel)
                            params.k = cancelListener
                            b()
                        }
                    }
                } else d.r!!.post(this)
            }
        }
    }
}
