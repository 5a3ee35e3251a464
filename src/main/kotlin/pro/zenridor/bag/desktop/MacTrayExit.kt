/*
 * Status-bar menu action that exits the whole Compose application when invoked.
 */
package pro.zenridor.bag.desktop

import androidx.compose.ui.window.ApplicationScope

class MacTrayExit(private val scope: ApplicationScope) : () -> Unit {
    override fun invoke() = scope.exitApplication()
}
