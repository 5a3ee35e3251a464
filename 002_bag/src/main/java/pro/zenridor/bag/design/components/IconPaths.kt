package pro.zenridor.bag.design.components

/**
 * Each part may be null, in which case that layer is absent.
 */
class IconPaths(
    val tone: String?,
    val line: String?,
    val detail: String?,
)
