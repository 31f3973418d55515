package vip.minichat.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 免费版在开关的位置显示 VIP 锁；点一下说明原因。 */
@Composable
fun VipLock(ctx: Context, reason: String) {
    Text(
        "🔒 VIP", color = Palette.gold, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Palette.goldDeep)
            .clickable { Toast.makeText(ctx, reason, Toast.LENGTH_LONG).show() }
            .padding(horizontal = 9.dp, vertical = 4.dp)
    )
}
