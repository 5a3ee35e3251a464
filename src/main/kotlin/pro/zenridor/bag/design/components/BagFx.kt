package pro.zenridor.bag.design.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Effect switches read outside composition locals, e.g. by [glassLift]. [lite] mirrors
 * LocalLiteGraphics for modifiers that are built without a composable scope; the shell sets it
 * together with that local.
 */
object BagFx {
    var lite by mutableStateOf(false)
}
