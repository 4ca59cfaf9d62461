package app.calnerio.androidtv

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun launchConnectsToTheSavedServer() {
        // A port that takes connections into its backlog and never answers keeps the check in flight
        // until it closes, which resets them.
        val port = ServerSocket(0)
        val base = "http://127.0.0.1:${port.localPort}"
        val shell = Shell(base)
        shell.waitForText("Connecting to ${displayAddress(base)}…")
        port.close()
        shell.waitForText("Could not reach ${displayAddress(base)}.")
        assertTrue(shell.texts().contains(displayAddress(base)))
        assertEquals(null, shell.texts().firstOrNull { "Connecting" in it })
    }
}
