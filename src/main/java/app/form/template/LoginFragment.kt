/*
 * Inflates the ft_auth_screen layout and binds the logo, email field, login button and re-login
 * text into lateinit fields. Any behaviour is left to subclasses. Those fields can be read only
 * once onViewCreated has run.
 */
package app.form.template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.footballsessions.squirtsoccer.android.R

open class LoginFragment : Fragment() {
    lateinit var ivLogo: ImageView
    lateinit var emailField: EditText
    lateinit var loginButton: Button
    lateinit var tvRelogin: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ft_auth_screen, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onDestroyViewHook()
    }

    /**
     * Called after super.onDestroyView, so subclasses can release anything tied to the destroyed
     * view.
     */
    protected open fun onDestroyViewHook() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ivLogo = view.findViewById(R.id.iv_logo)
        emailField = view.findViewById(R.id.et_email)
        loginButton = view.findViewById(R.id.btn_login)

        // The error text is looked up but not kept in a field.
        val login_error_text: TextView = view.findViewById(R.id.tv_error)
        tvRelogin = view.findViewById(R.id.tv_relogin)
    }
}
