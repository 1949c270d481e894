/*
 * Inflates a recycler list screen with a header, blank-state texts, a floating button and a
 * swipe-refresh wrapper, and binds those views into fields in onViewCreated. Subclasses then call
 * setItemAdapter to attach a FilterableListAdapter with a vertical layout, optional dividers and
 * optional swipe-to-delete. Swipe-to-delete reports back through ItemDialogListener, which reads
 * vRecycler and calls updateBlankView. updateBlankView shows the blank texts only while the
 * adapter has no items. The keyboard is hidden on pause and on configuration change, and
 * onDestroyViewHook lets subclasses clean up after the view is gone.
 */
package app.form.template

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.data.adapter.KeyboardUtils
import com.footballsessions.squirtsoccer.android.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualelia.footballsession.view.custom_view.WaveLoadingView

/**
 * Reusable list fragment built on the t_recycler_list layout.
 */

open class BaseListFragment<T> : Fragment() {
    private lateinit var lHeader: ConstraintLayout
    /**
     * Stays null until setItemAdapter runs; while it is null, updateBlankView changes nothing.
     */
    var adapter: FilterableListAdapter<T>? = null

    lateinit var hangingText: TextView
    lateinit var tvBlankHeader: TextView
    lateinit var tvBlankDescription: TextView
    lateinit var vRecycler: RecyclerView
    lateinit var fab: FloatingActionButton
    lateinit var refresh: SwipeRefreshLayout

    lateinit var ll: LinearLayout
    /**
     * Must run after onViewCreated, because it touches the lateinit vRecycler. Each call adds
     * another divider decoration and another touch helper, so calling it twice on one view stacks
     * them.
     */
    fun setItemAdapter(
        activity: FragmentActivity, adapter: FilterableListAdapter<T>,
        swipeToDelete: Boolean = false, divider: Boolean = true,
        title: String = "", message: String = ""
    ) {
        this.adapter = adapter
        // The adapter is stored both here and on the recycler, because ItemDialogListener reads it
        // back from vRecycler.adapter.
        vRecycler.adapter = this.adapter
        val layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        vRecycler.layoutManager = layoutManager
        if (divider) {
            vRecycler.addItemDecoration(
                DividerItemDecoration(
                    vRecycler.context,
                    layoutManager.orientation
                )
            )
        }
        // The dialog title and message default to empty strings; the ItemDialogListener gets this
        // fragment so it can refresh the list and the blank view.
        if (swipeToDelete) {
            ItemTouchHelper(
                SwipeToDeleteCallback(
                    context!!, title, message, ItemDialogListener(this)
                )
            ).attachToRecyclerView(vRecycler)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        onDestroyViewHook()
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        val imm: InputMethodManager? = activity!!
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm?.isActive == true) {
            KeyboardUtils.hideKeyboard(context as Activity)
        }
    }

    /**
     * Runs after super.onDestroyView, so overrides should treat the bound views as no longer
     * shown.
     */
    protected open fun onDestroyViewHook() {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.t_recycler_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("BaseListFragment", "onViewCreated:")
        lHeader = view.findViewById(R.id.l_header)
        val pb: ProgressBar = view.findViewById(R.id.pb)
        val tvHeader: TextView = lHeader.findViewById(R.id.tv_header)
        val tv1: TextView = lHeader.findViewById(R.id.tv_detail_1)
        val tv2: TextView = lHeader.findViewById(R.id.tv_detail_2)
        val tv3: TextView = lHeader.findViewById(R.id.tv_detail_3)
        val tvScoreBox: TextView = lHeader.findViewById(R.id.tv_score_box)
        val btnNote: TextView = lHeader.findViewById(R.id.btn_note)
        hangingText = view.findViewById(R.id.tv_hanging)
        tvBlankHeader = view.findViewById(R.id.tv_blank_header)
        tvBlankDescription = view.findViewById(R.id.tv_blank_description)
        vRecycler = view.findViewById(R.id.list)
        fab = view.findViewById(R.id.fab)
        val wlv: WaveLoadingView = view.findViewById(R.id.wlv)

        refresh = view.findViewById(R.id.l_refresh)
        // Pull-to-refresh starts off; a subclass has to enable it before the gesture does
        // anything.
        refresh.isEnabled = false

        ll = lHeader.findViewById(R.id.ll)
        val pb2: ProgressBar = ll.findViewById(R.id.pb2)
        val tvProgress: TextView = ll.findViewById(R.id.tv_progress)
        val ivDone: ImageView = ll.findViewById(R.id.iv_done)

        // The scroll listener is added only while the fragment has an activity, and
        // HeaderScrollListener receives that activity.
        activity?.let {
            vRecycler.addOnScrollListener(HeaderScrollListener(it))
        }
    }

    /**
     * @param headerText Blank Text view header text, user should provide the reason why.
     * @param descriptionText Blank Text view description text.
     */
    open fun configBlankView(
        headerText: String = "", descriptionText: String = ""
    ) {
        // Overridable entry point; by default it only forwards to setBlankText.
        setBlankText(headerText, descriptionText)
    }

    /**
     * @param headerText Blank Text view header text, user should provide the reason why.
     * @param descriptionText Blank Text view description text.
     */
    fun setBlankText(headerText: String, descriptionText: String) {
        tvBlankHeader.text = headerText
        tvBlankDescription.text = descriptionText
    }

    open fun updateBlankView() {
        // Copies the mutable property into a local so the null check smart-casts and a later
        // reassignment cannot change it mid-method.
        val adapter = adapter
        if (adapter != null) {
            // For example, after the last row is removed, items.size is 0 and both texts become
            // VISIBLE; with 3 items both are GONE.
            tvBlankHeader.visibility =
                if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
            tvBlankDescription.visibility =
                if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Uses the same active-keyboard check as onConfigurationChanged, so the keyboard does not stay
     * open over whatever screen comes next.
     */
    override fun onPause() {
        super.onPause()
        val imm: InputMethodManager? = activity!!
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm?.isActive == true) {
            KeyboardUtils.hideKeyboard(context as Activity)
        }
    }
}
