/*
 * Shows two text buttons in the hint colour inside a flow row, each passing a legal page's URL to
 * openUrl.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl

/** Локализованные ссылки на правовые страницы по выбранному языку приложения
 *  ('en' → /terms/en, /privacy/en; иначе RU-варианты). */
@Composable internal fun FlowRowScope.LoginLegalLinks() {
    // The label goes through tr, so it follows the current language, and L10n.lang is read when
    // the button is clicked, not when it is drawn.
    BagTextButton(tr("Условия использования"), {
        // Only an exact "en" match picks the English page, so any other value, including a
        // regional tag, gets the default URL.
        openUrl(if (L10n.lang == "en") "https://service.example/terms/en"
                else "https://service.example/terms")
    }, color = BagColors.hint)
    BagTextButton(tr("Политика конфиденциальности"), {
        openUrl(if (L10n.lang == "en") "https://service.example/privacy/en"
                else "https://service.example/privacy")
    }, color = BagColors.hint)
}
