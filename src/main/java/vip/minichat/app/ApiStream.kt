/*
 * Bridges a blocking server-sent-events connection into a coroutine channel: a daemon thread reads
 * lines and sends (event, data) pairs, while the suspending caller waits until the channel closes
 * and then cancels the call.
 */
package vip.minichat.app

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

// --- SSE 事件串流：以 (event, data) 送出 ---
internal suspend fun streamEvents(scope: ProducerScope<Pair<String, String>>) {
    val url = "${Api.BASE}/api/admin/stream" + if (Api.key.isNotEmpty()) "?k=" + Api.enc(Api.key) else ""
    val call = Api.streamClient.newCall(Api.rb(url).build())
    val t = Thread {
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
                val source = resp.body?.source() ?: return@Thread
                var event = ""
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    when {
                        line.startsWith("event:") -> event = line.substring(6).trim()
                        line.startsWith("data:") -> {
                            val data = line.substring(5).trim()
                            // trySend does not block: if the channel cannot take the pair right
                            // now, the pair is dropped.
                            if (data.isNotEmpty()) scope.trySend(event to data)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // 連線錯誤或錯誤狀態：帶著錯誤關閉通道，收集端可分辨失敗與正常結束
            scope.close(e)
        } finally {
            // Once close(e) has run, this second close has no effect, so the error stays the close
            // cause.
            scope.close()
        }
    }
    t.isDaemon = true
    t.start()
    scope.awaitClose { call.cancel() }
}
