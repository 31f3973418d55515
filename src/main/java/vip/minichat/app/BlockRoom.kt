/*
 * Asks the API to mark a room blocked, discarding any failure.
 */
package vip.minichat.app

suspend fun blockRoom(room: Room) { runCatching { Api.setBlocked(room.id, true) } }
