// Stand-in for the MiniChat service, for tests and the start on this machine: not the real service.
// It keeps accounts, keys, rooms, messages, settings, uploads, the wall, notices and the support chat in
// memory and answers the endpoints the app calls, on 127.0.0.1. Visitors reach it through /api/visitor/*,
// the platform through /api/platform/support. A card key never redeems here: the plan stays "free"
// unless code among the tests sets `paid` or Account.plan.
package vip.minichat.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0) {
    class Account(val name: String, var password: String) {
        val key: String = UUID.randomUUID().toString()
        val code: String = name.hashCode().toUInt().toString(36)
        @Volatile var plan = "free"
        @Volatile var vipUntil = 0L
        /** Room id to its room JSON (the fields Api.toRoom reads) and its messages. */
        val rooms = LinkedHashMap<String, JSONObject>()
        val msgs = HashMap<String, MutableList<JSONObject>>()
        val settings = JSONObject()
        @Volatile var bio = ""
        @Volatile var displayId = ""
        @Volatile var avatar = ""
        /** Notice id to the time this account read it. */
        val noticesRead = ConcurrentHashMap<String, Long>()
        /** The profile wall's posts, newest first. */
        val posts = mutableListOf<JSONObject>()
        /** The owner's chat with the platform: the owner writes as "visitor", the platform as "platform". */
        val support = mutableListOf<JSONObject>()

        @Synchronized fun addSupport(from: String, text: String, kind: String): JSONObject = JSONObject()
            .put("id", UUID.randomUUID().toString()).put("from", from).put("text", text).put("kind", kind)
            .put("at", System.currentTimeMillis()).also { support.add(it) }

        /** The open /api/admin/stream connections, each fed whole server-sent events. */
        val streams = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()

        fun emit(event: String, data: Any) = streams.forEach { it.offer("event: $event\ndata: $data\n\n") }

        init {
            // A new account lists one sample chat, so the owner sees how a conversation looks.
            val demo = addRoom("demo-$code", "示例访客")
            addMsg(demo, "visitor", "你好！这是一条示例消息：访客从你的入口链接发来的话会出现在这里。", "text")
        }

        @Synchronized fun addRoom(id: String, name: String): JSONObject = JSONObject().put("id", id).put("name", name)
            .put("rawName", name).put("note", "").put("code", code).put("last", "").put("lastAt", 0L).put("unread", 0)
            .put("count", 0).put("silent", false).put("archived", false).put("blocked", false)
            .also { rooms[id] = it; msgs[id] = mutableListOf(); emit("room", it) }

        @Synchronized fun addMsg(room: JSONObject, from: String, text: String, kind: String): JSONObject {
            val id = room.getString("id")
            val at = maxOf(System.currentTimeMillis(), room.optLong("lastAt") + 1)
            val m = JSONObject().put("id", UUID.randomUUID().toString()).put("roomId", id).put("from", from)
                .put("text", text).put("at", at).put("kind", kind)
            msgs.getValue(id).add(m)
            val preview = when (kind) { "image" -> "[图片]"; "video" -> "[视频]"; else -> text }
            room.put("last", preview).put("lastAt", at).put("count", room.optInt("count") + 1)
            if (from == "visitor") room.put("unread", room.optInt("unread") + 1)
            emit("msg", m)
            return m
        }
    }

    val accounts = ConcurrentHashMap<String, Account>()
    /** Platform announcements ({id, title, body, at}); each account marks them read. */
    val notices = CopyOnWriteArrayList<JSONObject>()
    /** The published app: its version code, note and APK bytes. */
    @Volatile var apkVersion = 2
    @Volatile var apkNote = "修复了一些问题"
    @Volatile var apk = ByteArray(300_000) { (it * 31).toByte() }
    /** Whether a card key counts as paid. Nothing here sets it: only code among the tests does. */
    @Volatile var paid = false
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (t: Throwable) {
                send(ex, 500, fail(t.toString()))
            }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    }

    fun start(): StubServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val raw = ex.requestBody.readBytes()
        val body = runCatching { JSONObject(raw.decodeToString()) }.getOrElse { JSONObject() }
        if (path.startsWith("/api/auth/")) return send(ex, 200, auth(path.removePrefix("/api/auth/"), body))
        // The platform's side of the support chat answers an owner by account name.
        if (path == "/api/platform/support") return send(ex, 200, accounts[body.optString("account")]
            ?.let { ok().put("message", it.addSupport("platform", body.optString("text"), "text")) } ?: fail("not_found"))
        if (path == "/api/app/version") return send(ex, 200, ok().put("versionCode", apkVersion).put("versionName", "$apkVersion")
            .put("note", apkNote).put("size", apk.size).put("url", "/firsttest/minichat-$apkVersion.apk"))
        if (path == "/firsttest/version") return send(ex, 200, ok().put("downloads", JSONArray().put(JSONObject()
            .put("id", "android.apk").put("version", "$apkVersion").put("status", apkNote).put("size", apk.size)
            .put("path", "/firsttest/minichat-$apkVersion.apk"))))
        if (path == "/firsttest/minichat-$apkVersion.apk") return sendBytes(ex, apk)
        if (path == "/api/announcement/latest") {
            val acct = byKey(ex.requestHeaders.getFirst("X-Mc-Key")) ?: return send(ex, 401, fail("unauthorized"))
            return send(ex, 200, ok().put("notice", notices.filter { !acct.noticesRead.containsKey(it.getString("id")) }.maxByOrNull { it.optLong("at") }))
        }
        if (path == "/api/config") return send(ex, 200, ok().put("config", config()))
        // Uploaded media is served without a key: the wall's viewers, the video player and its thumbnail send none.
        if (path.startsWith("/api/wall/media/") || path.startsWith("/api/admin/media/")) return sendBytes(ex, media[path.substringAfterLast("/")])
        if (path.startsWith("/api/wall")) {
            val owner = byKey(ex.requestHeaders.getFirst("X-Mc-Key"))
            if (path == "/api/wall") {
                val code = query(ex)["u"].orEmpty()
                val a = accounts.values.firstOrNull { it.code == code || (it.displayId.isNotEmpty() && it.displayId == code) }
                    ?: return send(ex, 404, fail("not_found"))
                return send(ex, 200, synchronized(a) {
                    ok().put("name", a.displayId.ifEmpty { a.name }).put("avatar", a.avatar).put("bio", a.bio)
                        .put("canPost", a === owner).put("canPin", a === owner && a.plan != "free").put("posts", JSONArray(a.posts))
                })
            }
            owner ?: return send(ex, 401, fail("unauthorized"))
            return send(ex, 200, synchronized(owner) { wall(owner, ex.requestMethod, path.removePrefix("/api/wall/"), body, query(ex), raw) })
        }
        if (path.startsWith("/api/visitor/")) return send(ex, 200, visitor(path.removePrefix("/api/visitor/"), body, query(ex)))
        if (path.startsWith("/api/admin/")) {
            val acct = byKey(ex.requestHeaders.getFirst("X-Mc-Key") ?: query(ex)["k"]) ?: return send(ex, 401, fail("unauthorized"))
            val op = path.removePrefix("/api/admin/")
            if (op == "stream") return stream(ex, acct)
            if (op == "qr") return sendBytes(ex, qrPng(query(ex)["text"].orEmpty()))
            if ((op == "upload" || op == "upload-media") && body.length() == 0) return send(ex, 200, upload(acct, query(ex), raw))
            return send(ex, 200, synchronized(acct) { admin(acct, ex.requestMethod, op, body, query(ex)) })
        }
        send(ex, 404, fail("not_found"))
    }

    private fun byKey(key: String?) = accounts.values.firstOrNull { it.key == key }

    private fun auth(op: String, b: JSONObject): JSONObject {
        val name = b.optString("account").trim()
        val pw = b.optString("password")
        val acct = accounts[name]
        return when (op) {
            "check" -> JSONObject().put("ok", true).put("exists", acct != null)
            "register" -> when {
                acct != null -> fail("exists")
                pw.length < 6 -> fail("short_password")
                else -> Account(name, pw).also { accounts[name] = it }.let { ok().put("key", it.key).put("account", it.name) }
            }
            "login" -> when {
                acct == null -> fail("no_account")
                acct.password != pw -> fail("bad_password")
                else -> ok().put("key", acct.key).put("account", acct.name)
            }
            else -> fail("not_found")
        }
    }

    /** The visitors' side: open a room on an owner's code, write into it, read it back. */
    private fun visitor(op: String, b: JSONObject, q: Map<String, String>): JSONObject {
        val roomId = b.optString("roomId").ifEmpty { q["roomId"].orEmpty() }
        val acct = accounts.values.firstOrNull { a -> if (op == "open") a.code == b.optString("code") else roomId in a.rooms }
            ?: return fail("not_found")
        return synchronized(acct) {
            when (op) {
                "open" -> ok().put("roomId", acct.addRoom(UUID.randomUUID().toString().take(8),
                    b.optString("name").ifEmpty { "访客 ${acct.rooms.size}" }).getString("id"))
                "send" -> ok().put("message", acct.addMsg(acct.rooms.getValue(roomId), "visitor", b.optString("text"), b.optString("kind", "text")))
                "messages" -> ok().put("messages", JSONArray(acct.msgs.getValue(roomId)))
                else -> fail("not_found")
            }
        }
    }

    /** Uploaded files, served back to any caller at /api/admin/media/<id>. */
    val media = ConcurrentHashMap<String, ByteArray>()

    private fun store(bytes: ByteArray): String = UUID.randomUUID().toString().also { media[it] = bytes }.let { "/api/admin/media/$it" }
    private fun storeDataUrl(dataUrl: String) = store(Base64.getDecoder().decode(dataUrl.substringAfter("base64,")))

    /** A raw chat upload: the body is the file; the answer holds the new message. */
    private fun upload(acct: Account, q: Map<String, String>, raw: ByteArray): JSONObject {
        val room = acct.rooms[q["roomId"] ?: q["room"]] ?: return fail("not_found")
        val url = store(raw)
        return ok().put("url", url).put("message", acct.addMsg(room, "owner", url, q["kind"] ?: "file"))
    }

    /** The owner's own wall: posts, their free and pinned flags, the bio and raw media uploads. */
    private fun wall(acct: Account, method: String, op: String, b: JSONObject, q: Map<String, String>, raw: ByteArray): JSONObject {
        val post = acct.posts.firstOrNull { it.getString("id") == b.optString("id") }
        return when (op) {
            "upload" -> ok().put("url", "/api/wall/media/" + store(raw).substringAfterLast("/")).put("type", q["kind"] ?: "file")
            "post" -> if (method == "DELETE") post?.let { acct.posts.remove(it); ok() } ?: fail("not_found")
                else if (acct.plan == "free" && acct.posts.size >= 20) fail("免费版主页最多 20 条，升级 VIP 不限")
                else ok().put("post", JSONObject().put("id", UUID.randomUUID().toString()).put("at", System.currentTimeMillis())
                    .put("text", b.optString("text")).put("media", b.optJSONArray("media") ?: JSONArray())
                    .put("pinned", false).put("free", b.optBoolean("free", true)).also { acct.posts.add(0, it) })
            "post/lock" -> post?.let { it.put("free", b.optBoolean("free")); ok() } ?: fail("not_found")
            "post/pin" -> if (acct.plan == "free") fail("置顶要 VIP") else post?.let { it.put("pinned", b.optBoolean("on")); ok() } ?: fail("not_found")
            "bio" -> ok().also { acct.bio = b.optString("bio") }
            else -> fail("not_found")
        }
    }

    /** A QR code of the text as a PNG, drawn from ZXing's bit matrix. */
    private fun qrPng(text: String): ByteArray {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun admin(acct: Account, method: String, op: String, b: JSONObject, q: Map<String, String>): JSONObject = when (op) {
        "entry" -> ok().put("url", "$base/c/${acct.code}").put("owner", acct.displayId.ifEmpty { acct.name })
            .put("plan", acct.plan).put("code", acct.code)
        "profile" -> ok().also {
            if (b.has("displayId")) acct.displayId = b.getString("displayId")
            if (b.has("avatar")) acct.avatar = b.getString("avatar")
            if (b.has("bio")) acct.bio = b.getString("bio")
        }
        "rooms" -> ok().put("rooms", JSONArray(acct.rooms.values))
        "room" -> acct.rooms[q["id"]]?.let { ok().put("room", it).put("messages", JSONArray(acct.msgs.getValue(it.getString("id")))) }
            ?: fail("not_found")
        "reply" -> acct.rooms[b.optString("id")]?.let { ok().put("message", acct.addMsg(it, "owner", b.optString("text"), "text")) }
            ?: fail("not_found")
        "read" -> acct.rooms[b.optString("id")]?.let { it.put("unread", 0); ok() } ?: fail("not_found")
        "read-all" -> ok().also { acct.rooms.values.forEach { it.put("unread", 0) } }
        "room-meta" -> acct.rooms[b.optString("id")]?.let { r ->
            for (k in listOf("blocked", "archived")) if (b.has(k)) r.put(k, b.getBoolean(k))
            if (b.has("note")) r.put("note", b.getString("note"))
            ok()
        } ?: fail("not_found")
        "settings" -> if (method == "GET") ok().put("plan", acct.plan).put("settings", acct.settings)
            else ok().also { b.keys().forEach { k -> acct.settings.put(k, b.get(k)) } }
        "upload" -> ok().put("url", storeDataUrl(b.optString("dataUrl")))
        "password" -> when {
            b.optString("old") != acct.password -> fail("bad_password")
            b.optString("next").length < 6 -> fail("short_password")
            else -> ok().also { acct.password = b.getString("next") }
        }
        "support" -> if (method == "GET") ok().put("messages", JSONArray(acct.support))
            else ok().also { acct.addSupport("visitor", b.optString("text"), b.optString("kind", "text")) }
        "notices/read" -> ok().also { notices.forEach { acct.noticesRead.putIfAbsent(it.getString("id"), System.currentTimeMillis()) } }
        "notices" -> ok().put("notices", JSONArray(notices.map {
            JSONObject(it.toString()).put("createdAt", it.optLong("at")).put("readAt", acct.noticesRead[it.getString("id")] ?: 0L)
        }))
        "upload-image" -> ok().put("url", storeDataUrl(b.optString("data")))
        "redeem" -> if (!paid || b.optString("code").isBlank()) fail("卡密无效或已被使用") else ok().also {
            acct.plan = "vip"; acct.vipUntil = maxOf(acct.vipUntil, System.currentTimeMillis()) + 30L * 86_400_000
        }
        "usage" -> {
            val used = acct.rooms.keys.count { !it.startsWith("demo") }
            val limit = if (acct.plan == "free") 50 else 100_000
            ok().put("usage", JSONObject().put("plan", acct.plan).put("used", used).put("limit", limit)
                .put("remaining", maxOf(0, limit - used)).put("percent", minOf(100, used * 100 / limit)).put("vipUntil", acct.vipUntil))
        }
        else -> fail("not_found")
    }

    /** Server-sent events: the rooms first, then each room and msg as it happens. */
    private fun stream(ex: HttpExchange, acct: Account) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val q = LinkedBlockingQueue<String>()
        synchronized(acct) {
            q.offer("event: rooms\ndata: ${JSONObject().put("rooms", JSONArray(acct.rooms.values))}\n\n")
            acct.streams.add(q)
        }
        try {
            ex.responseBody.use { out ->
                while (true) { out.write((q.poll(10, TimeUnit.SECONDS) ?: ": ping\n\n").toByteArray()); out.flush() }
            }
        } catch (_: java.io.IOException) {
        } finally { acct.streams.remove(q) }
    }

    /** The platform's price and entitlement config, in the shape RuntimeCfg.parse reads. */
    private fun config() = JSONObject().put("v", 1).put("footNote", "VIP 买了就能用：核销卡密后立即生效。")
        .put("plans", JSONObject()
            .put("month", JSONObject().put("price", 88).put("days", 30).put("old", 99).put("badge", "").put("url", "$base/buy/month"))
            .put("year", JSONObject().put("price", 688).put("days", 365).put("old", 0).put("badge", "省最多").put("url", "$base/buy/year")))
        .put("entitlements", JSONArray().put(JSONArray().put("每月访客名额").put("50").put("10 万"))
            .put(JSONArray().put("发视频").put("—").put("可以")).put(JSONArray().put("聊天记录保存").put("48 小时").put("永久")))

    private fun ok() = JSONObject().put("ok", true)
    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2); k to java.net.URLDecoder.decode(v, "UTF-8")
        }

    private fun sendBytes(ex: HttpExchange, bytes: ByteArray?) {
        if (bytes == null) return send(ex, 404, fail("not_found"))
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun send(ex: HttpExchange, code: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
