/*
 * Decides whether a base address hosts a Calnerio server by fetching its health URL and sorting
 * the outcome into a CheckResult. checkServer builds the URL, runs a HealthRequest on the IO
 * dispatcher, and classifies the status code, the body and any exception. httpHealthRequest is the
 * default HealthRequest, and tests pass their own lambda of the same shape in its place.
 */
package app.calnerio.androidtv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

const val CHECK_TIMEOUT_MS = 5000

/**
 * Only a JSON object whose status field is the string "ok" passes. A missing field reads as "",
 * and HTML or a JSON array throws JSONException and gives false.
 */
fun isHealthBody(body: String): Boolean = try {
    JSONObject(body).optString("status") == "ok"
} catch (e: JSONException) {
    false
}

/**
 * Returns the status code and body. Error bodies come from errorStream, which may be null and then
 * gives "".
 */
val httpHealthRequest = HealthRequest { url, timeoutMs ->
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = timeoutMs
        // Set before connecting: the connection takes its read timeout only then, and a server
        // that accepts and stays silent then times out after timeoutMs.
        connection.readTimeout = timeoutMs
        connection.connect()
        val code = connection.responseCode
        // Codes 200 to 299 read inputStream and the rest read errorStream, because
        // HttpURLConnection's inputStream throws for error statuses and the code would then be
        // lost to an exception.
        val stream = if (code in 200 until 300) connection.inputStream else connection.errorStream
        code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    } finally {
        // Runs even when connecting or reading throws.
        connection.disconnect()
    }
}

/**
 * Moves the blocking request onto the IO dispatcher, off the caller's thread.
 */
suspend fun checkServer(
    base: String,
    request: HealthRequest = httpHealthRequest,
    timeoutMs: Int = CHECK_TIMEOUT_MS,
): CheckResult = withContext(Dispatchers.IO) {
    // SocketTimeoutException is an IOException, so its catch must come before the IOException one.
    try {
        // The timeout is handed to the request unchanged; RulesTest checks that 1234 arrives as
        // given.
        val (code, body) = request.get(healthUrl(base), timeoutMs)
        // Any non-200 status or a body without status "ok" counts as NotCalnerio, not Unreachable.
        if (code == 200 && isHealthBody(body)) CheckResult.Ok else CheckResult.NotCalnerio
    } catch (e: SocketTimeoutException) {
        CheckResult.Timeout
    } catch (e: IOException) {
        CheckResult.Unreachable
    }
}
