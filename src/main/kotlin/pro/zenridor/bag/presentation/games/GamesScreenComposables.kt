/*
 * Keeps three composable lambdas on a singleton object, so the games screen can pass the same icon
 * or plate content as slot arguments.
 */
package pro.zenridor.bag.presentation.games

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

object GamesScreenComposables {
    // Icon and plate contents shared by the games screen
    val iconRefreshLambda: @Composable () -> Unit = {
        BagIcon(BagIcons.Refresh, 16.dp, tint = BagColors.brand)
    }
    /**
     * The bolt and gauge plates differ only in icon; both use the purple colour.
     */
    val boltPlateLambda: @Composable () -> Unit = {
        BagPlate(BagIcons.Bolt, BagColors.purple)
    }
    val gaugePlateLambda: @Composable () -> Unit = {
        BagPlate(BagIcons.Gauge, BagColors.purple)
    }
}
