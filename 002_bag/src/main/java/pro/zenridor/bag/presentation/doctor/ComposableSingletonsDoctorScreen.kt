/*
 * Holds two fixed composable lambdas as shared values, so the same instances are reused on each
 * use: one draws a plate with the pulse icon in the danger colour, the other leaves an 8 dp
 * vertical gap.
 */
package pro.zenridor.bag.presentation.doctor

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

object `ComposableSingletons$DoctorScreenKt` {
    /**
     * Shows a plate with the pulse icon tinted in the danger colour.
     */
    internal val `lambda$251379508`: @Composable () -> Unit = {
        BagPlate(BagIcons.Pulse, BagColors.Danger)
    }

    internal val `lambda$1203245126`: @Composable () -> Unit = {
        Spacer(Modifier.height(8.dp))
    }
}
