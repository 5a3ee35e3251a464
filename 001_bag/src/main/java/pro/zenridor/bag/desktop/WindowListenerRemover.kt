package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

/**
 * Uninstalls the [ActivationListener] from its [FrameWindowScope]'s window
 * when the Compose `DisposableEffect` disposes.
 */
internal class WindowListenerRemover(
    private val scope: FrameWindowScope,
    private val listener: ActivationListener,
) : DisposableEffectResult {
    /**
     * This removes the listener from the window the scope holds at dispose time, so it must be the
     * instance that was added there.
     */
    override fun dispose() = scope.window.removeWindowListener(listener)
}
