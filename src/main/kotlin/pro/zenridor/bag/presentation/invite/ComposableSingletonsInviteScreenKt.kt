/*
 * Holds three composable lambdas, each drawing a BagPlate with one icon and color, ready to pass
 * wherever a composable slot is expected.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

internal val mailPlate: @Composable () -> Unit = {
    BagPlate(BagIcons.Mail, BagColors.teal)
}

internal val crownPlate: @Composable () -> Unit = {
    BagPlate(BagIcons.Crown, BagColors.warn)
}

internal val copyPlate: @Composable () -> Unit = {
    BagPlate(BagIcons.Copy, BagColors.blue)
}
