package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Removes [macTray] when the effect is disposed. */
internal class MacTrayRemover(private val macTray: MacTray) :
    DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, taking the mac tray down with it.
     */
    override fun dispose() = macTray.remove()
}
