package vip.minichat.app

/**
 * Private, so it can only be used within this file.
 */
private data class MediaPick(val rel: String, val type: String, val show: String)
