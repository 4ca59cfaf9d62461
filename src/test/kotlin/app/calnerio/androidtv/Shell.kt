/*
 * Drives MainActivity for tests. The constructor saves an address and starts the activity, views
 * walks its View tree, and the Compose semantics tree, read through RootForTest, gives the texts,
 * buttons and address field. Every action ends with idle so the main looper runs. waitFor adds
 * real time for background work such as the server check.
 */
package app.calnerio.androidtv

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.net.ServerSocket
import java.time.Duration
import org.chromium.support_lib_glue.Page
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test driver: starts MainActivity as Android does and reads or works its Compose screen. */
class Shell(saved: String) {
    /**
     * Built by setup(), which takes the activity through create, start and resume. Tests call
     * pause, stop and destroy on it directly.
     */
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        val context = RuntimeEnvironment.getApplication()
        // With animations off, as on a device, the Connecting spinner lets the looper idle.
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The address is saved before the activity is built, so the activity finds it at start, as
        // after an earlier connect.
        ServerStore(context).save(saved)
        SupportLibReflectionUtil.install()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun views(): List<View> {
        val all = mutableListOf<View>()
        fun walk(view: View) {
            all += view
            // A WebView is listed, but the walk does not enter its children.
            if (view is ViewGroup && view !is WebView) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return all
    }

    /** The showcase WebView, while one is attached. */
    fun webView(): WebView? = views().filterIsInstance<WebView>().firstOrNull()

    /** The page side of the showcase's bridge. */
    fun page(): Page = SupportLibReflectionUtil.page(webView()!!)

    private fun nodes(): List<SemanticsNode> {
        // Compose roots that are not shown are skipped. Unmerged nodes keep each Text on its own
        // node, which click relies on.
        val roots = views().filter { it is RootForTest && it.isShown }.map { it as RootForTest }
        val all = mutableListOf<SemanticsNode>()
        fun add(node: SemanticsNode) { all += node; node.children.forEach(::add) }
        roots.forEach { add(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /**
     * Editable text wins over Text, whose parts are joined with ", ".
     */
    private fun SemanticsNode.text(): String? =
        (config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: config.getOrNull(SemanticsProperties.Text)?.joinToString(transform = AnnotatedString::text))

    /** Every text on screen, typed text included. */
    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    fun click(label: String) {
        // Takes the first clickable node that has a direct child whose text equals label exactly.
        // first throws NoSuchElementException when nothing matches.
        val node = nodes().first { n -> SemanticsActions.OnClick in n.config && n.children.any { it.text() == label } }
        node.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /**
     * Assumes one text field on screen: the first node that accepts SetText.
     */
    private fun fieldNode() = nodes().first { SemanticsActions.SetText in it.config }

    /** The address field's text. */
    fun field(): String = fieldNode().config[SemanticsProperties.EditableText].text

    fun type(text: String) {
        fieldNode().config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /** Runs the main looper through a few frames' time, enough for Compose to recompose and lay out. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Idles the main looper until [done] holds, as background work (the server check) completes. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Fifteen seconds of wall-clock time. Each round advances the looper clock by 50 ms, then
        // sleeps 16 ms of real time so the IO threads can finish.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(16)
        }
    }

    fun waitForText(text: String) = waitFor(text) { texts().any { text in it } }

    /**
     * closedPort binds a free port and closes it at once, so connections to that port are refused.
     */
    companion object {
        /** A loopback port with nothing listening. */
        fun closedPort(): Int = ServerSocket(0).use { it.localPort }
    }
}
