/*
 * Adapts a per-item key function into one looked up by list index.
 */
package pro.zenridor.bag.presentation.logs

internal class ItemKeyAt<T : Any>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
