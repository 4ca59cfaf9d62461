package app.calnerio.androidtv

/** A message from the page across the bridge. */
sealed interface ShowcaseMessage {
    /** The page finished booting and can take shell events. */
    data object Ready : ShowcaseMessage

    /** A hardware Back the page did not claim. */
    data object BackUnhandled : ShowcaseMessage

    /** The user asked to change server. */
    data object ChangeServer : ShowcaseMessage

    /** A player command from the page. */
    data class Player(val command: PlayerCommand) : ShowcaseMessage

    /** Keep the screen awake while playing. */
    data class KeepScreenOn(val on: Boolean) : ShowcaseMessage
}
