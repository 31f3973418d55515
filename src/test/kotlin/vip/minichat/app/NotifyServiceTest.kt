/*
 * Runs NotifyService while the app is not visible and inspects the notification it posts under
 * MSG_ID. setUp marks the app as background, clears the badge and starts the service. It then
 * waits until the service holds an event stream, so every test starts connected. The tests cover
 * channel sounds, chime choice, message counting, clearing on resume, silence in the foreground
 * and the first rooms event serving as a baseline.
 */
package vip.minichat.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.minichat.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class NotifyServiceTest {
    private val stub = StubServer().start()
    private val acct = StubServer.Account("shop", "secret1").also { stub.accounts["shop"] = it }
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val nm get() = shadowOf(manager)
    /**
     * Built once per instance: create and startCommand run in setUp, destroy in tearDown.
     */
    private val service = Robolectric.buildService(NotifyService::class.java)

    @Before fun setUp() {
        System.setProperty("minichat.base", stub.base)
        Prefs(app).key = acct.key
        AppVisible.foreground = false
        NotifyService.clearBadge(app)
        service.create().startCommand(0, 1)
        until { acct.streams.isNotEmpty() }
    }

    @After fun tearDown() { service.destroy(); stub.stop() }

    /**
     * Polls every 20 ms and fails with "timed out" after five seconds.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    private fun message() = nm.getNotification(NotifyService.MSG_ID)
    private fun title() = message()?.extras?.getString(NotificationCompat.EXTRA_TITLE)

    @Test fun visitorMessagesNotifyWithCountAndResumeClears() {
        for (ch in listOf("mc_msg_ding", "mc_msg_qing", "mc_msg_zhong")) {
            val sound: Uri = manager.getNotificationChannel(ch).sound
            // Each of the three message channels has a sound URI whose content is longer than 1000
            // bytes.
            assertTrue(app.contentResolver.openInputStream(sound)!!.use { it.readBytes().size } > 1000)
        }
        // Chime 清脆 makes the next alert use the mc_msg_qing channel.
        Prefs(app).chime = "清脆"
        val room = acct.addRoom("r1", "小王")
        acct.addMsg(room, "visitor", "在吗", "text")
        until { title() == "小王" }
        assertEquals("在吗", message()!!.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("mc_msg_qing", message()!!.channelId)
        acct.addMsg(room, "visitor", "https://x/a.png", "image")
        // The second message updates the same notification: the title gains the count 2 and the
        // text shows [图片] for the image.
        until { title() == "小王 · 2 条新消息" }
        assertEquals("[图片]", message()!!.extras.getString(NotificationCompat.EXTRA_TEXT))
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // Bringing MainActivity up removes the posted message notification.
            assertNull(message())
            // In the foreground a message only rings.
            acct.addMsg(room, "visitor", "还在吗", "text")
            // A fixed sleep, since the check is that nothing appears.
            Thread.sleep(300)
            assertNull(message())
        }
    }

    @Test fun firstRoomsEventIsOnlyABaseline() {
        // The rooms event sent on connect listed the demo room with an unread message: no alert for it.
        assertNull(message())
        val demo = acct.rooms.getValue("demo-${acct.code}")
        fun rooms(lastAt: Long) = JSONObject().put("rooms", JSONArray().put(JSONObject(demo.toString()).put("lastAt", lastAt).put("last", "新的一条")))
        // Same lastAt as the baseline, so no notification follows.
        acct.emit("rooms", rooms(demo.getLong("lastAt")))
        Thread.sleep(300)
        assertNull(message())
        // lastAt advanced by 10 counts as news and alerts under the room's name.
        acct.emit("rooms", rooms(demo.getLong("lastAt") + 10))
        until { title() == "示例访客" }
        // Resending the same advanced lastAt leaves the title without a count.
        acct.emit("rooms", rooms(demo.getLong("lastAt") + 10))
        Thread.sleep(300)
        assertEquals("示例访客", title())
    }
}
