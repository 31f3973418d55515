package vip.minichat.app

/** App 前台可见标志 */
object AppVisible { @Volatile var foreground = false }
