package vip.minichat.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.minichat.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class NoticeUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().start()
    private val acct = StubServer.Account("shop", "secret1").also { stub.accounts["shop"] = it }
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = stub.stop()

    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun launchSignedIn() = ActivityScenario.launch(MainActivity::class.java).also { waitFor("消息") }

    @Test fun noticeShowsOnceThenUpdateDownloadsAndInstalls() {
        System.setProperty("minichat.base", stub.base)
        Prefs(app).key = acct.key
        stub.notices.add(JSONObject().put("id", "n1").put("title", "春节安排").put("body", "客服假期照常在线").put("at", 1L))
        launchSignedIn().use {
            waitFor("春节安排")
            compose.onNodeWithText("知道了").performClick()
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
            assertTrue(File(app.cacheDir, "update/minichat-2.apk").readBytes().contentEquals(stub.apk))
        }
    }
}
