/*
 * Commits the edited keyword rules, keeping only complete pairs, then syncs st and the editor list
 * and closes the panel.
 */
package vip.minichat.app

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// 保存关键词自动回复规则：仅留 k 与 r 均非空的项，保存后同步到设置状态并关闭编辑面板
suspend fun saveAutoReplyRules(
    rules: MutableState<List<Rule>>,
    autoReplyText: MutableState<String>,
    st: MutableState<Settings?>,
    showRulesEdit: MutableState<Boolean>
) {
    // isNotBlank treats whitespace-only text as empty, so [("hi","hello"), (" ","x")] keeps only
    // the first pair, and kept text is not trimmed.
    val list = rules.value.filter { it.k.isNotBlank() && it.r.isNotBlank() }
    val arr = JSONArray()
    list.forEach { arr.put(JSONObject().put("k", it.k).put("r", it.r)) }
    saveSettings(JSONObject().put("autoRules", arr).put("autoReplyText", autoReplyText.value))
    st.value = st.value?.copy(autoReplyText = autoReplyText.value, rules = list)
    // Writing back the filtered list also drops the discarded blank rows from the editor.
    rules.value = list
    showRulesEdit.value = false
}
