/*
 * Fetches the latest app version record without authentication and turns it into an Api.AppUpdate,
 * returning null on any HTTP, parse or content failure.
 */
package vip.minichat.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// App 自動更新用：讀版本號（無需驗證）。
internal suspend fun appVersionRequest(): Api.AppUpdate? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder().url("${Api.BASE}/api/app/version").build()
        Api.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@withContext null
            val j = JSONObject(r.body?.string() ?: "{}")
            if (!j.optBoolean("ok")) return@withContext null
            val vc = j.optInt("versionCode")
            // A missing versionCode reads as 0 through optInt, so an absent or non-positive code
            // means there is no usable update.
            if (vc <= 0) return@withContext null
            Api.AppUpdate(vc, j.optString("versionName"), j.optString("note"),
                          j.optLong("size"), j.optString("url", "/app/client.apk"))
        }
    } catch (e: Throwable) { null }
}
