/*
 * A callback that records the selected video string as the one playing.
 */
package vip.minichat.app

import androidx.compose.runtime.MutableState

internal class VideoSelectedCallback(private val playingVideo: MutableState<String?>) : (String) -> Unit {
    override fun invoke(u: String) { playingVideo.value = u }
}
