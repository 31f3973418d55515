/*
 * Tests the messages tab against the StubServer. It checks live arrival of visitor messages,
 * mark-all-read, folding of rooms with no visitor text, and swipe removal of real and demo rooms.
 * It also checks how RoomEventCollector handles each event kind. The event helper runs the
 * collector on fresh states, so one emit can be checked in isolation. visitorRoom adds a room
 * r-<name>, and one visitor message when text is given.
 */
package vip.minichat.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessagesTabTest : AppTestBase() {
    private fun visitorRoom(name: String, text: String?) = acct.addRoom("r-$name", name).also {
        if (text != null) acct.addMsg(it, "visitor", text, "text")
    }

    @Test fun visitorMessageArrivesLiveAndMarkAllReadClearsBadges() {
        val room = visitorRoom("小王", "你好")
        launch().use {
            waitFor("小王")
            val badges = { compose.onAllNodesWithText("1").fetchSemanticsNodes().size }
            // Two nodes read "1" at the start, and none remain after mark-all-read.
            assertEquals(2, badges())
            acct.addMsg(room, "visitor", "这个还有货吗", "text")
            waitFor("这个还有货吗")
            compose.onNodeWithText("全部已读").performClick()
            compose.waitUntil(5_000) { badges() == 0 }
            // Every server-side room has unread 0.
            assertTrue(acct.rooms.values.all { it.getInt("unread") == 0 })
        }
    }

    @Test fun clickOnlyVisitorsFoldAndSwipesTakeRoomsAway() {
        visitorRoom("只看看", null)
        val talker = visitorRoom("说话的", "在吗")
        launch().use {
            waitFor("说话的")
            // A room with no visitor text is hidden from the main list and shows only after
            // tapping the fold entry. Inside the fold, the room that talked is hidden.
            compose.onNodeWithText("只看看").assertDoesNotExist()
            compose.onNodeWithText("只点击的访客").performClick()
            waitFor("只看看")
            compose.onNodeWithText("说话的").assertDoesNotExist()
            // Tapping "‹ " returns to the main list.
            compose.onNodeWithText("‹ ").performClick()
            compose.onNodeWithText("说话的").performTouchInput { swipeLeft() }
            waitFor("说话的", present = false)
            // Swiping a real room away sets blocked on its server record.
            compose.waitUntil(5_000) { talker.getBoolean("blocked") }
            compose.onNodeWithText("示例访客").performTouchInput { swipeLeft() }
            waitFor("示例访客", present = false)
            // Swiping the demo room stores its id, demo-<code>, in Prefs.demoGone and leaves the
            // server room unblocked.
            assertEquals("demo-${acct.code}", Prefs(app).demoGone)
            assertEquals(false, acct.rooms.getValue("demo-${acct.code}").getBoolean("blocked"))
        }
        // With autoFold off the silent room is listed directly, and the demo room stays hidden on
        // relaunch through Prefs.
        acct.settings.put("autoFold", false)
        launch().use {
            waitFor("只看看")
            compose.onNodeWithText("示例访客").assertDoesNotExist()
        }
    }

    /**
     * A Room using id for its first three fields, with preview 旧的 at lastAt and the given count.
     */
    private fun room(id: String, lastAt: Long, count: Int = 1) =
        Room(id, id, id, "", "", "旧的", lastAt, 1, count, false, false, false)

    /**
     * Feeds one (kind, body text) pair to a RoomEventCollector over fresh states. It returns the
     * resulting rooms, messages and open room.
     */
    private fun event(kind: String, body: Any, rooms: List<Room>, open: Room? = null): Triple<List<Room>, List<Msg>, Room?> {
        val r = mutableStateOf(rooms); val o = mutableStateOf(open); val msgs = mutableStateOf(listOf<Msg>())
        Api.key = acct.key
        runBlocking { RoomEventCollector(r, o, msgs).emit(kind to body.toString()) }
        return Triple(r.value, msgs.value, o.value)
    }

    @Test fun roomEventCollectorBranches() {
        val a = room("a", 100); val b = room("b", 200)
        fun msg(room: String, kind: String = "text") = JSONObject().put("id", "m1").put("roomId", room)
            .put("from", "visitor").put("text", "新消息").put("at", 300L).put("kind", kind)
        // A message for a listed room moves it to the top with its preview; only the open room's timeline grows.
        event("msg", msg("a"), listOf(b, a), open = a).let { (rooms, msgs) ->
            assertEquals(listOf("a", "b"), rooms.map { it.id })
            // The message at 300 puts a (lastAt 100) ahead of b (200), and its count goes from 1
            // to 2.
            assertEquals("新消息" to 2, rooms[0].last to rooms[0].count)
            assertEquals(listOf("m1"), msgs.map { it.id })
        }
        // An image message previews as [图片]. Because b is open rather than a, no message is added.
        event("msg", msg("a", "image"), listOf(a), open = b).let { (rooms, msgs) ->
            assertEquals("[图片]", rooms[0].last); assertTrue(msgs.isEmpty())
        }
        // An unknown room reloads the list from the service.
        visitorRoom("新", "hi")
        // r-新 exists only on the server, so it can appear only through the refetch.
        assertTrue(event("msg", msg("r-新"), listOf(a)).first.any { it.id == "r-新" })
        // room upserts by id; rooms replaces the list; a missing array or a malformed body changes nothing.
        val renamed = JSONObject().put("id", "a").put("name", "改名").put("lastAt", 100L)
        // The renamed a replaces the old a rather than adding a room, and the sort makes the check
        // independent of order.
        assertEquals(listOf("改名", "b"), event("room", renamed, listOf(a, b)).first.map { it.name }.sortedBy { it != "改名" })
        // c is unknown, so it is added, and with lastAt 50 it sorts after b at 200.
        assertEquals(listOf("b", "c"), event("room", JSONObject().put("id", "c").put("lastAt", 50L), listOf(b)).first.map { it.id })
        val all = JSONObject().put("rooms", JSONArray().put(JSONObject().put("id", "x").put("lastAt", 1L)).put(JSONObject().put("id", "y").put("lastAt", 2L)))
        // The list is replaced and ordered by lastAt descending: y (2) before x (1).
        assertEquals(listOf("y", "x"), event("rooms", all, listOf(a)).first.map { it.id })
        assertEquals(listOf(a), event("rooms", JSONObject(), listOf(a)).first)
        assertEquals(listOf(a), event("msg", "not json", listOf(a)).first)
    }
}
