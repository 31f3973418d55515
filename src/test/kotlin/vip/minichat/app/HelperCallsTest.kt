/*
 * Exercises top-level network helpers and Api calls directly against a per-test StubServer, with
 * no screen. The tests cover update lookup and APK download, callRequest's Unauthorized, image and
 * media uploads, notice read state, the event stream and room archiving. setUp sets Api.key, so
 * calls carry the account key unless a test builds a request without it. Uploaded payloads are
 * fetched back through fetch to compare bytes.
 */
package vip.minichat.app

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.minichat.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class HelperCallsTest {
    private val stub = StubServer().start()
    private val acct = StubServer.Account("shop", "secret1").also { stub.accounts["shop"] = it }
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() { System.setProperty("minichat.base", stub.base); Api.key = acct.key }
    @After fun tearDown() = stub.stop()

    /**
     * Builds a GET with Api.rb for a path under the server base and returns the whole body. A null
     * body throws here.
     */
    private fun fetch(url: String): ByteArray = Api.client.newCall(Api.rb(stub.base + url).build()).execute().use { it.body!!.bytes() }

    @Test fun versionAndApkDownloadByPathOrUrl() = runBlocking {
        // The StubServer reports versionCode 2 with a url path.
        val u = appVersionRequest()!!
        assertEquals(2, u.versionCode)
        // downloadApkFile is given a bare path here and a full URL below. Both must yield the
        // StubServer's apk bytes.
        val byPath = downloadApkFile(u.url, File(app.cacheDir, "a.apk")) {}!!
        val pcts = mutableListOf<Int>()
        val byUrl = downloadApkFile(stub.base + u.url, File(app.cacheDir, "b.apk")) { pcts += it }!!
        assertArrayEquals(stub.apk, byPath.readBytes()); assertArrayEquals(stub.apk, byUrl.readBytes())
        // The final progress value reported is 100.
        assertEquals(100, pcts.last())
        // A path the server does not have gives null rather than a file.
        assertNull(downloadApkFile("/missing.apk", File(app.cacheDir, "c.apk")) {})
    }

    @Test fun callRequestThrowsUnauthorizedWithoutKey() = runBlocking {
        // With Api.rb the rooms call returns JSON. A bare Request.Builder has no key, so
        // callRequest throws Unauthorized.
        assertTrue(callRequest(Api.rb("${stub.base}/api/admin/rooms").build()).has("rooms"))
        val noKey = Request.Builder().url("${stub.base}/api/admin/rooms").build()
        assertTrue(runCatching { callRequest(noKey) }.exceptionOrNull() is Unauthorized)
    }

    @Test fun imageUploadsServeTheirBytesBack() = runBlocking {
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        // Both uploadImageRequest and Api.uploadImage return a path that serves exactly the
        // decoded data-URL bytes, here 1 to 5.
        assertArrayEquals(bytes, fetch(uploadImageRequest(dataUrl)!!))
        assertArrayEquals(bytes, fetch(Api.uploadImage(dataUrl)))
        stub.stop()
        // After the server stops, uploadImageRequest returns null instead of throwing.
        assertNull(uploadImageRequest(dataUrl))
    }

    @Test fun firstUnreadNoticeAndMarkAllRead() = runBlocking {
        for (id in listOf("n1", "n2")) stub.notices.add(JSONObject().put("id", id).put("title", id).put("at", 7L))
        // n1 is recorded as read, so the latest unread notice is n2. Its third field is empty
        // because nothing else was put.
        acct.noticesRead["n1"] = 5L
        assertEquals(Api.Notice("n2", "n2", "", 7L), latestUnreadNoticeRequest())
        // After markAllNoticesRead no unread notice remains.
        markAllNoticesRead()
        assertNull(latestUnreadNoticeRequest())
    }

    @Test fun streamEventsDeliverTheServiceEvents() = runBlocking {
        // streamEvents sends into the callbackFlow's producer scope. The first pair's first
        // element is the event name, rooms, read within five seconds.
        val flow = callbackFlow { streamEvents(this) }
        assertEquals("rooms", withTimeout(5_000) { flow.first() }.first)
    }

    @Test fun mediaExtensionsAndArchive() = runBlocking {
        val room = acct.addRoom("r1", "小王")
        val data = ByteArray(70_000) { it.toByte() }
        val seen = mutableListOf<Float>()
        // 70,000 bytes are sent as a video message into r1. Progress ends at 1f, and the message
        // text is the media path.
        val sent = Api.uploadMedia(data.size.toLong(), { ByteArrayInputStream(data) }, { seen += it }, "r1", "video")
        val msg = sent.getJSONObject("message")
        assertEquals("video", msg.getString("kind")); assertEquals(1f, seen.last())
        assertArrayEquals(data, fetch(msg.getString("text")))
        // wallUpload returns JSON whose url serves the same bytes.
        val wall = Api.wallUpload(data.size.toLong(), { ByteArrayInputStream(data) }, {}, "image")
        assertArrayEquals(data, fetch(wall.getString("url")))
        // archiveRoomItem takes a Room converted from the StubServer's JSON and sets archived on
        // the server record.
        archiveRoomItem(Api.toRoom(room))
        assertTrue(room.getBoolean("archived"))
    }
}
