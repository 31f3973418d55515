package vip.minichat.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 没登录显示登录页，登录了显示带底部四个标签的主页。 */
@Composable
fun Root(prefs: Prefs) {
    val ctx = LocalContext.current
    val key = remember { mutableStateOf(prefs.key) }
    if (key.value.isEmpty()) {
        LoginScreen { k, account ->
            prefs.key = k; prefs.account = account; Api.key = k
            NotifyService.start(ctx)
            key.value = k
        }
    } else HomeScreen(prefs, key)
}

@Composable
private fun LoginScreen(onSuccess: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val acct = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("check") }
    val modeAcct = remember { mutableStateOf("") }
    val tip = remember { mutableStateOf("") }
    val tipGood = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("MiniChat", color = Palette.green, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("访客聊天后台：输入账号密码，新账号会自动创建", color = Palette.ink3, fontSize = 13.sp)
        Spacer(Modifier.height(22.dp))
        OutlinedTextField(
            value = acct.value,
            onValueChange = {
                acct.value = it
                // Another account than the one found new is checked again first.
                if (mode.value == "register" && it.trim() != modeAcct.value) mode.value = "check"
            },
            label = { Text("账号") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            label = { Text("密码") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
        )
        Spacer(Modifier.height(16.dp))
        Box(
            Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(9.dp))
                .background(if (busy.value) Palette.greenDark else Palette.green)
                .clickable(enabled = !busy.value) {
                    val a = acct.value.trim()
                    if (a.isEmpty()) { tip.value = "先填账号"; tipGood.value = false; return@clickable }
                    busy.value = true
                    scope.launch { loginSubmit(a, onSuccess, mode, password, tip, tipGood, modeAcct, busy) }
                },
            contentAlignment = Alignment.Center,
        ) { Text(if (busy.value) "请稍候…" else "继续", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        if (tip.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(tip.value, color = if (tipGood.value) Palette.green else Palette.red, fontSize = 13.sp)
        }
    }
}

private val TABS = listOf("消息" to IcoChat, "入口" to IcoLink, "VIP" to IcoVip, "设置" to IcoSet)

@Composable
private fun HomeScreen(prefs: Prefs, key: MutableState<String>) {
    val ctx = LocalContext.current
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val rooms = remember { mutableStateOf(Cache.loadRooms(ctx)) }
    val room = remember { mutableStateOf<Room?>(null) }
    val chatMsgs = remember { mutableStateOf<List<Msg>>(emptyList()) }
    val st = remember { mutableStateOf<Settings?>(null) }
    LaunchedEffect(Unit) {
        runCatching { Api.rooms() }.onSuccess { rooms.value = it; Cache.saveRooms(ctx, it) }
        runCatching { Api.settings() }.onSuccess { st.value = it; Palette.vip = it.plan != "free" }
    }
    // Live events while the home screen shows; a dropped stream reconnects after 3 seconds.
    LaunchedEffect(Unit) {
        while (true) { Api.stream().collect(RoomEventCollector(rooms, room, chatMsgs)); delay(3_000) }
    }
    NoticesAndUpdate()
    val isVip = (st.value?.plan ?: "free") != "free"
    val showSupport = rememberSaveable { mutableStateOf(false) }
    if (showSupport.value) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) { SupportScreen { showSupport.value = false } }
        return
    }
    room.value?.let { r ->
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            ChatScreen(r, rooms, chatMsgs, isVip) { room.value = null; chatMsgs.value = emptyList() }
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxWidth().statusBarsPadding()) {
            when (tab.intValue) {
                0 -> MessagesTab(prefs, rooms, st) { room.value = it }
                1 -> EntryTab()
                2 -> VipTab(prefs) { plan -> st.value = st.value?.copy(plan = plan) }
                3 -> SettingsTab(prefs, st, isVip, key) { showSupport.value = true }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.line))
        Row(Modifier.fillMaxWidth().background(Palette.card).navigationBarsPadding().height(58.dp)) {
            TABS.forEachIndexed { i, (label, icon) ->
                val tint = if (tab.intValue == i) Palette.green else Palette.ink3
                Column(
                    Modifier.weight(1f).fillMaxHeight().clickable { tab.intValue = i },
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                ) {
                    Icon(icon, null, Modifier.size(22.dp), tint = tint)
                    Text(label, color = tint, fontSize = 11.sp)
                }
            }
        }
    }
}
