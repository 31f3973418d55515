/*
 * Holds one user's chat preferences and plan as an immutable value; landing defaults to "chat"
 * when omitted.
 */
package vip.minichat.app

data class Settings(
    val autoFold: Boolean,
    val welcome: String,
    val welcomeImage: String,
    val welcomeOn: Boolean,
    val autoReplyEnabled: Boolean,
    val autoReplyText: String,
    val rules: List<Rule>,
    val shield: Boolean,
    val keepForever: Boolean,
    val plan: String,
    val landing: String = "chat"
)
