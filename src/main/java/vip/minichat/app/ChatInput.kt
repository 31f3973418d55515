/*
 * Wraps BasicTextField in a rounded card that shows a placeholder when the text is empty. The box
 * grows with the text up to four lines, between 44dp and 110dp high. Value and onValueChange are
 * passed straight through, so the caller owns the text state.
 */
package vip.minichat.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 多行输入框：**随输入自动增高（最多 4 行）、正文左对齐（CenterStart）**。
 * 高度在 44dp 到 110dp 之间，超过后内容内部滚动（BasicTextField 自管）。
 */
@Composable
fun ChatInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // maxLines = 4 stops vertical growth after four lines, and the heightIn bounds in the
    // decoration box clamp the card height to 44–110dp.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = TextStyle(color = Palette.ink, fontSize = 14.sp),
        modifier = modifier,
        maxLines = 4,
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp, max = 110.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.card)
                    .border(1.dp, Palette.line, RoundedCornerShape(22.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn only while the value is empty. It is drawn before
                // inner(), so the cursor and text draw on top of it.
                if (value.isEmpty()) {
                    Text(placeholder, color = Palette.ink3, fontSize = 14.sp)
                }
                inner()
            }
        },
    )
}
