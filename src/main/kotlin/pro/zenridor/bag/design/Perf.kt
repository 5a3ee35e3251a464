package pro.zenridor.bag.design

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Whether decorative effects should be drawn in a cheaper form. The platform layer supplies the
 * value; the default is false (full effects).
 */
val LocalLiteGraphics: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
