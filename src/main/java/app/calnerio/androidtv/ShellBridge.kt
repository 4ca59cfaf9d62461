/*
 * Translates between the native shell and the showcase web page. parseShowcaseMessage turns the
 * page's JSON messages into ShowcaseMessage values and drops anything malformed. showcaseKeyCode
 * picks which remote keys are forwarded to the page and under which code. documentStartScript
 * builds the script that defines window.CalnerioShell, naming the bridge object and carrying the
 * device profile. None of these functions keeps state.
 */
package app.calnerio.androidtv

import android.view.KeyEvent
import org.json.JSONException
import org.json.JSONObject

/**
 * Its value is published to the page as the bridge field of window.CalnerioShell.
 */
const val BRIDGE_OBJECT = "calnerioBridge"

// Android key codes mapped to the key codes the showcase page expects.
private val SHOWCASE_KEYS = mapOf(
    KeyEvent.KEYCODE_BACK to 166,
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to 179,
    KeyEvent.KEYCODE_MEDIA_PLAY to 415,
    KeyEvent.KEYCODE_MEDIA_PAUSE to 19,
    KeyEvent.KEYCODE_MEDIA_STOP to 178,
    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to 228,
    KeyEvent.KEYCODE_MEDIA_REWIND to 227,
)

/**
 * Returns null so that a bad message is dropped. Missing numbers read as NaN and fail isFinite.
 * Seek needs a time of at least 0, rate must be above 0, and a missing audio index becomes -1.
 */
private fun parsePlayerCommand(type: String, message: JSONObject): PlayerCommand? = when (type) {
    "player.load" -> message.optString("url").takeIf(String::isNotEmpty)?.let(PlayerCommand::Load)
    "player.play" -> PlayerCommand.Play
    "player.pause" -> PlayerCommand.Pause
    "player.seek" -> message.optDouble("time").takeIf { it.isFinite() && it >= 0 }
        ?.let(PlayerCommand::Seek)
    "player.rate" -> message.optDouble("rate").takeIf { it.isFinite() && it > 0 }
        ?.let { PlayerCommand.Rate(it.toFloat()) }
    "player.audio" -> message.optInt("index", -1).takeIf { it >= 0 }?.let(PlayerCommand::Audio)
    "player.stop" -> PlayerCommand.Stop
    else -> null
}

/**
 * Null for malformed JSON or an unknown type.
 */
fun parseShowcaseMessage(json: String): ShowcaseMessage? {
    // JSONObject(json) throws for text that is not a JSON object, including a valid JSON array, so
    // such text also gives null.
    val message = try {
        JSONObject(json)
    } catch (e: JSONException) {
        return null
    }
    // A missing type reads as "" and yields null. screen.keepOn without "on" means false.
    return when (val type = message.optString("type")) {
        "ready" -> ShowcaseMessage.Ready
        "back.unhandled" -> ShowcaseMessage.BackUnhandled
        "server.change" -> ShowcaseMessage.ChangeServer
        "screen.keepOn" -> ShowcaseMessage.KeepScreenOn(message.optBoolean("on"))
        else -> parsePlayerCommand(type, message)?.let(ShowcaseMessage::Player)
    }
}

/**
 * Null for keys outside SHOWCASE_KEYS.
 */
fun showcaseKeyCode(androidKeyCode: Int): Int? = SHOWCASE_KEYS[androidKeyCode]

fun documentStartScript(version: String, deviceProfile: JSONObject): String {
    // JSONObject escapes the version string when it is serialized, and deviceProfile is nested as
    // an object. ShellTest can therefore strip the wrapper text and parse the rest back as JSON.
    val shell = JSONObject()
        .put("platform", "android")
        .put("version", version)
        .put("bridge", BRIDGE_OBJECT)
        .put("nativePlayer", true)
        .put("deviceProfile", deviceProfile)
    // The JSON text becomes a JS object literal. Object.freeze is shallow, so deviceProfile itself
    // stays mutable.
    return "window.CalnerioShell = Object.freeze($shell);"
}
