/*
 * Adapts a per-item content-type function into one looked up by list index.
 */
package pro.zenridor.bag.presentation.logs

internal class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
