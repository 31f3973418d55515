/*
 * Loads the admin notice list and returns the first entry, in server order, whose readAt is
 * missing or non-positive; any error, including one thrown by Api.call, gives null.
 */
package vip.minichat.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

// 取第一則未讀通知：用 /api/admin/notices 計算；失敗回 null。
internal suspend fun latestUnreadNoticeRequest(): Api.Notice? = withContext(Dispatchers.IO) {
    try {
        val req = Api.rb("${Api.BASE}/api/admin/notices").build()
        val j = Api.call(req)
        val arr = j.optJSONArray("notices") ?: JSONArray()
        var found: Api.Notice? = null
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // optLong yields 0 when readAt is absent, so a notice never marked read counts as
            // unread.
            if (o.optLong("readAt") <= 0) {
                found = Api.Notice(
                    o.optString("id"),
                    o.optString("title"),
                    o.optString("body"),
                    o.optLong("createdAt")
                )
                break
            }
        }
        found
    } catch (e: Throwable) { null }
}
