package vip.minichat.app

internal class ChatScreenItemsContentType(
    private val contentType: Function1<Msg, Any?>,
    private val items: List<Msg>,
) : (Int) -> Any? {
    /**
     * Turns an index into its message's content type; the index must be within items.
     */
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
