package vip.minichat.app

/** Maps an index to the content type of the item at that index. */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(p1: Int): Any? = contentType(items[p1]) }
