package vip.minichat.app

import androidx.compose.runtime.MutableState

/** Replaces the message with the same id, else appends it. */
fun upsertMsg(msgs: MutableState<List<Msg>>, msg: Msg) {
    val list = msgs.value
    msgs.value = if (list.any { it.id == msg.id }) list.map { if (it.id == msg.id) msg else it } else list + msg
}
