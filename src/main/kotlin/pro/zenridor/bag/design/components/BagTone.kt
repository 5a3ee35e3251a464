/*
 * Pairs each feedback tone with a palette color and a status icon, so one value sets both the tint
 * and the glyph.
 */
package pro.zenridor.bag.design.components

import androidx.compose.ui.graphics.Color
import pro.zenridor.bag.design.BagColors

enum class BagTone(val color: Color, val icon: BagIcons) {
    Info(BagColors.blue, BagIcons.Info),
    Success(BagColors.brand, BagIcons.CheckCircle),
    Warning(BagColors.warn, BagIcons.Warning),
    Danger(BagColors.danger, BagIcons.XCircle),
}
