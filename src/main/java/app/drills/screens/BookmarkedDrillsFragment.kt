/*
 * Shows the bookmarked drills held as practice ids in RecordManager and syncs them with the server
 * on every resume and pull-to-refresh. loadBookmarks fetches the server's ids, drops local ids the
 * server no longer has unless they are flagged new, works out which server ids to download and
 * which local ids to upload, and sends both as JSON through setPracticeIds with a
 * PracticeListCallback. onViewCreated builds the list from local ids that resolve to loaded
 * drills. Its FAB opens an age group picker that rewrites RecordManager.filter and navigates to
 * the matching drill list.
 */
package app.drills.screens

import android.os.Bundle
import android.util.Log
import android.view.View
import com.footballsessions.squirtsoccer.android.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.model.AgeGroup
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.PracticeId
import com.qualelia.footballsession.model.Programme
import com.qualelia.footballsession.view.MainActivity
import app.data.ApiClient
import app.data.DataLoader
import app.data.RecordManager
import app.data.adapter.FragmentNavigator
import app.form.template.AdapterItemInfo
import app.form.template.FilterableListAdapter
import app.form.template.OptionCallbacks
import app.form.template.OptionsFragment
import app.form.template.RefreshFragment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.HashSet
import java.util.TreeSet

class BookmarkedDrillsFragment : RefreshFragment<Drill>() {


    override fun onResume() {
        super.onResume()
        activity?.title = getString(R.string.bookmarked_drills)
        loadBookmarks()
        updateBlankView()
    }

    /**
     * Two-way sync. The server list decides which local ids are removed, which server ids are
     * downloaded and which local ids are uploaded.
     */
    fun loadBookmarks() {
        ApiClient.getPracticeIds(object : ApiClient.ResultHandler<Array<PracticeId>>() {
            override fun resultItem(isOK: Boolean, msg: String?, item: Array<PracticeId>?) {
                // An OK result with a null item does nothing at all, and the refresh spinner is
                // stopped only on failure.
                if(isOK && item != null) {
                    val serverProvided = item.toList()
                    val localIds = RecordManager.practiceIds
                    // Example: local ids for drills 5 and 6, server has only 5, so the id for 6 is
                    // removed unless it is flagged new.
                    val removedIds = localIds.filter {
                        !serverProvided.map { it.drill_pk }.contains(it.drill_pk) && !it.new
                    }
                    // Removal runs before the new flags are cleared, so bookmarks added locally
                    // survive this pass and are picked up for upload below.
                    RecordManager.practiceIds.removeAll(removedIds)
                    // clear the new flag on all remaining ids
                    RecordManager.practiceIds.forEach { it.new = false }

                    //Check if any Ids not in the localIds
                    var changeIds = serverProvided.toList()
                    // Server ids to send back as download_ids.
                    val dlSet = HashSet<PracticeId>()

                    // Snapshot of the local ids rebuilt from drill_pk and date through the
                    // two-argument constructor, used for the two download checks below.
                    val tempLocalIds = localIds.map { PracticeId(it.drill_pk, it.date) }
                    // A server id absent from the local snapshot is queued for download.
                    changeIds.forEach { changeId ->
                        if (changeId !in tempLocalIds)
                            dlSet.add(changeId)
                    }

                    // A server id is also queued when a stored id for the same drill has an older
                    // date. Example: stored drill 5 dated earlier than the server's drill 5, so
                    // the server's id is queued.
                    changeIds.forEach { changeIdFromServer ->
                        tempLocalIds.forEach { storedId ->
                            if (
                                storedId.drill_pk == changeIdFromServer.drill_pk
                                && storedId.date < changeIdFromServer.date
                            ) dlSet.add(changeIdFromServer)
                        }
                    }

                    //Collect the ids to upload

                    changeIds = serverProvided.toList()
                    // TreeSet orders and de-duplicates by PracticeId's comparison, so PracticeId
                    // must be comparable or adding throws.
                    val sortedUlSet = TreeSet<PracticeId>()
                    changeIds.forEach {
                        // Local ids for the same drill whose date is equal to or later than the
                        // server's date are uploaded.
                        val localId = RecordManager.practiceIds
                        // local's time >= server's time
                                .filter { localId -> localId.drill_pk == it.drill_pk && localId.date >= it.date }

                        sortedUlSet.addAll(localId)
                    }
                    // Local ids for drills the server does not list at all are uploaded too.
                    sortedUlSet.addAll(RecordManager.practiceIds.filter { !changeIds.map { it.drill_pk }.contains(it.drill_pk) })

                    // Pending entries in practiceList join the upload, and the list is emptied
                    // once they are copied.
                    sortedUlSet.addAll(RecordManager.practiceList)
                    RecordManager.practiceList.clear()


                    val callback = PracticeListCallback(PracticeHost(this@BookmarkedDrillsFragment))
                    
                    val gb = GsonBuilder()
                    // This date pattern applies only to download_ids. uploaded_objects is written
                    // with a default Gson.
                    gb.setDateFormat("MMM d, yyyy hh:mm:ss aaa")
                    val gs = gb.create()
                    val map = hashMapOf("download_ids" to gs.toJson(dlSet),
                            "uploaded_objects" to
                                    Gson().toJson(sortedUlSet.toMutableList()))
                    ApiClient.setPracticeIds(map, callback)

                }else if (!isOK) {
                    refresh.isRefreshing = false
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configBlankView(getString(R.string.no_favourite_drills))
        // A maximum of zero means holders of view type 0 are never kept in the recycled pool.
        vRecycler.recycledViewPool.setMaxRecycledViews(0,0);
        // The list and the FAB are set up only while the fragment is attached to an activity.
        activity?.let { fragmentActivity ->
            val drills = RecordManager.practiceIds
                    .filter{
                        // Bookmarks whose drill is not loaded in DataLoader.drills are skipped,
                        // which keeps the !! below from failing.
                        DataLoader.drills[it.drill_pk] != null
                    }
                    .map {
                        DataLoader.drills[it.drill_pk]!!
                    }

            val drillAdapter = BookmarkedDrillAdapter(context, drills.sorted())
            drillAdapter.itemClickListener = object : FilterableListAdapter.ItemClickListener {
                override fun onItemClick(view: View, pos: Int) {
                    // Positions outside the current items are ignored.
                    if(pos< drillAdapter.items.size && pos >= 0) {
                        FragmentNavigator.navigate(fragmentActivity, DrillDetailFragment().apply {
                            // The current practice is set inside apply, before navigate shows the
                            // detail fragment.
                            RecordManager.setCurrentPractice(drillAdapter.items[pos])
                        })
                    }
                }
            }
            setItemAdapter(fragmentActivity, drillAdapter, false)
            // The FAB is reused as a search button that opens the age group picker.
            fab.setImageResource(R.drawable.ic_search)
            fab.setOnClickListener {
                val options = OptionsFragment.newInstance<AgeGroup>().apply {
                    title = "Select age group."
                    hangingMessage = ""
                    // Only the two age groups with pk 9 or 10 are offered.
                    items = DataLoader.ageGroups.values.filter { it.pk == 9 || it.pk == 10 }
                    listener = object : OptionCallbacks {
                        override fun onSelected(adapterItemInfo: AdapterItemInfo) {
                            adapterItemInfo.value?.let { value ->
                                if (value is AgeGroup) {
                                    RecordManager.filter.apply {
                                        // singleOrNull gives null when no programme or more than
                                        // one programme matches, leaving the filter's programme
                                        // null. The age level lookup below works the same way.
                                        programme = DataLoader.programmes.values.singleOrNull() { it.code == Programme.SQUIRT_SOCCER }
                                        val ageGroup: AgeGroup = value
                                        this@apply.ageLevel = DataLoader.ageLevels.values.singleOrNull { it.ageGroup_?.pk == ageGroup.pk }
                                    }
                                    FragmentNavigator.navigate(activity as MainActivity, DrillListFragment().apply {
                                        // The drill list receives drills filtered with the filter
                                        // as just updated.
                                        this.drills = DataLoader.filterDrills(RecordManager.filter)
                                    })
                                    // Analytics are logged only while the options fragment still
                                    // has an activity.
                                    this@apply.activity?.let {
                                        val bundle = RecordManager.filter.onCreateAnalyticsBundle()
                                        Log.d("ANALYTIC-byClick", "filter_practice")
                                        FirebaseAnalytics.getInstance(it).logEvent("filter_practice", bundle)
                                    }
                                }
                            }
                        }

                        override fun getLabel(adapterItemInfo: AdapterItemInfo): String? {
                            return null
                        }

                    }
                }
                activity?.let { FragmentNavigator.navigate(it, options) }
            }
        }
    }

    /**
     * Pull-to-refresh runs the same sync as onResume.
     */
    override fun onRefresh() {
        loadBookmarks()
        updateBlankView()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
