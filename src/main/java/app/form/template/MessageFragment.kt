/*
 * Shows one message in a fragment. onCreateView inflates the single-text layout without attaching
 * it, and onViewCreated binds messageView so that subclasses can set its text from then on.
 */
package app.form.template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.footballsessions.squirtsoccer.android.R

open class MessageFragment : Fragment() {
    /**
     * Reading it before onViewCreated throws.
     */
    lateinit var messageView : TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tf_single_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        messageView = view.findViewById(R.id.tv_message)
    }
}
