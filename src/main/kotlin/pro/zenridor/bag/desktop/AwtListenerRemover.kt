/*
 * Wraps a global AWT event listener so that disposing the Compose effect unregisters it from the
 * default toolkit.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Toolkit
import java.awt.event.AWTEventListener

/** Снимает глобальный AWT-слушатель. */
class AwtListenerRemover(private val listener: AWTEventListener) : DisposableEffectResult {
    override fun dispose() = Toolkit.getDefaultToolkit().removeAWTEventListener(listener)
}
