package pro.zenridor.bag.presentation

import androidx.compose.runtime.DisposableEffectResult

/** Clears the [BackKeys] handler if it is still [goBack]. */
class BackHandlerDisposeEffect(private val goBack: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // The identity check keeps this from clearing a handler that a newer screen has already
        // installed.
        if (BackKeys.handler === goBack) BackKeys.handler = null
    }
}
