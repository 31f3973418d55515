/*
 * Covers the chat screen end to end: opening a room from the list, then replying with text and
 * with a picked photo against the StubServer. It also tests sendReply on an unknown room and on a
 * stopped server. Finally it checks how Api.StreamBody copies bytes and reports progress.
 */
package vip.minichat.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatScreenTest : AppTestBase() {
    @Test fun openReplyAndSendPhoto() {
        val room = acct.addRoom("r1", "小王").also { acct.addMsg(it, "visitor", "你好", "text") }
        val png = pngFile("p.png")
        launch().use { sc ->
            waitFor("小王")
            compose.onNodeWithText("小王").performClick()
            waitFor("你好")
            // Opening the room must drive the server-side unread count to 0. The room JSONObject
            // is the one the stub updates, so it can be polled directly.
            compose.waitUntil(5_000) { room.getInt("unread") == 0 }
            compose.onNodeWithText("回复访客…").performTextInput("马上发货")
            compose.onNodeWithText("发送").performClick()
            waitFor("马上发货")
            // The reply is stored with from = "owner", apart from the visitor's message.
            assertEquals("owner", acct.msgs.getValue("r1").last().getString("from"))
            compose.onNodeWithText("图片").performClick()
            pick(sc, png)
            // An image message shows as a node described "图片". Waiting for it means the upload
            // finished and the message was appended.
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
            val sent = acct.msgs.getValue("r1").last()
            assertEquals("image", sent.getString("kind"))
            // The uploaded bytes must equal the PNG exactly, checked against every stored media
            // blob.
            assertTrue(stub.media.values.any { it.contentEquals(png.readBytes()) })
        }
    }

    @Test fun sendReplyBranches() {
        val room = Room("r1", "小王", "小王", "", "", "", 0, 0, 0, false, false, false)
        val msgs = mutableStateOf(listOf(Msg("m0", "visitor", "你好", 1, "text")))
        // Unknown room: the answer has no message, so nothing is added.
        runBlocking { sendReply(room, "在的", msgs) }
        assertEquals(1, msgs.value.size)
        // Once the room exists on the server, the same reply is appended to msgs.
        acct.addRoom("r1", "小王")
        runBlocking { sendReply(room, "在的", msgs) }
        assertEquals(listOf("你好", "在的"), msgs.value.map { it.text })
        // With the server stopped the send fails, yet sendReply does not throw out of runBlocking
        // and the list stays at two.
        stub.stop()
        runBlocking { sendReply(room, "还在吗", msgs) }
        assertEquals(2, msgs.value.size)
    }

    @Test fun streamBodyWritesAllBytesAndReportsProgress() {
        val data = ByteArray(200_000) { it.toByte() }
        val seen = mutableListOf<Float>()
        val sink = Buffer()
        // A 200,000-byte body must arrive intact. The last progress value is exactly 1f, values
        // never decrease, and there are between 3 and 102 reports.
        Api.StreamBody(data.size.toLong(), { ByteArrayInputStream(data) }) { seen += it }.writeTo(sink)
        assertTrue(sink.readByteArray().contentEquals(data))
        assertEquals(1f, seen.last())
        assertTrue(seen.zipWithNext().all { (a, b) -> a <= b } && seen.size in 3..102)
        // An unknown total reports nothing until the end; a longer stream than declared stays clamped at 1.
        seen.clear()
        Api.StreamBody(0, { ByteArrayInputStream(data) }) { seen += it }.writeTo(Buffer())
        assertEquals(listOf(1f), seen)
        seen.clear()
        // 1000 bytes are declared but 200,000 are read.
        Api.StreamBody(1000, { ByteArrayInputStream(data) }) { seen += it }.writeTo(Buffer())
        assertTrue(seen.all { it <= 1f })
    }
}
