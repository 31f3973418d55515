/*
 * Gives VIP users a switch over the keepForever flag in shared settings: a toggle updates local
 * state, then saves only that key. Non-VIP users see VipLock.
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
fun KeepForeverSwitch(isVip: Boolean, ctx: Context, st: MutableState<Settings?>) {
    if (isVip) {
        Switch(
            checked = st.value?.keepForever == true,
            onCheckedChange = remember {
                { on: Boolean ->
                    st.value = st.value?.copy(keepForever = on)
                    saveSettings(JSONObject().put("keepForever", on))
                }
            },
            colors = SwitchDefaults.colors(checkedTrackColor = Palette.green),
        )
    } else {
        VipLock(ctx, "永久保存要 VIP：免费版记录只留 48 小时")
    }
}
