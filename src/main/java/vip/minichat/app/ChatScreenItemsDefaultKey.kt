package vip.minichat.app

/**
 * Maps every argument to null, whatever is passed in.
 */
internal object ChatScreenItemsDefaultKey : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
