package pro.zenridor.bag.design.components

import androidx.compose.ui.text.TextLayoutResult

/**
 * Pre-measured glyph layouts shared by the matrix rain.
 */
class MatrixGlyphs internal constructor(
    internal val cache: List<List<TextLayoutResult>>,
)
