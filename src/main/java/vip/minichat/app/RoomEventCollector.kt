/*
 * Applies pushed (kind, body) events with JSON bodies to shared Compose state. "msg" updates the
 * open chat and the room list, "room" adds or replaces one room, and "rooms" replaces the whole
 * list. The list is re-sorted newest lastAt first after each change. Other kinds are ignored, and
 * any parse or network error drops the event silently.
 */
package vip.minichat.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class RoomEventCollector(
    private val rooms: MutableState<List<Room>>,
    private val room: MutableState<Room?>,
    private val chatMsgs: MutableState<List<Msg>>
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (kind, body) = value
        try {
            when (kind) {
                "msg" -> {
                    val o = JSONObject(body)
                    val m = Api.toMsg(o)
                    val rid = o.optString("roomId")
                    // 只有当前打开的房间才往时间线里插消息
                    if (room.value?.id == rid) upsertMsg(chatMsgs, m)
                    // When a message arrives for a room not in the list, the full list is fetched
                    // again instead.
                    if (rooms.value.any { it.id == rid }) {
                        rooms.value = rooms.value.map {
                            // count grows by one per message, and image or video messages get a
                            // fixed label as the preview.
                            if (it.id == rid) it.copy(
                                last = when (m.kind) { "image" -> "[图片]"; "video" -> "[视频]"; else -> m.text },
                                lastAt = m.at, count = it.count + 1
                            ) else it
                        }.sortedByDescending { it.lastAt }
                    } else rooms.value = Api.rooms()
                }
                "room" -> {
                    val r = Api.toRoom(JSONObject(body))
                    // A room with a known id replaces its row, and a new room is appended before
                    // the sort.
                    rooms.value = (if (rooms.value.any { it.id == r.id })
                        rooms.value.map { if (it.id == r.id) r else it }
                    else rooms.value + r).sortedByDescending { it.lastAt }
                }
                "rooms" -> {
                    val arr = JSONObject(body).optJSONArray("rooms")
                    // If the "rooms" array is missing, the current list is kept.
                    if (arr != null) rooms.value = (0 until arr.length())
                        .map { Api.toRoom(arr.getJSONObject(it)) }.sortedByDescending { it.lastAt }
                }
            }
        } catch (_: Throwable) { }
    }
}
