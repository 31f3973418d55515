/*
 * Draws the keyword auto-reply row. VIP users get a switch bound to autoReplyEnabled and an arrow
 * showing whether the rules editor is open. Other users get a VipLock with a message. Toggling
 * updates the shared st state and passes a JSONObject holding only that key to saveSettings. The
 * arrow only reads showRulesEdit, so opening or closing the editor happens elsewhere.
 */
package vip.minichat.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// 关键词自动回复一行：VIP 显示开关与展开箭头，否则显示 VIP 锁
@Composable
fun AutoReplyRulesSwitchContent(isVip: Boolean, context: Context, st: MutableState<Settings?>, showRulesEdit: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        if (isVip) {
            // While st.value is null the switch is shown as off.
            val autoReplyEnabled = st.value?.autoReplyEnabled ?: false
            // The JSONObject carries only autoReplyEnabled, not the whole settings object.
            Switch(
                checked = autoReplyEnabled,
                onCheckedChange = {
                    st.value = st.value?.copy(autoReplyEnabled = it)
                    saveSettings(JSONObject().put("autoReplyEnabled", it))
                },
                colors = SwitchDefaults.colors(checkedTrackColor = Palette.green)
            )
            Spacer(Modifier.width(3.dp))
            // The arrow reflects showRulesEdit: ⌃ when the editor is open, › when it is closed.
            Text(
                text = if (showRulesEdit.value) "⌃" else "›",
                color = Color(0xFFC3CDC7),
                fontSize = 15.sp
            )
        } else {
            VipLock(context, "关键词自动回复要 VIP：免费版访客的话得你自己回")
        }
    }
}
