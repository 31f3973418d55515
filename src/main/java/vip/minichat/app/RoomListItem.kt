package vip.minichat.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Item content for the room list: renders the room at the given index as a swipeable row.
internal fun roomListItem(
    items: List<Room>,
    onOpen: (Room) -> Unit,
    onDemoArchive: (Room) -> Unit,
    onDelete: (Room) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val room = items[index]
    val open = remember(onOpen, room) { { onOpen(room) } }
    val swipe = remember(room, onDemoArchive, onDelete) {
        { if (room.isDemo) onDemoArchive(room) else onDelete(room) }
    }
    SwipeableRoomRow(room, open, swipe)
}
