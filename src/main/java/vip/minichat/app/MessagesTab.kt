package vip.minichat.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 消息 tab：会话列表；只点击没说话的访客在自动折叠打开时收进单独一页。 */
@Composable
fun MessagesTab(prefs: Prefs, rooms: MutableState<List<Room>>, st: MutableState<Settings?>, onOpen: (Room) -> Unit) {
    val scope = rememberCoroutineScope()
    val demoGone = remember { mutableStateOf(prefs.demoGone) }
    val showFolded = rememberSaveable { mutableStateOf(false) }
    val shown = rooms.value.filter { !it.archived && !it.blocked && it.id != demoGone.value }
    val autoFold = st.value?.autoFold ?: true
    val (folded, main) = shown.partition { autoFold && it.count == 0 }
    val onDemoArchive = remember { { r: Room -> prefs.demoGone = r.id; demoGone.value = r.id } }
    val onDelete = remember {
        { r: Room -> rooms.value = rooms.value.filter { it.id != r.id }; scope.launch { blockRoom(r) }; Unit }
    }
    BackHandler(showFolded.value) { showFolded.value = false }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (showFolded.value) Text("‹ ", color = Palette.ink, fontSize = 18.sp, modifier = Modifier.clickable { showFolded.value = false })
            Text(if (showFolded.value) "只点击的访客" else "消息", color = Palette.ink, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("全部已读", color = Palette.green, fontSize = 13.5.sp,
                modifier = Modifier.clickable { scope.launch { refreshRooms(rooms) } })
        }
        if (shown.isEmpty()) Text("还没有访客来聊天。把入口链接发出去，访客的消息会出现在这里。",
            color = Palette.ink3, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
        if (showFolded.value) LazyColumn(Modifier.fillMaxSize()) {
            items(folded.size, key = { folded[it].id },
                itemContent = roomListItem(folded, onOpen, onDemoArchive, onDelete))
        } else LazyColumn(Modifier.fillMaxSize()) {
            if (folded.isNotEmpty()) item(key = "folded") {
                Row(Modifier.fillMaxWidth().background(Palette.card).clickable { showFolded.value = true }
                    .padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(IcoFold, null, Modifier.size(22.dp), tint = Palette.green)
                    Spacer(Modifier.width(12.dp))
                    Text("只点击的访客", color = Palette.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("${folded.size} ›", color = Palette.ink3, fontSize = 13.sp)
                }
                Spacer(Modifier.height(1.dp))
            }
            items(main.size, key = { main[it].id },
                itemContent = roomListItem(main, onOpen, onDemoArchive, onDelete))
        }
    }
}
