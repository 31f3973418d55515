/*
 * Renders a card-code redemption block in Compose: a heading, a single-line text field, a green
 * tap target, and a message line below. The class is itself a composable lambda, so calling it
 * draws the UI. All of its state lives in MutableState objects that the caller supplies and owns.
 * Tapping launches redeemVipCode on the caller's scope with the trimmed code, those states and
 * onLoaded, so results come back through the shared states rather than a return value.
 */
package vip.minichat.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RedeemCodeSection(
    private val scope: CoroutineScope,
    private val onLoaded: (Usage) -> Unit,
    private val cardCode: MutableState<String>,
    private val msg: MutableState<String>,
    private val usage: MutableState<Usage?>,
    private val celebrate: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("核销卡密", color = Palette.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // Each keystroke writes straight into cardCode with no local copy, so clearing cardCode
        // elsewhere also empties the field.
        OutlinedTextField(
            value = cardCode.value, onValueChange = { cardCode.value = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("形如 XXXX-XXXX-XXXX", fontSize = 13.sp) }
        )
        Spacer(Modifier.height(9.dp))
        Box(
            Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(9.dp))
                .background(Palette.green)
                .clickable {
                    // Redeem the trimmed card code; an empty code only shows a hint
                    val code = cardCode.value.trim()
                    if (code.isEmpty()) { msg.value = "先把卡密粘进来"; return@clickable }
                    // Each tap launches its own call on the caller's scope, so cancelling that
                    // scope cancels the redemption.
                    scope.launch { redeemVipCode(code, onLoaded, msg, cardCode, usage, celebrate) }
                },
            contentAlignment = Alignment.Center
        ) { Text("核销", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        // The spacer and message appear only once msg holds text, such as the empty-code hint.
        if (msg.value.isNotEmpty()) {
            Spacer(Modifier.height(9.dp))
            Text(msg.value, color = Palette.ink2, fontSize = 12.sp)
        }
    }
}
