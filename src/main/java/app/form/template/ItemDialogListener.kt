package app.form.template

import android.content.DialogInterface

class ItemDialogListener(val fragment: BaseListFragment<*>) :
    SwipeToDeleteCallback.DeleteListener {

    override fun onPositive(di: DialogInterface, i: Int) {
        val ia = fragment.vRecycler.adapter
        if (ia is FilterableListAdapter<*>) {
            ia.notifyDataSetChanged()
        }
    }

    override fun onNegative(di: DialogInterface, i: Int) {
        val ia = fragment.vRecycler.adapter
        if (ia is FilterableListAdapter<*>) {
            val list = ia.items as MutableList<*>
            list.removeAt(i)
            ia.notifyDataSetChanged()
        }
        fragment.updateBlankView()
    }

}
