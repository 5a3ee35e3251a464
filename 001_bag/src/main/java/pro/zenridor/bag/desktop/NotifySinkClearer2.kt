package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult
import pro.zenridor.bag.platform.DesktopNotify

/** Clears [DesktopNotify.sink] when the effect is dropped. */
internal class NotifySinkClearer2 : DisposableEffectResult {
    override fun dispose() {
        // This also sets the shared sink to null, clearing whatever any effect installed.
        DesktopNotify.sink = null
    }
}
