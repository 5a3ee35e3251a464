/*
 * Turns a mode string into a Compose theme. BagTheme resolves a palette through BagPalettes and
 * stores it as the shared current palette. schemeOf maps that palette to a Material ColorScheme,
 * and the content is then wrapped in MaterialTheme, a content color, an Inter text style and a
 * font-scale cap. The current palette lives in the BagPalettes object, so the BagTheme that last
 * stored a different palette decides what current holds for every reader. LocalBagLayout falls
 * back to Phone wherever no provider sets it.
 */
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
import androidx.compose.ui.unit.Density
import org.jetbrains.compose.resources.Font
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.inter_bold
import pro.zenridor.bag.res.inter_medium
import pro.zenridor.bag.res.inter_regular
import pro.zenridor.bag.res.inter_semibold

/** Layout class of the current screen; defaults to [BagLayout.Phone]. */
val LocalBagLayout: ProvidableCompositionLocal<BagLayout> = staticCompositionLocalOf {
    // As a static local, changing the provided value recomposes the whole subtree under the
    // provider rather than only the places that read it.
    BagLayout.Phone
}

/** Upper limit applied to the system font scale. */
const val MAX_FONT_SCALE: Float = 1.3f

/**
 * Builds a Material color scheme from the palette's main tokens.
 */
private fun schemeOf(p: BagPalette): ColorScheme {
    // The dark flag only chooses the Material base scheme. Both branches map the same tokens, so
    // any role not listed keeps that base scheme's default.
    return if (p.dark) {
        // outline is not its own palette token; it is the hint color at 35 percent alpha.
        darkColorScheme(
            primary = p.brand,
            onPrimary = p.onBrand,
            background = p.background,
            onBackground = p.text,
            surface = p.surface,
            onSurface = p.text,
            surfaceVariant = p.surfaceRaised,
            onSurfaceVariant = p.hint,
            error = p.danger,
            outline = p.hint.copy(alpha = 0.35f)
        )
    } else {
        lightColorScheme(
            primary = p.brand,
            onPrimary = p.onBrand,
            background = p.background,
            onBackground = p.text,
            surface = p.surface,
            onSurface = p.text,
            surfaceVariant = p.surfaceRaised,
            onSurfaceVariant = p.hint,
            error = p.danger,
            outline = p.hint.copy(alpha = 0.35f)
        )
    }
}

/** Bundled Inter font family. */
@Composable
fun interFamily(): FontFamily = FontFamily(
    Font(Res.font.inter_regular, FontWeight.Normal),
    Font(Res.font.inter_medium, FontWeight.Medium),
    Font(Res.font.inter_semibold, FontWeight.SemiBold),
    Font(Res.font.inter_bold, FontWeight.Bold),
)

/**
 * App theme: resolves the palette for `mode`, publishes it as [BagPalettes.current]
 * and provides the Material scheme, content color, Inter text style and font-scale cap.
 */
@Composable
fun BagTheme(
    mode: String = "brand",
    content: @Composable () -> Unit,
) {
    // Reading this during composition makes a system light/dark switch recompose here, although
    // the value only changes the result for mode "auto".
    val systemDark = isSystemInDarkTheme()

    val palette = BagPalettes.resolve(mode, systemDark)
    // Writing only on change keeps each recomposition with the same palette from writing snapshot
    // state again.
    if (BagPalettes.current != palette) {
        BagPalettes.current = palette
    }

    // interFamily is composable, so it is called here directly and cannot be placed inside
    // remember.
    val inter = interFamily()
    // Keyed on palette, so the scheme is rebuilt only when resolve returns a different palette,
    // for example when mode "auto" flips from night to day.
    val scheme = remember(palette) { schemeOf(palette) }

    MaterialTheme(colorScheme = scheme) {
        // Sets the color that LocalContentColor supplies to everything below to the text token.
        CompositionLocalProvider(LocalContentColor provides BagColors.text) {
            // The cap sits outside the text style, so all content, including the text styled
            // below, sees the capped density.
            CapFontScale {
                // ProvideTextStyle merges this style into the current text style, so only the
                // color and font family change and the other style attributes stay as they were.
                ProvideTextStyle(value = TextStyle(color = BagColors.text, fontFamily = inter), content = content)
            }
        }
    }
}

/**
 * Limits the font scale to [MAX_FONT_SCALE] by providing a replacement [Density].
 */
@Composable
fun CapFontScale(content: @Composable () -> Unit) {
    val d = LocalDensity.current
    if (d.fontScale <= MAX_FONT_SCALE) {
        // At or below the cap, the existing density is passed through unchanged and no extra
        // provider is added.
        content()
    } else {
        // For example, with density 2.75 and fontScale 1.5, the replacement keeps density 2.75 and
        // sets fontScale to 1.3, so 16.sp text measures 16 × 1.3 × 2.75 = 57.2 px instead of 66
        // px.
        CompositionLocalProvider(LocalDensity provides Density(d.density, MAX_FONT_SCALE), content = content)
    }
}
