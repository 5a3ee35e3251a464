package pro.zenridor.bag.design.components

/**
 * Each part may be null, in which case that layer is absent.
 */
class IconPaths(
    val tone: String?,
    val line: String?,
    val detail: String?,
)

/**
 * Placeholder art: the path data of the icons is not in the project, so every icon draws the same
 * plain disc (a soft fill and its outline) until the real paths are supplied.
 */
private val placeholderIcon = IconPaths(
    tone = "M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z",
    line = "M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z",
    detail = null,
)

/** Path data per icon on the 24x24 grid, read by BagIcon. */
internal val iconPaths: Map<BagIcons, IconPaths> = BagIcons.entries.associateWith { placeholderIcon }
