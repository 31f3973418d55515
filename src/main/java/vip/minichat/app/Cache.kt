/*
 * Keeps a local JSON snapshot of rooms, per-room messages, entry settings and a QR image so they
 * can be shown before fresh data arrives. All JSON data lives in one file under filesDir. Every
 * save reads the whole file with load, changes one key ("rooms", "msgs", or the entry fields) and
 * writes it back, so the other keys survive. Every failure is swallowed: loads fall back to empty
 * values and saves do nothing.
 */
package vip.minichat.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** 会话与消息的本地缓存（磁盘持久化，chat-cache.json），仅保留最近 N 个会话 / 每会话最近 N 条。 */
object Cache {
    /**
     * Upper bound on rooms written by saveRooms; it keeps the first 100 in the order given, not
     * the most recent.
     */
    private const val KEEP_ROOMS = 100
    /**
     * Per-room message cap; saveMsgs keeps the newest 200, so a list of 250 stores entries 51 to
     * 250.
     */
    private const val KEEP_PER_ROOM = 200

    private fun f(ctx: Context): File = File(ctx.filesDir, "chat-cache.json")

    /**
     * A missing file, a read error or bad JSON all give an empty object, so callers can put into
     * the result without checks.
     */
    private fun load(ctx: Context): JSONObject = try {
        val s = f(ctx).readText()
        if (s.isBlank()) JSONObject() else JSONObject(s)
    } catch (_: Throwable) {
        JSONObject()
    }

    private fun save(ctx: Context, obj: JSONObject) {
        try {
            f(ctx).writeText(obj.toString())
        } catch (_: Throwable) {
            // 写入失败静默忽略
        }
    }

    /**
     * Replaces the whole "rooms" array and leaves "msgs" and the entry keys as they were.
     */
    fun saveRooms(ctx: Context, rooms: List<Room>) {
        try {
            val o = load(ctx)
            val arr = JSONArray()
            rooms.take(KEEP_ROOMS).forEach { r ->
                arr.put(
                    JSONObject().apply {
                        put("id", r.id); put("name", r.name); put("rawName", r.rawName)
                        put("note", r.note); put("code", r.code)
                        put("last", r.last); put("lastAt", r.lastAt)
                        put("unread", r.unread); put("count", r.count)
                        put("silent", r.silent); put("archived", r.archived); put("blocked", r.blocked)
                    },
                )
            }
            o.put("rooms", arr)
            save(ctx, o)
        } catch (_: Throwable) { }
    }

    /**
     * Room rows with an empty id are dropped, and the rest are returned newest first by lastAt,
     * whatever order they were saved in.
     */
    fun loadRooms(ctx: Context): List<Room> = try {
        val arr = load(ctx).optJSONArray("rooms") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            Room(
                id = r.optString("id").takeIf { it.isNotEmpty() } ?: return@map null,
                name = r.optString("name"),
                rawName = r.optString("rawName"),
                note = r.optString("note"),
                code = r.optString("code"),
                last = r.optString("last"),
                lastAt = r.optLong("lastAt"),
                unread = r.optInt("unread"),
                count = r.optInt("count"),
                silent = r.optBoolean("silent"),
                archived = r.optBoolean("archived"),
                blocked = r.optBoolean("blocked"),
            )
        }.filterNotNull().sortedByDescending { it.lastAt }
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Rewrites only this room's array inside the "msgs" object, so other rooms' messages are kept.
     */
    fun saveMsgs(ctx: Context, roomId: String, msgs: List<Msg>) {
        // An empty roomId would become an empty JSON key, so such calls are ignored.
        if (roomId.isEmpty()) return
        try {
            val o = load(ctx)
            val all = o.optJSONObject("msgs") ?: JSONObject()
            val arr = JSONArray()
            msgs.takeLast(KEEP_PER_ROOM).forEach { m ->
                arr.put(
                    JSONObject().apply {
                        put("id", m.id); put("from", m.from); put("text", m.text)
                        put("at", m.at); put("kind", m.kind)
                    },
                )
            }
            all.put(roomId, arr)
            o.put("msgs", all)
            save(ctx, o)
        } catch (_: Throwable) { }
    }

    /**
     * Messages come back in stored order, oldest first. An unknown room gives an empty list.
     */
    fun loadMsgs(ctx: Context, roomId: String): List<Msg> = try {
        val o = load(ctx)
        val all = o.optJSONObject("msgs")
        val arr = all?.optJSONArray(roomId) ?: JSONArray()
        (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            Msg(
                id = m.optString("id"),
                from = m.optString("from"),
                text = m.optString("text"),
                at = m.optLong("at"),
                kind = m.optString("kind", "text"),
            )
        }
    } catch (_: Throwable) {
        emptyList()
    }

    /** 入口 URL / 主人昵称 / 套餐（plan）也落本地。 */
    fun saveEntry(ctx: Context, url: String, owner: String, plan: String) {
        try {
            val o = load(ctx)
            o.put("entryUrl", url); o.put("entryOwner", owner); o.put("entryPlan", plan)
            save(ctx, o)
        } catch (_: Throwable) { }
    }

    fun loadEntryUrl(ctx: Context): String = try { load(ctx).optString("entryUrl") } catch (_: Throwable) { "" }
    fun loadEntryOwner(ctx: Context): String = try { load(ctx).optString("entryOwner") } catch (_: Throwable) { "" }
    /**
     * The plan defaults to "free" when it was never saved or the read fails.
     */
    fun loadEntryPlan(ctx: Context): String = try { load(ctx).optString("entryPlan", "free") } catch (_: Throwable) { "free" }

    /** 二维码图片及其对应 url 落本地。 */
    fun saveQr(ctx: Context, url: String, bmp: Bitmap) {
        try {
            // Writes the PNG first and the url tag second. loadQr needs both files, so a failed
            // write leaves no matching pair.
            FileOutputStream(File(ctx.filesDir, "qr.png")).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(ctx.filesDir, "qr.url").writeText(url)
        } catch (_: Throwable) { }
    }

    /** 同 url 才复用缓存的二维码，否则返回 null。 */
    fun loadQr(ctx: Context, url: String): Bitmap? = try {
        val tag = File(ctx.filesDir, "qr.url")
        val png = File(ctx.filesDir, "qr.png")
        // The cache is used only when the stored url equals the requested one exactly. decodeFile
        // can still return null for an unreadable PNG.
        if (tag.exists() && png.exists() && tag.readText() == url) BitmapFactory.decodeFile(png.absolutePath) else null
    } catch (_: Throwable) { null }
}
