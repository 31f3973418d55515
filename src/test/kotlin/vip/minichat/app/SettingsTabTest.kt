/*
 * Drives the settings tab against the StubServer. It covers a refused password change, the shield
 * switch, keyword auto-reply rules, VIP locks on the free plan, chime choice and sign-out. It also
 * covers the new-message switch that silences background notifications. openSettings waits for the
 * tab, opens it and waits for 防护盾, so each test starts on the loaded page. Server effects are
 * checked by polling the account's settings JSON.
 */
package vip.minichat.app

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTabTest : AppTestBase() {
    private fun openSettings() {
        waitFor("设置")
        compose.onNodeWithText("设置").performClick()
        waitFor("防护盾")
    }

    @Test fun switchRulesAndPasswordReachTheService() {
        // The plan is vip for this test, while the free-plan test below sees four locks.
        acct.plan = "vip"
        launch().use {
            openSettings()
            compose.onNodeWithText("改密码").performScrollTo().performClick()
            compose.onNodeWithText("当前密码").performTextInput("not-mine")
            compose.onNodeWithText("新密码").performTextInput("newpass1")
            compose.onNodeWithText("换密码").performClick()
            waitFor("当前密码不对")
            // The wrong current password leaves the stored password unchanged.
            assertEquals("secret1", acct.password)
            // The switch is a toggleable node whose parent contains 防护盾. Waiting first gives the
            // settings time to load.
            compose.waitUntil(5_000) { compose.onAllNodes(isToggleable() and hasParent(hasText("防护盾", substring = true))).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(isToggleable() and hasParent(hasText("防护盾", substring = true))).performScrollTo().performClick()
            compose.waitUntil(5_000) { acct.settings.optBoolean("shield") }
            compose.onNodeWithText("关键词自动回复", substring = true).performScrollTo().performClick()
            compose.onNodeWithText("+ 加一条").performScrollTo().performClick()
            // Two rows are added but only the first is filled, and the saved autoRules holds just
            // that one with keys k and r.
            compose.onNodeWithText("+ 加一条").performScrollTo().performClick()
            compose.onAllNodesWithText("关键词").onFirst().performScrollTo().performTextInput("价格")
            compose.onAllNodesWithText("回复").onFirst().performScrollTo().performTextInput("99 元包邮")
            compose.onNodeWithText("保存规则").performScrollTo().performClick()
            compose.waitUntil(5_000) { acct.settings.has("autoRules") }
            val saved = acct.settings.getJSONArray("autoRules")
            assertEquals(1, saved.length())
            assertEquals("价格" to "99 元包邮", saved.getJSONObject(0).getString("k") to saved.getJSONObject(0).getString("r"))
        }
    }

    @Test fun freePlanShowsVipLocksChimeAndLogout() {
        launch().use {
            openSettings()
            // The free plan shows four VIP locks, and tapping one toasts a message containing VIP.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("🔒 VIP").fetchSemanticsNodes().size == 4 }
            compose.onAllNodesWithText("🔒 VIP").onFirst().performClick()
            assertTrue(ShadowToast.getTextOfLatestToast().contains("VIP"))
            compose.onNodeWithText("清脆").performScrollTo().performClick()
            // The chime choice is stored locally in Prefs.
            assertEquals("清脆", Prefs(app).chime)
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            waitFor("继续")
            // Sign-out clears both the stored and the in-memory key.
            assertEquals("" to "", Prefs(app).key to Api.key)
        }
    }

    @Test fun notifySwitchIsKeptAndSilencesBackgroundMessages() {
        val switch = isToggleable() and hasParent(hasText("新消息提醒", substring = true))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val room = acct.addRoom("r1", "小王")
        val service = launch().use {
            // The service the app started hears the visitor beside the home screen's own stream.
            val started = Robolectric.buildService(NotifyService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            openSettings()
            // Two streams are open: the home screen's and the service's.
            compose.waitUntil(5_000) { acct.streams.size == 2 }
            // The switch starts on, and clicking it turns notifications off.
            compose.onNode(switch).performScrollTo().assertIsOn().performClick()
            started
        }
        // Closed, the app is not visible.
        acct.addMsg(room, "visitor", "在吗", "text")
        Thread.sleep(500)
        // With the switch off, a background message posts no notification.
        assertNull(nm.getNotification(NotifyService.MSG_ID))
        launch().use {
            openSettings()
            // On relaunch the switch is still off, so the setting was kept. Turning it on lets the
            // next message notify.
            compose.onNode(switch).performScrollTo().assertIsOff().performClick()
        }
        acct.addMsg(room, "visitor", "还在吗", "text")
        compose.waitUntil(5_000) { nm.getNotification(NotifyService.MSG_ID) != null }
        // The test created this service itself, so it destroys it too.
        service.destroy()
    }
}
