/*
 * Archives the room by id; any exception from the call is swallowed.
 */
package vip.minichat.app

suspend fun archiveRoomItem(room: Room) {
    runCatching { Api.setArchived(room.id, true) }
}
