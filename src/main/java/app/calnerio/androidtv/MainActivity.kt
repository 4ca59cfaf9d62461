/*
 * Runs a TV shell that picks a server, checks it, and then hands the screen to a WebView showcase
 * layered over a native video surface. On launch it stops at an outdated-WebView screen, or else
 * autoconnects to the saved address, or else shows the address form. The Compose shell redraws
 * from the observable screen state. The attempt counter lets only the newest server check act. The
 * nullable showcase field marks whether the handover has happened. Player events flow up to the
 * showcase, and showcase messages drive the player, the screen-on flag and navigation.
 */
package app.calnerio.androidtv

import android.graphics.Color
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewCompat
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The TV shell: a native connection screen that hands over to a WebView
 * showcase loaded from the chosen server, with a native player underneath.
 */
class MainActivity : ComponentActivity() {
    private val store: ServerStore by lazy { ServerStore(this) }
    private val profile: JSONObject by lazy { deviceProfile(this) }
    /**
     * Compose reads this state, so every assignment switches the shell screen without any manual
     * view swapping.
     */
    private val screen = mutableStateOf<ShellScreen>(ShellScreen.Address(""))

    private lateinit var shell: ComposeView
    private lateinit var root: FrameLayout
    private lateinit var player: NativePlayer
    private var showcase: Showcase? = null
    /**
     * Both connect and showAddress bump this counter, which makes any server check still in flight
     * go stale.
     */
    private var attempt = 0

    private val back = object : OnBackPressedCallback(enabled = true) {
        override fun handleOnBackPressed() {
            val current = showcase
            when {
                // The page gets the first chance at back, and a false result means it did not
                // handle the key, so the app exits.
                current != null -> if (!current.back()) finish()
                // Back during a check cancels it, because showAddress bumps the attempt counter.
                screen.value is ShellScreen.Connecting -> showAddress()
                else -> finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        shell = ComposeView(this).apply {
            setContent {
                ShellApp(
                    screen.value,
                    ::submit,
                    { showAddress() },
                    ::start,
                )
            }
        }

        // The surface stays GONE until the player reports video.
        val surface = SurfaceView(this).apply { visibility = View.GONE }
        // Player output reaches the showcase only while one is open and is dropped otherwise. When
        // video shows, the showcase turns transparent over a black root, so the surface underneath
        // becomes visible.
        player = NativePlayer(
            this,
            surface,
            { showcase?.send(it) },
            { visible ->
                surface.visibility = if (visible) View.VISIBLE else View.GONE
                root.setBackgroundColor(if (visible) Color.BLACK else Color.TRANSPARENT)
                showcase?.setTransparent(visible)
            },
        )

        root = FrameLayout(this).apply {
            // The surface is added first so it sits under the shell and the showcase.
            addView(surface, MATCH_PARENT, MATCH_PARENT)
            addView(shell, MATCH_PARENT, MATCH_PARENT)
        }
        setContentView(root)
        onBackPressedDispatcher.addCallback(this, back)

        // An outdated system WebView stops the run before anything loads.
        val version = WebViewCompat.getCurrentWebViewPackage(this)?.versionName
        // The version can be null when no WebView package is found, and orEmpty keeps the outdated
        // screen displayable in that case.
        if (isWebViewOutdated(version)) screen.value = ShellScreen.Outdated(version.orEmpty())
        else start()
    }

    override fun onPause() {
        super.onPause()
        player.pauseForBackground()
        showcase?.pause()
        // Cookies are flushed on pause so the page's session survives if the process is killed in
        // the background.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        showcase?.resume()
    }

    override fun onDestroy() {
        closeShowcase()
        super.onDestroy()
    }

    private fun start() {
        val saved = store.load()
        if (saved != null) connect(saved) else showAddress()
    }

    private fun submit(raw: String) {
        val base = normalizeAddress(raw)
        if (base == null) {
            showAddress(raw, getString(R.string.shell_errors_invalid))
            return
        }
        connect(base)
    }

    /** Bring the connection screen to the front, prefilled with [input] or the saved address. */
    private fun showAddress(input: String? = null, error: String? = null) {
        attempt++
        closeShowcase()
        // An explicit input wins, even an empty one. Only a null input falls back to the saved
        // address in display form.
        val prefill = input ?: store.load()?.let(::displayAddress).orEmpty()
        screen.value = ShellScreen.Address(prefill, error)
    }

    /**
     * Nothing is persisted until [checkServer] has passed: a typed address
     * that never answered must not become the autoconnect target. The
     * attempt counter drops a late result from a check the user already cut off.
     */
    private fun connect(base: String) {
        val thisAttempt = ++attempt
        screen.value = ShellScreen.Connecting(base)
        lifecycleScope.launch {
            val result = checkServer(base)
            // For example, connect sets attempt to 1 and the user presses back, so showAddress
            // sets it to 2. The late result then sees 1 != 2 and is ignored.
            if (thisAttempt != attempt) return@launch
            if (result == CheckResult.Ok) {
                store.save(base)
                openShowcase(base)
            } else {
                // A failed check returns to the form with the address prefilled, so the user can
                // correct it.
                showAddress(displayAddress(base), errorText(result, base))
            }
        }
    }

    private fun errorText(result: CheckResult, base: String): String {
        val id = when (result) {
            CheckResult.Timeout -> R.string.shell_errors_timeout
            CheckResult.NotCalnerio -> R.string.shell_errors_not_calnerio
            else -> R.string.shell_errors_unreachable
        }
        return getString(id, displayAddress(base))
    }

    private fun openShowcase(base: String) {
        // The events object captures base, so a load failure or a renderer crash refers back to
        // this same server.
        val view = Showcase(this, base, BuildConfig.VERSION_NAME, profile, ShowcaseEvents(base))
        showcase = view
        // Added after the surface and the shell, the showcase view sits on top of the stack.
        root.addView(view.view, MATCH_PARENT, MATCH_PARENT)
        shell.visibility = View.GONE
        view.load()
    }

    private fun closeShowcase() {
        val view = showcase ?: return
        // The player is released before showcase becomes null, and player callbacks stop reaching
        // the page from then on.
        player.release()
        showcase = null
        // The page may have requested screen-on, so leaving the showcase clears it.
        keepScreenOn(false)
        root.removeView(view.view)
        view.destroy()
        shell.visibility = View.VISIBLE
    }

    private fun keepScreenOn(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** Reacts to the showcase page's messages and lifecycle for the server at [base]. */
    private inner class ShowcaseEvents(private val base: String) : Showcase.Events {
        override fun onMessage(message: ShowcaseMessage) {
            when (message) {
                ShowcaseMessage.Ready -> Unit
                is ShowcaseMessage.KeepScreenOn -> keepScreenOn(message.on)
                is ShowcaseMessage.Player -> player.handle(message.command)
                ShowcaseMessage.ChangeServer -> showAddress()
                ShowcaseMessage.BackUnhandled -> finish()
            }
        }

        /**
         * A new page load stops playback left over from the previous page.
         */
        override fun onPageStarted() = player.release()

        override fun onLoadFailed() =
            showAddress(displayAddress(base), errorText(CheckResult.Unreachable, base))

        override fun onRenderProcessGone() {
            // The dead WebView must be removed first, because connect opens a fresh showcase
            // without closing the old one.
            closeShowcase()
            connect(base)
        }
    }
}
