package pro.zenridor.bag.presentation

import androidx.compose.runtime.DisposableEffectResult

/**
 * On leaving composition, clears the [BackKeys] handler if it is still [goBack],
 * so no stale back target stays registered.
 */
internal class GoBackDisposable(
    private val goBack: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Compares by reference so a handler set later by another screen is left in place.
        if (BackKeys.handler === goBack) BackKeys.handler = null
    }
}
