/*
 * Holds composable lambdas as properties of one singleton object so the settings screen can pass
 * ready-made slot content to its rows. Most entries draw either a trailing glyph (Chevron or
 * ExternalMark) or a BagPlate that pairs one BagIcons glyph with one BagColors tint. Three entries
 * build more: one swaps an arrow on SettingsUi.expanded, one assembles a full BagRow from two
 * other entries here, and one draws a BagTextButton. Every entry takes no arguments and returns
 * Unit, so any of them fits a `@Composable () -> Unit` slot.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.Chevron
import pro.zenridor.bag.design.components.ExternalMark
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl

/** Shared composable lambdas used by the settings screen. */
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Every val here is set once, when the object is first accessed, so each read hands out the
     * same lambda instance; the many Chevron entries all draw the same thing and differ only by
     * name.
     */
    internal val `lambda$_1280363578`: @Composable () -> Unit = { Chevron() }

    /**
     * The same icon can appear with different tints: Crown is Warn here but Brand in
     * `lambda$_1749018253`, and Refresh and Key each appear twice with different colors.
     */
    internal val `lambda$_2065365883`: @Composable () -> Unit = { BagPlate(BagIcons.Crown, BagColors.Warn) }

    internal val `lambda$2101804836`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_973903533`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_438622030`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$1688835692`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1978333629`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1402111281`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$1283500428`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1211640883`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_800721921`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$752350306`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$256859724`: @Composable () -> Unit = { BagPlate(BagIcons.Mail, BagColors.Blue) }

    internal val `lambda$694565901`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1800575410`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1905684678`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1570531111`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1235377544`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1439660000`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$224559086`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1698311027`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$673786156`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$1123013226`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_799856887`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_812289359`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$1786425796`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1258884637`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_9227774`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$_1653179354`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$1599546629`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$1024555631`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$372986582`: @Composable () -> Unit = { Chevron() }

    /**
     * ExternalMark entries are trailing marks, and `lambda$640186488` is the one the row in
     * `lambda$5639930` uses next to a link that calls openUrl.
     */
    internal val `lambda$_981778153`: @Composable () -> Unit = { ExternalMark() }

    internal val `lambda$_485596554`: @Composable () -> Unit = { ExternalMark() }

    internal val `lambda$446825752`: @Composable () -> Unit = { BagPlate(BagIcons.Settings, BagColors.Hint) }

    /**
     * Reads SettingsUi.expanded each time it composes: true shows ChevronUp, false shows
     * ChevronDown, both at 20.dp in the Hint color.
     */
    internal val `lambda$368835481`: @Composable () -> Unit = {
        val icon = if (SettingsUi.expanded) BagIcons.ChevronUp else BagIcons.ChevronDown
        BagIcon(icon, 20.dp, BagColors.Hint)
    }

    internal val `lambda$_1403970537`: @Composable () -> Unit = { BagPlate(BagIcons.Refresh, BagColors.Warn) }

    internal val `lambda$_1049396830`: @Composable () -> Unit = { BagPlate(BagIcons.Key, BagColors.Danger) }

    internal val `lambda$_1455649063`: @Composable () -> Unit = { BagPlate(BagIcons.Mail, BagColors.Warn) }

    internal val `lambda$640186488`: @Composable () -> Unit = { ExternalMark() }

    /**
     * Builds a complete row instead of slot content: two translated strings, a Mail plate in Warn,
     * an external mark and a click action that opens a web page.
     */
    internal val `lambda$5639930`: @Composable () -> Unit = {
        val it = tr("\u041f\u0440\u0438\u0432\u044f\u0437\u0430\u0442\u044c \u043f\u043e\u0447\u0442\u0443")
        val it_1 = tr("\u0411\u0435\u0437 \u043f\u043e\u0447\u0442\u044b \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u043d\u0435 \u0432\u0435\u0440\u043d\u0443\u0442\u044c, \u0435\u0441\u043b\u0438 \u043f\u043e\u0442\u0435\u0440\u044f\u0435\u0442\u0435 \u043a\u043b\u044e\u0447")
        val onClick = remember<() -> Unit> { { openUrl("https://service.example") } }
        BagRow(it, it_1, `lambda$_1455649063`, `lambda$640186488`, onClick)
    }

    internal val `lambda$581243820`: @Composable () -> Unit = { BagPlate(BagIcons.Logout, BagColors.Danger) }

    internal val `lambda$835633227`: @Composable () -> Unit = { BagPlate(BagIcons.Trash, BagColors.Danger) }

    /**
     * Draws a text-only button whose remembered click action opens an account-deletion page
     * through openUrl.
     */
    internal val `lambda$_398192250`: @Composable () -> Unit = {
        val text = tr("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043d\u0430 \u0441\u0430\u0439\u0442\u0435")
        val onClick = remember<() -> Unit> { { openUrl("https://service.example/account/delete") } }
        BagTextButton(text, onClick)
    }

    internal val `lambda$_1749018253`: @Composable () -> Unit = { BagPlate(BagIcons.Crown, BagColors.Brand) }

    internal val `lambda$353298936`: @Composable () -> Unit = { BagPlate(BagIcons.Refresh, BagColors.Brand) }

    /**
     * This last entry is one more plain Chevron, the same as the others.
     */
    internal val `lambda$_330931369`: @Composable () -> Unit = { Chevron() }

    internal val `lambda$510917842`: @Composable () -> Unit = { BagPlate(BagIcons.Key, BagColors.Hint) }
}
