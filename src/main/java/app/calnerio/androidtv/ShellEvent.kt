/*
 * Builds the JSON key message string that carries a given key code.
 */
package app.calnerio.androidtv

import org.json.JSONObject

object ShellEvent {
    fun key(code: Int): String = JSONObject().put("type", "key").put("keyCode", code).toString()
}
