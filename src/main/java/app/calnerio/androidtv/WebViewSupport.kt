package app.calnerio.androidtv

/** Oldest WebView major this shell can drive. */
const val MIN_WEBVIEW_MAJOR = 68

/** Whether [versionName] — the installed WebView provider version — is below [MIN_WEBVIEW_MAJOR].
 * An unparseable or absent version is not treated as outdated. */
fun isWebViewOutdated(versionName: String?): Boolean {
    // For example, "67.0.3396.87" gives 67, which is outdated; "beta" gives false.
    val major = versionName?.substringBefore('.')?.toIntOrNull() ?: return false
    return major < MIN_WEBVIEW_MAJOR
}
