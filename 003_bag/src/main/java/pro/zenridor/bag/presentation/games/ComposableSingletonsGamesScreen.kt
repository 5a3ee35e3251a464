/*
 * Holds three composable lambdas in one object, each built once when the object is first used and
 * then shared by every caller. Two pass an icon and the purple color to BagPlate, while the third
 * calls BagIcon with the Refresh icon.
 */
package pro.zenridor.bag.presentation.games

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

internal object `ComposableSingletons$GamesScreenKt` {
    /**
     * Unlike the two plates below, this calls BagIcon directly, with an explicit 16 dp argument
     * and the brand color.
     */
    internal val `lambda$610151489`: @Composable () -> Unit =
        @Composable {
            BagIcon(
                BagIcons.Refresh,
                16.dp,
                BagColors.brand,
            )
        }

    internal val `lambda$724328532`: @Composable () -> Unit =
        @Composable {
            BagPlate(BagIcons.Bolt, BagColors.purple)
        }

    /**
     * Uses the same purple as the Bolt plate above; only the icon differs, Gauge instead of Bolt.
     */
    internal val `lambda$-1375779016`: @Composable () -> Unit =
        @Composable {
            BagPlate(BagIcons.Gauge, BagColors.purple)
        }
}
