/*
 * Tests the entry tab against the StubServer. The first test checks that the share link shown
 * equals the text decoded from the QR image saved in filesDir. It then publishes a wall post with
 * a picked image and deletes it again. A second test calls Api.wall directly to check how post
 * JSON becomes urls, types and flags. Native graphics mode gives the saved bitmap real pixels a QR
 * reader can decode.
 */
package vip.minichat.app

import android.graphics.BitmapFactory
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EntryTabTest : AppTestBase() {
    @Test fun linkWithQrAndAPostWithAnImage() {
        val png = pngFile("w.png")
        launch().use { sc ->
            waitFor("入口")
            compose.onNodeWithText("入口").performClick()
            // The link is the server base, then /c/, then the account code.
            val url = "${stub.base}/c/${acct.code}"
            waitFor(url)
            // qr.png is read only after the loading text is gone.
            waitFor("加载中…", present = false)
            val qr = BitmapFactory.decodeFile(File(app.filesDir, "qr.png").path)
            val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
            // ZXing decodes the pixels through a luminance source and hybrid binarizer into
            // QRCodeReader.
            val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px))))
            assertEquals(url, read.text)
            compose.onNodeWithText("发一条到主页").performScrollTo().performTextInput("新品到了")
            compose.onNodeWithText("加图片").performScrollTo().performClick()
            pick(sc, png)
            // A line starting "图片 · " appears once the image is attached to the draft.
            waitFor("图片 · ")
            compose.onNodeWithText("发布").performScrollTo().performClick()
            waitFor("删除")
            compose.onNodeWithText("新品到了").assertExists()
            // The post stored by the server carries exactly one media item.
            assertEquals(1, acct.posts.single().getJSONArray("media").length())
            compose.onNodeWithText("删除").performScrollTo().performClick()
            waitFor("新品到了", present = false)
            assertEquals(0, acct.posts.size)
        }
    }

    @Test fun wallParsingKeepsUrlsAndTypesAligned() {
        Api.key = acct.key
        // p1 has three media entries: one with a type but no url, one video with a url, and one
        // with a url but no type.
        acct.posts.add(JSONObject().put("id", "p1").put("at", 5L).put("text", "hi").put("media", JSONArray()
            .put(JSONObject().put("type", "video")).put(JSONObject().put("url", "/m/a.mp4").put("type", "video"))
            .put(JSONObject().put("url", "/m/b.png"))))
        acct.posts.add(JSONObject().put("id", "p2").put("free", false).put("pinned", true))
        val w = runBlocking { Api.wall(acct.code) }
        val (p1, p2) = w.posts
        // The entry without a url is dropped, and relative urls get the server base prefixed. The
        // missing type becomes image, so urls and types stay index-aligned.
        assertEquals(listOf("${stub.base}/m/a.mp4", "${stub.base}/m/b.png"), p1.urls)
        assertEquals(listOf("video", "image"), p1.types)
        // Missing flags parse as free = true and pinned = false. p2 sets them explicitly and has
        // no media, so its url list is empty.
        assertEquals(true to false, p1.free to p1.pinned)
        assertEquals(Triple(false, true, emptyList<String>()), Triple(p2.free, p2.pinned, p2.urls))
        // For this account canPost is true and canPin is false.
        assertEquals(true to false, w.canPost to w.canPin)
    }
}
