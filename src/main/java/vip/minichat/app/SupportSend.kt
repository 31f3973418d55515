/*
 * Sends a support message; callers never see its failures.
 */
package vip.minichat.app

/** 发送一条客服消息；任何异常都静默吞掉。 */
internal suspend fun sendSupportMessage(message: String) {
    try {
        Api.sendSupport(message)
    } catch (_: Throwable) {
        // 静默忽略
    }
}
