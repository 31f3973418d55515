package vip.minichat.app

import java.io.File
import java.io.InputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/** Thin REST client for the endpoints the UI needs. */
object Api {
    // The service address; the system property "minichat.base" points runs and tests at another one.
    val BASE: String get() = System.getProperty("minichat.base") ?: "https://service.example"

    // Device key, set after login. Every request carries it as X-Mc-Key.
    @Volatile var key: String = ""

    // Shared client for regular API calls.
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    // Long-lived realtime connection; pings keep it from idling out.
    internal val streamClient = client.newBuilder()
        .readTimeout(45, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    // Media uploads can take minutes on mobile networks, so write/read are generous
    // to let a big file finish before the server answers.
    internal val uploadClient = client.newBuilder()
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    /**
     * This is form encoding, so a space becomes "+".
     */
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    internal fun rb(url: String) = Request.Builder().url(url).apply {
        // No header is sent while key is empty, which is the case for the auth calls before login.
        if (key.isNotEmpty()) header("X-Mc-Key", key)
    }

    internal suspend fun call(req: Request): JSONObject = withContext(Dispatchers.IO) {
        // A blank body parses as {}. A non-JSON body throws JSONException. The HTTP status is not
        // checked, so error replies with a JSON body return normally.
        client.newCall(req).execute().use { res -> JSONObject(res.body?.string().orEmpty().ifBlank { "{}" }) }
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()
    internal fun post(url: String, body: JSONObject): Request =
        rb(url).post(body.toString().toRequestBody(JSON)).build()

    // ---- auth (no key yet) ----
    suspend fun check(account: String): Boolean {
        val r = call(post("$BASE/api/auth/check", JSONObject().put("account", account)))
        // Both "ok" and "exists" must be true. A failed check reads as "does not exist".
        return r.optBoolean("ok") && r.optBoolean("exists")
    }
    suspend fun register(account: String, password: String): JSONObject =
        call(post("$BASE/api/auth/register", JSONObject().put("account", account).put("password", password)))
    suspend fun login(account: String, password: String): JSONObject =
        call(post("$BASE/api/auth/login", JSONObject().put("account", account).put("password", password)))

    // ---- rooms ----
    fun toMsg(o: JSONObject) = Msg(o.optString("id"), o.optString("from"), o.optString("text"),
        o.optLong("at"), o.optString("kind", "text"))

    /**
     * A non-empty note overrides name as the display title. The note is also kept in its own
     * field.
     */
    fun toRoom(o: JSONObject) = Room(o.optString("id"), o.optString("note").ifEmpty { o.optString("name") },
        o.optString("rawName"), o.optString("note"), o.optString("code"), o.optString("last"),
        o.optLong("lastAt"), o.optInt("unread"), o.optInt("count"), o.optBoolean("silent"), o.optBoolean("archived"), o.optBoolean("blocked"))

    suspend fun rooms(): List<Room> {
        val r = call(rb("$BASE/api/admin/rooms").build())
        val arr = r.optJSONArray("rooms") ?: JSONArray()
        // Newest activity comes first. Rooms without lastAt get 0 and sort last.
        return (0 until arr.length()).map { toRoom(arr.getJSONObject(it)) }
            .sortedByDescending { it.lastAt }
    }

    // Opens a chat and returns its fresh meta (if any) and its messages.
    suspend fun openRoom(id: String): Pair<Room?, List<Msg>> {
        val r = call(rb("$BASE/api/admin/room?id=${enc(id)}").build())
        val arr = r.optJSONArray("messages") ?: JSONArray()
        val msgs = (0 until arr.length()).map { toMsg(arr.getJSONObject(it)) }
        // room is null when the response carries no "room" object.
        val room = r.optJSONObject("room")?.let { toRoom(it) }
        return room to msgs
    }

    suspend fun reply(roomId: String, text: String): JSONObject =
        call(post("$BASE/api/admin/reply", JSONObject().put("id", roomId).put("text", text)))

    // Clear a room's unread badge; failures are ignored.
    suspend fun markRead(roomId: String) {
        runCatching { call(post("$BASE/api/admin/read", JSONObject().put("id", roomId))) }
    }

    // Clear all unread rooms at once; failures are ignored.
    suspend fun readAll() {
        runCatching { call(post("$BASE/api/admin/read-all", JSONObject())) }
    }

    // Upload a photo/video/voice/file into an admin chat as a raw binary stream,
    // so large files are never held in memory. Returns the server's JSON answer.
    suspend fun uploadMedia(roomId: String, kind: String, totalBytes: Long, onProgress: (Float) -> Unit, open: () -> InputStream): JSONObject =
        withContext(Dispatchers.IO) {
            // An empty kind is sent as "file".
            val safeKind = kind.ifEmpty { "file" }
            val url = "$BASE/api/admin/upload?roomId=${enc(roomId)}&kind=$safeKind"
            // onProgress is called from writeTo on this IO thread, not the caller's thread.
            val req = rb(url)
                .header("Content-Type", "application/octet-stream")
                .header("X-Kind", safeKind)
                .header("X-Size", totalBytes.toString())
                .post(StreamBody(totalBytes, open, onProgress))
                .build()
            uploadClient.newCall(req).execute().use { res -> JSONObject(res.body?.string().orEmpty().ifBlank { "{}" }) }
        }

    // Hide/show a chat. true = hide, false = show.
    suspend fun setBlocked(roomId: String, blocked: Boolean): Boolean =
        call(post("$BASE/api/admin/room-meta", JSONObject().put("id", roomId).put("blocked", blocked)))
            .optBoolean("ok")

    // Archive/unarchive a chat.
    suspend fun setArchived(roomId: String, archived: Boolean): Boolean =
        call(post("$BASE/api/admin/room-meta", JSONObject().put("id", roomId).put("archived", archived)))
            .optBoolean("ok")

    suspend fun setNote(roomId: String, note: String): Boolean =
        call(post("$BASE/api/admin/room-meta", JSONObject().put("id", roomId).put("note", note)))
            .optBoolean("ok")

    suspend fun entry(): JSONObject = call(rb("$BASE/api/admin/entry").build())
    /**
     * This only builds the URL string. Whoever loads it does not get X-Mc-Key from this code.
     */
    fun qrUrl(text: String) = "$BASE/api/admin/qr?format=png&text=${enc(text)}"

    // ---- profile wall (public feed by code) ----
    data class WallPost(val id: String, val at: Long, val text: String,
                        val urls: List<String>, val types: List<String>,
                        val pinned: Boolean = false, val free: Boolean = true)
    data class Wall(val name: String, val avatar: String, val bio: String, val canPost: Boolean, val canPin: Boolean, val posts: List<WallPost>)

    suspend fun wall(code: String): Wall {
        val r = call(rb("$BASE/api/wall?u=${enc(code)}").build())
        val arr = r.optJSONArray("posts") ?: JSONArray()
        val posts = (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val media = o.optJSONArray("media") ?: JSONArray()
            val urls = ArrayList<String>(); val types = ArrayList<String>()
            // Media without a url are dropped from both lists, so urls and types stay aligned
            // index for index. Relative paths are made absolute with BASE.
            for (j in 0 until media.length()) { val m = media.getJSONObject(j); val u = m.optString("url"); if (u.isNotEmpty()) { urls.add(BASE + u); types.add(m.optString("type","image")) } }
            // A post counts as free when the server omits the flag.
            WallPost(o.optString("id"), o.optLong("at"), o.optString("text"), urls, types, o.optBoolean("pinned"), o.optBoolean("free", true))
        }
        return Wall(r.optString("name"), r.optString("avatar"), r.optString("bio"), r.optBoolean("canPost"), r.optBoolean("canPin"), posts)
    }

    // Post to the profile wall. media = list of (uploaded url, type); upload each file first.
    // free defaults to true.
    suspend fun wallPost(text: String, media: List<Pair<String, String>>, free: Boolean = true): JSONObject {
        val m = JSONArray()
        media.forEach { (url, type) -> m.put(JSONObject().put("url", url).put("type", type)) }
        return call(post("$BASE/api/wall/post", JSONObject().put("text", text).put("media", m).put("free", free)))
    }

    // Toggle a post's free flag.
    suspend fun wallLock(id: String, free: Boolean): JSONObject = call(post("$BASE/api/wall/post/lock", JSONObject().put("id", id).put("free", free)))

    // Pin / unpin an already-posted wall post.
    suspend fun pinPost(id: String, on: Boolean): JSONObject = call(post("$BASE/api/wall/post/pin", JSONObject().put("id", id).put("on", on)))

    // Delete a post from the wall; false on any failure.
    suspend fun wallDelete(id: String): Boolean = runCatching {
        // The DELETE carries the post id in a JSON body, not in the query.
        call(rb("$BASE/api/wall/post").delete(JSONObject().put("id", id).toString().toRequestBody(JSON)).build()).optBoolean("ok")
    }.getOrDefault(false)

    // Set the wall bio; false on any failure.
    suspend fun wallBio(bio: String): Boolean = runCatching {
        call(post("$BASE/api/wall/bio", JSONObject().put("bio", bio))).optBoolean("ok")
    }.getOrDefault(false)

    // Upload a wall media file as a raw stream. Returns the server's JSON answer
    // holding the path to reference in a wall post.
    suspend fun wallUpload(kind: String, totalBytes: Long, onProgress: (Float) -> Unit, open: () -> InputStream): JSONObject = withContext(Dispatchers.IO) {
        val req = rb("$BASE/api/wall/upload?kind=${kind.ifEmpty { "file" }}")
            .header("Content-Type", "application/octet-stream")
            .header("X-Size", totalBytes.toString())
            .post(StreamBody(totalBytes, open, onProgress))
            .build()
        uploadClient.newCall(req).execute().use { res -> JSONObject(res.body?.string().orEmpty().ifBlank { "{}" }) }
    }

    // ---- plan / quota ----
    suspend fun usage(): Usage {
        val r = call(rb("$BASE/api/admin/usage").build())
        val u = r.optJSONObject("usage")
        // Defaults apply only when "usage" is absent. If "usage" is present but has no "limit",
        // optInt gives 0, not 50.
        return Usage(u?.optString("plan", "free") ?: "free", u?.optInt("used") ?: 0,
            u?.optInt("limit") ?: 50, u?.optInt("remaining") ?: 0, u?.optInt("percent") ?: 0, u?.optLong("vipUntil") ?: 0L)
    }

    // Platform config snapshot as a JSON string; "{}" when absent.
    suspend fun configJson(): String {
        val r = call(rb("$BASE/api/config").build())
        return r.optJSONObject("config")?.toString() ?: "{}"
    }

    // ---- redeem a purchased key ----
    suspend fun redeem(code: String): JSONObject =
        call(post("$BASE/api/admin/redeem", JSONObject().put("code", code)))

    // ---- settings (auto rules, welcome, auto-reply) ----
    suspend fun settings(): Settings {
        val r = call(rb("$BASE/api/admin/settings").build())
        val s = r.optJSONObject("settings")
        val rules = buildList {
            val arr = s?.optJSONArray("autoRules")
            if (arr != null) for (i in 0 until arr.length()) arr.getJSONObject(i).let { add(Rule(it.optString("k"), it.optString("r"))) }
        }
        return Settings(
            s?.optBoolean("autoFold", true) ?: true,
            s?.optString("welcome") ?: "",
            s?.optString("welcomeImage") ?: "",
            s?.optBoolean("welcomeOn", false) ?: false,
            s?.optBoolean("autoReplyEnabled", false) ?: false,
            s?.optString("autoReplyText") ?: "",
            rules,
            s?.optBoolean("shield", false) ?: false,
            s?.optBoolean("keepForever", false) ?: false,
            r.optString("plan", "free"),
            s?.optString("landing", "chat") ?: "chat"
        )
    }

    /**
     * Network, parse and server errors all come back as false.
     */
    suspend fun saveSettings(body: JSONObject): Boolean =
        runCatching { call(post("$BASE/api/admin/settings", body)).optBoolean("ok") }.getOrDefault(false)

    // Upload a base64 data-url image and return its url.
    suspend fun uploadImage(dataUrl: String): String = withContext(Dispatchers.IO) {
        val req = rb("$BASE/api/admin/upload-image")
            .post(JSONObject().put("data", dataUrl).toString().toRequestBody(JSON)).build()
        client.newCall(req).execute().use { res -> JSONObject(res.body?.string().orEmpty().ifBlank { "{}" }) }
            .optString("url")
    }

    // Update profile: displayId / avatar / bio — null fields are left out of the request.
    suspend fun setProfile(displayId: String?, avatar: String?, bio: String? = null): Boolean = runCatching {
        // Null fields are left out. An empty string is still sent and set.
        val o = JSONObject(); if (displayId != null) o.put("displayId", displayId); if (avatar != null) o.put("avatar", avatar)
        if (bio != null) o.put("bio", bio)
        call(post("$BASE/api/admin/profile", o)).optBoolean("ok")
    }.getOrDefault(false)

    // Change account password. Returns the raw response so the UI can read `ok`/`msg`.
    suspend fun changePassword(old: String, next: String): JSONObject =
        call(post("$BASE/api/admin/password", JSONObject().put("old", old).put("next", next)))

    // ---- support chat ----
    suspend fun support(): List<Msg> {
        val r = call(rb("$BASE/api/admin/support").build())
        val arr = r.optJSONArray("messages") ?: JSONArray()
        return (0 until arr.length()).map { toMsg(arr.getJSONObject(it)) }
    }
    suspend fun sendSupport(text: String, kind: String = "text"): Boolean =
        call(post("$BASE/api/admin/support", JSONObject().put("text", text).put("kind", kind))).optBoolean("ok")

    // ---- realtime ----
    // Server-sent events over the stream client; each event is emitted as (event name, data).
    fun stream(): Flow<Pair<String, String>> =
        callbackFlow {
            val streamCall = streamClient.newCall(rb("$BASE/api/admin/stream").build())
            launch {
                // runCatching swallows every failure, including the cancellation from
                // streamCall.cancel(), and close() then ends the flow normally, so a dropped
                // connection looks to collectors like plain completion, not an error.
                runCatching {
                    streamCall.execute().use { res ->
                        val src = res.body?.source() ?: return@use
                        var event = ""
                        while (true) {
                            val line = src.readUtf8Line() ?: break
                            when {
                                line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                                // The data line is paired with the last "event:" name seen since
                                // the previous blank line, or "" if there was none. Each data line
                                // of a multi-line event is emitted as its own pair. trySend drops
                                // the pair when the channel buffer is full.
                                line.startsWith("data:") -> trySend(event to line.removePrefix("data:").trim())
                                // A blank line ends an SSE event, so the name does not carry over.
                                // Other lines such as "id:" or ":" comments are ignored.
                                line.isEmpty() -> event = ""
                            }
                        }
                    }
                }
                close()
            }
            // Cancelling the collector cancels the HTTP call, which unblocks readUtf8Line and lets
            // the reader coroutine exit.
            awaitClose { streamCall.cancel() }
        }.flowOn(Dispatchers.IO)

    data class Notice(val id: String, val title: String, val body: String, val at: Long)

    // Latest unread announcement, or null when there is none or the request fails.
    suspend fun latestUnreadNotice(): Notice? = withContext(Dispatchers.IO) {
        // The result is also null when the response has no "notice" object.
        runCatching {
            client.newCall(rb("$BASE/api/announcement/latest").build()).execute()
                .use { res -> JSONObject(res.body?.string().orEmpty().ifBlank { "{}" }) }
                .optJSONObject("notice")
                ?.let { Notice(it.optString("id"), it.optString("title"), it.optString("body"), it.optLong("at")) }
        }.getOrNull()
    }
    suspend fun markAllNoticesRead() { runCatching { call(post("$BASE/api/admin/notices/read", JSONObject().put("all", true))) } }

    // ---- app self-update ----
    // Reads the published version manifest and picks the newest Android APK entry; null on failure.
    data class AppUpdate(val versionCode: Int, val versionName: String, val note: String, val size: Long, val url: String)
    suspend fun appVersion(): AppUpdate? = withContext(Dispatchers.IO) {
        runCatching {
            // This uses Request.Builder directly instead of rb, so X-Mc-Key is not sent.
            client.newCall(Request.Builder().url("$BASE/firsttest/version").get().build()).execute()
                .use { res -> JSONObject(res.body?.string().orEmpty().ifBlank { "{}" }) }
                .optJSONArray("downloads")?.let { arr ->
                    var best: AppUpdate? = null
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        if (o.optString("id") != "android.apk") continue
                        // Entries whose version is not an integer are skipped. The same string
                        // becomes both versionCode and versionName.
                        val code = o.optString("version").toIntOrNull() ?: continue
                        // Only a strictly higher code replaces the current best, so on a tie the
                        // earlier entry wins.
                        if (best != null && code <= best.versionCode) continue
                        best = AppUpdate(code, o.optString("version"), o.optString("status"),
                            o.optLong("size"), BASE + o.optString("path"))
                    }
                    best
                }
        }.getOrNull()
    }

    // Streams the APK at `urlPath` into `dest`, reporting progress 0..100 via onPct.
    suspend fun downloadApk(urlPath: String, dest: File, onPct: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(BASE + urlPath).get().build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) error("http ${res.code}")
            val total = res.body?.contentLength() ?: -1L
            res.body?.byteStream()?.use { ins -> dest.outputStream().use { out ->
                val buf = ByteArray(65536); var done = 0L; var last = -1
                while (true) { val n = ins.read(buf); if (n < 0) break; out.write(buf, 0, n); done += n
                    // Progress is only reported when the length is known (it is -1 when unknown).
                    // With total 2,000,000 and done 65,536, p is 3. The callback fires once per
                    // whole percent.
                    if (total > 0) { val p = (done * 100 / total).toInt(); if (p != last) { last = p; onPct(p) } } }
            } }
        }
        dest
    }

    // Request body that streams from `open` and reports upload progress (0..1) whenever
    // the whole percentage changes, then 1.0 once done.
    internal class StreamBody(
        private val total: Long,
        private val open: () -> InputStream,
        private val onProgress: (Float) -> Unit
    ) : RequestBody() {
        override fun contentType(): MediaType = "application/octet-stream".toMediaType()

        /**
         * A fixed length is declared, so total must equal the number of bytes open() yields or
         * OkHttp fails the request.
         */
        override fun contentLength(): Long = total

        override fun writeTo(sink: BufferedSink) {
            // open() is called again on every writeTo, so if OkHttp writes the body more than
            // once, each write starts from a fresh stream.
            open().use { input ->
                val out = sink.outputStream()
                // The 64 KiB buffer bounds memory regardless of file size.
                val buf = ByteArray(65536)
                var lastPct = -1L
                var sent = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    sent += n
                    // The percentage is whole and only used to throttle callbacks. With total
                    // 1,000,000 and one 65,536-byte chunk sent, pct is 6 and onProgress gets about
                    // 0.0655.
                    val pct = if (total > 0) 100 * sent / total else 0L
                    if (pct != lastPct) {
                        // The value is clamped to 1 in case the stream yields more bytes than
                        // total. When total is 0 or below, nothing is reported until the final 1f.
                        if (total > 0) onProgress((sent.toFloat() / total).coerceIn(0f, 1f))
                        lastPct = pct
                    }
                }
                // The flush pushes buffered bytes into the sink before the input stream is closed.
                out.flush()
            }
            // This runs after the input is closed, even when total was unknown or zero.
            onProgress(1f)
        }
    }

}
