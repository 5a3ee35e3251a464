/*
 * Effect cleanup that sets the shared DesktopNotify sink back to null when disposed.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult

import pro.zenridor.bag.platform.DesktopNotify

class MacTrayNotifySinkReset : DisposableEffectResult {
    override fun dispose() { DesktopNotify.sink = null }
}
