/*
 * Uses Shell for every step, so the launch goes through the same save, start and wait path as
 * ShellTest. It prints what it sees instead of asserting it, and its only file output is the
 * screenshot.
 */
package app.calnerio.androidtv

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on these machines, where Robolectric is the Android host: the real MainActivity starts
 * as the launcher starts it, on a 1080p TV screen, with the server address that -Dcalnerio.server gives
 * saved as after a user's earlier connect. It prints what the screen shows after the server check and
 * where the showcase went, acts as the server's page (announces ready over the bridge, then the remote's
 * Back) and writes a screenshot to target/screen.png. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /**
     * The qualifiers give 960 by 540 dp at xhdpi's factor of 2, which is a 1920 by 1080 pixel
     * window. Native graphics mode makes draw produce real pixels for the PNG.
     */
    @Test
    fun start() {
        val server = requireNotNull(System.getProperty("calnerio.server")) { "give -Dcalnerio.server=http://127.0.0.1:PORT" }
        val shell = Shell(server)
        // The wait ends on either outcome: the WebView appears after an ok check, or the
        // Connecting text goes away after a failed one. Shell fails after 15 seconds otherwise.
        shell.waitFor("the server check") { shell.webView() != null || shell.texts().none { "Connecting" in it } }
        println("screen: ${if (shell.webView() != null) "the showcase WebView" else shell.texts()}")
        shell.webView()?.let { view ->
            println("showcase: ${shadowOf(view).lastLoadedUrl}")
            val page = shell.page()
            // Start scripts are asked for with the server's origin, since ShellTest shows that any
            // other origin gets none.
            println("start script: ${page.startScripts(originOf(server))}")
            page.post("""{"type":"ready"}""", originOf(server))
            shell.activity.onBackPressedDispatcher.onBackPressed()
            println("page received: ${page.received}")
        }
        shell.idle()
        // The bitmap takes the decor view's laid-out size, so the idle above has to run first.
        val root = shell.activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        // The path is relative to the working directory; PNG is lossless and ignores the quality
        // of 100.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png (${root.width}x${root.height})")
    }
}
