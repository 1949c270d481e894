package app.data.adapter

import android.view.View
import androidx.appcompat.widget.SearchView
import app.drills.screens.SearchDrillsFragment
import app.form.template.HeaderScrollListener
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.MainActivity

/**
 * Owns the toolbar's search view: a search screen shows it in place of the toolbar's title.
 */
class MainBinding(private val activity: MainActivity, val searchView: SearchView) {

    // the toolbar's title, hidden while searching
    val titleView: View = activity.findViewById(R.id.custom_title)

    fun activate(listener: SearchView.OnQueryTextListener) {
        searchView.setOnQueryTextListener(listener)
        searchView.visibility = View.VISIBLE
        // Not iconified, so the field is expanded and ready for typing.
        searchView.isIconified = false
        titleView.visibility = View.GONE
        // the query submitted from the listing narrows the results at once
        listener.onQueryTextChange(searchView.query.toString())
    }

    // the listing shows the search view: a submitted query opens the search screen;
    // leaving the search field over the listing hides the keyboard
    fun registerSearchView(listener: HeaderScrollListener) {
        searchView.visibility = View.VISIBLE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The query is not passed along; it stays in the shared search view for the search
                // screen.
                FragmentNavigator.showFragment(activity, SearchDrillsFragment())
                return true
            }

            // Typing over the listing does nothing; only a submit navigates.
            override fun onQueryTextChange(newText: String) = false
        })
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus) KeyboardUtils.hideKeyboard(listener.activity)
        }
    }
}
