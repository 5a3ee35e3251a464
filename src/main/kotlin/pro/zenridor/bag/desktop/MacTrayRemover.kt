/*
 * Compose effect cleanup that removes the given MacTray icon on disposal.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Снимает иконку статус-бара. */
class MacTrayRemover(private val macTray: MacTray) : DisposableEffectResult {
    override fun dispose() = macTray.remove()
}
