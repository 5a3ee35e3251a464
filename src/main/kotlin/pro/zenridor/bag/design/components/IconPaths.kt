package pro.zenridor.bag.design.components

import androidx.compose.ui.graphics.Color

/**
 * Each part may be null, in which case that layer is absent.
 */
class IconPaths(
    val tone: String?,
    val line: String?,
    val detail: String?,
)

/**
 * Placeholder art: the path data of the icons is not in the project, so each icon draws one solid
 * shape (disc, square, triangle, diamond or bar, by its place in [BagIcons]) in its own colour
 * ([placeholderColor]) until the real paths are supplied.
 */
private val placeholderShapes = listOf(
    "M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z",
    "M5 5h14v14h-14z",
    "M12 4l8 15h-16z",
    "M12 3l9 9l-9 9l-9-9z",
    "M4 8h16v8h-16z",
)

/** Path data per icon on the 24x24 grid, read by BagIcon. */
internal val iconPaths: Map<BagIcons, IconPaths> = BagIcons.entries.associateWith {
    IconPaths(tone = placeholderShapes[it.ordinal % placeholderShapes.size], line = null, detail = null)
}

/**
 * The colour an icon with placeholder art is drawn in, or null for an icon with real art. The hue
 * steps by the golden angle per icon, so neighbours in [BagIcons] differ clearly.
 */
internal fun placeholderColor(icon: BagIcons): Color? =
    Color.hsv((icon.ordinal * 137.508f) % 360f, 0.65f, 0.92f)
