/*
 * Downloads from a relative path or an absolute URL into dest, copying in 64 KiB chunks and
 * reporting whole-percent progress; any failure yields null.
 */
package vip.minichat.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// 下載更新 APK 到指定檔案，回報百分比進度；回傳檔案或 null。
internal suspend fun downloadApkFile(urlPath: String, dest: java.io.File, onPct: (Int) -> Unit): java.io.File? = withContext(Dispatchers.IO) {
    try {
        val url = if (urlPath.startsWith("http")) urlPath else "${Api.BASE}$urlPath"
        Api.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val body = resp.body ?: return@withContext null
            val total = body.contentLength()
            body.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(1 shl 16)
                    var done = 0L
                    while (true) {
                        // read returns -1 at end of stream, and a zero count also ends the loop.
                        val n = input.read(buf); if (n <= 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress is reported only when the length is known, because
                        // contentLength is -1 otherwise; for example, 32768 of 65536 bytes gives
                        // 50.
                        if (total > 0) onPct((done * 100 / total).toInt().coerceIn(0, 100))
                    }
                }
            }
            dest
        }
    } catch (e: Throwable) { null }
}
