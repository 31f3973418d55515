package vip.minichat.app

import kotlinx.coroutines.launch
import org.json.JSONObject

/** 保存完成反馈。 */
private fun notifySaved(onDone: (Boolean) -> Unit, ok: Boolean) = onDone(ok)

/** Sends the changed settings keys on AppScope, so click handlers can call it directly. */
fun saveSettings(body: JSONObject, onDone: (Boolean) -> Unit = {}) {
    AppScope.io.launch { notifySaved(onDone, Api.saveSettings(body)) }
}
