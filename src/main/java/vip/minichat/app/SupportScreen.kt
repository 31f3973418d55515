package vip.minichat.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 联系客服：和平台的对话，能发文字和图片。 */
@Composable
fun SupportScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val msgs = remember { mutableStateOf(listOf<Msg>()) }
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val reload = suspend { runCatching { Api.support() }.onSuccess { msgs.value = it }; Unit }
    LaunchedEffect(Unit) { reload() }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { sending.value = true; scope.launch { uploadSupportImage(ctx, uri, msgs, sending) } }
    }
    BackHandler { onClose() }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("‹", color = Palette.ink, fontSize = 24.sp, modifier = Modifier.clickable { onClose() })
            Text("联系客服", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        val items = msgs.value
        val bubble = remember(items) { SupportBubbleItem(items) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) { items(items.size) { i -> bubble.invoke(this, i) } }
        Row(Modifier.fillMaxWidth().background(Palette.soft).navigationBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChipButton(if (sending.value) "上传中…" else "图片", Palette.card, Palette.ink) { if (!sending.value) pickImage.launch("image/*") }
            ChatInput(text.value, { text.value = it }, "想问平台什么…", Modifier.weight(1f))
            ChipButton("发送", Palette.green, Color.White) {
                val t = text.value.trim()
                if (t.isNotEmpty()) { text.value = ""; scope.launch { sendSupportMessage(t); reload() } }
            }
        }
    }
}
