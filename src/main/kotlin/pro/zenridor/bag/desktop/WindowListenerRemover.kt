/*
 * Detaches a WindowListener from the scope's AWT window when the Compose effect is disposed, so
 * the listener does not outlive the effect.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

import java.awt.event.WindowListener

/** Снимает AWT-слушатель окна. */
class WindowListenerRemover(
    private val scope: FrameWindowScope,
    private val listener: WindowListener,
) : DisposableEffectResult {
    override fun dispose() = scope.window.removeWindowListener(listener)
}
