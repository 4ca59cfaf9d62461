package app.calnerio.androidtv

/**
 * A single audio track as reported by the player.
 */
data class AudioTrackState(
    val language: String?,
    val label: String?,
    val enabled: Boolean,
)
