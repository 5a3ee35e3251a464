/*
 * Holds three prebuilt composable lambdas that take no arguments, each drawing one BagPlate that
 * pairs an icon with a color, so one instance of each can be shared.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

object `ComposableSingletons$InviteScreenKt` {
    internal val `lambda$860126074`: (@Composable () -> Unit) = { BagPlate(BagIcons.Copy, BagColors.Blue); };

    internal val `lambda$1453614745`: (@Composable () -> Unit) = { BagPlate(BagIcons.Mail, BagColors.Teal); };

    internal val `lambda$2047103416`: (@Composable () -> Unit) = { BagPlate(BagIcons.Crown, BagColors.Warn); };
}
