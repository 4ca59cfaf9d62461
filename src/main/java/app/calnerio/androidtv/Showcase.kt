package app.calnerio.androidtv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/** Builds and configures the Calnerio Showcase [WebView]. The host owns the layout, back handling,
 * and every lifecycle decision; this class owns the view and the cross-origin bridge, and reports
 * through [Events] instead of reaching back into its host. */
class Showcase(
    context: Context,
    private val base: String,
    version: String,
    deviceProfile: JSONObject,
    private val events: Events,
) {
    /** Callbacks from the view, invoked on the main thread. */
    interface Events {
        fun onPageStarted()
        fun onMessage(message: ShowcaseMessage)
        fun onLoadFailed()
        fun onRenderProcessGone()
    }

    val view = WebView(context)

    /** The bridge reply channel; non-null only once the page announced [ShowcaseMessage.Ready]. */
    private var reply: JavaScriptReplyProxy? = null
    val connected: Boolean get() = reply != null

    /**
     * Computed once: the start script, the bridge and navigation checks all compare against it.
     */
    private val origin = originOf(base)

    init {
        // Remote debugging of the page stays off.
        WebView.setWebContentsDebuggingEnabled(false)

        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Autoplay: the remote has no tap gesture.
            mediaPlaybackRequiresUserGesture = false
        }
        /* The app background behind the page, so nothing flashes white between loads. The WebView
         * takes focus so the remote lands on the page. */
        view.setBackgroundColor(context.getColor(R.color.background))
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.webViewClient = Client()
        view.setOnKeyListener { _, keyCode, event ->
            val trapped = showcaseKeyCode(keyCode)
            // Back is left to back(). Before Ready, keys reach the page as ordinary WebView input.
            if (trapped == null || keyCode == KeyEvent.KEYCODE_BACK || !connected) {
                /* Unmapped keys, Back (handled by [back]) and keys before the bridge is up. */
                false
            } else {
                // Both down and up are consumed, but only the down is forwarded, so each press
                // sends one key.
                if (event.action == KeyEvent.ACTION_DOWN) sendKey(trapped)
                true
            }
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                view, documentStartScript(version, deviceProfile), setOf(origin),
            )
        }
        // Without this feature, no reply is ever stored, so connected stays false.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                view, BRIDGE_OBJECT, setOf(origin),
            ) { _, message, _, isMainFrame, replyProxy ->
                /* Messages that don't decode are dropped, as are those from frames other than the
                 * main frame. */
                val decoded = message.data?.let(::parseShowcaseMessage)
                if (isMainFrame && decoded != null) {
                    // Until Ready arrives, send returns false and keys are not trapped.
                    if (decoded == ShowcaseMessage.Ready) reply = replyProxy
                    events.onMessage(decoded)
                }
            }
        }
    }

    fun load() {
        /* The page takes keys the moment it renders. */
        view.post { view.requestFocus() }
        view.loadUrl(showcaseUrl(base))
    }

    /** Forwards one remote key to the page; false when no bridge is up to carry it. */
    fun sendKey(keyCode: Int): Boolean = send(ShellEvent.key(keyCode))

    /** Posts one pre-encoded JSON line into the page; false when no bridge is up to carry it. */
    fun send(message: String): Boolean {
        val r = reply ?: return false
        r.postMessage(message)
        return true
    }

    /** Drops or paints back the view background: transparent, or the attach-time background
     * otherwise. */
    fun setTransparent(transparent: Boolean) {
        view.setBackgroundColor(
            if (transparent) Color.TRANSPARENT else view.context.getColor(R.color.background),
        )
    }

    /** Hardware Back: first to the page, else one WebView history step; false when there is
     * nowhere left to go. */
    fun back(): Boolean {
        // The !! throws if showcaseKeyCode has no mapping for Back.
        val back = showcaseKeyCode(KeyEvent.KEYCODE_BACK)!!
        // While the bridge is up, the page always gets Back and history is never used.
        if (sendKey(back)) return true
        if (view.canGoBack()) {
            view.goBack()
            return true
        }
        return false
    }

    fun pause() = view.onPause()
    fun resume() = view.onResume()
    fun destroy() = view.destroy()

    /**
     * A URL whose origin cannot be parsed counts as foreign and is blocked.
     */
    private fun isServerPage(url: Uri) = runCatching { originOf(url.toString()) == origin }.getOrDefault(false)

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            !isServerPage(request.url) // external links are inert.

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Stops posting to the previous document's proxy until the new page announces Ready.
            reply = null // a fresh document restarts the announcement.
            events.onPageStarted()
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (!view.hasFocus()) view.requestFocus()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            events.onRenderProcessGone()
            // Returning true keeps the app process alive; this WebView can no longer be used.
            return true
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Failed subresources are ignored; only the main document counts as a failed load.
            if (request.isForMainFrame) events.onLoadFailed()
        }
    }
}
