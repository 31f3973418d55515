package vip.minichat.app

/**
 * Value type: equality and copy() cover all twelve fields, including unread and lastAt.
 */
data class Room(
    val id: String,
    val name: String,
    val rawName: String,
    val note: String,
    val code: String,
    val last: String,
    val lastAt: Long,
    val unread: Int,
    val count: Int,
    val silent: Boolean,
    val archived: Boolean,
    val blocked: Boolean
) {
    /** The sample room the service lists for a new account; its id starts with "demo". */
    val isDemo: Boolean get() = id.startsWith("demo")
}
