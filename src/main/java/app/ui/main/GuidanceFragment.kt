/*
 * Shows a bundled local HTML guide inside the inherited web view and hides the inherited floating
 * button. The web view client records each started page's address in currentUrl, loads every
 * followed link in the same view, and updates the activity's back control from the page history
 * when a page finishes. A touch listener watches each gesture; a tap on an image, with no move
 * event since the finger went down, asks the web view for the image source and opens it in
 * ImageViewer. The back control is also switched on and off as the fragment resumes and pauses.
 */
package app.ui.main

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebView.HitTestResult
import android.webkit.WebViewClient
import app.data.adapter.ImageViewer
import app.form.template.WebFragment
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.MainActivity

/**
 * A simple [Fragment] subclass.
 */
class GuidanceFragment : WebFragment() {

    /**
     * Set in onViewCreated from the host activity, so it must not be read before the view exists.
     */
    lateinit var mainActivity: MainActivity
    /**
     * Updated by onPageStarted to the address of each page that begins loading.
     */
    var currentUrl: String? = null

    override fun onDestroyView() {
        onDestroyViewHook()
        super.onDestroyView()
    }

    override fun onDestroyViewHook() {
        // Nothing
    }

    override fun onResume() {
        super.onResume()
        // A pager with resume-only-current behaviour resumes this fragment each time its page
        // becomes current, so the title and back state follow page switches.
        mainActivity.toolbar.title = getString(R.string.guidance)
        if (webView.canGoBack()) {
            mainActivity.drawerHelper.setBackEnabled(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Only disables when there is history, which mirrors the condition used when enabling in
        // onResume.
        if (webView.canGoBack()) {
            mainActivity.drawerHelper.setBackEnabled(false)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = activity as MainActivity
        fab.visibility = View.GONE
        currentUrl = "file:///android_asset/bootstrap-4.3.1-dist/index.html"
        // Loading starts before the custom client below is assigned.
        webView.loadUrl(currentUrl)
        webView.setBackgroundColor(mainActivity.getColor(R.color.colorPrimaryLight))

        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Enable the backbutton if needed
                mainActivity.drawerHelper.setBackEnabled(webView.canGoBack())
                webView.canGoBack()
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                this@GuidanceFragment.currentUrl = url
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // Every link, whatever its scheme or host, is reloaded in this web view; returning
                // true stops the platform's default handling of the link.
                view.loadUrl(url)
                return true
            }
        }

        // Hook to pass image taps to the viewer
        webView.setOnTouchListener(object :  View.OnTouchListener {
            // True once any ACTION_MOVE arrives after the last ACTION_DOWN; even a small move
            // cancels the image tap.
            private var touchMoved = false
            private var touchStartBounds : Rect? = null
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when {
                    event.action == MotionEvent.ACTION_DOWN -> {
                        // Save the current elements bounds
                        touchMoved = false
                        // The view's bounds in its parent's coordinates, taken when the finger
                        // goes down.
                        touchStartBounds = Rect(v.left, v.top, v.right, v.bottom)
                    }
                    event.action == MotionEvent.ACTION_MOVE -> {
                        touchMoved = true
                    }
                }
                if (!touchMoved) {
                    if (touchStartBounds != null) {
                        // Event coordinates are local to the view, so the view's left and top are
                        // added to compare them with the parent-based bounds; for example, a view
                        // at left 0 and top 100 with a touch at (50, 20) gives the point (50,
                        // 120).
                        if (touchStartBounds!!.contains(v.left + event.x.toInt(), v.top + event.y.toInt()) ) {
                            when {
                                event.action == MotionEvent.ACTION_UP -> {
                                    val hitResult: HitTestResult = webView.hitTestResult
                                    when (hitResult.getType()) {
                                        HitTestResult.IMAGE_TYPE -> {
                                            // The callback runs on the looper of the thread that
                                            // builds the Handler, here the UI thread, once the web
                                            // view fills the message.
                                            val handler: Handler = Handler { msg ->
                                                val url = msg.data.getString("src")
                                                ImageViewer.showImageDialog(mainActivity, url)
                                                true
                                            }
                                            // Fire the hit test request (this call's the code on top once it's ready)
                                            val message: Message = handler.obtainMessage()
                                            // The web view answers asynchronously by sending the
                                            // message, with the image address under the "src" key
                                            // of its data bundle.
                                            webView.requestFocusNodeHref(message)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Every event, including the image tap, is still passed to the web view so
                // scrolling and links keep working; returning true marks the event consumed.
                webView.onTouchEvent(event)
                return true
            }

        })

    }

}
