/*
 * Reads a picked image as a data URL on the IO dispatcher, uploads it, shows it locally, then
 * forwards its URL to support; each exit path clears sending.
 */
package vip.minichat.app

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadSupportImage(ctx: Context, uri: Uri, msgs: MutableState<List<Msg>>, sending: MutableState<Boolean>) {
    val dataUrl = withContext(Dispatchers.IO) { uriToDataUrl(ctx, uri) }
    if (dataUrl == null) {
        Toast.makeText(ctx, "这张图读不出来", Toast.LENGTH_SHORT).show()
        sending.value = false
        return
    }
    val url = uploadImageRequest(dataUrl)
    if (url == null) {
        Toast.makeText(ctx, "上传失败，检查一下网络", Toast.LENGTH_SHORT).show()
        sending.value = false
        return
    }
    // Added locally before the send, so the image stays shown even if sendSupport throws, which
    // runCatching swallows.
    msgs.value = msgs.value + Msg("local-" + System.currentTimeMillis(), "visitor", url, System.currentTimeMillis(), "image")
    runCatching { Api.sendSupport(url, "image") }
    sending.value = false
}
