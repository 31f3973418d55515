package vip.minichat.app

import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun NotifySwitchContent(notifyOn: MutableState<Boolean>) {
    // Flips the state it is handed and keeps the choice in Prefs, which NotifyService reads.
    val ctx = LocalContext.current
    Switch(
        checked = notifyOn.value,
        onCheckedChange = remember {
            { v: Boolean -> notifyOn.value = v; Prefs(ctx).notify = v }
        },
        colors = SwitchDefaults.colors(
            checkedTrackColor = Palette.green,
        ),
    )
}
