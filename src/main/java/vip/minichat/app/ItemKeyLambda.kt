package vip.minichat.app

/** Maps an index to the key of the item at that index. */
internal class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, else IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
