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

  lateinit var drills: List<Drill>

  override fun onPause() {
    super.onPause()

    val abar = (requireActivity() as MainActivity)
    abar.searchHelper.searchView.visibility = View.GONE												    // hide search view in fragment
  }

  override fun onResume() {
    super.onResume()

    val abar = (requireActivity() as MainActivity)
    abar.setTitle("${adapter?.items?.size} Practices Found")
    val hsl = HeaderScrollListener(abar)
    abar.searchHelper.registerSearchView(hsl)
  }

  override fun onDestroyViewHook() {
  }

  override fun onDestroyView() {
    super.onDestroyView()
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
    fun showAgeFilterDialog(outer: DrillListFragment) {
      val arrayAdapter = ArrayAdapter<String>(outer.requireContext(), android.R.layout.simple_list_item_1)
      val AGE_3_4 = "Age 3-4"
      val AGE_5_6 = "Age 5-6"
      arrayAdapter.add(AGE_3_4)
      arrayAdapter.add(AGE_5_6)

      val actDrillsAge = AlertDialog.Builder(outer.requireActivity())
      actDrillsAge.setTitle(outer.getString(R.string.practice_filter_title))
      actDrillsAge.setAdapter(arrayAdapter, AgeFilterClickListener(outer, arrayAdapter, AGE_3_4, AGE_5_6))
      val dialog = actDrillsAge.create()
      outer.view?.setBackgroundColor(outer.resources.getColor(R.color.colorPrimaryLight, null))
      dialog.show()
    }
  }

  private class DrillClickListener(
    private val activity: FragmentActivity,
    private val adapter: DrillAdapter) : FilterableListAdapter.ItemClickListener{

    override fun onItemClick(view: View, position: Int) {
      FragmentNavigator.showFragment(activity, DrillDetailFragment().apply {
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

  override fun onViewCreated(v: View, b: Bundle?) {
    super.onViewCreated(v, b)

    drills = squirtDrills()
    configBlankView(getString(R.string.no_practices))
    vRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0)

    activity?.let {
        val adp = DrillAdapter(context, drills)
        adp.itemClickListener = DrillClickListener(it, adp)
        setItemAdapter(it, adp, false)
        fab.setImageResource(R.drawable.ic_filter)
        fab.setOnClickListener {
            showAgeFilterDialog(this)
        }
    }
    
    updateBlankView()
    DataLoader.listeners.add(this)
    AuthManager.listeners.add(this)
  }
}
