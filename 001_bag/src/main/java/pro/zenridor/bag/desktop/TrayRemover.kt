package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Clears the mounted tray when its `DisposableEffect` is dropped. */
internal class TrayRemover(private val tray: DesktopTray) :
    DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition or its keys change.
     */
    override fun dispose() = tray.remove()
}
