/*
 * Numeric code and readable name of a playback error.
 */
package app.calnerio.androidtv

data class PlayerErrorState(val code: Int, val message: String)
