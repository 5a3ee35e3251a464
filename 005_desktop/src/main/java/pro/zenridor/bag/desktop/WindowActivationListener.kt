/*
 * Each time AWT activates the window, the title-bar styling is applied again to the scope's
 * window.
 */
package pro.zenridor.bag.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** При активации окна заново применяет оформление заголовка. */
internal class WindowActivationListener(private val scope: FrameWindowScope) : WindowAdapter() {
    override fun windowActivated(e: WindowEvent) {
        WindowsTitleBar.apply(scope.window)
    }
}
