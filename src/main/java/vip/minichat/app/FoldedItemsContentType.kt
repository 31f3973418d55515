package vip.minichat.app

internal class FoldedItemsContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Turns an index into its item's content type; the index must be within items.
     */
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
