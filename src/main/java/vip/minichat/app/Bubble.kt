package vip.minichat.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 一条消息：访客在左，自己在右；图片、视频缩略图（点开播放）或可点链接的文字。 */
@Composable
fun Bubble(msg: Msg, onVideo: (String) -> Unit = {}) {
    val mine = msg.from != "visitor"
    val url = absoluteUrl(msg.text)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        val shape = RoundedCornerShape(14.dp)
        when (msg.kind) {
            "image" -> AuthedImage(url, Modifier.widthIn(max = 220.dp).heightIn(max = 260.dp).clip(shape).semantics { contentDescription = "图片" })
            "video" -> {
                val frame by produceState<Bitmap?>(null, url) { value = withContext(Dispatchers.IO) { videoFrame(url) } }
                Box(
                    Modifier.size(200.dp, 130.dp).clip(shape).background(Color.Black).clickable { onVideo(url) },
                    contentAlignment = Alignment.Center,
                ) {
                    frame?.let { Image(it.asImageBitmap(), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
                    Text("▶", color = Color.White, fontSize = 24.sp)
                }
            }
            else -> Text(
                linkified(msg.text, if (mine) Color.White else Palette.green),
                color = if (mine) Color.White else Palette.ink, fontSize = 14.sp,
                modifier = Modifier.widthIn(max = 270.dp).clip(shape)
                    .background(if (mine) Palette.green else Palette.card)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
            )
        }
    }
}

/** A path the service answered with, made a full address on the service. */
fun absoluteUrl(u: String) = if (u.startsWith("/")) Api.BASE + u else u
