/*
 * Stand-in for Chromium's WebView support-library glue, which a real system WebView ships and Robolectric
 * lacks (Chromium is a renderer and is not rebuilt). androidx.webkit finds this class through
 * WebView.getWebViewClassLoader() and calls it by method name. It offers DOCUMENT_START_SCRIPT and
 * WEB_MESSAGE_LISTENER, records per WebView the start scripts and message listeners with their origin
 * rules, and lets a run or a test act as the page through [Page], which also hands remote keys to the
 * view's OnKeyListener, as Chromium's WebView does. No page is fetched and no JavaScript runs.
 */
package org.chromium.support_lib_glue

import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.chromium.support_lib_boundary.util.Features
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * Only document-start scripts and web message listeners are reported, so androidx.webkit treats
 * every other WebView feature as unsupported here, unlike Chromium's glue, which reports many
 * more.
 */
object SupportLibReflectionUtil {
    private val pages = WeakHashMap<WebView, Page>()

    /** androidx.webkit's entry point, called by reflection. */
    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler { method, args ->
        when (method) {
            "getSupportedFeatures" -> arrayOf(Features.DOCUMENT_START_SCRIPT, Features.WEB_MESSAGE_LISTENER)
            "createWebView" -> page(args!![0] as WebView).provider
            else -> null
        }
    }

    /** The page side of [view]. */
    fun page(view: WebView): Page = pages.getOrPut(view) { Page(view) }

    /** Makes Robolectric's WebView factory hand androidx.webkit this class's loader; once per test. */
    fun install() {
        val robolectric = ReflectionHelpers.callStaticMethod<WebViewFactoryProvider>(ShadowWebView::class.java, "getFactory")
        val type = WebViewFactoryProvider::class.java
        val factory = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "getWebViewClassLoader") SupportLibReflectionUtil::class.java.classLoader
            else method.invoke(robolectric, *args.orEmpty())
        }
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", factory)
    }
}

/** What one WebView was given, and the page's side of its bridge. */
class Page internal constructor(val view: WebView) {
    /** Each start script with its origin rules. */
    private val scripts = mutableListOf<Pair<String, Set<String>>>()
    private val listeners = mutableMapOf<String, Pair<Set<String>, InvocationHandler>>()

    /** What the shell posted to the page, oldest first. */
    val received = mutableListOf<String>()

    private var peer: Any? = null
    private val reply = handler { method, args ->
        when (method) {
            "postMessage" -> received.add(args!![0] as String).let { null }
            "getOrCreatePeer" -> peer ?: (args!![0] as Callable<*>).call().also { peer = it }
            else -> null
        }
    }

    internal val provider = handler { method, args ->
        @Suppress("UNCHECKED_CAST")
        when (method) {
            "addDocumentStartJavaScript" -> {
                scripts += args!![0] as String to (args[1] as Array<String>).toSet()
                // The returned handler ignores every call, so removing the script through it
                // leaves the script in startScripts, unlike Chromium, where later documents stop
                // running it.
                handler { _, _ -> null }
            }
            "addWebMessageListener" ->
                listeners.put(args!![0] as String, (args[1] as Array<String>).toSet() to args[2] as InvocationHandler).let { null }
            else -> null
        }
    }

    /**
     * Delivers a remote key to the page as Chromium's WebView does when it has focus: the view's
     * OnKeyListener sees it first. Robolectric's WebView drops key events and can't take focus, so
     * the caller hands over what the listener leaves, as the window would, to the activity.
     */
    fun key(event: KeyEvent): Boolean {
        val info = ReflectionHelpers.getField<Any?>(view, "mListenerInfo") ?: return false
        val listener = ReflectionHelpers.getField<View.OnKeyListener?>(info, "mOnKeyListener") ?: return false
        return listener.onKey(view, event.keyCode, event)
    }

    /** The start scripts that a document from [origin] runs. */
    fun startScripts(origin: String): List<String> = scripts.filter { allows(it.second, origin) }.map { it.first }

    /** Posts [data] as the page's `window[bridge].postMessage(data)` from a frame of [origin]. */
    fun post(data: String, origin: String, mainFrame: Boolean = true, bridge: String = "calnerioBridge") {
        val (rules, listener) = listeners[bridge] ?: return
        if (!allows(rules, origin)) return
        val message = handler { method, _ ->
            when (method) {
                "getData" -> data
                "getPorts" -> emptyArray<InvocationHandler>()
                else -> null
            }
        }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener)!!
            .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply)
    }

    /**
     * A rule matches only as "*" or as the identical string, unlike Chromium, which also accepts
     * wildcard subdomain rules and compares the parsed scheme, host and port.
     */
    private fun allows(rules: Set<String>, origin: String) = "*" in rules || origin in rules
}

private fun handler(body: (String, Array<Any?>?) -> Any?) = InvocationHandler { self, method, args ->
    when (method.name) {
        "hashCode" -> System.identityHashCode(self)
        "equals" -> self === args!![0]
        "toString" -> "glue@" + System.identityHashCode(self)
        else -> body(method.name, args)
    }
}
