/*
 * Marks everything read on the server, then zeroes each local unread count.
 */
package vip.minichat.app

import androidx.compose.runtime.MutableState

suspend fun refreshRooms(rooms: MutableState<List<Room>>) {
    Api.readAll()
    rooms.value = rooms.value.map { it.copy(unread = 0) }
}
