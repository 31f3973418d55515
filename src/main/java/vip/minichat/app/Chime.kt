/*
 * Plays one of three short notification sounds from raw resources, chosen by a display name. Only
 * one MediaPlayer is held at a time: each play releases the previous one, then prepares a new one
 * asynchronously. Listeners release the player when playback finishes or fails.
 */
package vip.minichat.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri

/**
 * 播放三档提示音（ding / 重一点 zhong / 清脆 qing），资源为 `R.raw.chime_ding/_zhong/_qing`。
 *
 * 静音/震动模式下走媒体流；否则走通知流。
 */
object Chime {
    /**
     * Holds the most recent player so the next play call can release it; it is cleared once that
     * player completes or errors.
     */
    private var player: MediaPlayer? = null

    /** name: "重一点" | "清脆"（其它/未知 → ding） */
    fun play(ctx: Context, name: String) {
        // Any name other than the two listed falls back to the ding sound.
        val res = when (name) {
            "清脆" -> R.raw.chime_qing
            "重一点" -> R.raw.chime_zhong
            else -> R.raw.chime_ding
        }
        try {
            // Releasing here stops a sound that is still playing, so chimes never overlap.
            player?.release()
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // 静音/震动：走媒体流；否则走通知流。
            val silent = am?.ringerMode == AudioManager.RINGER_MODE_SILENT ||
                am?.ringerMode == AudioManager.RINGER_MODE_VIBRATE
            val attrs = if (silent) {
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            } else {
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            }
            player = MediaPlayer().apply {
                setAudioAttributes(attrs)
                setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/$res"))
                // Playback starts only after prepareAsync below finishes, so play returns without
                // blocking.
                setOnPreparedListener { it.start() }
                setOnCompletionListener { mp ->
                    mp.release()
                    // Clears the field only if it still points at this player, so a newer player
                    // is not dropped.
                    if (player === mp) player = null
                }
                // 播放失败也要释放
                setOnErrorListener { mp, _, _ ->
                    mp.release()
                    if (player === mp) player = null
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
            }
            player?.prepareAsync()
        } catch (_: Throwable) {
            // 解码/播放失败静默忽略
        }
    }
}
