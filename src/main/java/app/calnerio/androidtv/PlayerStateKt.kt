@file:JvmName("PlayerStateKt")

package app.calnerio.androidtv

/**
 * These match HTML media readyState values. No constant exists here for 3.
 */
const val HAVE_NOTHING = 0
const val HAVE_METADATA = 1
const val HAVE_CURRENT_DATA = 2
const val HAVE_ENOUGH_DATA = 4

/**
 * Anything outside 2000–2999 and 4001–4999 maps to SRC_NOT_SUPPORTED; 2001 gives 2 and 4003 gives
 * 3.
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
