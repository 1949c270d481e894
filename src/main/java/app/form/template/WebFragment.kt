/*
 * Shows a WebView from the tf_webview layout with caching turned off and a hardware layer. When
 * the main page fails to load, it hides the WebView and shows a blank header text instead. Views
 * are bound in onViewCreated, so subclasses can load content or use fab only after that.
 */
package app.form.template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.footballsessions.squirtsoccer.android.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

open class WebFragment : Fragment() {
    lateinit var webView: WebView
    lateinit var fab: FloatingActionButton
    lateinit var tvBlankHeader: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tf_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvBlankHeader = view.findViewById(R.id.tv_blank_header)
        fab = view.findViewById(R.id.fab)
        webView = view.findViewById(R.id.wv)
        // Every load goes to the network instead of reusing cached responses.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // The colour is read through the activity's resources, so this needs the fragment to be
        // attached when the view is created.
        webView.setBackgroundColor(
            activity?.resources?.getColor(
                R.color.colorPrimaryLight, null
            )!!
        )
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // only a failed page hides the view, not a failed image or other part of it
                if (request?.isForMainFrame == true) {
                    // Nothing in this class makes the WebView visible again or hides the header on
                    // a later successful load.
                    view?.visibility = View.GONE
                    tvBlankHeader.visibility = View.VISIBLE
                }
                // The base handler still runs after the views have been switched.
                super.onReceivedError(view, request, error)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onDestroyViewHook()
    }

    protected open fun onDestroyViewHook() {}
}
