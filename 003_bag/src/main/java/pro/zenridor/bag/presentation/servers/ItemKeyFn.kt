/*
 * Returns the key function's result for items[index]; bad indexes throw.
 */
package pro.zenridor.bag.presentation.servers

class ItemKeyFn(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
