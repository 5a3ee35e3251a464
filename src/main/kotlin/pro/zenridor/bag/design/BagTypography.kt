package pro.zenridor.bag.design

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles of the app. Each one is merged into the current text style, so the Inter family
 * that [BagTheme] provides is kept, and the colours follow the active palette.
 */
object BagTypography {
    /** Screen and card titles. */
    val title: TextStyle
        @Composable @ReadOnlyComposable
        get() = LocalTextStyle.current.merge(
            TextStyle(color = BagColors.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
        )

    /** The large state word under the power button. */
    val stateWord: TextStyle
        @Composable @ReadOnlyComposable
        get() = LocalTextStyle.current.merge(
            TextStyle(color = BagColors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp),
        )

    /** Running text. */
    val body: TextStyle
        @Composable @ReadOnlyComposable
        get() = LocalTextStyle.current.merge(
            TextStyle(color = BagColors.text, fontSize = 14.5.sp, lineHeight = 21.sp),
        )

    /** Running text that needs weight, such as an empty-state headline. */
    val bodyStrong: TextStyle
        @Composable @ReadOnlyComposable
        get() = LocalTextStyle.current.merge(
            TextStyle(color = BagColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp),
        )

    /** Small captions above values inside cards. */
    val label: TextStyle
        @Composable @ReadOnlyComposable
        get() = LocalTextStyle.current.merge(
            TextStyle(color = BagColors.hint, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
        )

    /** Muted explanations under controls. */
    val hint: TextStyle
        @Composable @ReadOnlyComposable
        get() = LocalTextStyle.current.merge(
            TextStyle(color = BagColors.hint, fontSize = 13.sp, lineHeight = 18.sp),
        )

    /** The same as [hint]. */
    val Hint: TextStyle
        @Composable @ReadOnlyComposable @JvmName("getHintAlias")
        get() = hint
}
