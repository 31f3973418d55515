package vip.minichat.app

import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Streams a media file into the room and returns the server's JSON answer.
 */
suspend fun Api.uploadMedia(
    totalBytes: Long,
    open: () -> InputStream,
    onProgress: (Float) -> Unit,
    roomId: String,
    kind: String,
): JSONObject = withContext(Dispatchers.IO) {
    val body = Api.StreamBody(totalBytes, open, onProgress)
    val req = rb("${Api.BASE}/api/admin/upload-media?room=${enc(roomId)}&kind=$kind")
        .post(body).build()
    // execute() blocks, hence the IO dispatcher. use closes the response. A null body becomes an
    // empty JSONObject, and a non-JSON body throws JSONException.
    uploadClient.newCall(req).execute().use { r ->
        JSONObject(r.body?.string() ?: "{}")
    }
}
