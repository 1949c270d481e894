/*
 * Merges the practice ids returned by the server into RecordManager.practiceIds, saves them and
 * shows the matching drills in the bookmarked list. Stored entries whose drill pk appears in the
 * response are replaced by the response entries. Ids with no drill in DataLoader.drills are then
 * dropped. The refresh indicator is stopped whatever the response.
 */
package app.drills.screens

import android.util.Log
import app.data.ApiClient
import app.data.DataLoader
import app.data.RecordManager
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.PracticeId

/**
 * The fragment is nullable; when it is null, the callback makes no list or record changes.
 */
class PracticeHost(val fragment: BookmarkedDrillsFragment?)

class PracticeListCallback(private val owner: PracticeHost) : ApiClient.ResultHandler<Array<PracticeId>>() {
    override fun resultItem(success: Boolean, message: String?, response: Array<PracticeId>?) {
        response?.let {
            owner.fragment?.adapter?.let { adapter ->
                val pkList = ArrayList<Int>(it.size)
                it.forEach { drill -> pkList.add(drill.drill_pk) }
                // Old entries are removed before the response is added. For example, stored pks
                // [3,5] and returned [5,7] give [3,5,7], with 5 taken from the response.
                val oldDrills = ArrayList<PracticeId>()
                RecordManager.practiceIds.forEach { oldDrill ->
                    if(pkList.contains(oldDrill.drill_pk)) {
                        oldDrills.add(oldDrill)
                    }
                }
                RecordManager.practiceIds.removeAll(oldDrills)
                RecordManager.practiceIds.addAll(it)
                val newDrills = ArrayList<Drill>()
                // Collected during the loop and removed afterwards, so practiceIds is not changed
                // while it is being iterated.
                val errDrill = ArrayList<PracticeId>() // practice ids with no matching drill
                RecordManager.practiceIds.forEach { pract -> DataLoader.drills[pract.drill_pk]?.let{
                  newDrills.add(it)
                }?: run{errDrill.add(PracticeId(pract.drill_pk))} }
                RecordManager.practiceIds.removeAll(errDrill)
                RecordManager.saveRecords()
                newDrills.sort()
                newDrills.sort()
                adapter.items = newDrills
            }
            owner.fragment?.adapter?.notifyDataSetChanged()
            owner.fragment?.updateBlankView()
            Log.d("Practice.size", owner.fragment?.adapter?.itemCount.toString())
        }
        // Runs even when the response is null, so the spinner also stops when the request fails.
        owner.fragment?.refresh?.isRefreshing = false
    }
}
