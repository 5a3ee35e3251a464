/*
 * Draws a fixed 560 by 600 dp box with brand-coloured MatrixRain behind three PowerSwitch
 * controls, each held in one state.
 */
package pro.zenridor.bag.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.MatrixRain
import pro.zenridor.bag.design.components.PowerSwitch

@Composable
fun Warmup() {
    // Box stacks its children in order, so the column is drawn over the rain, with both at the
    // top-left.
    Box(Modifier.size(560.dp, 600.dp), contentAlignment = Alignment.TopStart) {
        MatrixRain(color = BagColors.brand, density = 0.45f)
        Column(verticalArrangement = Arrangement.Top) {
            // Each switch sets one of error, on or busy, and the empty onChange leaves taps
            // without effect.
            PowerSwitch(on = false, error = true, busy = false, false, onChange = {})
            PowerSwitch(on = true, error = false, busy = false, false, onChange = {})
            PowerSwitch(on = false, error = false, busy = true, false, onChange = {})
        }
    }
}
