/*
 * Renders a settings row whose switch toggles auto-folding. It updates the shared settings state
 * and saves only the changed key.
 */
package vip.minichat.app

import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
fun AutoFoldRow(st: MutableState<Settings?>) {
    // While settings are still null, the switch shows as on, because autoFold falls back to true.
    SettingRow("自动折叠", "只点击的访客收进单独一页", IcoFold, trailing = {
        Switch(
            checked = st.value?.autoFold ?: true,
            onCheckedChange = remember {
                { v: Boolean ->
                    st.value = st.value?.copy(autoFold = v)
                    // If settings are null, the copy stays null, but the save still goes out.
                    saveSettings(JSONObject().put("autoFold", v))
                }
            },
            colors = SwitchDefaults.colors(
                checkedTrackColor = Palette.green,
            ),
        )
    })
}
