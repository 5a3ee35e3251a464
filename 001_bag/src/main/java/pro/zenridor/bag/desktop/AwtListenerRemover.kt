package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Toolkit
import java.awt.event.AWTEventListener

/** Removes [listener] from the AWT toolkit when disposed. */
internal class AwtListenerRemover(private val listener: AWTEventListener) :
    DisposableEffectResult {
    /**
     * The listener instance must be the one that was added, or the removal does nothing.
     */
    override fun dispose() =
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener)
}
