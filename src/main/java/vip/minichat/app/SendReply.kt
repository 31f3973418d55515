package vip.minichat.app

import androidx.compose.runtime.MutableState

// 发送回复：返回的 message 走 upsertMsg 即时入列；失败静默忽略
suspend fun sendReply(room: Room, text: String, chatMsgs: MutableState<List<Msg>>) {
    // Request failure returns from sendReply, leaving chatMsgs untouched.
    val reply = runCatching { Api.reply(room.id, text) }.getOrElse { return }
    runCatching {
        // A reply without "message" ends quietly.
        val m = reply.optJSONObject("message") ?: return
        upsertMsg(chatMsgs, Api.toMsg(m))
    }
}
