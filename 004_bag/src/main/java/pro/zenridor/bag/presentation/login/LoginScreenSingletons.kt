/*
 * Private login composables: a 20 dp mail icon in the hint colour, and a pair of hint-coloured
 * text buttons that open the terms and privacy pages.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl

@Composable
private fun LoginMailHint() = BagIcon(BagIcons.Mail, 20.dp, BagColors.hint)

/**
 * It is declared on FlowRowScope, so it can only be called inside a FlowRow, where the two buttons
 * wrap as separate items.
 */
@Composable
private fun FlowRowScope.TermsLinks() {
    // URL выбираем по текущему языку приложения.
    BagTextButton(tr("Условия использования"), color = BagColors.hint) {
        // Only an exact "en" picks the English page, and any other value falls back to the default
        // one. L10n.lang is read when the button is clicked, not when it is composed.
        openUrl(if (L10n.lang == "en") "https://provider.example/terms/en" else "https://provider.example/terms")
    }
    BagTextButton(tr("Политика конфиденциальности"), color = BagColors.hint) {
        openUrl(if (L10n.lang == "en") "https://provider.example/privacy/en" else "https://provider.example/privacy")
    }
}
