/*
 * Posts an image data URL to the upload endpoint and returns the stored URL, or null when ok is
 * false, the URL is empty or anything throws.
 */
package vip.minichat.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 上傳圖片（dataUrl），回傳網址；失敗回 null。
internal suspend fun uploadImageRequest(dataUrl: String): String? = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().put("dataUrl", dataUrl)
        val req = Api.post("${Api.BASE}/api/admin/upload", body)
        val j = Api.call(req)
        if (j.optBoolean("ok")) j.optString("url").ifEmpty { null } else null
    } catch (e: Throwable) { null }
}
