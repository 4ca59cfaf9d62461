@file:JvmName("NativePlayerKt")

package app.calnerio.androidtv

import kotlin.math.roundToInt

/**
 * Largest size that fits the box and keeps the video's aspect ratio. For example, 1920x1080 in a
 * 1280x1024 box gives a ratio of 1.78, above 1.25, so the result is 1280x720.
 */
fun containSize(videoWidth: Float, videoHeight: Float, boxWidth: Int, boxHeight: Int): Pair<Int, Int> {
    val videoRatio = videoWidth / videoHeight
    val boxRatio = boxWidth / boxHeight.toFloat()
    return if (videoRatio > boxRatio) boxWidth to (boxWidth / videoRatio).roundToInt()
    else (boxHeight * videoRatio).roundToInt() to boxHeight
}
