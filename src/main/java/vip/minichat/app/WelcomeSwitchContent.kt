/*
 * Draws the welcome-message row. VIP users get a switch bound to welcomeOn and an arrow showing
 * whether the welcome editor is open. Other users get a VipLock explaining that only the default
 * message is available. Toggling updates the shared st state and passes a JSONObject holding only
 * welcomeOn to saveSettings. showWelcomeEdit is only read here, so the editor is opened and closed
 * elsewhere.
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

// 欢迎语一行：VIP 显示开关与展开箭头，否则显示 VIP 锁
@Composable
fun WelcomeSwitchContent(isVip: Boolean, context: Context, st: MutableState<Settings?>, showWelcomeEdit: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        if (isVip) {
            // While st.value is null the switch is shown as off.
            val welcomeOn = st.value?.welcomeOn ?: false
            Switch(
                checked = welcomeOn,
                onCheckedChange = {
                    st.value = st.value?.copy(welcomeOn = it)
                    saveSettings(JSONObject().put("welcomeOn", it))
                },
                colors = SwitchDefaults.colors(checkedTrackColor = Palette.green)
            )
            Spacer(Modifier.width(3.dp))
            // The arrow reflects showWelcomeEdit: ⌃ when the editor is open, › when it is closed.
            Text(
                text = if (showWelcomeEdit.value) "⌃" else "›",
                color = Color(0xFFC3CDC7),
                fontSize = 15.sp
            )
        } else {
            VipLock(context, "欢迎语自定义要 VIP：免费版只能用默认那句")
        }
    }
}
