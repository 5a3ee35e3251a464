/*
 * Wraps app content in a Material 3 dark theme built from BagColors, using Inter as the text font
 * and capping the system font scale. Calls nest as BagTheme → MaterialTheme → content color →
 * CapFontScale → ProvideTextStyle → content, so content sees both the capped density and the
 * default text style. LocalBagLayout falls back to BagLayout.Phone when no value is provided.
 */
package pro.zenridor.bag.design

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import org.jetbrains.compose.resources.Font
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.inter_bold
import pro.zenridor.bag.res.inter_medium
import pro.zenridor.bag.res.inter_regular
import pro.zenridor.bag.res.inter_semibold

/**
 * A static local: providing a new value recomposes the whole provided subtree instead of tracking
 * individual readers.
 */
val LocalBagLayout = staticCompositionLocalOf { BagLayout.Phone }

/**
 * Composable because the resource Font loader is composable, so this can only run during
 * composition, as it does in BagTheme.
 */
@Composable
fun interFamily() = FontFamily(
    Font(Res.font.inter_regular, FontWeight.Normal),
    Font(Res.font.inter_medium, FontWeight.Medium),
    Font(Res.font.inter_semibold, FontWeight.SemiBold),
    Font(Res.font.inter_bold, FontWeight.Bold),
)

@Composable
fun BagTheme(content: @Composable () -> Unit) {
    val inter = interFamily()
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalContentColor provides BagColors.text) {
            // Text is laid out with the font scale capped at MAX_FONT_SCALE
            CapFontScale {
                ProvideTextStyle(
                    TextStyle(color = BagColors.text, fontFamily = inter),
                    content,
                )
            }
        }
    }
}

/** Largest font scale handed to content; larger system scales are capped to it. */
const val MAX_FONT_SCALE = 1.3f

@Composable
fun CapFontScale(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // Example: a system scale of 1.5 at density 2.75 becomes Density(2.75, 1.3), so 16.sp renders
    // at 16×1.3×2.75 = 57.2 px instead of 66 px. Scales up to 1.3 pass through unchanged.
    if (density.fontScale <= MAX_FONT_SCALE) {
        content()
    } else {
        // Only fontScale is replaced; the pixel density is kept, so dp sizes stay the same.
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, MAX_FONT_SCALE),
            content = content,
        )
    }
}

/**
 * Color roles not listed keep darkColorScheme's defaults.
 */
private val scheme = darkColorScheme(
    primary = BagColors.brand,
    onPrimary = BagColors.onBrand,
    background = BagColors.background,
    onBackground = BagColors.text,
    surface = BagColors.surface,
    onSurface = BagColors.text,
    surfaceVariant = BagColors.surfaceRaised,
    onSurfaceVariant = BagColors.hint,
    error = BagColors.danger,
    outline = BagColors.hint.copy(alpha = 0.35f),
)
