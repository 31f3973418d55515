package vip.minichat.app

internal class ChatScreenItemsKey(
    private val key: Function1<Msg, Any>,
    private val items: List<Msg>,
) : (Int) -> Any {
    /**
     * Turns an index into its message's key; the index must be within items.
     */
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
