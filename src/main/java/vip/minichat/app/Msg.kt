/*
 * Immutable value holding one message's id, from, text, at and kind.
 */
package vip.minichat.app

data class Msg(
    val id: String,
    val from: String,
    val text: String,
    val at: Long,
    val kind: String,
)
