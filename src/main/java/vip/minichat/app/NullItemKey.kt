package vip.minichat.app

/** Default contentType for items(): always null. */
internal object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
