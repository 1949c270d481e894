/*
 * Answers the swipe-to-delete dialog for a BaseListFragment. A positive answer only redraws the
 * list. A negative answer removes entry i from the adapter's items, redraws the list and updates
 * the blank view.
 */
package app.form.template

import android.content.DialogInterface

class ItemDialogListener(val fragment: BaseListFragment<*>) :
    SwipeToDeleteCallback.DeleteListener {

    override fun onPositive(di: DialogInterface, i: Int) {
        val itemAdapter = fragment.vRecycler.adapter
        if (itemAdapter is FilterableListAdapter<*>) {
            itemAdapter.notifyDataSetChanged()
        }
    }

    override fun onNegative(di: DialogInterface, i: Int) {
        val itemAdapter = fragment.vRecycler.adapter
        if (itemAdapter is FilterableListAdapter<*>) {
            val list = itemAdapter.items as MutableList<*>
            list.removeAt(i)
            itemAdapter.notifyDataSetChanged()
        }
        // Runs even when the adapter is not a FilterableListAdapter.
        fragment.updateBlankView()
    }

}
