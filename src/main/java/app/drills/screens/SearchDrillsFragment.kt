/*
 * Lists the drills that match the current RecordManager.filter and narrows them by text typed into
 * the activity's shared search view. The list is built once in onViewCreated. onResume activates
 * the search helper for this fragment, and each query change runs the adapter's ItemFilter.
 * Hiding, showing and destroying the view switch between the search view and the title view, and
 * destroying also resets the query.
 */
package app.drills.screens

import android.os.Bundle
import android.view.View
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.view.MainActivity
import app.data.DataLoader
import app.data.RecordManager
import app.data.adapter.FragmentNavigator
import app.form.template.BaseListFragment
import app.form.template.FilterableListAdapter

class SearchDrillsFragment : BaseListFragment<Drill>(), androidx.appcompat.widget.SearchView.OnQueryTextListener {

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).searchHelper.activate(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fab.visibility = View.GONE
        tvBlankHeader.text = getString(R.string.no_practices)
        // If the filter yields null, no adapter is set and the blank header stays visible.
        results = DataLoader.filterDrills(RecordManager.filter)
        results?.let { drills ->
            tvBlankHeader.visibility = View.GONE
            val drillAdapter = DrillAdapter(activity, drills)
            drillAdapter.itemClickListener = object : FilterableListAdapter.ItemClickListener {
                override fun onItemClick(view: View, pos: Int) {
                    // The current practice is set before navigating. This fragment is passed to
                    // navigate alongside the detail fragment.
                    FragmentNavigator.navigate(activity!!, DrillDetailFragment().apply {
                        RecordManager.setCurrentPractice(drillAdapter.items[pos])
                    }, this@SearchDrillsFragment)
                }
            }
            setItemAdapter(requireActivity(), drillAdapter)
        }
    }

    /**
     * Shown: the search view replaces the title. Hidden: the title comes back.
     */
    override fun onHiddenChanged(hidden: Boolean) {

        if (!hidden) {
            val helper = (activity as MainActivity).searchHelper
            helper.searchView.visibility = View.VISIBLE
            helper.titleView.visibility = View.GONE
        } else {
            val helper = (activity as MainActivity).searchHelper
            helper.searchView.visibility = View.GONE
            helper.titleView.visibility = View.VISIBLE
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        val helper = (activity as MainActivity).searchHelper
        helper.searchView.setOnCloseListener(null)
        // Clears the text without submitting it, then collapses the view to its icon.
        helper.searchView.setQuery("", false)
        helper.searchView.isIconified = true
        helper.titleView.visibility = View.VISIBLE
    }



    var results: List<Drill>? = null

    override fun onQueryTextSubmit(s: String): Boolean {
        // Returning false leaves submit handling to the SearchView's default.
        return false
    }

    override fun onQueryTextChange(s: String): Boolean {
        // Does nothing until an adapter exists, which happens only when results were non-null.
        adapter?.let {
            it.ItemFilter().filter(s)
        }
        return true
    }
}
