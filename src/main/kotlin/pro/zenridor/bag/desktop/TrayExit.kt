/*
 * Tray menu action that exits the Compose application when invoked.
 */
package pro.zenridor.bag.desktop

import androidx.compose.ui.window.ApplicationScope

class TrayExit(private val scope: ApplicationScope) : () -> Unit {
    override fun invoke() = scope.exitApplication()
}
