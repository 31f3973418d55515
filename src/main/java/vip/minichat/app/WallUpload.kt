/*
 * Sends a file to the wall upload endpoint on the IO dispatcher and parses the server's reply as
 * JSON, passing the byte count, stream opener and progress callback to the request body.
 */
package vip.minichat.app

import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Streams a file up to the wall.
 * POST /api/wall/upload?kind=... -> JSON answer
 */
suspend fun Api.wallUpload(
    totalBytes: Long,
    open: () -> InputStream,
    onProgress: (Float) -> Unit,
    kind: String,
): JSONObject = withContext(Dispatchers.IO) {
    val body = Api.StreamBody(totalBytes, open, onProgress)
    val req = rb("${Api.BASE}/api/wall/upload?kind=$kind")
        .post(body).build()
    // A missing response body parses as an empty JSON object, and `use` closes the response.
    uploadClient.newCall(req).execute().use { r ->
        JSONObject(r.body?.string() ?: "{}")
    }
}
