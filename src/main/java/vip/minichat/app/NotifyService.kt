/*
 * Runs a foreground service that keeps an ongoing notification up and turns visitor messages into
 * system notifications. onStartCommand stores the saved key in Api and starts two loops on one
 * serialized scope: listen reads an SSE stream and reconnects after errors, and pollLoop re-reads
 * the room list every 45 seconds. Both share roomNames and notifiedAt, which maps a room to the
 * newest lastAt already handled, so a timestamp one path has recorded is not alerted again by a
 * later room comparison. push checks the settings and app visibility, bumps the shared unread
 * counter and reposts both notifications, and clearBadge resets them.
 */
package vip.minichat.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 常驻前台服务：保活 + 把访客消息拉成系统通知。
 *  - 前台通知一直挂着
 *  - 通道用 importance HIGH + 声音 + 振动，消息能真正"响"出来
 *  - App 在前台时新消息只响不弹（AppVisible.foreground 判断）
 *  - 设置里关了新消息提醒（Prefs.notify）就不弹也不响
 */
class NotifyService : Service() {
    // 一次只跑一个协程：SSE 和轮询共用 roomNames、notifiedAt、unread，不会并发改坏或重复弹
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Holds only the listen coroutine and decides whether the loops are already running; pollLoop
     * is not tracked here and stops only when the scope is cancelled in onDestroy.
     */
    private var job: Job? = null
    // 房间 id -> 显示名
    private val roomNames = HashMap<String, String>()

    override fun onCreate() {
        super.onCreate()
        ensureChannels(this)
        // Channels are created first so that on API 26+ the keep-alive notification has its
        // channel when the service enters the foreground.
        startForeground(KEEP_ID, keepNotification(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 启动 SSE + 轮询兜底（两条路都在后台跑，onStartCommand 进来可能多次，只启动一次）。
        Api.key = Prefs(this).key
        // `!= true` covers both a null job on first start and a job that has finished or been
        // cancelled.
        if (job?.isActive != true) {
            job = scope.launch { listen() }
            scope.launch { pollLoop() }
        }
        // START_STICKY lets the system recreate the service after it is killed; the intent may
        // then be null, which is harmless because it is never read.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() { job?.cancel(); scope.cancel(); super.onDestroy() }

    /** 常驻循环拉 SSE，断线 3 秒重连 */
    // 上次拉过的房间 lastAt：首个 rooms 事件只记下基线，不弹通知；后续涨了才弹。
    private var roomsLoaded = false
    /**
     * A room with no entry counts as 0, so any positive lastAt is treated as newer.
     */
    private val notifiedAt = HashMap<String, Long>()
    
    private suspend fun listen() {
        android.util.Log.i("MiniChatSvc", "listen start, keyLen=${Api.key.length}")
        // 启动先拉一遍房间列表，把 roomId->name 填好
        try {
            // If this fails, roomNames stays empty until rooms or room events fill it, and pushes
            // fall back to "访客".
            val rooms = Api.rooms()
            rooms.forEach { roomNames[it.id] = it.name }
            android.util.Log.i("MiniChatSvc", "rooms ok, size=${rooms.size}")
        } catch (t: Throwable) {
            android.util.Log.e("MiniChatSvc", "rooms failed", t)
        }
        while (true) {
            try {
                android.util.Log.i("MiniChatSvc", "sse connecting")
                // Whether the stream ends normally or throws, control reaches the 3-second delay
                // and reconnects; the loop stops only through cancellation.
                Api.stream().collect { ev ->
                    android.util.Log.i("MiniChatSvc", "sse event=${ev.first}")
                    // Each event is parsed inside its own runCatching, so one malformed payload is
                    // skipped without dropping the connection.
                    runCatching {
                        when (ev.first) {
                            "rooms" -> {
                                val rooms = JSONObject(ev.second).optJSONArray("rooms") ?: JSONArray()
                                // roomsLoaded is never reset, so only the first rooms event since
                                // the service started is a silent baseline, not the first one
                                // after each reconnect.
                                val firstBatch = !roomsLoaded
                                roomsLoaded = true
                                for (i in 0 until rooms.length()) {
                                    val r = rooms.getJSONObject(i)
                                    val rid = r.optString("id"); if (rid.isEmpty()) continue
                                    // A non-empty note takes precedence over the name, and an
                                    // empty result never overwrites a known name.
                                    val name = r.optString("note").ifEmpty { r.optString("name") }
                                    if (name.isNotEmpty()) roomNames[rid] = name
                                    val lastAt = r.optLong("lastAt")
                                    val prev = notifiedAt[rid] ?: 0L
                                    // Example: prev 1000 and lastAt 1500 store 1500 and push if
                                    // unread > 0; a repeat with 1500 is skipped. The mark is
                                    // stored even when unread is 0, so a message already read is
                                    // not alerted later.
                                    if (lastAt > prev) {
                                        notifiedAt[rid] = lastAt
                                        if (!firstBatch && r.optInt("unread") > 0) {
                                            push(rid, roomNames[rid] ?: "访客", r.optString("last"))
                                        }
                                    }
                                }
                            }
                            "room" -> {
                                val j = JSONObject(ev.second)
                                val rid = j.optString("id"); val name = j.optString("name")
                                if (rid.isNotEmpty() && name.isNotEmpty()) roomNames[rid] = name
                            }
                            "msg" -> {
                                val j = JSONObject(ev.second)
                                // The return leaves only this event's handler; the stream keeps
                                // collecting.
                                if (j.optString("from") != "visitor") return@runCatching // 只通知访客发的
                                val rid = j.optString("roomId")
                                val kind = j.optString("kind")
                                val preview = when (kind) {
                                    "image" -> "[图片]"
                                    "video" -> "[视频]"
                                    else -> j.optString("text")
                                }
                                // Blank previews are dropped before any timestamp is recorded.
                                if (preview.isBlank()) return@runCatching
                                // 记一笔 lastAt，防轮询重复弹
                                val at = j.optLong("at"); if (at > 0) notifiedAt[rid] = at
                                push(rid, roomNames[rid] ?: "访客", preview)
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                android.util.Log.e("MiniChatSvc", "sse error", t)
            }
            // This delay is the wait before reconnecting.
            delay(3_000)
        }
    }

    /**
     * 轮询兜底：每 45 秒拉一次房间列表、对比 lastAt，涨了且有未读就通知。
     */
    private suspend fun pollLoop() {
        // 启动先把 rooms 基线拉一次，后续轮询才能对比 lastAt。
        try {
            // Seeds the baseline and overwrites any marks already recorded; if it fails, the map
            // stays as it is, and rooms still missing count as 0 at the first comparison.
            Api.rooms().forEach { roomNames[it.id] = it.name; notifiedAt[it.id] = it.lastAt }
        } catch (_: Throwable) { }
        while (true) {
            // Waiting first places the first comparison 45 seconds after the baseline.
            delay(45_000)
            try {
                val rooms = Api.rooms()
                for (r in rooms) {
                    roomNames[r.id] = r.name
                    val prev = notifiedAt[r.id] ?: 0L
                    if (r.lastAt > prev) {
                        notifiedAt[r.id] = r.lastAt
                        if (r.unread > 0) push(r.id, r.name, r.last)
                    }
                }
            } catch (t: Throwable) {
                android.util.Log.e("MiniChatSvc", "poll failed", t)
            }
        }
    }

    private fun push(roomId: String, name: String, body: String) {
        // 新消息提醒关了：不弹也不响，保活通知不动。
        val prefs = Prefs(this)
        // With reminders off, nothing changes, including the unread counter.
        if (!prefs.notify) return
        val chime = prefs.chime
        // In the foreground the counter is not incremented and no notification is posted.
        if (AppVisible.foreground) {
            Chime.play(this, chime)        // App 正在前台，只响不弹
            return
        }
        // Example: 0→1 gives the bare room name, and the next push gives "name · 2 条新消息". The
        // count is shared across rooms, while the title names only the latest room.
        unread++   // 未读计数+1，多条时标题带上条数
        val title = if (unread > 1) "$name · $unread 条新消息" else name
        // A failure while notifying is swallowed so the chime below still plays.
        runCatching {
            val mgr = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
            // Reusing MSG_ID replaces the previous message notification instead of stacking a new
            // one.
            mgr?.notify(MSG_ID, msgNotification(this, chime, title, body))
            // 前台服务通知也更新一下（告诉用户后台在干活）
            mgr?.notify(KEEP_ID, keepNotification(this, "MiniChat 正在接客", "有 $unread 条新消息等你回"))
        }
        // 保险：无论通知怎么样都手动响一声
        Chime.play(this, chime)
    }

    companion object {
        const val CH_KEEP = "mc_keep"
        const val KEEP_ID = 1001
        const val MSG_ID = 1002
        /**
         * Volatile makes writes from the service's IO thread and from clearBadge's caller visible
         * to each other.
         */
        @Volatile private var unread = 0

        /** 老板切回 App 时清零（调用方负责） */
        fun clearBadge(ctx: Context) {
            unread = 0
            // 背景驱动的新消息通知清掉
            runCatching {
                val mgr = ctx.getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
                mgr?.cancel(MSG_ID)
                // 前台常驻通知恢复初始文案
                mgr?.notify(KEEP_ID, keepNotification(ctx, "MiniChat 正在接客", "访客发消息会立刻提醒你"))
            }
        }

        fun start(ctx: Context) {
            runCatching {
                val i = Intent(ctx, NotifyService::class.java)
                // On API 26+ a background start must use startForegroundService, which is why
                // onCreate calls startForeground right away.
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
            }   // 启动偶发失败不影响 App 本身
        }

        /** 建通道：一个保活（低调），每种提示音一个新消息通道（响、重要） */
        fun ensureChannels(ctx: Context) {
            // Channels exist only from API 26; older devices rely on the priority set in each
            // builder.
            if (Build.VERSION.SDK_INT < 26) return
            val mgr = ctx.getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // 保活：静音，别打扰
            mgr.createNotificationChannel(NotificationChannel(CH_KEEP, "接客中", NotificationManager.IMPORTANCE_MIN)
                .apply { setShowBadge(false); setSound(null, null) })
            // 新消息：每种 chime 一个独立通道（Android 消息通道不支持运行时改声音，
            // 通道创建时绑死声音 URI）—— 这样老板选啥音，通知栏就叮啥音。
            for ((cid, cname, rawId) in listOf(
                Triple("mc_msg_ding", "新消息 · 叮咚", R.raw.chime_ding),
                Triple("mc_msg_qing", "新消息 · 清脆", R.raw.chime_qing),
                Triple("mc_msg_zhong", "新消息 · 重一点", R.raw.chime_zhong),
            )) {
                // Once a channel with this id exists, calling this again does not change its
                // sound, so each chime needs its own channel id.
                mgr.createNotificationChannel(NotificationChannel(cid, cname, NotificationManager.IMPORTANCE_HIGH).apply {
                    setShowBadge(true)
                    val attrs = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                    setSound(soundUri(ctx, rawId), attrs)
                    enableVibration(true)
                    // Starts immediately, then vibrates 180 ms, pauses 120 ms and vibrates 180 ms.
                    vibrationPattern = longArrayOf(0, 180, 120, 180)
                })
            }
        }

        /** 根据 chime 名字查对应通道 */
        private fun channelFor(chime: String): String = when (chime) {
            "清脆" -> "mc_msg_qing"
            "重一点" -> "mc_msg_zhong"
            else -> "mc_msg_ding"
        }

        /**
         * Builds an android.resource URI from the package name and the numeric raw resource id.
         */
        private fun soundUri(ctx: Context, res: Int): Uri =
            Uri.parse("android.resource://${ctx.packageName}/$res")

        private fun openAppIntent(ctx: Context, code: Int): PendingIntent {
            val i = Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // With CLEAR_TOP, an existing MainActivity is brought to the front; FLAG_IMMUTABLE is
            // required for PendingIntents on API 31+.
            return PendingIntent.getActivity(ctx, 100, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * The channel is chosen from the chime setting so the system sound matches what Chime.play
         * plays.
         */
        private fun msgNotification(ctx: Context, chime: String, title: String, text: String): Notification =
            NotificationCompat.Builder(ctx, channelFor(chime))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH) // 8.0+ 由通道声音驱动，这里只保留老机型兜底
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentIntent(openAppIntent(ctx, 0))
                .build()

        /**
         * Uses the silent minimum-importance channel and stays ongoing, so the user cannot swipe
         * it away while the service runs.
         */
        private fun keepNotification(ctx: Context, title: String = "MiniChat 正在接客", text: String = "访客发消息会立刻提醒你"): Notification =
            NotificationCompat.Builder(ctx, CH_KEEP)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOnlyAlertOnce(false)
                .setContentIntent(openAppIntent(ctx, 0))
                .build()
    }
}
