/*
 * Gives VIP users a switch for the shield flag, updating the shared settings state and then saving
 * only the shield key; others see VipLock.
 */
package vip.minichat.app

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
fun ShieldSwitch(isVip: Boolean, ctx: Context, st: MutableState<Settings?>) {
    if (isVip) {
        Switch(
            checked = st.value?.shield == true,
            onCheckedChange = remember {
                { on: Boolean ->
                    st.value = st.value?.copy(shield = on)
                    // No onDone is given, so a failed save is not reported and the switch keeps
                    // the new value.
                    saveSettings(JSONObject().put("shield", on))
                }
            },
            colors = SwitchDefaults.colors(checkedTrackColor = Palette.green),
        )
    } else {
        VipLock(ctx, "防护盾要 VIP：免费版挡不住刷屏")
    }
}
