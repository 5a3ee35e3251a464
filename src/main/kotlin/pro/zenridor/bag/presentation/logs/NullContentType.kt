package pro.zenridor.bag.presentation.logs

// Lazy list items have no content type.
internal object NullContentType : (Any) -> Any? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(p1: Any) = null
}
