/*
 * Draws the message at index i of the held list as a Bubble inside a lazy list item.
 */
package vip.minichat.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SupportBubbleItem(private val items: List<Msg>) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        Bubble(items[i])
    }
}
