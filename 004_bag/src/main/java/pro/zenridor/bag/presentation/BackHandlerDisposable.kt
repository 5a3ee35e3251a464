package pro.zenridor.bag.presentation

import androidx.compose.runtime.DisposableEffectResult

// Unregisters the back handler on dispose, but only if it is still the registered one.
class BackHandlerDisposable(private val goBack: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // Identity check stops an older dispose from clearing a newer handler.
        if (BackKeys.handler === goBack) BackKeys.handler = null
    }
}
