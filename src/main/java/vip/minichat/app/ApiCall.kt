/*
 * Runs a request on the IO dispatcher and parses the body as JSON, throwing Unauthorized on HTTP
 * 401 before any parsing.
 */
package vip.minichat.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// --- 低階 HTTP ---
internal suspend fun callRequest(req: Request): JSONObject = withContext(Dispatchers.IO) {
    Api.client.newCall(req).execute().use { r ->
        val text = r.body?.string() ?: "{}"
        // 401 → 拋出 Unauthorized（在解析 JSON 之前）
        if (r.code == 401) throw Unauthorized()
        JSONObject(text)
    }
}
