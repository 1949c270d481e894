/*
 * Lists drills of the Squirt Soccer programme that pass the shared RecordManager filter, with a
 * floating button that opens an age filter dialog. The view registers for data and purchase events
 * in onViewCreated and removes itself in onDestroyView. Data arrival rebuilds the list, and a
 * purchase change only rebinds the rows. Tapping a row stores that drill as the current practice
 * and opens its detail screen.
 */
package app.drills.screens

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import app.data.DataLoader
import app.data.RecordManager
import app.data.adapter.FragmentNavigator
import app.form.template.BaseListFragment
import app.form.template.FilterableListAdapter
import app.form.template.HeaderScrollListener
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Programme
import com.qualelia.footballsession.view.MainActivity
import androidx.fragment.app.FragmentActivity
import app.auth.AuthManager
import com.android.billingclient.api.Purchase

open class DrillListFragment() : BaseListFragment<Drill>(), DataLoader.DataListener, AuthManager.PurchaseListener {

  /**
   * Set in onViewCreated; reading it earlier throws because it is lateinit.
   */
  lateinit var drills: List<Drill>

  override fun onPause() {
    super.onPause()

    val mainActivity = (requireActivity() as MainActivity)
    // Hidden on pause; onResume registers the search view again with a new scroll listener.
    mainActivity.searchHelper.searchView.visibility = View.GONE												    // hide search view in fragment
  }

  override fun onResume() {
    super.onResume()

    val mainActivity = (requireActivity() as MainActivity)
    mainActivity.setTitle("${adapter?.items?.size} Practices Found")
    val scrollListener = HeaderScrollListener(mainActivity)
    mainActivity.searchHelper.registerSearchView(scrollListener)
  }

  override fun onDestroyViewHook() {
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Matches the registrations at the end of onViewCreated, so events stop reaching a fragment
    // whose view is gone.
    DataLoader.listeners.remove(this)
    AuthManager.listeners.remove(this)
  }

  // the practice data arrived after the list was built: list it, and count it in the title while the list is shown
  override fun onDataLoaded() {
    drills = squirtDrills()
    adapter?.items = drills
    adapter?.notifyDataSetChanged()
    updateBlankView()
    if (isResumed) (requireActivity() as MainActivity).setTitle("${drills.size} Practices Found")
  }

  // the pro status changed: the rows decide their lock again
  override fun onPurchasesUpdated(purchases: List<Purchase>) {
    adapter?.notifyDataSetChanged()
  }

  companion object {
    fun showAgeFilterDialog(fragment: DrillListFragment) {
      val arrayAdapter = ArrayAdapter<String>(fragment.requireContext(), android.R.layout.simple_list_item_1)
      // The same string objects are shown in the dialog and passed to AgeFilterClickListener,
      // whose when compares the tapped item with them.
      val AGE_3_4 = "Age 3-4"
      val AGE_5_6 = "Age 5-6"
      arrayAdapter.add(AGE_3_4)
      arrayAdapter.add(AGE_5_6)

      val builder = AlertDialog.Builder(fragment.requireActivity())
      builder.setTitle(fragment.getString(R.string.practice_filter_title))
      builder.setAdapter(arrayAdapter, AgeFilterClickListener(fragment, arrayAdapter, AGE_3_4, AGE_5_6))
      val dialog = builder.create()
      // Tints the list background with the light primary colour when the dialog opens.
      fragment.view?.setBackgroundColor(fragment.resources.getColor(R.color.colorPrimaryLight, null))
      dialog.show()
    }
  }

  private class DrillClickListener(
    private val activity: FragmentActivity,
    private val adapter: DrillAdapter) : FilterableListAdapter.ItemClickListener{

    override fun onItemClick(view: View, position: Int) {
      FragmentNavigator.showFragment(activity, DrillDetailFragment().apply {
        // The apply block runs before showFragment, so the current practice is set before the
        // detail fragment is shown.
        RecordManager.setCurrentPractice(this@DrillClickListener.adapter.items[position])
        })
    }
  }

  // the drills the filter lets through, in the Squirt Soccer programme
  fun squirtDrills() = DataLoader.filterDrills(RecordManager.filter.apply {
        // filter default to Squirt
        programme = DataLoader.programmes.values
                .filter({it.code == Programme.SQUIRT_SOCCER})
                .takeIf{it.size == 1}
                ?.get(0)
    })

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // squirtDrills also writes the programme into the shared filter. It sets null unless exactly
    // one programme has the Squirt code, so the age filter's later filterDrills call keeps this
    // programme.
    drills = squirtDrills()
    configBlankView(getString(R.string.no_practices))
    // With no pooled views for view type 0, scrapped rows are dropped, and new holders are
    // inflated with fresh chips.
    vRecycler.recycledViewPool.setMaxRecycledViews(0, 0)

    // The adapter and filter button are set up only while the fragment is attached to an activity.
    activity?.let {
        val drillAdapter = DrillAdapter(context, drills)
        drillAdapter.itemClickListener = DrillClickListener(it, drillAdapter)
        setItemAdapter(it, drillAdapter, false)
        fab.setImageResource(R.drawable.ic_filter)
        fab.setOnClickListener {
            showAgeFilterDialog(this)
        }
    }
    
    updateBlankView()
    // The adapter exists by now, so onDataLoaded and onPurchasesUpdated have something to update.
    DataLoader.listeners.add(this)
    AuthManager.listeners.add(this)
  }
}
