/*
 * Lists the active upsells from DataLoader in sorted order and opens each one's store page when it
 * is tapped. The same list instance goes to UpsellAdapter and to UpsellClickListener, so a clicked
 * position indexes the item shown in that row. Entries whose color cannot be parsed are filtered
 * out here, before the adapter tries to parse them.
 */
package app.upsell

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.data.DataLoader
import app.form.template.BaseListFragment
import app.form.template.FilterableListAdapter
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.model.Upsell

class UpsellFragment : BaseListFragment<Upsell>() {

    override fun onResume() {
        super.onResume()
        // onResume runs after onViewCreated, so this title replaces pick_a_programme each time the
        // fragment resumes.
        activity?.setTitle(getString(R.string.discover))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        activity?.let {
            it.setTitle(getString(R.string.pick_a_programme))
            fab.visibility = View.GONE
            // Keeps entries that are active, whose color Color.parseColor accepts and whose
            // application title differs from the one compared here; sorting uses Upsell's natural
            // order.
            val upsells = DataLoader.upsells
                    .filter { it.value.active && try { Color.parseColor(it.value.color); true } catch(e: IllegalArgumentException) { false } && it.value.application_?.title != "Squirt Soccer" }
                    .values
                    .sorted()
                    .toMutableList()
            val adapter = UpsellAdapter(context, upsells)
            adapter.itemClickListener = UpsellClickListener(upsells, this, DataLoader)
            setItemAdapter(it, adapter, false, true)
        }
    }

    override fun onDestroyViewHook() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class UpsellClickListener(
        private val upsells: List<Upsell>,
        private val fragment: UpsellFragment,
        dataLoader: DataLoader) : FilterableListAdapter.ItemClickListener {
        /**
         * The position comes from the adapter, so it must lie within upsells.
         */
        override fun onItemClick(view: View, position: Int) {
            val upsell = upsells[position]
            try {
                // Both the market URI and the https fallback use the upsell's android_id as the
                // app id.
                fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${upsell.android_id}")))
            }
            catch (anfe: ActivityNotFoundException) {
                // No store app installed, fall back to the web page
                fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${upsell.android_id}")))
            }
        }
    }
}
