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
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Programme
import com.qualelia.footballsession.view.MainActivity
import d.l.d.e

open class DrillListFragment() : BaseListFragment<Drill>() {

  lateinit var drills: List<Drill>

  override fun onPause() {
    super.onPause()

    val abar = (h() as MainActivity)
    abar.searchHelper.host.searchView.visibility = View.GONE												    // hide search view in fragment
  }

  override fun onResume() {
    super.onResume()

    val abar = (h() as MainActivity)
    abar.setTitle("${adapter?.items?.size} Practices Found")
    val hsl = HeaderScrollListener()
    abar.searchHelper.registerSearchView(hsl)
  }

  override fun onDestroyViewHook() {
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {
    fun showAgeFilterDialog(outer: DrillListFragment) {
      val arrayAdapter = ArrayAdapter<String>(outer.F(), android.R.layout.simple_list_item_1)
      val AGE_3_4 = "Age 3-4"
      val AGE_5_6 = "Age 5-6"
      arrayAdapter.add(AGE_3_4)
      arrayAdapter.add(AGE_5_6)

      val actDrillsAge = AlertDialog.Builder(outer.E())
      actDrillsAge.setTitle(outer.getString(R.string.practice_filter_title))
      actDrillsAge.setAdapter(arrayAdapter, AgeFilterClickListener(outer, arrayAdapter, AGE_3_4, AGE_5_6))
      val dialog = actDrillsAge.create()
      outer.H?.setBackgroundColor(outer.p().getColor(R.color.colorPrimaryLight, null))
      dialog.show()
    }
  }

  private class DrillClickListener(
    private val activity: e,
    private val adapter: DrillAdapter) : FilterableListAdapter.ItemClickListener{

    override fun onItemClick(view: View, position: Int) {
      FragmentNavigator.showFragment(activity, DrillDetailFragment().apply {
        RecordManager.setCurrentPractice(adapter.items[position])
        })
    }
  }

  override fun onViewCreated(v: View, b: Bundle?) {
    super.onViewCreated(v, b)

    drills = DataLoader.filterDrills(RecordManager.getFilter().apply {
        // filter default to Squirt
        programme = DataLoader.getProgrammes().values
                .filter({it.code == Programme.SQUIRT_SOCCER})
                .takeIf{it.size == 1}
                ?.get(0)
    })
    configBlankView(getString(R.string.no_practices))
    recycler.getRecycledViewPool().setMaxRecycledViews(0, 0)

    h()?.let {
        val adp = DrillAdapter(k(), drills)
        adp.itemClickListener = DrillClickListener(it, adp)
        setItemAdapter(it, adp, false)
        fab.setImageResource(R.drawable.ic_filter)
        fab.setOnClickListener {
            showAgeFilterDialog(this)
        }
    }
    
    updateBlankView()
  }
}
