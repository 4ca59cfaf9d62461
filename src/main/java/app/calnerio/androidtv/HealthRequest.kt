package app.calnerio.androidtv

import java.io.IOException

/**
 * The GET used to check whether a URL is a healthy Calnerio server.
 */
fun interface HealthRequest {
    /** GET [url]; returns the HTTP status code and body. */
    @Throws(IOException::class)
    fun get(url: String, timeoutMs: Int): Pair<Int, String>
}
