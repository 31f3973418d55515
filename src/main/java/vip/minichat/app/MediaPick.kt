package vip.minichat.app

/**
 * One uploaded wall file: its path on the service, its type, and the address it shows from.
 */
internal data class MediaPick(val rel: String, val type: String, val show: String)
