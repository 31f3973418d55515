/*
 * Submits the old and new passwords from shared state on click. On success it clears showPw;
 * otherwise it writes an error message into tip.
 */
package vip.minichat.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PasswordChangeButton(
    scope: CoroutineScope,
    old: MutableState<String>,
    next: MutableState<String>,
    showPw: MutableState<Boolean>,
    tip: MutableState<String>,
) {
    // The callback is remembered per scope, and it reads the state values only when clicked.
    TextButton(onClick = remember(scope) {
        {
            scope.launch {
                try {
                    val j = Api.changePassword(old.value, next.value)
                    if (j.optBoolean("ok")) {
                        showPw.value = false
                    } else {
                        // Any error code other than bad_password gets the too-short message.
                        tip.value = if (j.optString("error") == "bad_password") "当前密码不对" else "新密码至少 6 位"
                    }
                } catch (e: Throwable) {
                    // Every exception, from the network or not, gets the same network message.
                    tip.value = "网络出问题了"
                }
            }
        }
    }) { Text("换密码", color = Palette.blue) }
}
