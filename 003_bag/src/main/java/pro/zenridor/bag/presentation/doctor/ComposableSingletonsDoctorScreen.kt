/*
 * Holds two composable lambdas as fields of a single object, so each is built once and reused: one
 * passes the Pulse icon and danger color to BagPlate, the other adds an 8 dp spacer.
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

internal object `ComposableSingletons$DoctorScreenKt` {
    internal val `lambda$251379508`: @Composable () -> Unit =
        @Composable {
            BagPlate(BagIcons.Pulse, BagColors.danger)
        }

    /**
     * Adds 8 dp of vertical space and draws no content of its own.
     */
    internal val `lambda$1203245126`: @Composable () -> Unit =
        @Composable {
            Spacer(Modifier.height(8.dp))
        }
}
