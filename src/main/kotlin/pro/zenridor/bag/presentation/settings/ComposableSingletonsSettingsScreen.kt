/*
 * Holds top-level composable lambdas that the settings screen passes into component slots: leading
 * icon plates, trailing chevrons and external-link marks, an expand/collapse indicator, one full
 * row and one text button. Each is a top-level val, so it is created once and the same lambda
 * instance is reused on every recomposition. Most are stateless; the expand indicator reads
 * SettingsUi.expanded whenever it is invoked, and the row and button open web pages through
 * openUrl. Vals that share a body, such as the many Chevron wrappers, render the same output and
 * differ only in name.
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

/* Shared slot contents (leading plates, trailing marks, rows) used by the settings screen. */

internal val chevron181: @Composable () -> Unit = { Chevron() }

/**
 * Each plate lambda pairs one BagIcons glyph with one BagColors tint via BagPlate. The tint is
 * fixed per val, so the same icon needs a separate val for each colour, as with Crown in Warn here
 * and in Brand further down.
 */
internal val crownWarn183: @Composable () -> Unit = { BagPlate(BagIcons.Crown, BagColors.Warn) }

internal val chevron183: @Composable () -> Unit = { Chevron() }

internal val chevron187: @Composable () -> Unit = { Chevron() }

internal val chevron188: @Composable () -> Unit = { Chevron() }

internal val chevron198: @Composable () -> Unit = { Chevron() }

internal val chevron200: @Composable () -> Unit = { Chevron() }

internal val chevron206: @Composable () -> Unit = { Chevron() }

internal val chevron218: @Composable () -> Unit = { Chevron() }

internal val chevron221: @Composable () -> Unit = { Chevron() }

internal val chevron225: @Composable () -> Unit = { Chevron() }

internal val chevron229: @Composable () -> Unit = { Chevron() }

internal val mailBlue240: @Composable () -> Unit = { BagPlate(BagIcons.Mail, BagColors.Blue) }

internal val chevron240: @Composable () -> Unit = { Chevron() }

internal val chevron241: @Composable () -> Unit = { Chevron() }

internal val chevron243: @Composable () -> Unit = { Chevron() }

internal val chevron246: @Composable () -> Unit = { Chevron() }

internal val chevron247: @Composable () -> Unit = { Chevron() }

internal val chevron259: @Composable () -> Unit = { Chevron() }

internal val chevron269: @Composable () -> Unit = { Chevron() }

internal val chevron279: @Composable () -> Unit = { Chevron() }

internal val chevron280: @Composable () -> Unit = { Chevron() }

internal val chevron283: @Composable () -> Unit = { Chevron() }

internal val chevron286: @Composable () -> Unit = { Chevron() }

internal val chevron294: @Composable () -> Unit = { Chevron() }

internal val chevron298: @Composable () -> Unit = { Chevron() }

internal val chevron301: @Composable () -> Unit = { Chevron() }

internal val chevron304: @Composable () -> Unit = { Chevron() }

internal val chevron312: @Composable () -> Unit = { Chevron() }

internal val chevron313: @Composable () -> Unit = { Chevron() }

internal val chevron321: @Composable () -> Unit = { Chevron() }

internal val chevron324: @Composable () -> Unit = { Chevron() }

/**
 * Marks a row that leads outside the app, unlike the chevrons above.
 */
internal val externalMark351: @Composable () -> Unit = { ExternalMark() }

internal val externalMark352: @Composable () -> Unit = { ExternalMark() }

internal val settingsHint383: @Composable () -> Unit = { BagPlate(BagIcons.Settings, BagColors.Hint) }

/* Expand/collapse indicator following the current expanded state. */
internal val expandIcon384: @Composable () -> Unit = {
    BagIcon(if (SettingsUi.expanded) BagIcons.ChevronUp else BagIcons.ChevronDown, 20.dp, BagColors.Hint)
}

internal val refreshWarn404: @Composable () -> Unit = { BagPlate(BagIcons.Refresh, BagColors.Warn) }

internal val keyDanger428: @Composable () -> Unit = { BagPlate(BagIcons.Key, BagColors.Danger) }

internal val mailWarn455: @Composable () -> Unit = { BagPlate(BagIcons.Mail, BagColors.Warn) }

internal val externalMark455: @Composable () -> Unit = { ExternalMark() }

/**
 * Builds a complete BagRow from two strings looked up through tr, the warn-tinted mail plate, the
 * external mark and a click handler. remember keeps one handler instance across recompositions at
 * this call site, so BagRow receives the same callback each time instead of a new lambda.
 */
internal val linkEmailRow454: @Composable () -> Unit = {
    BagRow(
        tr("Привязать почту"),
        tr("Без почты потерянный ключ — потерянный аккаунт"),
        mailWarn455,
        externalMark455,
        remember { { openUrl("https://vpn-service.example") } },
    )
}

internal val logoutDanger458: @Composable () -> Unit = { BagPlate(BagIcons.Logout, BagColors.Danger) }

internal val trashDanger459: @Composable () -> Unit = { BagPlate(BagIcons.Trash, BagColors.Danger) }

/**
 * Like the row above, the click handler is created once through remember, and tapping the button
 * opens the account-deletion page through openUrl rather than acting inside the app.
 */
internal val deleteSiteButton482: @Composable () -> Unit = {
    BagTextButton(
        tr("Удалить на сайте"),
        remember { { openUrl("https://vpn-service.example/account/delete") } },
    )
}

/**
 * Same Crown icon as crownWarn183, but with the Brand tint.
 */
internal val crownBrand508: @Composable () -> Unit = { BagPlate(BagIcons.Crown, BagColors.Brand) }

internal val refreshBrand514: @Composable () -> Unit = { BagPlate(BagIcons.Refresh, BagColors.Brand) }

internal val chevron514: @Composable () -> Unit = { Chevron() }

/**
 * Same Key icon as keyDanger428, with the muted Hint tint in place of Danger.
 */
internal val keyHint581: @Composable () -> Unit = { BagPlate(BagIcons.Key, BagColors.Hint) }
