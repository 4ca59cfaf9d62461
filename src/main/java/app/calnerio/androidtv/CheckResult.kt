package app.calnerio.androidtv

/** Outcome of a single server reachability check. */
enum class CheckResult {
    Ok,
    Timeout,
    Unreachable,
    NotCalnerio,
}
