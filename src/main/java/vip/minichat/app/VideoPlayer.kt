/*
 * Shows a full-screen dialog that plays a video from a URL with ExoPlayer inside a PlayerView, and
 * draws its own overlay controls in place of the built-in ones. A player and its view are built
 * once per url. A DisposableEffect attaches a listener that copies the playing, buffering,
 * duration and error states into Compose state, then loads the item and starts playback. A polling
 * loop copies the current position into state every 350 ms. The taps and slider call the player
 * directly, and the player's state changes then decide which overlays are shown.
 */
package vip.minichat.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

// 应用内视频播放器：ExoPlayer（media3）渲染一块 PlayerView，外面自己叠播放/暂停、进度条、时长。弹窗盖满屏，返回键/✕ 关。
@Composable
fun VideoPlayerDialog(url: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Starts true so the centre play button stays hidden until the listener reports real playback
    // state.
    val playing = remember { mutableStateOf(true) }
    val position = remember { mutableLongStateOf(0L) } // ms
    val duration = remember { mutableLongStateOf(0L) }  // ms，0=未知
    val buffering = remember { mutableStateOf(true) }
    // An empty string means no error. Any text hides the spinner and the centre button and is
    // shown as the message.
    val err = remember { mutableStateOf("") }
    // While this is true, polling stops writing position, and both the slider and the time label
    // read dragPos instead.
    val dragging = remember { mutableStateOf(false) }
    val dragPos = remember { mutableFloatStateOf(0f) } // 拖动中 0..1

    // 每次换 url 重建一个播放器；prepare + 自播。
    val player = remember(url) { ExoPlayer.Builder(context).build() }
    val view = remember(url) {
        PlayerView(context).apply {
            useController = false // 自己叠控制
            // The overlay draws its own spinner, so the built-in buffering indicator is turned off
            // to avoid showing two.
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            this.player = player
        }
    }

    // The listener is added before setMediaItem and prepare so the first state changes reach it.
    // When url changes or the dialog leaves composition, onDispose detaches the listener and
    // releases the player.
    DisposableEffect(url) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(p: Boolean) { playing.value = p }
            override fun onPlaybackStateChanged(state: Int) {
                buffering.value = (state == Player.STATE_BUFFERING)
                // An unknown duration is negative, so coerceAtLeast(0) maps it to 0, which every
                // reader here treats as "unknown".
                if (state == Player.STATE_READY) duration.longValue = player.duration.coerceAtLeast(0L)
            }
            override fun onPlayerError(error: PlaybackException) {
                buffering.value = false
                err.value = "视频打不开，检查一下网络再点一次"
            }
        }
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        onDispose { player.removeListener(listener); player.release() }
    }

    // 进度轮询（约 350ms 刷一次；拖动时不覆盖位置）
    LaunchedEffect(url) {
        while (true) {
            // Skipping this while dragging keeps the polled position from pulling the thumb back
            // under the finger.
            if (!dragging.value) position.longValue = player.currentPosition
            // This fills in the duration if it was still unknown when STATE_READY fired.
            if (duration.longValue <= 0L) duration.longValue = player.duration.coerceAtLeast(0L)
            // The loop has no exit of its own. It stops when the effect is cancelled at this
            // delay, which happens on a url change or when the dialog leaves composition.
            delay(350)
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // A tap anywhere on the video restarts from 0 if playback has ended, and otherwise toggles
        // play or pause based on the mirrored playing flag.
        Box(
            Modifier.fillMaxSize().background(Color.Black).clickable {
                // 点视频画面：切换播放/暂停；播完则从头播
                if (player.playbackState == Player.STATE_ENDED) {
                    player.seekTo(0); player.play()
                } else if (playing.value) player.pause() else player.play()
            }
        ) {
            // 视频本体（铺满）
            AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())

            // 居中转菊花
            if (buffering.value && err.value.isEmpty()) {
                CircularProgressIndicator(
                    Modifier.align(Alignment.Center).size(30.dp),
                    color = Color.White, strokeWidth = 2.5.dp,
                )
            }

            // 错误提示
            if (err.value.isNotEmpty()) {
                Text(
                    err.value, Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
                    color = Color(0xFFE8EDEA), fontSize = 14.sp,
                )
            }

            // 居中大播放/重播按钮（暂停或播完时显示）
            if (!playing.value && err.value.isEmpty() && !buffering.value) {
                // This is read from the player during composition, so it only updates when a state
                // change such as playing or buffering causes a recomposition.
                val ended = (player.playbackState == Player.STATE_ENDED)
                Box(
                    Modifier.align(Alignment.Center)
                        .heightIn(min = 62.dp)
                        .widthIn(min = 62.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.4f))
                        .clickable {
                            // Seeking first means a finished video restarts from the beginning
                            // instead of calling play at its end.
                            if (ended) player.seekTo(0)
                            player.play()
                        }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (ended) "↻ 重播" else "▶", color = Color.White, fontSize = if (ended) 15.sp else 24.sp)
                }
            }

            // 右上角关闭
            Box(
                Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp)
                    .size(38.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.4f))
                    .clickable { onClose() },
                contentAlignment = Alignment.Center,
            ) { Text("✕", color = Color.White, fontSize = 17.sp) }

            // 底部进度条
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 44.dp, top = 10.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // 播放/暂停小按钮
                    Box(
                        Modifier.size(34.dp).clip(CircleShape).background(Color(0x33FFFFFF))
                            .clickable {
                                // This checks playing first, so a tap while playing always pauses,
                                // even if the player has ended.
                                if (playing.value) player.pause()
                                else { if (player.playbackState == Player.STATE_ENDED) player.seekTo(0); player.play() }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(if (playing.value) "❚❚" else "▶", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }

                    // While dragging, the label shows the target time: for example, dragPos 0.5 ×
                    // duration 90000 gives 45000 ms, shown as "0:45".
                    Text(fmtDur(if (dragging.value) (dragPos.floatValue * duration.longValue).toLong() else position.longValue),
                        color = Color(0xFFBFC9C4), fontSize = 11.5.sp)

                    // The value is position divided by duration, clamped to 0..1; for example,
                    // 30000 / 120000 gives 0.25. It is 0 while the duration is unknown. When the
                    // drag finishes, the player seeks only if the duration is known, and dragging
                    // is cleared after the seek so polling resumes.
                    Slider(
                        value = if (dragging.value) dragPos.floatValue
                                else if (duration.longValue > 0) (position.longValue.toFloat() / duration.longValue).coerceIn(0f,1f)
                                else 0f,
                        onValueChange = { v -> dragging.value = true; dragPos.floatValue = v },
                        onValueChangeFinished = {
                            if (duration.longValue > 0) player.seekTo((dragPos.floatValue * duration.longValue).toLong())
                            dragging.value = false
                        },
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color(0x55FFFFFF)),
                        modifier = Modifier.weight(1f),
                    )

                    // This shows 0:00 until the duration becomes known.
                    Text(fmtDur(duration.longValue), color = Color(0xFFBFC9C4), fontSize = 11.5.sp)
                }
                Spacer(Modifier.height(2.dp))
            }
        }
    }
}

/**
 * Zero and negative inputs become 0, and integer division drops the sub-second part. Minutes never
 * roll into hours, so 65000 gives "1:05" and 3725000 gives "62:05".
 */
private fun fmtDur(ms: Long): String {
    var s = (if (ms > 0) ms else 0L) / 1000L
    val m = s / 60; val r = s % 60
    return "$m:" + (if (r < 10) "0" else "") + r
}
