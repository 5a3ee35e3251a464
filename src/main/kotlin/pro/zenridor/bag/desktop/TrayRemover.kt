/*
 * Effect cleanup that removes the given DesktopTray when the effect is disposed.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult

class TrayRemover(private val tray: DesktopTray) : DisposableEffectResult {
    override fun dispose() = tray.remove()
}
