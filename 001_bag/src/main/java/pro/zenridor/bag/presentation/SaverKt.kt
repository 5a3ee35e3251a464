/*
 * Gives a composable one Saver that lives as long as its composition.
 */
package pro.zenridor.bag.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun rememberSaver(): Saver {
    // This scope is cancelled when the composition leaves, which stops pending sends.
    val scope = rememberCoroutineScope()
    return remember(scope) { Saver(scope) }
}
