package app.calnerio.androidtv

/**
 * What the shell shows: the address entry, a server being connected to, or a notice that the
 * WebView is [Outdated].
 */
sealed interface ShellScreen {
    /**
     * error is null while the entered address has nothing to report.
     */
    data class Address(val input: String, val error: String? = null) : ShellScreen
    data class Connecting(val base: String) : ShellScreen
    data class Outdated(val version: String) : ShellScreen
}
