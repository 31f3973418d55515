package vip.minichat.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 聊天页：消息、回复、发图发视频、备注、屏蔽、归档。 */
@Composable
fun ChatScreen(room: Room, rooms: MutableState<List<Room>>, chatMsgs: MutableState<List<Msg>>, isVip: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val displayName = remember(room.id) { mutableStateOf(room.name) }
    val text = remember(room.id) { mutableStateOf("") }
    val progress = remember { mutableStateOf<Float?>(null) }
    val playingVideo = remember { mutableStateOf<String?>(null) }
    val showNote = remember { mutableStateOf(false) }
    val noteText = remember(room.id) { mutableStateOf(room.note) }
    val listState = rememberLazyListState()
    LaunchedEffect(room.id) {
        chatMsgs.value = Cache.loadMsgs(ctx, room.id)
        runCatching { Api.openRoom(room.id) }.onSuccess { (meta, msgs) ->
            chatMsgs.value = msgs
            Cache.saveMsgs(ctx, room.id, msgs)
            meta?.let { m -> displayName.value = m.name; rooms.value = rooms.value.map { if (it.id == m.id) m else it } }
        }
        Api.markRead(room.id)
        rooms.value = rooms.value.map { if (it.id == room.id) it.copy(unread = 0) else it }
    }
    LaunchedEffect(chatMsgs.value.size) { if (chatMsgs.value.isNotEmpty()) listState.scrollToItem(chatMsgs.value.size - 1) }
    val leave = { rooms.value = rooms.value.filter { it.id != room.id }; onClose() }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendMedia(ctx, room, uri, "image", chatMsgs, progress) }
    }
    val pickVideo = rememberLauncherForActivityResult(PickVideoInDownload()) { uri ->
        if (uri != null) scope.launch { sendMedia(ctx, room, uri, "video", chatMsgs, progress) }
    }
    BackHandler { onClose() }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("‹", color = Palette.ink, fontSize = 24.sp, modifier = Modifier.clickable { onClose() })
            Text(displayName.value, color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text("备注", color = Palette.ink2, fontSize = 13.5.sp, modifier = Modifier.clickable { showNote.value = true })
            Text("归档", color = Palette.ink2, fontSize = 13.5.sp, modifier = Modifier.clickable { scope.launch { archiveRoom(room) }; leave() })
            Text("屏蔽", color = Palette.red, fontSize = 13.5.sp, modifier = Modifier.clickable { scope.launch { blockRoom(room) }; leave() })
        }
        val msgs = chatMsgs.value
        val content = remember(msgs) { ChatScreenItemContent(msgs, playingVideo) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            items(msgs.size, key = { msgs[it].id }) { i ->
                with(content) { Content(i) }
            }
        }
        progress.value?.let { p ->
            LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth(), color = Palette.green)
            Text("上传中 ${(p * 100).toInt()}%", color = Palette.ink3, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp))
        }
        Row(Modifier.fillMaxWidth().background(Palette.soft).navigationBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChipButton("图片", Palette.card, Palette.ink) { pickImage.launch("image/*") }
            if (isVip) ChipButton("视频", Palette.card, Palette.ink) { pickVideo.launch("video/*") }
            else VipLock(ctx, "发视频要 VIP：免费版只能发文字和图片")
            ChatInput(text.value, { text.value = it }, "回复访客…", Modifier.weight(1f))
            ChipButton("发送", Palette.green, Color.White) {
                val t = text.value.trim()
                if (t.isNotEmpty()) { text.value = ""; scope.launch { sendReply(room, t, chatMsgs) } }
            }
        }
    }
    playingVideo.value?.let { VideoPlayerDialog(it) { playingVideo.value = null } }
    if (showNote.value) AlertDialog(
        onDismissRequest = { showNote.value = false },
        title = { Text("备注名") },
        text = { OutlinedTextField(noteText.value, { noteText.value = it }, singleLine = true, placeholder = { Text(room.rawName) }) },
        confirmButton = {
            val onNoteChanged = remember {
                { id: String, note: String ->
                    rooms.value = rooms.value.map { if (it.id == id) it.copy(note = note, name = note.ifEmpty { it.rawName }) else it }
                }
            }
            ChatScreenNoteButton(scope, room, onNoteChanged, noteText, displayName, showNote).Content()
        },
    )
}

@Composable
fun ChipButton(label: String, bg: Color, fg: Color, onClick: () -> Unit) {
    Text(label, color = fg, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(bg).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp))
}

/** Streams the picked file to the room; the answer's message goes into the timeline. */
private suspend fun sendMedia(ctx: Context, room: Room, uri: Uri, kind: String, chatMsgs: MutableState<List<Msg>>, progress: MutableState<Float?>) {
    progress.value = 0f
    val size = uriSize(ctx, uri)
    val m = runCatching {
        Api.uploadMedia(room.id, kind, size, { progress.value = it }) { ctx.contentResolver.openInputStream(uri)!! }
    }.getOrNull()?.optJSONObject("message")
    if (m != null) upsertMsg(chatMsgs, Api.toMsg(m)) else Toast.makeText(ctx, "发送失败，检查一下网络", Toast.LENGTH_SHORT).show()
    progress.value = null
}
