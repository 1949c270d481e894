/*
 * Adds pull-to-refresh to BaseListFragment. After the base view setup, it enables refresh,
 * registers itself as the SwipeRefreshLayout listener and sets the spinner colours. Each resume
 * hides the spinner. onRefresh does nothing, so subclasses override it to reload.
 */
package app.form.template

import android.os.Bundle
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.footballsessions.squirtsoccer.android.R

open class RefreshFragment<T> : BaseListFragment<T>(), SwipeRefreshLayout.OnRefreshListener {

    override fun onResume() {
        super.onResume()
        // view!! throws if the fragment has no view when it resumes.
        view!!.findViewById<SwipeRefreshLayout>(R.id.l_refresh).isRefreshing = false
    }

    override fun onRefresh() {}

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        refresh.isEnabled = true
        v.findViewById<SwipeRefreshLayout>(R.id.l_refresh).setOnRefreshListener(this)
        v.findViewById<SwipeRefreshLayout>(R.id.l_refresh).setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark)
    }
}
