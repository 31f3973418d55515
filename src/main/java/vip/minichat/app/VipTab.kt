package vip.minichat.app

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.launch

/** VIP tab：用量、套餐与权益、核销卡密。 */
@Composable
fun VipTab(prefs: Prefs, onPlan: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val usage = remember { mutableStateOf<Usage?>(null) }
    val cfg = remember { mutableStateOf(RuntimeCfg.parse(prefs.cfgJson) ?: RuntimeCfg.fallback()) }
    val cardCode = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val celebrate = remember { mutableStateOf(false) }
    val onLoaded = remember { { u: Usage -> Palette.vip = u.plan != "free"; onPlan(u.plan) } }
    LaunchedEffect(Unit) {
        runCatching { Api.usage() }.onSuccess { usage.value = it; onLoaded(it) }
        runCatching { Api.configJson() }.onSuccess { prefs.cfgJson = it; cfg.value = RuntimeCfg.parse(it) ?: RuntimeCfg.fallback() }
    }
    val redeem = remember { RedeemCodeSection(scope, onLoaded, cardCode, msg, usage, celebrate) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            Text("VIP", color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(4.dp, 12.dp))
            Card {
                val u = usage.value
                Text(if (u == null) "正在读取用量…" else if (u.plan == "free") "当前：免费版" else "当前：VIP",
                    color = Palette.green, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (u != null) {
                    Text("本月访客 ${u.used} / ${u.limit}，还剩 ${u.remaining}", color = Palette.ink2, fontSize = 13.sp)
                    LinearProgressIndicator(progress = { u.percent / 100f }, modifier = Modifier.fillMaxWidth(), color = Palette.green, trackColor = Palette.greenSoft)
                    if (u.vipUntil > 0) Text("VIP 到期：" + SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(u.vipUntil)),
                        color = Palette.ink3, fontSize = 12.sp)
                }
            }
            val c = cfg.value
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for ((name, plan) in listOf("月卡" to c.month, "年卡" to c.year)) Column(
                    Modifier.weight(1f).padding(top = 10.dp).clip(RoundedCornerShape(12.dp)).background(Palette.card).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(name, color = Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        if (plan.badge.isNotEmpty()) Text(plan.badge, color = Palette.goldDeep, fontSize = 10.5.sp,
                            modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Palette.gold).padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("¥${plan.price}", color = Palette.green, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        if (plan.old > 0) Text("¥${plan.old}", color = Palette.ink3, fontSize = 13.sp, textDecoration = TextDecoration.LineThrough)
                    }
                    Text("${plan.days} 天", color = Palette.ink3, fontSize = 12.sp)
                    ChipButton("购买", Palette.green, Color.White) {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(plan.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
            Card {
                for ((i, e) in (listOf(EntCfg("权益", "免费", "VIP")) + c.ents).withIndex()) Row {
                    val w = if (i == 0) FontWeight.Bold else FontWeight.Normal
                    Text(e.k, color = Palette.ink, fontSize = 13.sp, fontWeight = w, modifier = Modifier.weight(1.6f))
                    Text(e.f, color = Palette.ink3, fontSize = 13.sp, fontWeight = w, modifier = Modifier.weight(1f))
                    Text(e.v, color = Palette.green, fontSize = 13.sp, fontWeight = w, modifier = Modifier.weight(1f))
                }
                Text(c.foot, color = Palette.ink3, fontSize = 12.sp)
            }
            Card { redeem() }
        }
        if (celebrate.value) Celebration { celebrate.value = false }
    }
}

/** A white rounded block on the page, as the VIP and 入口 tabs stack them. */
@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(12.dp)).background(Palette.card).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** 核销成功：卡片弹出淡入，彩纸往下落；点一下关掉。 */
@Composable
private fun Celebration(onClose: () -> Unit) {
    val scale = remember { Animatable(0.3f) }
    val fade = remember { Animatable(0f) }
    val colors = listOf(Palette.gold, Palette.red, Palette.blue, Color(0xFF2F9E50))
    val dust = remember {
        List(40) { Dust(Random.nextFloat(), -Random.nextFloat() * 0.3f, (Random.nextFloat() - 0.5f) * 0.004f, 0.004f + Random.nextFloat() * 0.006f,
            8f + Random.nextFloat() * 10f, 5f + Random.nextFloat() * 6f, Random.nextFloat() * 360f, (Random.nextFloat() - 0.5f) * 12f, 1f, colors[it % colors.size]) }
    }
    val frame = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        launch { animateScaleIn(scale) }
        launch { animateFadeIn(fade) }
        // About three seconds of falling; each piece fades out near the bottom.
        repeat(180) {
            withFrameMillis { t ->
                dust.forEach { d -> d.x += d.vx; d.y += d.vy; d.rot += d.vr; if (d.y > 0.8f) d.a = (d.a - 0.05f).coerceAtLeast(0f) }
                frame.longValue = t
            }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f * fade.value)).clickable { onClose() }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            frame.longValue
            dust.forEach { d ->
                val p = Offset(d.x * size.width, d.y * size.height)
                rotate(d.rot, p) { drawRect(d.c, p, Size(d.w, d.h), alpha = d.a) }
            }
        }
        Column(
            Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value; alpha = fade.value }
                .clip(RoundedCornerShape(16.dp)).background(Palette.goldDeep).padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("🎉", fontSize = 40.sp)
            Text("VIP 已开通", color = Palette.gold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("点任意处关闭", color = Color(0xFFE8DDBF), fontSize = 12.sp)
        }
    }
}
