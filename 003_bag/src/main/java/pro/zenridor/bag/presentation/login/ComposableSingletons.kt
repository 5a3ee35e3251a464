/*
 * Provides two fixed composable lambdas: a 20 dp mail icon in the hint color, and a pair of
 * hint-colored text buttons whose labels are translated through tr and whose clicks call openUrl
 * for the terms and privacy pages.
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

object `ComposableSingletons$LoginScreenKt` {
    internal val `lambda$-475298294`: (@Composable () -> Unit) = { BagIcon(BagIcons.Mail, 20.dp, BagColors.Hint); };

    /**
     * The FlowRowScope receiver means both buttons are placed as items of a FlowRow.
     */
    internal val `lambda$488905256`: (@Composable FlowRowScope.() -> Unit) = {
        val tr = tr("Условия использования")
        var l2 = BagColors.Hint
        BagTextButton(tr, {
            // The terms URL stays the same for every language.
            openUrl("https://service.example/terms")
        }, color = l2)
        val s = "Политика конфиденциальности"
        l2 = BagColors.Hint
        // English UI opens the English privacy page
        BagTextButton(tr(s), { openUrl(if (L10n.lang == "en") "https://service.example/privacy/en" else "https://service.example/privacy") }, color = l2)
    };
}
