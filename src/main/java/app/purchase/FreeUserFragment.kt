/*
 * Reuses MessageFragment's layout and only swaps the inherited messageView text for the free-user
 * message once the base view exists.
 */
package app.purchase

import android.os.Bundle
import android.view.View
import app.form.template.MessageFragment
import com.footballsessions.squirtsoccer.android.R

class FreeUserFragment : MessageFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        messageView.text = getString(R.string.free_user_main)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
