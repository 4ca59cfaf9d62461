package app.calnerio.androidtv

import android.content.Context
import android.media.MediaCodecList
import androidx.media3.common.AudioAttributes
import androidx.media3.common.Format
import androidx.media3.exoplayer.audio.AudioCapabilities
import org.json.JSONArray
import org.json.JSONObject

// Decoder MIME type -> Calnerio codec token tables.
private val VIDEO_CODECS = mapOf(
    "video/avc" to "h264",
    "video/hevc" to "hevc",
    "video/x-vnd.on2.vp9" to "vp9",
    "video/av01" to "av1",
)

private val AUDIO_CODECS = mapOf(
    "audio/mp4a-latm" to "aac",
    "audio/mpeg" to "mp3",
    "audio/opus" to "opus",
    "audio/flac" to "flac",
    "audio/vorbis" to "vorbis",
    "audio/ac3" to "ac3",
    "audio/eac3" to "eac3",
    "audio/vnd.dts" to "dts",
    "audio/true-hd" to "truehd",
)

// Surround-capable codecs worth probing for bitstream passthrough.
private val PASSTHROUGH = listOf(
    "audio/ac3",
    "audio/eac3",
    "audio/vnd.dts",
    "audio/true-hd",
)

/**
 * Sent unchanged, whatever the decoders report.
 */
private val CONTAINERS = listOf("mp4", "mkv", "webm", "ts")

// Audio tokens advertised as usable in HLS copy mode.
private val HLS_COPY_AUDIO = setOf("aac", "mp3", "ac3", "eac3", "dts")

/**
 * Build the device profile JSON from the device's decodable video and audio MIME sets.
 *
 *  - `audio` is the direct-play decode set.
 *  - `hlsAudio` is the subset of `audio` listed in the HLS copy set.
 */
fun deviceProfileJson(videoMimes: Set<String>, audioMimes: Set<String>): JSONObject {
    // Order follows AUDIO_CODECS, not audioMimes, since filterKeys keeps the map's insertion
    // order; unknown MIME types are dropped.
    val audio = AUDIO_CODECS.filterKeys { it in audioMimes }.values.toList()
    return JSONObject()
        .put("containers", JSONArray(CONTAINERS))
        .put("video", JSONArray(VIDEO_CODECS.filterKeys { it in videoMimes }.values.toList()))
        .put("audio", JSONArray(audio))
        .put("hlsAudio", JSONArray(audio.filter { it in HLS_COPY_AUDIO }))
        .put("audioTracks", true)
        .put("embeddedSubtitles", false)
        .put("hls", true)
}

/**
 * Lower-cased MIME types supported by the device's decoders (encoders are skipped).
 */
fun decoderMimes(): Set<String> {
    val mimes = mutableListOf<String>()
    for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
        if (!info.isEncoder) mimes.addAll(info.supportedTypes)
    }
    // Lower-cased to match the table keys; toSet collapses types offered by several decoders.
    return mimes.map { it.lowercase() }.toSet()
}

/**
 * Surround-capable codecs the current audio output can play through as a bitstream,
 * probed as 6-channel 48 kHz formats.
 */
fun passthroughMimes(context: Context): Set<String> {
    val attrs = AudioAttributes.DEFAULT
    val caps = AudioCapabilities.getCapabilities(context, attrs, null)
    // Reflects the output route at call time; a codec that passes through only at other channel
    // counts or rates is left out.
    return PASSTHROUGH.filter { mime ->
        caps.isPassthroughPlaybackSupported(
            Format.Builder().setSampleMimeType(mime).setChannelCount(6).setSampleRate(48_000).build(),
            attrs,
        )
    }.toSet()
}

/**
 * The device profile JSON: video from the decoder set, audio from the decoder set
 * unioned with the passthrough-capable MIME types.
 */
fun deviceProfile(context: Context): JSONObject {
    val decoders = decoderMimes()
    // Passthrough types join only the audio set, so a codec with no local decoder is still
    // advertised when the output bitstreams it.
    return deviceProfileJson(
        decoders,
        decoders + passthroughMimes(context),
    )
}
