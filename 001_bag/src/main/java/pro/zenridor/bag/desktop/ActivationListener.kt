/*
 * Each time AWT reports the window activated, reapplies the Windows title-bar styling to the
 * Compose window.
 */
package pro.zenridor.bag.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

private class ActivationListener(private val scope: FrameWindowScope) : WindowAdapter() {
    override fun windowActivated(e: WindowEvent) { WindowsTitleBar.apply(scope.window) }
}
