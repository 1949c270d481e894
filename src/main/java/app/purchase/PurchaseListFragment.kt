package app.purchase

import android.os.Bundle
import android.view.View
import app.billing.AuthManager
import app.data.adapter.FragmentNavigator
import app.form.template.FilterableListAdapter
import app.form.template.RefreshFragment
import app.form.template.setItemAdapter
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.qualelia.footballsession.view.MainActivity
import com.footballsessions.squirtsoccer.android.R
import d.l.d.e_2

class PurchaseListFragment: RefreshFragment<SkuDetails>() {

    override fun onRefresh() {
        loadSkuDetails()
    }

    override fun B() {
        super.B()
        loadSkuDetails()
    }

    fun loadSkuDetails() {
        (h() as MainActivity?)?.let {
            it.billingManager.reset()
            it.billingManager.querySkuDetails(
                BillingClient.SkuType.SUBS,
                AuthManager.skuIds.toList(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>) {
                        adapter?.items = skuDetailsList
                        recycler.adapter = adapter
                        updateBlankView()
                        refresh.isRefreshing = false
                    }
                })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setBlankText(
            b(R.string.no_purchasable_items),
            b(R.string.purchase_empty_state_body)
        )
        h()?.let {
            it.setTitle(b(R.string.subscription))
            val adapter =
                PurchaseAdapter(it)
            adapter.itemClickListener =
                PurchaseItemClickListener(
                    adapter,
                    it
                )

            setItemAdapter(this, it, adapter)
        }

        fab.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    class PurchaseItemClickListener(
        private val adapter: PurchaseAdapter,
        private val activity: e_2
    ): FilterableListAdapter.ItemClickListener {

        override fun onItemClick(view: View, position: Int) {
            AuthManager.selectedSku = adapter.items[position]
            FragmentNavigator.navigate(activity, PurchaseDetail())
        }
    }
}
