/*
 * Shows a list in a RecyclerView and narrows it by a text prefix. updateItems replaces the shown
 * list and refills a private full copy. ItemFilter searches that copy and hands its matches to
 * publishResults, which swaps them in as the shown list. A tap on a row is passed to
 * itemClickListener with the row's adapter position.
 */
package app.form.template

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.footballsessions.squirtsoccer.android.R

open class FilterableListAdapter<T>(protected val context: Context?, mainList: List<T> = ArrayList()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var itemClickListener: ItemClickListener? = null
    /**
     * The list that getItemCount and getItem read. Filtering replaces it, while allItems keeps the
     * full set.
     */
    var items: List<T> = mainList
    // The items last set; the filter searches in these
    private val allItems = mutableListOf<T>()

    init {
        // Fills allItems from the constructor list, so filtering works before any later update.
        updateItems(mainList)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun getItem(position: Int): T {
        return items[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.i_test, parent, false)
        return ItemViewHolder(view)
    }

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Resets the filter. The shown list becomes newItems, and allItems is refilled with the same
     * elements in the same order.
     */
    fun updateItems(newItems: List<T>) {
        items = newItems
        allItems.clear()
        newItems.forEach { item -> allItems.add(item) }
        notifyDataSetChanged()
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            val title: TextView = view.findViewById(R.id.title)
            val description: TextView = view.findViewById(R.id.description)
            val date: TextView = view.findViewById(R.id.date)
            val layout: RelativeLayout = view.findViewById(R.id.layout)
            itemView.setOnClickListener {
                // adapterPosition is read at click time, so it follows the row even after items
                // move.
                itemClickListener!!.onItemClick(it, adapterPosition)
            }
        }
    }

    inner class ItemFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // For example, a constraint of "  Ab " becomes "ab", which matches "Abc" but not
            // "cab". An empty constraint matches every item.
            val filterPattern = constraint.toString().toLowerCase().trim()
            val filteredList = mutableListOf<T>()
            allItems.forEach { item ->
                if (item.toString().toLowerCase().startsWith(filterPattern)) {
                    filteredList.add(item)
                }
            }
            val results = FilterResults()
            results.values = filteredList
            results.count = filteredList.size
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null) {
                // The cast holds because performFiltering always stores a mutable list in values.
                items = results.values as MutableList<T>
                notifyDataSetChanged()
            }
        }
    }

}
