/*
 * Unit tests of the pure rules. They cover address normalizing, sorting health answers through a
 * stub HealthRequest, a real timeout against a silent socket and message decoding. They also pin
 * the expected results of the WebView version check, the media error mapping, aspect fitting and
 * the device profile.
 */
package app.calnerio.androidtv

import java.net.ConnectException
import java.net.ServerSocket
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, outside the Android host. */
class RulesTest {
    @Test
    fun normalizeAddressKeepsUsableHttpAddresses() {
        assertEquals("http://192.168.1.10:8080", normalizeAddress("  192.168.1.10:8080/ "))
        // Scheme and host are lowercased and 443 is dropped as the https default. The path keeps
        // its case but loses its trailing slash.
        assertEquals("https://media.example/calnerio", normalizeAddress("HTTPS://Media.Example:443/calnerio/"))
        assertEquals("http://nas:8443", normalizeAddress("http://NAS:8443"))
        // Each fails in a different way: empty after trimming, a scheme other than http or https,
        // nothing after the scheme, a port above 65535, and a space that URI rejects.
        for (bad in listOf("", "ftp://nas", "http://", "nas:99999", "bad host")) {
            assertNull(bad, normalizeAddress(bad))
        }
    }

    /**
     * Runs the suspend checkServer to completion on the test thread with a fixed base and a 1234
     * ms timeout.
     */
    private fun check(request: HealthRequest) = runBlocking { checkServer("http://nas:8096", request, 1234) }

    @Test
    fun checkServerSortsTheHealthAnswer() {
        assertEquals(CheckResult.Ok, check { url, timeout ->
            assertEquals("http://nas:8096/api/health" to 1234, url to timeout)
            200 to """{"status":"ok"}"""
        })
        // A 404 fails even with an ok body, because both the code and the body must match.
        assertEquals(CheckResult.NotCalnerio, check { _, _ -> 404 to """{"status":"ok"}""" })
        assertEquals(CheckResult.NotCalnerio, check { _, _ -> 200 to "<html></html>" })
        assertEquals(CheckResult.NotCalnerio, check { _, _ -> 200 to """{"status":"starting"}""" })
        assertEquals(CheckResult.Timeout, check { _, _ -> throw SocketTimeoutException() })
        // ConnectException is an IOException but not a timeout, so it lands on Unreachable.
        assertEquals(CheckResult.Unreachable, check { _, _ -> throw ConnectException() })
    }

    @Test
    fun httpCheckTimesOutOnASilentServer() {
        // The kernel accepts the connection into the backlog; nothing ever answers.
        ServerSocket(0).use { silent ->
            val start = System.nanoTime()
            // Uses the real httpHealthRequest with a 300 ms timeout. The 3000 ms bound shows that
            // this read timeout, not the 5000 ms default, ended the check.
            val result = runBlocking { checkServer("http://127.0.0.1:${silent.localPort}", timeoutMs = 300) }
            assertEquals(CheckResult.Timeout, result)
            assertTrue((System.nanoTime() - start) / 1_000_000 < 3000)
        }
    }

    @Test
    fun showcaseMessagesDecodeOrDrop() {
        assertEquals(ShowcaseMessage.Ready, parseShowcaseMessage("""{"type":"ready"}"""))
        assertEquals(ShowcaseMessage.BackUnhandled, parseShowcaseMessage("""{"type":"back.unhandled"}"""))
        assertEquals(ShowcaseMessage.ChangeServer, parseShowcaseMessage("""{"type":"server.change"}"""))
        assertEquals(ShowcaseMessage.KeepScreenOn(true), parseShowcaseMessage("""{"type":"screen.keepOn","on":true}"""))
        assertEquals(ShowcaseMessage.KeepScreenOn(false), parseShowcaseMessage("""{"type":"screen.keepOn"}"""))
        // Casts to the Player case and reads its command, or gives null when the message is null.
        fun player(json: String) = (parseShowcaseMessage(json) as ShowcaseMessage.Player?)?.command
        assertEquals(PlayerCommand.Load("http://nas/a.mp4"), player("""{"type":"player.load","url":"http://nas/a.mp4"}"""))
        assertEquals(PlayerCommand.Play, player("""{"type":"player.play"}"""))
        assertEquals(PlayerCommand.Pause, player("""{"type":"player.pause"}"""))
        assertEquals(PlayerCommand.Seek(12.5), player("""{"type":"player.seek","time":12.5}"""))
        assertEquals(PlayerCommand.Rate(1.5f), player("""{"type":"player.rate","rate":1.5}"""))
        assertEquals(PlayerCommand.Audio(1), player("""{"type":"player.audio","index":1}"""))
        assertEquals(PlayerCommand.Stop, player("""{"type":"player.stop"}"""))
        // Each of these is dropped: an empty url, a negative seek, a missing time, a zero rate, a
        // missing audio index, an unknown or absent type, and text that is not JSON.
        for (bad in listOf(
            """{"type":"player.load","url":""}""", """{"type":"player.seek","time":-1}""",
            """{"type":"player.seek"}""", """{"type":"player.rate","rate":0}""", """{"type":"player.audio"}""",
            """{"type":"unknown"}""", """{}""", "not json",
        )) assertNull(bad, parseShowcaseMessage(bad))
    }

    @Test
    fun webViewBelow68IsOutdated() {
        // 67.x is expected to count as outdated and 68.x not. A name without a number, such as
        // beta, is expected not to block.
        assertTrue(isWebViewOutdated("67.0.3396.87"))
        assertFalse(isWebViewOutdated("68.0.3440.91"))
        assertFalse(isWebViewOutdated("beta"))
    }

    @Test
    fun playerErrorsMapToHtmlMediaErrors() {
        assertEquals(2, mediaErrorCode(2001))
        assertEquals(3, mediaErrorCode(4003))
        assertEquals(4, mediaErrorCode(4000))
    }

    @Test
    fun containSizeFitsTheBoxKeepingTheAspect() {
        // 1920x1080 in a 1280x1024 box is bound by width: the scale 1280/1920 brings the height to
        // 720. 640x480 in 1920x1080 is bound by height: 1080/480 = 2.25 gives a width of 1440.
        assertEquals(1280 to 720, containSize(1920f, 1080f, 1280, 1024))
        assertEquals(1440 to 1080, containSize(640f, 480f, 1920, 1080))
    }

    @Test
    fun deviceProfileListsKnownCodecsInTableOrder() {
        // The input sets are in a different order from the expected lists, and video/x-unknown
        // does not appear in the output. The output therefore follows a fixed table and leaves
        // unknown types out.
        val profile = deviceProfileJson(
            setOf("video/hevc", "video/avc", "video/x-unknown"),
            setOf("audio/opus", "audio/eac3", "audio/mp4a-latm", "audio/true-hd"),
        )
        assertEquals("""["h264","hevc"]""", profile.getJSONArray("video").toString())
        assertEquals("""["aac","opus","eac3","truehd"]""", profile.getJSONArray("audio").toString())
        // hlsAudio is expected to keep only aac and eac3 of the four audio codecs. The containers
        // list does not depend on the codecs passed in.
        assertEquals("""["aac","eac3"]""", profile.getJSONArray("hlsAudio").toString())
        assertEquals("""["mp4","mkv","webm","ts"]""", profile.getJSONArray("containers").toString())
    }
}
