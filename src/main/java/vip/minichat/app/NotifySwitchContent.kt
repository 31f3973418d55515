package vip.minichat.app

import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun NotifySwitchContent(notifyOn: MutableState<Boolean>) {
    // Only flips local state; nothing here saves or sends the choice.
    Switch(
        checked = notifyOn.value,
        onCheckedChange = remember {
            { v: Boolean -> notifyOn.value = v }
        },
        colors = SwitchDefaults.colors(
            checkedTrackColor = Palette.green,
        ),
    )
}
