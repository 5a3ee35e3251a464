/*
 * Turns a raw notice into display fields. The title is translated, and the icon and tint are
 * picked from the level. The time becomes relative text and seen becomes an unread flag.
 */
package pro.zenridor.bag.presentation.notices

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.data.api.Notice
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.domain.agoText
import pro.zenridor.bag.l10n.tr

@Immutable
internal data class NoticeUi(
    val title: String,
    val text: String,
    val url: String,
    val icon: BagIcons,
    val tint: Color,
    val ago: String,
    val unread: Boolean,
) {
    companion object {
        /**
         * The icon checks run in order, so a security or warn notice whose id starts with local-
         * still gets Shield or Warning. The tint ignores the id. A null agoText gives an empty
         * string.
         */
        fun of(n: Notice) = NoticeUi(
            title = tr(n.title), text = n.text, url = n.url,
            icon = when {
                n.level == "security" -> BagIcons.Shield
                n.level == "warn" -> BagIcons.Warning
                n.id.startsWith("local-") -> BagIcons.Laptop
                else -> BagIcons.Info
            },
            tint = when (n.level) {
                "security" -> BagColors.danger
                "warn" -> BagColors.warn
                else -> BagColors.brand
            },
            ago = agoText(n.at) ?: "",
            unread = !n.seen,
        )
    }
}
