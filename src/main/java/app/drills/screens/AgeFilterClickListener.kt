/*
 * Applies the age picked in the filter dialog to the shared drill filter and reloads the
 * fragment's list. The chosen label is matched against the two age labels, each tied to an age
 * group pk of 9 or 10. The adapter's items are then rebuilt from that filter and the title shows
 * the new count.
 */
package app.drills.screens

import android.content.DialogInterface
import android.widget.ArrayAdapter
import app.data.DataLoader
import app.data.RecordManager
import com.qualelia.footballsession.view.MainActivity

class AgeFilterClickListener(
    private val fragment: DrillListFragment,
    private val arrayAdapter: ArrayAdapter<String>,
    private val AGE_3_4: String,
    private val AGE_5_6: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val choice: String? = arrayAdapter.getItem(which)
        // The filter object is shared through RecordManager, so the age level set here stays for
        // later filterDrills calls, including squirtDrills.
        val recordFilter = RecordManager.filter
        // The age level is set only when exactly one entry has the matching group pk. No match,
        // several matches or an unknown label all give null.
        recordFilter.ageLevel = DataLoader.ageLevels.values
            .filter({
                when(choice){
                    AGE_3_4 -> it.ageGroup_?.pk == 9
                    AGE_5_6 -> it.ageGroup_?.pk == 10
                    else -> false
                }
            })
            .takeIf{it.size == 1}?.get(0)

        // The list is rebuilt from DataLoader with the updated filter, not narrowed from the
        // current items.
        fragment.adapter?.items = DataLoader.filterDrills(RecordManager.filter)
        fragment.adapter?.notifyDataSetChanged()

        (fragment.activity as MainActivity).setTitle("${fragment.adapter?.items?.size} Practices Found")
    }
}
