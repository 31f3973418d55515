package vip.minichat.app

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

// Grabs the first frame of the video as a thumbnail; null if it cannot be read.
internal fun videoFrame(url: String): Bitmap? = runCatching {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(url, emptyMap())
        // Time 0 with OPTION_CLOSEST_SYNC takes the keyframe nearest the start; null when none
        // decodes.
        retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } finally { retriever.release() }
}.getOrNull()
