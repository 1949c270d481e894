/*
 * Lists the account's signed-in devices and lets the user log one out. onViewCreated sets the help
 * and empty-state texts and installs a DeviceAdapter, whose row clicks open a logout confirmation
 * dialog. onActivityCreated and pull-to-refresh both call loadDevices, which fetches the device
 * array through the account service and puts the sorted result into the adapter. A confirmed
 * logout calls the account service for that row's device and, on success, reloads the list.
 */
package app.documents

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.graphics.Typeface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.account.api.AccountApi
import app.account.api.DevicesCallback
import app.data.ApiClient
import app.data.UserManager
import app.form.template.FilterableListAdapter
import app.form.template.RefreshFragment
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.model.Device
import java.text.DateFormat
import java.util.Locale

@Suppress("UNCHECKED_CAST")
class DeviceListFragment : RefreshFragment<Device>() {

    /**
     * Sends the request asynchronously, so the adapter is read only when the handler runs, and the
     * update is skipped if the adapter is null by then.
     */
    internal fun loadDevices() {
        val accountService = ApiClient.accountService
        val handler = object : ApiClient.ResultHandler<Array<Device>>() {
            override fun resultItem(success: Boolean, message: String?, result: Array<Device>?) {
                if (success && result != null) {
                    val itemAdapter = adapter
                    if (itemAdapter != null) {
                        val list = result.toMutableList()
                        // Sorts by Device's natural ordering before the list reaches the adapter.
                        list.sort()
                        itemAdapter.updateItems(list)
                    }
                }
                // These run on success and on failure, so the refresh spinner always stops and the
                // empty view matches whatever items the adapter now holds.
                updateBlankView()
                refresh.isRefreshing = false
            }
        }
        accountService.retrofit.create(AccountApi.AccountService::class.java).getDevices("SQUIRT_SOCCER")
            .enqueue(DevicesCallback(accountService, handler))
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        hangingText.visibility = View.VISIBLE
        hangingText.text = getString(R.string.drawer_device_help_text)
        tvBlankHeader.text = getString(R.string.no_devices)
        tvBlankDescription.text = getString(R.string.no_devices_found)
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            fragmentActivity.setTitle(R.string.devices)
            val deviceAdapter = DeviceAdapter(fragmentActivity)
            deviceAdapter.itemClickListener = LogoutClickListener(deviceAdapter, fragmentActivity, this)
            fab.visibility = View.GONE
            setItemAdapter(fragmentActivity, deviceAdapter, false, true)
        }
    }

    /**
     * The adapter already exists at this point, so loadDevices can fill it. updateBlankView runs
     * before the response arrives, so the empty state shows until then.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        loadDevices()
        updateBlankView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRefresh() {
        loadDevices()
    }

    class DeviceAdapter(context: Context) : FilterableListAdapter<Device>(context) {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
            return DeviceViewHolder(View.inflate(this.context, R.layout.i_device, null))
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
            val device = items[i]
            if (viewHolder is DeviceViewHolder) {
                viewHolder.titleView.text = device.title
                // Formats the last-update time with a long date and a short time in the UK locale,
                // whatever the device's own locale is.
                viewHolder.updatedView.text = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.UK).format(device.updated_at)
                // Marks the row whose app_id matches this installation's UserManager.appId.
                // INVISIBLE keeps the label's space, and because both branches set the visibility,
                // recycled holders are reset.
                viewHolder.currentView.visibility = if (UserManager.appId ==
                    device.app_id) View.VISIBLE else View.INVISIBLE
            }
        }

        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.tv_title)
            val updatedView: TextView = itemView.findViewById(R.id.tv_last_update)
            val currentView: TextView = itemView.findViewById(R.id.tv_current)

            init {
                itemView.setOnClickListener {
                    // itemClickListener must be set before any row is clicked, as onViewCreated
                    // does; otherwise the !! throws.
                    itemClickListener!!.onItemClick(it, adapterPosition)
                }
            }
        }
    }

    class LogoutClickListener(val adapter: DeviceAdapter, val activity: FragmentActivity,
                              val fragment: DeviceListFragment) :
        FilterableListAdapter.ItemClickListener {
        override fun onItemClick(view: View, i: Int) {
            // Converts 16dp to pixels. For example, a density of 2.75 gives 44px.
            val padding = Math.round(activity.resources.displayMetrics.density * 16)
            val deviceView = TextView(activity)
            deviceView.text = "Log out selected device?"
            deviceView.textSize = 20F
            deviceView.setTypeface(deviceView.typeface, Typeface.BOLD_ITALIC)
            deviceView.setPadding(padding, padding, padding, padding)
            val messageView = TextView(activity)
            messageView.text = "Do you want to log out this device?"
            messageView.textSize = 16F
            messageView.setPadding(padding, padding, padding, padding)
            val dialogLayout = LinearLayout(activity)
            dialogLayout.orientation = LinearLayout.VERTICAL
            dialogLayout.addView(deviceView)
            dialogLayout.addView(messageView)
            val builder = AlertDialog.Builder(activity)
            builder.setCancelable(true)
            builder.setView(dialogLayout)
            builder.setPositiveButton("OK", null)
            // The later calls take effect: back and outside touches cannot dismiss the dialog, and
            // the positive button shows the logout label with the handler below.
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.logout, DialogInterface.OnClickListener({dialogInterface, _ ->
                ApiClient.accountService.logoutDevice(adapter.getItem(i).app_id ?: "", object : ApiClient.ResultHandler<Any>() {
                    override fun onIntResult(success: Boolean, message: String, code: Int) {
                        if (success) {
                            // Reloading after a successful logout removes that device from the
                            // list. The returned message is toasted whatever the outcome.
                            fragment.loadDevices()
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    }
                })
                // Closes the dialog without waiting for the logout response.
                dialogInterface.dismiss() }))
            builder.setNegativeButton(R.string.cancel, CancelClickListener)
            builder.show()
        }
    }
}
