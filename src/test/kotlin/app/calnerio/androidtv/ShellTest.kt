/*
 * Runs MainActivity end to end under Robolectric against a real media server that serves a fresh
 * temporary directory, plus extra loopback servers with scripted answers. Each test builds a
 * Shell, waits for a screen state, and then acts as the user, the remote or the page through Shell
 * and Page. It checks the texts on screen, the WebView's shadow, the window flags and the
 * player.state messages the page receives. JUnit makes a new instance per test, so the fields give
 * every test its own directory and ports, and stop closes them afterwards.
 */
package app.calnerio.androidtv

import android.content.pm.PackageInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import calnerio.MediaServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.chromium.support_lib_glue.Page
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowWebView

/** The jobs, through MainActivity as the app joins it, against the stubs/ media server. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Files written here are served under base, as loaded does with silence.wav.
     */
    private val media = Files.createTempDirectory("media")
    private val server = MediaServer.start(0, media)
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Servers made by otherServer are kept here so that stop can close them.
     */
    private val others = mutableListOf<HttpServer>()

    @After
    fun stop() {
        // Compose's main dispatcher is process-wide: work it still has queued when Robolectric clears
        // the looper would be lost and stall the next test's recomposition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        server.stop(0)
        others.forEach { it.stop(0) }
    }

    /** A loopback HTTP server whose every answer is [answer]'s. */
    private fun otherServer(answer: () -> Pair<Int, String>): String {
        val other = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request gets its own thread. A handler that blocks then holds up only its own
        // request, so the two checks held in changeAddressOrBackDropsTheCheckInFlight can both be
        // answered later.
        other.executor = Executors.newCachedThreadPool()
        other.createContext("/") { exchange ->
            val (code, body) = answer()
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        other.start()
        others += other
        return "http://127.0.0.1:${other.address.port}"
    }

    /**
     * The default saved address is the media server, which passes the check, so this waits until
     * the showcase WebView is attached.
     */
    private fun showcase(saved: String = base) = Shell(saved).also { shell ->
        shell.waitFor("the showcase") { shell.webView() != null }
    }

    /** window.CalnerioShell as the start script for the server's origin defines it. */
    private fun injected(shell: Shell) = JSONObject(
        shell.page().startScripts(base).single().removePrefix("window.CalnerioShell = Object.freeze(").removeSuffix(");"),
    )

    /**
     * A fixed GET request for the WebViewClient callbacks; mainFrame false marks a subresource
     * such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchConnectsToTheSavedServer() {
        // A port that takes connections into its backlog and never answers keeps the check in flight
        // until it closes, which resets them.
        val port = ServerSocket(0)
        val closed = "http://127.0.0.1:${port.localPort}"
        val shell = Shell(closed)
        shell.waitForText("Connecting to ${displayAddress(closed)}…")
        // The check in flight then fails at once instead of waiting out its timeout.
        port.close()
        shell.waitForText("Could not reach ${displayAddress(closed)}.")
        assertTrue(shell.texts().contains(displayAddress(closed)))
        assertNull(shell.texts().firstOrNull { "Connecting" in it })
    }

    @Test
    fun outdatedWebViewWaitsForContinueAnyway() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "67.0.3396.87" })
        val shell = Shell(base)
        // One idle is enough: the warning shows without any server check, and no WebView is made
        // until the user chooses.
        shell.idle()
        assertTrue(shell.texts().contains("The system WebView (version 67.0.3396.87) is too old for Calnerio."))
        assertNull(shell.webView())
        shell.click("Continue anyway")
        shell.waitFor("the showcase") { shell.webView() != null }
    }

    @Test
    fun typedAddressIsCheckedSavedAndOpensTheShowcase() {
        // Nothing listens on the closed port, so the first check fails fast and the address form
        // appears.
        val shell = Shell("http://127.0.0.1:${Shell.closedPort()}")
        shell.waitForText("Could not reach")
        // It has spaces, a trailing slash and no scheme, all of which normalizeAddress handles, so
        // it becomes base.
        shell.type("  127.0.0.1:${server.address.port}/ ")
        shell.click("Connect")
        shell.waitFor("the showcase") { shell.webView() != null }
        assertEquals("$base/?platform=tv", shadowOf(shell.webView()).lastLoadedUrl)
        // The store keeps the normalized form, not the typed text.
        assertEquals(base, ServerStore(shell.activity).load())
    }

    @Test
    fun serverWithoutHealthIsNotCalnerio() {
        val other = otherServer { 404 to "not found" }
        val shell = Shell(other)
        shell.waitForText("${displayAddress(other)} answered, but it is not a Calnerio server.")
        assertNull(shell.webView())
    }

    @Test
    fun unusableAddressShowsInvalidAndKeepsTheText() {
        val shell = Shell("http://127.0.0.1:${Shell.closedPort()}")
        shell.waitForText("Could not reach")
        // Both normalize to null: one is empty, and the other has a scheme other than http or
        // https.
        for (typed in listOf("", "ftp://nas")) {
            shell.type(typed)
            shell.click("Connect")
            assertEquals(typed, shell.field())
            assertTrue(shell.texts().contains("That is not a server address."))
            assertFalse(shell.texts().any { "reach" in it })
        }
    }

    @Test
    fun changeAddressOrBackDropsTheCheckInFlight() {
        // Holds every answer of the late server until it is released.
        val release = CountDownLatch(1)
        // Counts the answers actually sent, so the test can wait until both dropped checks got
        // theirs.
        val answered = AtomicInteger()
        val late = otherServer {
            release.await()
            answered.incrementAndGet()
            200 to """{"status":"ok"}"""
        }
        val shell = Shell(late)
        shell.waitForText("Connecting to ${displayAddress(late)}…")
        // Leaving the Connecting screen has to drop the first check while the server still holds
        // its answer.
        shell.click("Change address")
        assertFalse(shell.texts().any { "Connecting" in it })
        assertTrue(shell.texts().contains(displayAddress(late)))
        shell.click("Connect")
        shell.waitForText("Connecting to ${displayAddress(late)}…")
        shell.activity.onBackPressedDispatcher.onBackPressed()
        shell.idle()
        assertFalse(shell.texts().any { "Connecting" in it })
        release.countDown()
        // Both requests reached the server, so both checks were really in flight, and each now
        // gets an ok answer.
        shell.waitFor("both late answers") { answered.get() == 2 }
        // Gives the client threads real time to hand their results back before the looper runs.
        // The dropped checks must still not open the showcase.
        Thread.sleep(200)
        shell.idle()
        assertNull(shell.webView())
        assertTrue(shell.texts().contains("Connect"))
    }

    @Test
    fun showcaseScriptOriginsLoadFailureAndRendererLoss() {
        val shell = showcase()
        val view = shell.webView()!!
        val injected = injected(shell)
        assertEquals("android", injected.getString("platform"))
        assertEquals("1.9.0", injected.getString("version"))
        assertEquals("calnerioBridge", injected.getString("bridge"))
        assertTrue(injected.getBoolean("nativePlayer"))
        assertEquals(true, injected.getJSONObject("deviceProfile").getBoolean("hls"))
        // The start script is offered only to the server's origin, and a different port makes a
        // different origin.
        assertTrue(shell.page().startScripts("http://127.0.0.1:1").isEmpty())

        val client = shadowOf(view).webViewClient
        // true keeps a link to another site out of the WebView, while a path on the server loads
        // inside it.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(view, request("$base/library")))

        // A crashed renderer: the shell is expected to destroy the old WebView and build a new
        // one.
        client.onRenderProcessGone(view, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        // Identity, not null, tells the new WebView apart from the old one.
        shell.waitFor("a new showcase") { shell.webView().let { it != null && it !== view } }
        val rebuilt = shell.webView()!!
        assertTrue(shadowOf(view).wasDestroyCalled())

        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        val rebuiltClient = shadowOf(rebuilt).webViewClient
        rebuiltClient.onReceivedError(rebuilt, request("$base/poster.jpg", mainFrame = false), error)
        assertTrue(shell.webView() === rebuilt)
        // An error on the main frame closes the showcase and shows the reach error for base, while
        // the subresource error above left it in place.
        rebuiltClient.onReceivedError(rebuilt, request("$base/?platform=tv"), error)
        shell.idle()
        assertNull(shell.webView())
        assertTrue(shell.texts().contains("Could not reach ${displayAddress(base)}."))
    }

    @Test
    fun pageMessagesReachTheShell() {
        val shell = showcase()
        val page = shell.page()
        val flags = { shell.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        // Not from the main frame, so it is ignored.
        page.post("""{"type":"screen.keepOn","on":true}""", base, mainFrame = false)
        // Unterminated JSON, so parseShowcaseMessage drops it.
        page.post("""{"type":"screen.keepOn""", base)
        assertEquals(0, flags())
        page.post("""{"type":"screen.keepOn","on":true}""", base)
        assertTrue(flags() != 0)
        page.post("""{"type":"screen.keepOn","on":false}""", base)
        assertEquals(0, flags())
        // The page could not use Back, so the activity finishes.
        page.post("""{"type":"back.unhandled"}""", base)
        assertTrue(shell.activity.isFinishing)
        // The finishing activity still handles messages here. server.change removes the WebView
        // and shows the form with the address.
        page.post("""{"type":"server.change"}""", base)
        shell.idle()
        assertNull(shell.webView())
        assertTrue(shell.texts().toString(), shell.texts().contains(displayAddress(base)))
    }

    /** A remote key press on the focused showcase; what the page leaves goes to the activity. */
    private fun Shell.key(code: Int) {
        for (event in listOf(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(KeyEvent.ACTION_UP, code))) {
            // Page.key returns whether the page took the event. If it did not, the event goes
            // through the activity as the system would deliver it, using the decor view's
            // dispatcher state.
            if (!page().key(event)) event.dispatch(activity, activity.window.decorView.keyDispatcherState, activity)
        }
        idle()
    }

    @Test
    fun remoteKeysGoToThePageOnceReady() {
        val shell = showcase()
        val view = shell.webView()!!
        val page = shell.page()
        shadowOf(view).setCanGoBack(true)
        // Before ready the page gets no keys: Play is not forwarded, and Back goes back in the
        // WebView's history.
        shell.key(KeyEvent.KEYCODE_MEDIA_PLAY)
        shell.key(KeyEvent.KEYCODE_BACK)
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertTrue(page.received.isEmpty())

        page.post("""{"type":"ready"}""", base)
        // After ready, PLAY maps to 415 and BACK to 166 through SHOWCASE_KEYS. DPAD_UP is not in
        // that table and is not sent.
        shell.key(KeyEvent.KEYCODE_MEDIA_PLAY)
        shell.key(KeyEvent.KEYCODE_DPAD_UP)
        shell.key(KeyEvent.KEYCODE_BACK)
        assertEquals(listOf("""{"type":"key","keyCode":415}""", """{"type":"key","keyCode":166}"""), page.received)
        // Back went to the page, so there is no further goBack and no finish.
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(shell.activity.isFinishing)

        // A new document takes the bridge down until it is ready again; with no history Back finishes.
        shadowOf(view).webViewClient.onPageStarted(view, "$base/?platform=tv", null)
        shadowOf(view).setCanGoBack(false)
        // The bridge is down again and the history is empty, so Back finishes the activity.
        shell.key(KeyEvent.KEYCODE_BACK)
        assertTrue(shell.activity.isFinishing)
    }

    /** A mono 16-bit PCM WAV of [seconds] of silence at 8 kHz. */
    private fun wav(seconds: Int): ByteArray {
        // 8000 samples a second at 2 bytes each gives 16000 data bytes for one second.
        val data = 8000 * 2 * seconds
        // The standard 44-byte PCM header: RIFF size 36 plus data, a 16-byte fmt chunk, format 1,
        // one channel, 8000 Hz, 16000 bytes a second, 2-byte frames and 16 bits a sample.
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }

    private fun states(page: Page) = page.received.map(::JSONObject).filter { it.getString("type") == "player.state" }

    /**
     * Every event name from those states, flattened in arrival order.
     */
    private fun events(page: Page) = states(page).flatMap { s -> List(s.getJSONArray("events").length()) { s.getJSONArray("events").getString(it) } }

    /**
     * Example: player(shell, "seek", "time" to 0.5) posts a JSON object with time 0.5 and type
     * player.seek from the server's origin.
     */
    private fun player(shell: Shell, command: String, vararg fields: Pair<String, Any>) =
        shell.page().post(JSONObject(mapOf(*fields)).put("type", "player.$command").toString(), base)

    /** A showcase whose page is ready and has loaded a second of silence. */
    private fun loaded(): Shell {
        Files.write(media.resolve("silence.wav"), wav(1))
        val shell = showcase()
        shell.page().post("""{"type":"ready"}""", base)
        player(shell, "load", "url" to "$base/silence.wav")
        // Waits for loadedmetadata, after which the last state carries the duration and tracks
        // that the next test checks.
        shell.waitFor("metadata") { "loadedmetadata" in events(shell.page()) }
        return shell
    }

    @Test
    fun playerCommandsDriveOneExoPlayer() {
        val shell = loaded()
        val page = shell.page()
        val surface = shell.views().filterIsInstance<SurfaceView>().single()
        assertEquals(View.VISIBLE, surface.visibility)
        val metadata = states(page).last()
        assertEquals(1.0, metadata.getDouble("duration"), 0.01)
        assertEquals(4, metadata.getInt("readyState"))
        assertEquals(1, metadata.getJSONArray("audio").length())
        // The exact order of events up to the end of loading.
        assertEquals(listOf("emptied", "durationchange", "loadedmetadata", "loadeddata", "canplay"), events(page))

        player(shell, "play")
        assertFalse(states(page).last().getBoolean("paused"))
        // An integer rate of 2 reads back as 2.0.
        player(shell, "rate", "rate" to 2)
        assertEquals(2.0, states(page).last().getDouble("rate"), 0.0)
        player(shell, "audio", "index" to 0)
        player(shell, "seek", "time" to 0.5)
        assertEquals(0.5, states(page).last().getDouble("time"), 0.0)
        // After the seek, half a second remains, played at double rate.
        shell.waitFor("the end") { "ended" in events(page) }
        assertTrue(events(page).containsAll(listOf("play", "ratechange", "seeking", "seeked", "pause", "ended")))
        assertTrue(states(page).last().getBoolean("ended"))

        player(shell, "stop")
        assertEquals(View.GONE, surface.visibility)
        player(shell, "load", "url" to "$base/missing.wav")
        shell.waitFor("an error") { "error" in events(page) }
        // The load fails, so the test looks up the last state that carries an error rather than
        // simply the last state.
        assertEquals(2, states(page).last { !it.isNull("error") }.getJSONObject("error").getInt("code"))
    }

    @Test
    fun decodersOnTheHostMakeTheDeviceProfile() {
        for ((name, format) in listOf(
            "c2.test.avc.decoder" to MediaFormat.createVideoFormat("video/avc", 1920, 1080),
            "c2.test.aac.decoder" to MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2),
            "c2.test.hevc.encoder" to MediaFormat.createVideoFormat("video/hevc", 1920, 1080),
        )) {
            // Names ending in encoder register as encoders, so hevc appears only as an encoder.
            val encoder = name.endsWith("encoder")
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(arrayOf())
            if (name.contains("avc") || name.contains("hevc")) capabilities.setColorFormats(intArrayOf(0x7F420888))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(capabilities.build()).build())
        }
        // Only decoders count: hevc, which is present only as an encoder, stays out of the video
        // list.
        val profile = injected(showcase()).getJSONObject("deviceProfile")
        assertEquals("""["h264"]""", profile.getJSONArray("video").toString())
        assertEquals("""["aac"]""", profile.getJSONArray("audio").toString())
    }

    @Test
    fun pauseResumeAndDestroyReachPlayerAndPage() {
        val shell = loaded()
        val view = shell.webView()!!
        player(shell, "play")
        // Pausing the activity pauses playback, which the page sees as a pause event, and also
        // pauses the WebView.
        shell.controller.pause()
        assertEquals("pause", events(shell.page()).last())
        assertTrue(shadowOf(view).wasOnPauseCalled())
        shell.controller.resume()
        assertTrue(shadowOf(view).wasOnResumeCalled())
        shell.controller.pause().stop().destroy()
        assertTrue(shadowOf(view).wasDestroyCalled())
        assertEquals(View.GONE, shell.views().filterIsInstance<SurfaceView>().single().visibility)
    }
}
