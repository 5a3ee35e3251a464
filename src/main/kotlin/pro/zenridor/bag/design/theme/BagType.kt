package pro.zenridor.bag.design.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography

/** Text styles under the names the speed card reads them by; each is one of [BagTypography]. */
object BagType {
    /** Large figures, such as the current speed. */
    val headline: TextStyle
        @Composable @ReadOnlyComposable
        get() = BagTypography.title

    /** Small captions, such as the session timer. */
    val labelSmall: TextStyle
        @Composable @ReadOnlyComposable
        get() = BagTypography.label
}

/** Muted text and icon colour; the same as [BagColors.hint]. */
val TextDim: Color get() = BagColors.hint
