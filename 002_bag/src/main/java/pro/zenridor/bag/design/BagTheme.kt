package pro.zenridor.bag.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.Font
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.inter_bold
import pro.zenridor.bag.res.inter_medium
import pro.zenridor.bag.res.inter_regular
import pro.zenridor.bag.res.inter_semibold

/** Current layout class of the screen; defaults to the phone layout. */
val LocalBagLayout: ProvidableCompositionLocal<BagLayout> = staticCompositionLocalOf { BagLayout.Phone }

/** Build a Material3 ColorScheme from the active palette — single source of truth, no hardcoded values. */
@Suppress("DEPRECATION")
private fun schemeOf(p: BagPalette): ColorScheme =
    if (p.dark) darkColorScheme(
        primary = p.brand, onPrimary = p.onBrand,
        background = p.background, onBackground = p.text,
        surface = p.surface, onSurface = p.text,
        surfaceVariant = p.surfaceRaised, onSurfaceVariant = p.hint,
        error = p.danger, outline = p.hint.copy(alpha = 0.35f),
    )
    else lightColorScheme(
        primary = p.brand, onPrimary = p.onBrand,
        background = p.background, onBackground = p.text,
        surface = p.surface, onSurface = p.text,
        surfaceVariant = p.surfaceRaised, onSurfaceVariant = p.hint,
        error = p.danger, outline = p.hint.copy(alpha = 0.35f),
    )

/** The Inter font family in its four weights, built from the generated font resources. */
@Suppress("COMPOSABLE_PROPERTY_BACKED_BY_FIELD_CALL")
@Composable
fun interFamily(): FontFamily = FontFamily(
    Font(Res.font.inter_regular, FontWeight.Normal),
    Font(Res.font.inter_medium, FontWeight.Medium),
    Font(Res.font.inter_semibold, FontWeight.SemiBold),
    Font(Res.font.inter_bold, FontWeight.Bold),
)

/** Upper bound for the system font scale applied by [CapFontScale]. */
const val MAX_FONT_SCALE = 1.3f

/**
 * App theme: resolves the palette for [mode] and the system dark setting, derives the Material3
 * colour scheme from it and provides Inter with the palette text colour as the default text style.
 */
@Composable
fun BagTheme(mode: String? = "brand", content: @Composable () -> Unit) {
    // Re-resolved whenever the system dark setting changes, since isSystemInDarkTheme is read
    // during composition.
    val palette = BagPalettes.resolve(mode, isSystemInDarkTheme())
    // Keep the globally shared palette in sync with the one resolved here.
    if (BagPalettes.current != palette) BagPalettes.current = palette
    // Built on every recomposition; the font resources are loaded through Compose resources, so
    // this must run inside composition.
    val inter = interFamily()
    // The ColorScheme is cached against the palette — rebuilt only on switch.
    val scheme = remember(palette) { schemeOf(palette) }
    // Only the colour scheme is overridden; Material's typography and shapes keep their defaults.
    MaterialTheme(colorScheme = scheme) {
        // BagColors.text is read after BagPalettes.current was updated above, so content colour
        // and text style follow the palette resolved in this composition.
        CompositionLocalProvider(LocalContentColor provides BagColors.text) {
            // The cap wraps only the app content, so the theme itself is unaffected and every
            // screen gets the limited scale from this single place.
            CapFontScale {
                // The text style carries both colour and Inter, so text with no explicit style
                // picks up the palette colour rather than Material's onSurface.
                ProvideTextStyle(TextStyle(color = BagColors.text, fontFamily = inter), content = content)
            }
        }
    }
}

/**
 * Limits the font scale seen by [content] to [MAX_FONT_SCALE]; below the limit the current
 * density is passed through unchanged.
 */
@Composable
fun CapFontScale(content: @Composable () -> Unit) {
    val d = LocalDensity.current
    // At or below the cap the existing Density object is reused as is, so nothing below sees a new
    // local; above it only fontScale is replaced, e.g. a system scale of 1.6 becomes 1.3 while
    // pixel density is kept.
    if (d.fontScale <= MAX_FONT_SCALE) content()
    else CompositionLocalProvider(
        LocalDensity provides androidx.compose.ui.unit.Density(d.density, MAX_FONT_SCALE),
        content = content,
    )
}
