/*
 * Drives the support chat from the settings tab. It sends a text and a picked PNG and checks that
 * the account stored them as text then image. It then adds a platform reply on that account and
 * reopens the chat to see all three.
 */
package vip.minichat.app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

class SupportScreenTest : AppTestBase() {
    private fun openSupport() {
        waitFor("设置")
        // More than one node can read 设置, so the last of them is tapped.
        compose.onAllNodesWithText("设置").onLast().performClick()
        compose.onNodeWithText("联系客服", substring = true).performScrollTo().performClick()
    }

    @Test fun textAndImageSentShowAfterReload() {
        val png = pngFile("s.png")
        launch().use { sc ->
            openSupport()
            compose.onNodeWithText("想问平台什么…").performTextInput("怎么续费")
            compose.onNodeWithText("发送").performClick()
            waitFor("怎么续费")
            compose.onNodeWithText("图片").performClick()
            pick(sc, png)
            // Sending is checked on the account itself, polled for up to 5 seconds until both
            // messages are there.
            compose.waitUntil(5_000) { acct.support.size == 2 }
            assertEquals(listOf("text", "image"), acct.support.map { it.getString("kind") })
            // The reply is written straight onto the account, not through the screen; reopening
            // the chat below checks that it shows.
            acct.addSupport("platform", "在后台 VIP 页购买就行", "text")
            compose.onNodeWithText("‹").performClick()
            openSupport()
            waitFor("在后台 VIP 页购买就行")
            compose.onNodeWithText("怎么续费").assertExists()
            // The image is found by its content description 图片, since it has no text to match.
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
