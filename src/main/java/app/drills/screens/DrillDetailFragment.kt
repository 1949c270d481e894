/*
 * Shows the drill for the current practice. It looks the drill up in DataLoader.drills by the
 * practice's drill_pk, sets the activity title, and builds six DetailItem sections for a
 * DrillDetailAdapter in a fixed order. The first is the summary row, which the adapter treats
 * specially. On a configuration change it flags rows in the adapter's expansion state and rebinds
 * them all, so their heights are taken again. The adapter exists only if a drill was found, which
 * is why the initialization check is needed.
 */
package app.drills.screens

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import app.data.ApiClient
import app.data.DataLoader
import app.data.RecordManager
import app.form.template.BaseListFragment
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.model.DetailItem
import com.qualelia.footballsession.model.Drill

open class DrillDetailFragment : BaseListFragment<DetailItem>() {

    var drill: Drill? = null
    lateinit var detailAdapter: DrillDetailAdapter

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps no recycled holders of view type 0 in the pool, so detached rows are dropped
        // instead of being reused.
        vRecycler.recycledViewPool.setMaxRecycledViews(0, 0)
        activity?.let { act ->
            drill = DataLoader.drills[RecordManager.currentPractice.drill_pk ]
            drill?.let { drill ->
                act.title = drill.title
                val favIcon = act.resources.getDrawable(R.drawable.ic_bookmark, null)
                val unFavIcon = act.resources.getDrawable(R.drawable.ic_bookmark_border, null)
                context.let {
                    val data = arrayListOf<DetailItem>().apply {
                        add(DetailItem(
                            drill.title,
                            DataLoader.primaryThemes[drill.primary_theme]?.title,
                            DataLoader.secondaryThemes[drill.secondary_theme]?.title
                        ))
                        // The true flag makes the adapter load and show this URL as the tappable
                        // diagram.
                        add(DetailItem(
                            "OBJECTIVE",
                            DataLoader.purposes[drill.purpose]?.title,
                            "",
                            ApiClient.buildUrl(drill.diagram),
                            true
                        ))
                        add(DetailItem("PRACTICE ORGANISATION", drill.organization))
                        add(DetailItem(
                            "LEARNING OUTCOMES",
                            DataLoader.joinNames(drill.learning_outcomes, DataLoader.learningOutcomes, false)
                        ))
                        add(DetailItem(
                            "KEY FACTORS",
                            DataLoader.joinNames(drill.key_factors, DataLoader.keyFactors, true)
                        ))
                        add(DetailItem(
                            "FOCUS AREAS",
                            DataLoader.joinNames(drill.focus_areas, DataLoader.focusAreas, false)
                        ))
                    }
                    detailAdapter = DrillDetailAdapter(it, data)
                    setItemAdapter(act, detailAdapter, false, false)
                }
            }

        }
        fab.visibility = View.GONE

        updateBlankView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Returns early when no drill was found, because the adapter was never created.
        if (!::detailAdapter.isInitialized) return
        detailAdapter.expansionState.apply {
            // Force the items to be measured again after a configuration change
            val position = selectedPosition
            if (position >= 0) {
                // The range is inclusive, so with six items (selectedPosition 6) indices 0 through
                // 6 are flagged.
                for (i in 0..position) {
                    animatingItems.put(i, true)
                }
            }
        }
        // A full rebind lets the adapter's bind step see the flags on collapsed rows.
        detailAdapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroyViewHook() {

    }

}
