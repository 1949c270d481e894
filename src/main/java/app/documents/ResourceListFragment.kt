/*
 * Shows the resource list and opens a tapped resource in a PdfFragment. onViewCreated installs a
 * ResourceAdapter, adds this fragment to ResourceManager.listeners and starts a download of the
 * resource file. Results arrive through onResourcesLoaded, which replaces the adapter's items and
 * updates the empty view. onDestroyView removes the listener entry, so updates stop once the view
 * is gone.
 */
package app.documents

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.data.DataDownloader
import app.data.ResourceListener
import app.data.ResourceManager
import app.data.adapter.FragmentNavigator
import app.auth.AuthManager
import app.form.template.FilterableListAdapter
import app.form.template.RefreshFragment
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.model.Resource

@Suppress("UNCHECKED_CAST")
class ResourceListFragment : RefreshFragment<Resource>(), ResourceListener {
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        tvBlankHeader.text = getString(R.string.no_resources)
        tvBlankDescription.text = getString(R.string.no_resources_found)
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            fragmentActivity.setTitle(R.string.resources)
            val resourceAdapter = ResourceAdapter(fragmentActivity)
            resourceAdapter.itemClickListener = ResourceClickListener(resourceAdapter, fragmentActivity)
            fab.visibility = View.GONE
            setItemAdapter(fragmentActivity, resourceAdapter, false, true)
        }
        // Adding the listener before the download starts means this fragment is already listening
        // when ResourceManager reports results.
        ResourceManager.listeners.add(this)
        DataDownloader.downloadMedia("res_squirt_en_v001.json", ResourceManager, true)

    }

    override fun onRefresh() {
        DataDownloader.downloadMedia("res_squirt_en_v001.json", ResourceManager, true)
        // The spinner is cleared right away, not when onResourcesLoaded later runs.
        refresh.isRefreshing = false
    }

    override fun onResourcesLoaded(resources: List<Resource>) {
        // The ?. calls skip the update when no adapter was installed, which happens if
        // onViewCreated found no activity.
        adapter?.items = resources
        adapter?.notifyDataSetChanged()
        updateBlankView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This must pair with the add in onViewCreated. If this fragment stayed in the list, it
        // would keep receiving resource updates after its view is destroyed.
        ResourceManager.listeners.remove(this)
    }
    class ResourceAdapter(context:Context): FilterableListAdapter<Resource>(context) {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int):RecyclerView.ViewHolder {
            val resourceRow= View.inflate(context,R.layout.i_res, null)
            return ResourceViewHolder(resourceRow)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
            val resource=items[i]
            if (viewHolder is ResourceViewHolder) {
                viewHolder.titleView.text = resource.title
                viewHolder.descriptionView.text = resource.description
                resource.packages_.any { it.title == "Comprehensive" }
                // Passes true as the lock flag when AuthManager does not report the resource as
                // unlocked, together with the row position and the click listener, which must
                // already be set.
                AuthManager.applyLockState(context, viewHolder.itemView, viewHolder.lockView,!AuthManager.isUnlocked(resource),i,itemClickListener!!)
                val builder = StringBuilder()
                val packages = resource.packages
                if (packages != null) {
                    var n = 0
                    for (j in packages) {
                        val mpackage = ResourceManager.packages[j]
                        if (mpackage != null) {
                            builder.append(mpackage.title)
                        }
                        if (n != packages.size - 1) {
                            builder.append(',')
                        }
                        n++
                    }
                }

            }
        }
        inner class ResourceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.tv_title)
            val descriptionView: TextView = itemView.findViewById(R.id.tv_description)
            val lockView:ImageView =itemView.findViewById(R.id.iv_lock)
            init {
                itemView.setOnClickListener{
                    // Forwards the tap, with the holder's current adapter position, to the
                    // listener set in onViewCreated.
                    itemClickListener!!.onItemClick(it,adapterPosition)
                }
            }
        }
    }

    class ResourceClickListener(val adapter:ResourceAdapter, val activity: FragmentActivity):
        FilterableListAdapter.ItemClickListener {
        override fun onItemClick(view: View, i: Int) {
            val pdfFragment = PdfFragment()
            // The resource is set on the new fragment before navigation, so PdfFragment has it
            // when shown.
            pdfFragment.resource = adapter.items[i]
            FragmentNavigator.navigate(activity, pdfFragment)
        }
    }
}
