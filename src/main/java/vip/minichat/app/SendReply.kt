package vip.minichat.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// 发送回复：返回的 message 走 upsertMsg 即时入列；失败静默忽略
suspend fun sendReply(room: Room, text: String, chatMsgs: MutableState<List<Msg>>) {
    // Request failure returns from sendReply, leaving chatMsgs untouched.
    val reply = runCatching { Api.reply(room.id, text) }.getOrElse { return }
    runCatching {
        // Non-object replies or no "message" end quietly.
        val m = (reply as? JSONObject)?.optJSONObject("message") ?: return
        upsertMsg(chatMsgs, Api.toMsg(m))
    }
}
