/*
 * Calls Api.markAllNoticesRead without runCatching, so its exceptions reach the caller.
 */
package vip.minichat.app

suspend fun markAllNoticesRead() {
    Api.markAllNoticesRead()
}
