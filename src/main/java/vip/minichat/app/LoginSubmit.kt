/*
 * Runs one press of the login form as a two-step flow driven by mode: outside "register" it asks
 * the server whether the account exists, switching to "register" if not and logging in if so,
 * while "register" creates the account. Every outcome is reported only through tip and tipGood.
 * onSuccess receives the key and the server's account name. Whatever happens, busy is cleared in
 * finally.
 */
package vip.minichat.app

import androidx.compose.runtime.MutableState

suspend fun loginSubmit(
    acct: String, onSuccess: (String, String) -> Unit,
    mode: MutableState<String>, password: MutableState<String>,
    tip: MutableState<String>, tipGood: MutableState<Boolean>,
    modeAcct: MutableState<String>, busy: MutableState<Boolean>
) {
    try {
        if (mode.value == "register") {
            val ro = Api.register(acct, password.value)
            if (ro.optBoolean("ok")) {
                tip.value = "账号建好了，正在进入…"; tipGood.value = true
                // If the response has no "account", the typed acct is passed instead.
                onSuccess(ro.optString("key"), ro.optString("account", acct))
            } else {
                val e = ro.optString("error")
                // On "exists", mode is set back to "check", so the next press takes the login
                // path.
                if (e == "exists") { mode.value = "check"; tip.value = "这个账号已经被注册了，再点一次「继续」直接登录" }
                else tip.value = if (e == "short_password") "密码至少 6 位" else "注册失败，再试一次"
                tipGood.value = false
            }
        } else {
            val exists = Api.check(acct)
            if (!exists) {
                // modeAcct records which account the register mode was chosen for.
                mode.value = "register"; modeAcct.value = acct
                tip.value = "检测为新账户：账号「$acct」还没被注册过，点上面的按钮就创建并进入后台。"
                tipGood.value = false
            } else {
                val o = Api.login(acct, password.value)
                if (o.optBoolean("ok")) {
                    val k = o.optString("key")
                    // A successful reply with an empty key is still a failure, and onSuccess is
                    // not called.
                    if (k.isEmpty()) { tip.value = "这个账号拿不到登录钥匙，请用网页端登录一次"; tipGood.value = false }
                    else { tip.value = "登录成功，正在进入…"; tipGood.value = true
                        onSuccess(k, o.optString("account", acct)) }
                } else {
                    val e = o.optString("error")
                    tip.value = when (e) {
                        "bad_password" -> "这个账号已经存在，但密码不对"
                        "account_disabled" -> "账号被停用了"
                        "owner_use_login_link" -> "平台管理账号请用网页端的直登链接进入"
                        else -> "登录失败，再试一次"
                    }
                    tipGood.value = false
                }
            }
        }
    } catch (e: Throwable) {
        // Any exception lands here and leaves mode unchanged.
        tip.value = "网络出问题了，再试一次"; tipGood.value = false
    } finally { busy.value = false }
}
