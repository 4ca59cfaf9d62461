/*
 * Turns a typed server address into one canonical base URL, or null, and derives from that base
 * the display form, the health URL, the showcase URL and the origin. normalizeAddress must run
 * first. The other functions append to or strip the base without checking it, and they rely on it
 * having no trailing slash and a lowercase http or https scheme.
 */
package app.calnerio.androidtv

import java.net.URI
import java.net.URISyntaxException

private val SCHEME = Regex("""^[a-z][\w+.-]*://""", RegexOption.IGNORE_CASE)

private val DEFAULT_PORTS = mapOf("http" to 80, "https" to 443)

/** Returns null when [input] is not a usable server address. */
fun normalizeAddress(input: String): String? {
    val text = input.trim()
    if (text.isEmpty()) return null
    val candidate = if (SCHEME.containsMatchIn(text)) text else "http://$text"
    val uri = try {
        URI(candidate)
    } catch (e: URISyntaxException) {
        return null
    }
    val protocol = uri.scheme?.lowercase()
    val host = uri.host?.lowercase()
    // Only http and https pass. A URI without a host has a null host.
    if (protocol !in DEFAULT_PORTS || host.isNullOrEmpty()) return null
    if (uri.port > 65535) return null
    val port = if (uri.port == -1 || DEFAULT_PORTS[protocol] == uri.port) "" else ":${uri.port}"
    // Trailing slashes are trimmed so that healthUrl and showcaseUrl append without a double
    // slash.
    val path = uri.rawPath.orEmpty().trimEnd('/')
    return "$protocol://$host$port$path"
}

fun displayAddress(base: String): String = base.removePrefix("http://")

fun healthUrl(base: String): String = "$base/api/health"

fun showcaseUrl(base: String): String = "$base/?platform=tv"

/**
 * Keeps scheme, host and port and drops the path. URI throws URISyntaxException on an unparseable
 * base.
 */
fun originOf(base: String): String {
    val uri = URI(base)
    val port = if (uri.port == -1) "" else ":${uri.port}"
    return "${uri.scheme}://${uri.host}$port"
}
