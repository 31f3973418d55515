/*
 * Checks over two launches that a notice shows until acknowledged and then never again. It also
 * checks that the update prompt downloads the StubServer's APK into cache/update and opens it with
 * ACTION_VIEW through a content URI. The first launch dismisses the update, so the second shows it
 * again, now with the StubServer's note.
 */
package vip.minichat.app

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NoticeUpdateTest : AppTestBase() {
    private fun launchSignedIn() = launch().also { waitFor("消息") }

    @Test fun noticeShowsOnceThenUpdateDownloadsAndInstalls() {
        stub.notices.add(JSONObject().put("id", "n1").put("title", "春节安排").put("body", "客服假期照常在线").put("at", 1L))
        launchSignedIn().use {
            waitFor("春节安排")
            compose.onNodeWithText("知道了").performClick()
            // Acknowledging records n1 as read on the server, and that is what keeps it off the
            // second launch.
            compose.waitUntil(5_000) { acct.noticesRead.containsKey("n1") }
            waitFor("新版本 2")
            compose.onNodeWithText("以后再说").performClick()
        }
        stub.apkNote = "更稳了"
        launchSignedIn().use {
            waitFor("更稳了")
            compose.onNodeWithText("春节安排").assertDoesNotExist()
            compose.onNodeWithText("更新").performClick()
            waitFor("更稳了", present = false)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content://vip.minichat.app.files/update/minichat-2.apk", intent.data.toString())
            // The file behind the content URI holds exactly the StubServer's apk bytes.
            assertTrue(File(app.cacheDir, "update/minichat-2.apk").readBytes().contentEquals(stub.apk))
        }
    }
}
