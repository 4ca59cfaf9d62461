/*
 * Plays media in an ExoPlayer drawn on a SurfaceView, driven by PlayerCommand values and reporting
 * back through send as a PlayerState snapshot whose event names follow HTML media element events.
 * Each command and each Listener callback updates the player and the shared state, queues events
 * and calls publish. A main-looper tick also republishes every TICK_MS. publish refreshes time,
 * duration and buffered, sends the snapshot, then clears the queued events, so each event goes out
 * in one snapshot only. The player is built lazily on the first Load and torn down by Stop or
 * release, with onActiveChanged told of each change.
 */
package app.calnerio.androidtv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.roundToInt

class NativePlayer(private val context: Context, val surface: SurfaceView, private val send: (String) -> Unit, private val onActiveChanged: (Boolean) -> Unit) {
    /**
     * Null means idle: every command except Load returns early while it is null.
     */
    private var player: ExoPlayer? = null
    private val state = PlayerState()
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * True from seek until the next STATE_READY; meanwhile publish keeps the requested time
     * instead of the player's position.
     */
    private var seeking = false
    /**
     * Makes the metadata events fire once per load, on the first STATE_READY after it.
     */
    private var metadataSent = false
    // Republishes state every TICK_MS, with a timeupdate event while playing.
    private val tick = object : Runnable { override fun run() { if (player?.isPlaying == true) state.events.add("timeupdate"); publish(); ticker.postDelayed(this, TICK_MS) } }

    /**
     * The when covers every PlayerCommand case because the interface is sealed; Stop maps to a
     * full release.
     */
    fun handle(command: PlayerCommand) = when (command) {
        is PlayerCommand.Load -> load(command.url)
        PlayerCommand.Play -> play()
        PlayerCommand.Pause -> pause()
        is PlayerCommand.Seek -> seek(command.time)
        is PlayerCommand.Rate -> rate(command.rate)
        is PlayerCommand.Audio -> selectAudio(command.index)
        PlayerCommand.Stop -> release()
    }

    fun release() {
        val current = player ?: return
        // Cleared before current.release() so any Listener callback fired during release sees null
        // and returns early.
        player = null
        ticker.removeCallbacks(tick)
        current.release()
        state.reset()
        // Undoes the centred size set by fit so the surface fills its parent again.
        surface.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        onActiveChanged(false)
    }

    fun pauseForBackground() = pause()

    private fun load(url: String) {
        // A second Load reuses the existing player rather than building another.
        val p = player ?: create()
        metadataSent = false
        seeking = false
        state.reset()
        state.events.add("emptied")
        p.setMediaItem(MediaItem.fromUri(url))
        // Loading never starts playback; a Play command must follow.
        p.playWhenReady = false
        p.prepare()
        publish()
    }

    private fun create(): ExoPlayer {
        val p = ExoPlayer.Builder(context).build()
        p.setVideoSurfaceView(surface)
        p.addListener(Listener())
        player = p
        onActiveChanged(true)
        // Starts the tick loop, which re-posts itself until release removes it.
        ticker.post(tick)
        return p
    }

    private fun play() {
        val p = player ?: return
        // After the end, Play restarts from the beginning.
        if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
        // Events fire only on a real change, so repeated Play commands send nothing.
        if (!p.playWhenReady) {
            p.playWhenReady = true
            state.paused = false
            state.events.add("play")
            publish()
        }
    }

    private fun pause() {
        val p = player ?: return
        if (p.playWhenReady) {
            p.playWhenReady = false
            state.paused = true
            state.events.add("pause")
            publish()
        }
    }

    private fun seek(time: Double) {
        val p = player ?: return
        seeking = true
        // Seconds to milliseconds, e.g. 12.5 becomes 12500.
        p.seekTo((time * 1000).toLong())
        state.time = time
        state.events.add("seeking")
        publish()
    }

    private fun rate(rate: Float) {
        val p = player ?: return
        p.playbackParameters = PlaybackParameters(rate)
        state.rate = rate
        state.events.add("ratechange")
        publish()
    }

    private fun selectAudio(index: Int) {
        val p = player ?: return
        // The index counts audio groups only, in currentTracks order; an index out of range is
        // ignored.
        val group = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.getOrNull(index) ?: return
        // Nothing is published here; state.audio changes only when onTracksChanged reports the new
        // selection.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0)).build()
    }

    private inner class Listener : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val p = player ?: return
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    // Once metadata is known, buffering lowers readyState; "waiting" is queued
                    // only if playback is wanted.
                    if (metadataSent) state.readyState = HAVE_CURRENT_DATA
                    if (p.playWhenReady) state.events.add("waiting")
                }
                Player.STATE_READY -> {
                    if (!metadataSent) {
                        metadataSent = true
                        state.readyState = HAVE_METADATA
                        state.duration = p.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 }
                        state.events.addAll(listOf("durationchange", "loadedmetadata", "loadeddata"))
                    }
                    state.readyState = HAVE_ENOUGH_DATA
                    // "canplay" is queued on every READY, after the one-time metadata events.
                    state.events.add("canplay")
                    if (seeking) { seeking = false; state.events.add("seeked") }
                }
                // Clearing playWhenReady lets play()'s check pass, so a later Play restarts from
                // zero.
                Player.STATE_ENDED -> { p.playWhenReady = false; state.paused = true; state.ended = true; state.events.addAll(listOf("pause", "ended")) }
            }
            publish()
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // The screen stays on only while frames are actually playing.
            surface.keepScreenOn = isPlaying
            if (isPlaying) { state.ended = false; state.events.add("playing"); publish() }
        }
        override fun onTracksChanged(tracks: Tracks) {
            // Each audio group is described by its first track's format, with group.isSelected
            // marking the active one.
            state.audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.map { group ->
                val format = group.getTrackFormat(0)
                AudioTrackState(format.language, format.label, group.isSelected)
            }
            publish()
        }
        override fun onVideoSizeChanged(videoSize: VideoSize) = fit(videoSize)
        override fun onPlayerError(error: PlaybackException) {
            state.error = PlayerErrorState(mediaErrorCode(error.errorCode), error.errorCodeName)
            state.events.add("error")
            publish()
        }
    }

    private fun fit(videoSize: VideoSize) {
        val parent = surface.parent as? View ?: return
        // Zero sizes mean no video yet or an unmeasured parent; skipping avoids dividing by zero
        // in containSize.
        if (videoSize.width == 0 || videoSize.height == 0 || parent.width == 0 || parent.height == 0) return
        // Applies pixel aspect, e.g. 1440 wide with ratio 1.333 gives about 1920.
        val videoWidth = videoSize.width * videoSize.pixelWidthHeightRatio
        val (width, height) = containSize(videoWidth, videoSize.height.toFloat(), parent.width, parent.height)
        surface.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
    }

    private fun publish() {
        player?.let {
            // Duration is read again on each publish and stays null while unknown.
            state.time = if (seeking) state.time else it.currentPosition / 1000.0
            state.duration = it.duration.takeIf { d -> d != C.TIME_UNSET }?.let { d -> d / 1000.0 }
            state.buffered = it.bufferedPosition / 1000.0
        }
        send(state.snapshot())
        // Cleared after sending, so queued events never repeat in later snapshots.
        state.events.clear()
    }

    private companion object { const val TICK_MS = 250L }
}

fun containSize(videoWidth: Float, videoHeight: Float, boxWidth: Int, boxHeight: Int): Pair<Int, Int> {
    val videoRatio = videoWidth / videoHeight
    val boxRatio = boxWidth / boxHeight.toFloat()
    // Wider video fills the width: 1920x1080 in 1280x1024 gives 1280x720; otherwise height fills:
    // 1440x1080 in 1920x1080 gives 1440x1080.
    return if (videoRatio > boxRatio) boxWidth to (boxWidth / videoRatio).roundToInt()
    else (boxHeight * videoRatio).roundToInt() to boxHeight
}
