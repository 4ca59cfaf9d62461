/*
 * Tracks a player's playback status and turns it into a JSON player.state message string through
 * snapshot. Callers update the fields and append to events between snapshots, and reset restores
 * the starting values. The constants give readyState levels, and mediaErrorCode sorts player error
 * codes into three media error codes.
 */
package app.calnerio.androidtv

import org.json.JSONArray
import org.json.JSONObject

/** Serializes the player.state message. */
class PlayerState {
    var time = 0.0
    var duration: Double? = null
    var buffered = 0.0
    var paused = true
    var ended = false
    var rate = 1f
    var readyState = HAVE_NOTHING
    var audio = emptyList<AudioTrackState>()
    var error: PlayerErrorState? = null
    val events: MutableList<String> = mutableListOf()

    /**
     * Leaves rate and events as they are, so they keep their values across a reset.
     */
    fun reset() {
        time = 0.0
        duration = null
        buffered = 0.0
        paused = true
        ended = false
        readyState = HAVE_NOTHING
        audio = emptyList()
        error = null
    }

    fun snapshot(): String {
        // A null duration, language, label or error is written as JSON null, so every key appears
        // in each message.
        val message = JSONObject().put("type", "player.state")
            .put("time", time)
            .put("duration", duration ?: JSONObject.NULL)
            .put("buffered", buffered)
            .put("paused", paused)
            .put("ended", ended)
            .put("rate", rate)
            .put("readyState", readyState)
            .put("audio", JSONArray(audio.map {
                JSONObject().put("language", it.language ?: JSONObject.NULL)
                    .put("label", it.label ?: JSONObject.NULL)
                    .put("enabled", it.enabled)
            }))
            .put("error", error?.let {
                JSONObject().put("code", it.code).put("message", it.message)
            } ?: JSONObject.NULL)
            .put("events", JSONArray(events))
        return message.toString()
    }
}

const val HAVE_NOTHING = 0
const val HAVE_METADATA = 1
const val HAVE_CURRENT_DATA = 2
const val HAVE_ENOUGH_DATA = 4

/**
 * Results of mediaErrorCode: 2500 gives 2 and 4500 gives 3, while 3000 or 4000 fall through to 4.
 */
private const val MEDIA_ERR_NETWORK = 2
private const val MEDIA_ERR_DECODE = 3
private const val MEDIA_ERR_SRC_NOT_SUPPORTED = 4

/** Maps a player error code to the matching HTML media error code. */
fun mediaErrorCode(errorCode: Int): Int = when (errorCode) {
    in 2000 until 3000 -> MEDIA_ERR_NETWORK
    in 4001 until 5000 -> MEDIA_ERR_DECODE
    else -> MEDIA_ERR_SRC_NOT_SUPPORTED
}
