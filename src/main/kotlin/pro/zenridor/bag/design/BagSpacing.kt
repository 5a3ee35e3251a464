package pro.zenridor.bag.design

import androidx.compose.ui.unit.dp

/**
 * Spacing scale. One source for spacing — no per-component px values.
 */
object BagSpacing {
    /**
     * The scale steps in multiples of the 4dp base unit.
     */
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    val xl = 24.dp
    val xxl = 32.dp

    /** Outer page padding. */
    val page = 16.dp

    /** Inner padding of a card's content. */
    val cardPadding = 16.dp

    /** Maximum reading width of the content column. */
    val contentMaxWidth = 520.dp
}
