/*
 * Shows a bundled HTML page, either the terms and conditions or the privacy policy, in the WebView
 * inherited from WebFragment. The activity title matches the page, and the fab acts as a back
 * button. TermsWebClient takes over every navigation: the privacy page and other links load in the
 * same view with the title switched, while mailto links are handed to an email app as a send
 * intent. Each page start is written back to url.
 */
package app.documents

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.MailTo
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import app.form.template.WebFragment
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.MainActivity

open class TermsFragment : WebFragment() {
    var url: String? = null
    /**
     * Assigned only when the host is a MainActivity; onViewCreated and the web client both read
     * it, so any other host leaves it uninitialised.
     */
    lateinit var selectedActivity: FragmentActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? MainActivity)?.let { selectedActivity = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fab.setOnClickListener {
            selectedActivity.onBackPressed()
        }
        fab.setImageResource(R.drawable.ic_check)
        fab.setColorFilter(PorterDuffColorFilter(resources.getColor(R.color.colorHeaderText, null), PorterDuff.Mode.SRC_ATOP))
        // Only this exact asset URL gets the privacy title; any other value, null included, gets
        // the terms title.
        val titleId = if (url == "file:///android_asset/bootstrap-4.3.1-dist/OPP.html") {
            R.string.privacy_policy
        } else {
            R.string.terms_and_condition
        }
        selectedActivity.setTitle(getString(titleId))
        webView.setBackgroundColor(selectedActivity.getColor(R.color.colorPrimaryLight))
        webView.loadUrl(url)
        webView.webViewClient = TermsWebClient()
    }

    override fun onDestroyViewHook() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onDestroyViewHook()
    }

    inner class TermsWebClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Keeps url in step with the view, so the field holds the last page started.
            this@TermsFragment.url = url
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url == "file:///android_asset/bootstrap-4.3.1-dist/OPP.html") {
                selectedActivity.setTitle(getString(R.string.privacy_policy))
                view.loadUrl(url)
            } else if (url.startsWith("mailto:")) {
                // Fields missing from the mailto link become empty strings, so EXTRA_EMAIL and
                // EXTRA_CC each still get a one-element array.
                val mailTo = MailTo.parse(url)
                val to = mailTo.to ?: ""
                val subject = mailTo.subject ?: ""
                val body = mailTo.body ?: ""
                val cc = mailTo.cc ?: ""
                val intent = Intent(android.content.Intent.ACTION_SEND)
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(to))
                intent.putExtra(android.content.Intent.EXTRA_TEXT, body)
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(android.content.Intent.EXTRA_CC, arrayOf(cc))
                // The message/rfc822 type narrows the chooser to apps that handle email.
                intent.type = "message/rfc822"
                selectedActivity.startActivity(intent)
                // Reloads the current page in place, so the view stays where it was.
                view.reload()
            } else {
                selectedActivity.setTitle(getString(R.string.terms_and_condition))
                view.loadUrl(url)
            }
            // Returning true means the WebView never follows a link on its own; each branch above
            // loads or handles the URL itself.
            return true
        }
    }
}
