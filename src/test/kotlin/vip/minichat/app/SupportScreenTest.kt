package vip.minichat.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.minichat.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    @get:org.junit.Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().start()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = stub.stop()

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun openSupport() {
        waitFor("设置")
        compose.onAllNodesWithText("设置").onLast().performClick()
        compose.onNodeWithText("联系客服", substring = true).performScrollTo().performClick()
    }

    @Test fun textAndImageSentShowAfterReload() {
        System.setProperty("minichat.base", stub.base)
        val acct = StubServer.Account("shop", "secret1").also { stub.accounts["shop"] = it }
        Prefs(app).key = acct.key
        val png = File(app.cacheDir, "s.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            openSupport()
            compose.onNodeWithText("想问平台什么…").performTextInput("怎么续费")
            compose.onNodeWithText("发送").performClick()
            waitFor("怎么续费")
            compose.onNodeWithText("图片").performClick()
            sc.onActivity { a ->
                val sa = shadowOf(a)
                sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            }
            compose.waitUntil(5_000) { acct.support.size == 2 }
            assertEquals(listOf("text", "image"), acct.support.map { it.getString("kind") })
            acct.addSupport("platform", "在后台 VIP 页购买就行", "text")
            compose.onNodeWithText("‹").performClick()
            openSupport()
            waitFor("在后台 VIP 页购买就行")
            compose.onNodeWithText("怎么续费").assertExists()
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
