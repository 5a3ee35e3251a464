package pro.zenridor.bag.presentation.servers

/** Non-capturing provider that yields null for every item. */
object NullItemKeyFn : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets a null key or type.
     */
    override fun invoke(it: Any?): Any? = null
}
