/*
 * Lists items in a ListView with alternating row colours and reports a tapped item to listener.
 * The caller sets items, title, listener and hangingMessage before the view is created. Labels
 * come from listener.getLabel, falling back to toString. Each report carries the tapped value and
 * selectedPosition, which onPosition sets, not the tapped row index.
 */
package app.form.template

import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.footballsessions.squirtsoccer.android.R
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.math.roundToInt

/**
 * Fragment listing options to choose from; a chosen option is reported to [listener].
 */
class OptionsFragment : Fragment(), PositionCallback {

    var listener: OptionCallbacks? = null
    var items: Collection<*>? = null
    /**
     * Stays -1 until onPosition is called. It is copied into every AdapterItemInfo built here.
     */
    var selectedPosition = -1
    lateinit var tvHanging: TextView
    lateinit var tvBlankHeader: TextView
    lateinit var tvBlankDescription: TextView
    var hangingMessage: String
    var title: String? = null

    init {
        hangingMessage = "" // hide TextView
    }

    override fun onResume() {
        super.onResume()
        // Restores the screen title on resume and, below, whenever the fragment is shown or
        // hidden.
        activity?.setTitle(title)
    }

    override fun onPosition(position: Int) {
        selectedPosition = position
    }

    override fun onHiddenChanged(hidden: Boolean) {
        activity?.setTitle(title)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tf_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = activity
        Log.d("ANALYTIC-byScreen", "$title")
        if (title != null && activity != null) {
            FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, title, null)
        }

        tvHanging = view.findViewById(R.id.tv_hanging)
        tvHanging.text = hangingMessage
        // The default empty message keeps this view gone.
        tvHanging.visibility = if (hangingMessage.isBlank()) View.GONE else View.VISIBLE

        tvBlankHeader = view.findViewById(R.id.tv_blank_header)
        tvBlankDescription = view.findViewById(R.id.tv_blank_description)
        tvBlankHeader.text = getString(R.string.no_options)
        tvBlankDescription.text = getString(R.string.no_options_text)

        // The "no options" texts show when items is null or empty.
        tvBlankHeader.visibility = if (items?.isEmpty() == false) View.GONE else View.VISIBLE
        tvBlankDescription.visibility = if (items?.isEmpty() == false) View.GONE else View.VISIBLE

        val listView = view.findViewById<ListView>(R.id.list)

        // items is copied into an array once, when the view is created, so later changes to items
        // are not listed.
        listView.adapter = object : ArrayAdapter<Any>(requireContext(), R.layout.i_simple, items?.toTypedArray()
                ?: arrayOf()) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val textview = super.getView(position, convertView, parent) as TextView
                // Even rows are dark and odd rows light: row 0 is dark, row 1 light.
                val dark = position % 2 == 0
                context.resources?.let { resources ->
                    textview.setBackgroundColor(resources.getColor(if (dark) R.color.colorHeavyDarkBrownGray else R.color.colorLightDarkBrownGray, null))
                }
                val adapterItem = AdapterItemInfo().apply {
                    value = getItem(position)
                    // position holds selectedPosition, not the row index.
                    this.position = selectedPosition
                }
                // A null label from the listener, or no listener, falls back to the value's
                // toString.
                val label = listener?.getLabel(adapterItem) ?: adapterItem.value.toString()
                textview.text = label
                textview.setTextColor(requireActivity().resources.getColor(R.color.colorText, null))
                val metrics = Resources.getSystem().displayMetrics
                val paddingInDp = 18f
                // At a density of 2.0, 18 dp becomes 36 px on every side.
                val paddingInPx = (paddingInDp * metrics.density).roundToInt()
                textview.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx)
                textview.setTextSize(20.0f)
                return textview
            }
        }

        listView.setOnItemClickListener { parent, view, position, id ->
            val dataModel = AdapterItemInfo().apply {
                // Reads the same element the adapter shows at this row.
                value = parent.getItemAtPosition(position)
                this.position = selectedPosition
            }
            listener?.onSelected(dataModel)
        }
    }

    companion object {
        fun <T> newInstance() = OptionsFragment()
    }

}
