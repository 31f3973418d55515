/*
 * Uploads the picked image and, on success, puts the returned URL into welcomeImage and settings,
 * then saves it.
 */
package vip.minichat.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 选中的图 → 转 data URL → 上传 → 把返回的地址写进 welcomeImage。失败就弹 Toast。 */
suspend fun uploadWelcomeImage(
    ctx: Context,
    uri: Uri,
    welcomeImage: MutableState<String>,
    st: MutableState<Settings?>,
    uploadingImg: MutableState<Boolean>,
) {
    val dataUrl = uriToDataUrl(ctx, uri)
    val url = dataUrl?.let { uploadImageRequest(it) }
    withContext(Dispatchers.Main) {
        // dataUrl is checked first, since url is also null when reading failed and no upload ran.
        when {
            dataUrl == null -> Toast.makeText(ctx, "这张图读不出来", Toast.LENGTH_SHORT).show()
            url == null -> Toast.makeText(ctx, "上传失败，检查一下网络", Toast.LENGTH_SHORT).show()
            else -> {
                welcomeImage.value = url
                st.value = st.value?.copy(welcomeImage = url)
                saveSettings(JSONObject().put("welcomeImage", url))
            }
        }
        // Reset after every branch of the when, so the upload indicator clears after a failure
        // too.
        uploadingImg.value = false
    }
}
