package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult
import pro.zenridor.bag.platform.DesktopNotify

/** Clears [DesktopNotify.sink] when the effect is dropped. */
internal class NotifySinkClearer : DisposableEffectResult {
    override fun dispose() {
        // This drops the sink whatever it holds, even if another effect set it later.
        DesktopNotify.sink = null
    }
}
