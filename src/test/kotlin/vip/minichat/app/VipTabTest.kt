package vip.minichat.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VipTabTest : AppTestBase() {
    /**
     * Redeeming sets the global Palette.vip, so it is reset after each test.
     */
    @After fun plainLook() { Palette.vip = false }

    @Test fun plansFromServiceRefusedKeyThenPaidRedeemCelebrates() {
        launch().use {
            waitFor("VIP")
            compose.onNodeWithText("VIP").performClick()
            waitFor("¥88")
            waitFor("当前：免费版")
            assertTrue(Prefs(app).cfgJson.contains("688"))
            compose.onNodeWithText("形如 XXXX-XXXX-XXXX").performScrollTo().performTextInput(" AAAA-BBBB-CCCC ")
            compose.onNodeWithText("核销").performScrollTo().performClick()
            waitFor("核销失败：卡密无效或已被使用")
            assertEquals("free", acct.plan)
            stub.paid = true
            compose.onNodeWithText("核销").performScrollTo().performClick()
            waitFor("VIP 已开通")
            assertTrue(Palette.vip)
            waitFor("当前：VIP")
            compose.onNodeWithText("VIP 已开通").performClick()
            waitFor("VIP 已开通", present = false)
        }
    }

    @Test fun runtimeCfgParseBranches() {
        val fb = RuntimeCfg.fallback()
        // Each of these gives null, including a JSON object whose v is 2; raw is the assertion
        // message, so a failure names the input.
        for (raw in listOf(null, " ", "{}", """{"v":2}""", "not json")) assertNull(raw, RuntimeCfg.parse(raw))
        // Missing month fields become 30 days, 0, an empty badge and the fallback's url, and a
        // missing year is the fallback's. A two-item row repeats its second item, while a
        // non-array row and a row with an empty name are dropped. A blank footNote gives the
        // fallback's.
        val c = RuntimeCfg.parse("""{"v":3,"plans":{"month":{"price":129}},"entitlements":[["发视频","—"],"bad",["","x","y"]],"footNote":" "}""")!!
        assertEquals(3, c.v)
        assertEquals(PlanCfg(129, 30, 0, "", fb.month.url), c.month)
        assertEquals(fb.year, c.year)
        assertEquals(listOf(EntCfg("发视频", "—", "—")), c.ents)
        assertEquals(fb.foot, c.foot)
        // An empty entitlements array also gives the fallback's list.
        assertEquals(fb.ents, RuntimeCfg.parse("""{"plans":{},"entitlements":[]}""")!!.ents)
    }
}
