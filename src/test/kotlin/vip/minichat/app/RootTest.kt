/*
 * Covers the root screen's choice between sign-in and home, the sign-in and registration flow, and
 * loginSubmit's refusal branches. signedOut clears the key in Prefs and Api after the base setup,
 * so each test starts at the sign-in form. Form holds the states loginSubmit reads and writes, so
 * one submit can be checked without UI.
 */
package vip.minichat.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RootTest : AppTestBase() {
    @Before fun signedOut() {
        Prefs(app).key = ""
        Api.key = ""
    }

    private fun typeAndSubmit(account: String, password: String) {
        compose.onNodeWithText("账号").performTextInput(account)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("继续").performClick()
    }

    @Test fun startShowsSignInWithoutKeyAndHomeWithOne() {
        launch().use {
            compose.onNodeWithText("继续").assertExists()
        }
        // Setting the key between launches is enough to reach home on the next start.
        Prefs(app).key = acct.key
        launch().use {
            for (tab in listOf("消息", "入口", "VIP", "设置")) compose.onAllNodesWithText(tab).onFirst().assertExists()
            compose.onNodeWithText("继续").assertDoesNotExist()
        }
    }

    @Test fun newAccountSignsInWithTwoTaps() {
        launch().use {
            typeAndSubmit("newshop", "secret1")
            waitFor("检测为新账户")
            // An unknown account first shows the new-account hint, and the second tap on 继续
            // registers and signs in.
            compose.onNodeWithText("继续").performClick()
            waitFor("设置")
            val prefs = Prefs(app)
            assertEquals(stub.accounts["newshop"]!!.key, prefs.key)
            assertEquals("newshop", prefs.account)
            assertEquals(prefs.key, Api.key)
            // The new key is saved to Prefs and Api, the account name is stored, and a service is
            // started.
            assertNotNull(shadowOf(app).nextStartedService)
        }
    }

    @Test fun wrongPasswordShowsItsTip() {
        launch().use {
            typeAndSubmit("shop", "wrong-one")
            waitFor("这个账号已经存在，但密码不对")
            // A wrong password leaves the stored key empty.
            assertEquals("", Prefs(app).key)
        }
    }

    private class Form {
        val mode = mutableStateOf("register"); val password = mutableStateOf("")
        val tip = mutableStateOf(""); val good = mutableStateOf(true)
        /**
         * busy starts true, so each test sees whether submit resets it to false.
         */
        val modeAcct = mutableStateOf(""); val busy = mutableStateOf(true)
        var signedIn: Pair<String, String>? = null
        fun submit(acct: String) = runBlocking {
            // The callback records the key and account only when loginSubmit signs in.
            loginSubmit(acct, { k, a -> signedIn = k to a }, mode, password, tip, good, modeAcct, busy)
        }
    }

    @Test fun registerRefusalsAndNetworkFailure() {
        // An account taken meanwhile: back to the check mode, so the next tap signs in.
        Form().apply { password.value = "secret1"; submit("shop") }.run {
            assertEquals("check", mode.value); assertFalse(good.value); assertFalse(busy.value)
            assertTrue(tip.value, tip.value.contains("已经被注册"))
            assertEquals(null, signedIn)
        }
        // A five-character password is refused locally: the tip states the minimum, mode stays
        // register and no account is created.
        Form().apply { password.value = "12345"; submit("other") }.run {
            assertEquals("密码至少 6 位", tip.value); assertEquals("register", mode.value); assertFalse(busy.value)
            assertFalse(stub.accounts.containsKey("other"))
        }
        stub.stop()
        Form().apply { mode.value = "check"; submit("shop") }.run {
            // With the server stopped, a check-mode submit shows the network tip, releases busy
            // and signs nothing in.
            assertEquals("网络出问题了，再试一次", tip.value); assertFalse(busy.value); assertEquals(null, signedIn)
        }
    }
}
