/*
 * Renders one chat message at a list index as a bubble, passing a callback that stores the chosen
 * video in shared playing state.
 */
package vip.minichat.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChatScreenItemContent(
    private val items: List<Msg>,
    private val playingVideo: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val msg = items[index]
        // Remembered, so the bubble receives the same callback instance across recompositions.
        val onVideo = remember { VideoSelectedCallback(playingVideo) }
        Bubble(msg, onVideo)
    }
}
