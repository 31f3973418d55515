package vip.minichat.app

import androidx.compose.runtime.MutableState

internal suspend fun redeemVipCode(c: String, onLoaded: (Usage) -> Unit, msg: MutableState<String>, cardCode: MutableState<String>, usage: MutableState<Usage?>, celebrate: MutableState<Boolean>) {
    try {
        val j = Api.redeem(c)
        msg.value = if (j.optBoolean("ok")) "核销成功，账号已升级" else "核销失败：${j.optString("error")}"
        if (j.optBoolean("ok")) {
            cardCode.value = ""
            // Refetched only on success; if this throws, the catch replaces the success message
            // and skips celebrate and Palette.vip.
            val u = Api.usage()
            usage.value = u
            onLoaded(u)
            celebrate.value = true
            Palette.vip = true
        }
    } catch (e: Throwable) {
        msg.value = "网络出问题了"
    }
}
