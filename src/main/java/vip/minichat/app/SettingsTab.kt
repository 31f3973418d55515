package vip.minichat.app

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 设置 tab：接待开关、欢迎语、关键词自动回复、提醒与提示音、账号。 */
@Composable
fun SettingsTab(prefs: Prefs, st: MutableState<Settings?>, isVip: Boolean, key: MutableState<String>, onHelp: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val showWelcomeEdit = remember { mutableStateOf(false) }
    val showRulesEdit = remember { mutableStateOf(false) }
    val welcome = remember { mutableStateOf("") }
    val welcomeImage = remember { mutableStateOf("") }
    val uploadingImg = remember { mutableStateOf(false) }
    val autoReplyText = remember { mutableStateOf("") }
    val rules = remember { mutableStateOf(listOf<Rule>()) }
    val notifyOn = remember { mutableStateOf(prefs.notify) }
    val chime = remember { mutableStateOf(prefs.chime) }
    val showPw = remember { mutableStateOf(false) }
    LaunchedEffect(st.value == null) {
        st.value?.let { s -> welcome.value = s.welcome; welcomeImage.value = s.welcomeImage; autoReplyText.value = s.autoReplyText; rules.value = s.rules }
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { uploadingImg.value = true; scope.launch(Dispatchers.IO) { uploadWelcomeImage(ctx, uri, welcomeImage, st, uploadingImg) } }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("设置", color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
        Section("接待") {
            AutoFoldRow(st)
            Column(Modifier.clickable(enabled = isVip) { showWelcomeEdit.value = !showWelcomeEdit.value }) {
                SettingRow("欢迎语", "访客进来先收到这句", IcoBubble) { WelcomeSwitchContent(isVip, ctx, st, showWelcomeEdit) }
            }
            if (showWelcomeEdit.value) Panel {
                OutlinedTextField(welcome.value, { welcome.value = it }, Modifier.fillMaxWidth(), label = { Text("欢迎语") })
                if (welcomeImage.value.isNotEmpty()) AuthedImage(absoluteUrl(welcomeImage.value), Modifier.size(96.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChipButton(if (uploadingImg.value) "上传中…" else "配一张图", Palette.card, Palette.ink) { if (!uploadingImg.value) pickImage.launch("image/*") }
                    ChipButton("保存", Palette.green, Color.White) {
                        st.value = st.value?.copy(welcome = welcome.value)
                        saveSettings(JSONObject().put("welcome", welcome.value))
                        showWelcomeEdit.value = false
                    }
                }
            }
            Column(Modifier.clickable(enabled = isVip) { showRulesEdit.value = !showRulesEdit.value }) {
                SettingRow("关键词自动回复", "访客说到关键词就自动回", IcoBolt) { AutoReplyRulesSwitchContent(isVip, ctx, st, showRulesEdit) }
            }
            if (showRulesEdit.value) Panel {
                OutlinedTextField(autoReplyText.value, { autoReplyText.value = it }, Modifier.fillMaxWidth(), label = { Text("没命中关键词时回复") })
                rules.value.forEachIndexed { i, r ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(r.k, { v -> rules.value = rules.value.toMutableList().also { it[i] = r.copy(k = v) } },
                            Modifier.weight(1f), singleLine = true, label = { Text("关键词") })
                        OutlinedTextField(r.r, { v -> rules.value = rules.value.toMutableList().also { it[i] = r.copy(r = v) } },
                            Modifier.weight(1.6f), singleLine = true, label = { Text("回复") })
                        Text("✕", color = Palette.red, fontSize = 16.sp,
                            modifier = Modifier.clickable { rules.value = rules.value.filterIndexed { j, _ -> j != i } })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChipButton("+ 加一条", Palette.card, Palette.ink) { rules.value = rules.value + Rule("", "") }
                    ChipButton("保存规则", Palette.green, Color.White) {
                        scope.launch { saveAutoReplyRules(rules, autoReplyText, st, showRulesEdit) }
                    }
                }
            }
            SettingRow("防护盾", "挡住刷屏和骚扰", IcoShield) { ShieldSwitch(isVip, ctx, st) }
            SettingRow("永久保存", "聊天记录一直留着", IcoArchive) { KeepForeverSwitch(isVip, ctx, st) }
        }
        Section("提醒") {
            SettingRow("新消息提醒", "访客发消息时响铃并通知", IcoBell) { NotifySwitchContent(notifyOn) }
            Row(Modifier.padding(start = 50.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (name in listOf("叮咚", "清脆", "重一点")) {
                    val on = chime.value == name
                    ChipButton(name, if (on) Palette.green else Palette.soft, if (on) Color.White else Palette.ink2) {
                        prefs.chime = name; chime.value = name; Chime.play(ctx, name)
                    }
                }
            }
        }
        Section("账号") {
            SettingRow("账号", prefs.account, IcoUser) { TextButton({ showPw.value = true }) { Text("改密码", color = Palette.green) } }
            Column(Modifier.clickable(onClick = onHelp)) { SettingRow("联系客服", "有问题直接问平台", IcoHelp) {} }
            Column(Modifier.clickable {
                prefs.logout(); Api.key = ""; Palette.vip = false
                ctx.stopService(Intent(ctx, NotifyService::class.java))
                key.value = ""
            }) { SettingRow("退出登录", "", IcoLogout) {} }
        }
    }
    if (showPw.value) {
        val old = remember { mutableStateOf("") }
        val next = remember { mutableStateOf("") }
        val tip = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showPw.value = false },
            title = { Text("改密码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(old.value, { old.value = it }, label = { Text("当前密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(next.value, { next.value = it }, label = { Text("新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    if (tip.value.isNotEmpty()) Text(tip.value, color = Palette.red, fontSize = 12.5.sp)
                }
            },
            confirmButton = { PasswordChangeButton(scope, old, next, showPw, tip) },
        )
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, color = Palette.ink3, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 6.dp))
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp)).background(Palette.card), content = content)
}

@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().background(Palette.soft).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}
