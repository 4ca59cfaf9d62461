/*
 * Sealed set of commands NativePlayer.handle accepts; adding a case forces a matching branch
 * there.
 */
package app.calnerio.androidtv

sealed interface PlayerCommand {
    data class Load(val url: String) : PlayerCommand
    data object Play : PlayerCommand
    data object Pause : PlayerCommand
    data class Seek(val time: Double) : PlayerCommand
    data class Rate(val rate: Float) : PlayerCommand
    data class Audio(val index: Int) : PlayerCommand
    data object Stop : PlayerCommand
}
