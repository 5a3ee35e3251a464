/*
 * Maps a list index to its item's key through the wrapped function.
 */
package pro.zenridor.bag.presentation.servers

class ServersScreenItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
