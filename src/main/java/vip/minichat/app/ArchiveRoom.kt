/*
 * Sets the room's archived flag to true on the server, keyed by room id.
 */
package vip.minichat.app

// 归档会话；服务器失败静默忽略
suspend fun archiveRoom(room: Room) {
    runCatching { Api.setArchived(room.id, true) }
}
