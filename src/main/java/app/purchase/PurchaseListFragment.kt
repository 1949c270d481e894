/*
 * Lists the subscription products named in AuthManager.skuIds on top of RefreshFragment. Both
 * pull-to-refresh and every onResume call loadSkuDetails. It resets the host's billingManager and
 * queries SUBS details, then applies the response to the adapter, empty view and spinner. Tapping
 * a row stores that SkuDetails in AuthManager.selectedSku and opens PurchaseDetail, which reads it
 * back.
 */
package app.purchase

import android.os.Bundle
import android.view.View
import app.auth.AuthManager
import app.data.adapter.FragmentNavigator
import app.form.template.FilterableListAdapter
import app.form.template.RefreshFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.qualelia.footballsession.view.MainActivity
import com.footballsessions.squirtsoccer.android.R
import androidx.fragment.app.FragmentActivity

class PurchaseListFragment: RefreshFragment<SkuDetails>() {

    override fun onRefresh() {
        loadSkuDetails()
    }

    override fun onResume() {
        super.onResume()
        loadSkuDetails()
    }

    fun loadSkuDetails() {
        (activity as MainActivity?)?.let {
            it.billingManager.reset()
            it.billingManager.querySkuDetails(
                BillingClient.SkuType.SUBS,
                AuthManager.skuIds.toList(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?) {
                        // responseCode is ignored. A null list becomes empty, which brings up the
                        // blank view with the texts set in onViewCreated.
                        adapter?.items = skuDetailsList ?: emptyList()
                        vRecycler.adapter = adapter
                        updateBlankView()
                        refresh.isRefreshing = false
                    }
                })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setBlankText(
            getString(R.string.no_purchasable_items),
            getString(R.string.purchase_empty_state_body)
        )
        activity?.let {
            it.setTitle(getString(R.string.subscription))
            val adapter =
                PurchaseAdapter(it)
            adapter.itemClickListener =
                PurchaseItemClickListener(
                    adapter,
                    it
                )

            setItemAdapter(it, adapter)
        }

        // The inherited floating button is hidden because this list has no add action.
        fab.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    class PurchaseItemClickListener(
        private val adapter: PurchaseAdapter,
        private val activity: FragmentActivity
    ): FilterableListAdapter.ItemClickListener {

        override fun onItemClick(view: View, position: Int) {
            // position indexes adapter.items, the list from the latest SKU response.
            AuthManager.selectedSku = adapter.items[position]
            FragmentNavigator.navigate(activity, PurchaseDetail())
        }
    }
}
