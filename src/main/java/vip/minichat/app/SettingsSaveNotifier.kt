package vip.minichat.app

/** 保存完成反馈。 */
private fun notifySaved(onDone: (Boolean) -> Unit, ok: Boolean) = onDone(ok)
