package vip.minichat.app

internal class FoldedItemsKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Turns an index into its item's key; the index must be within items.
     */
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
