/*
 * Extends the drill list adapter for bookmarked drills: after the base binding runs, each row gets
 * a lock state depending on whether the drill is authorized.
 */
package app.drills.screens

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Programme
import app.auth.AuthManager

class BookmarkedDrillAdapter(context: Context?, drills: List<Drill>) : DrillAdapter(context, drills) {

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        // Holders that are not a DrillViewHolder keep only the base binding and get no lock state.
        val holder = viewHolder as? DrillViewHolder ?: return
        val drill: Drill = items[position]!!
        // evaluated, but the result is not passed on
        drill.programmes_.any { it.code == Programme.SQUIRT_SOCCER }
        // itemClickListener must be assigned before any row binds, or the !! throws.
        AuthManager.applyLockState(context, holder.itemView, holder.lockImage, !AuthManager.drillAuthorized(drill),
                position, itemClickListener!!)
    }

}
