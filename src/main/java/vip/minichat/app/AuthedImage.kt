/*
 * Fetches images with the X-Mc-Key header on the IO dispatcher and draws them, checking caches
 * first so that a cache hit renders on the first frame. AuthedImage uses only ImageMem, keyed by
 * url, and draws nothing until a bitmap exists. QrImage reads the persistent Cache keyed by
 * content, then ImageMem, then the network, and stores results in both caches. Any failure yields
 * null and leaves the view unchanged.
 */
package vip.minichat.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

@Composable
fun AuthedImage(url: String, modifier: Modifier) {
    // 内存缓存同步命中 → 首帧就有图
    val bmp = remember(url) { mutableStateOf(ImageMem.get(url)) }
    // Reruns whenever url changes; returning early on a memory-cache hit avoids a second download.
    LaunchedEffect(url) {
        if (bmp.value != null) return@LaunchedEffect
        val b = withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url(url).header("X-Mc-Key", Api.key).build()
                Api.client.newCall(req).execute().use {
                    val bytes = it.body?.bytes()
                    // A missing or empty body, or bytes BitmapFactory cannot decode, give null, so
                    // nothing is cached.
                    if (bytes != null && bytes.isNotEmpty()) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
                }
            } catch (e: Throwable) { null }
        }
        if (b != null) { ImageMem.put(url, b); bmp.value = b }
    }
    bmp.value?.let { Image(it.asImageBitmap(), null, modifier) }
}

@Composable
fun QrImage(url: String, content: String, modifier: Modifier) {
    val ctx = LocalContext.current
    // 持久缓存命中 → 首帧同步出图；否则等网络
    val bmp = remember(url) { mutableStateOf(Cache.loadQr(ctx, content)) }
    LaunchedEffect(url) {
        // Skips only while the persistent cache still holds this content; otherwise it falls
        // through to ImageMem or the network even if a bitmap is already shown.
        if (bmp.value != null && Cache.loadQr(ctx, content) != null) return@LaunchedEffect
        // 命中内存缓存则直接复用；否则走网络
        ImageMem.get(url)?.let { bmp.value = it; return@LaunchedEffect }
        val b = withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url(url).header("X-Mc-Key", Api.key).build()
                Api.client.newCall(req).execute().use {
                    val bytes = it.body?.bytes()
                    if (bytes != null && bytes.isNotEmpty()) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
                }
            } catch (e: Throwable) { null }
        }
        // Disk entries are keyed by content and memory entries by url, so the same content reached
        // through another url still hits on the first frame.
        if (b != null) { ImageMem.put(url, b); Cache.saveQr(ctx, content, b); bmp.value = b }
    }
    val b = bmp.value
    if (b != null) Image(b.asImageBitmap(), null, modifier)
    else Box(modifier, contentAlignment = Alignment.Center) {
        Text("加载中…", color = Palette.ink3, fontSize = 12.sp)
    }
}
