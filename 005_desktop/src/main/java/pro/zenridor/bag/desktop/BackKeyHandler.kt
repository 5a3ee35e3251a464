/*
 * Decides whether a key event is the platform's back shortcut. It triggers BackKeys only on
 * key-down and returns whether the event was consumed.
 */
package pro.zenridor.bag.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import pro.zenridor.bag.presentation.BackKeys

/** Хоткей "назад": Escape / ⌘[ (mac) / Alt+← (win). */
internal class BackKeyHandler(private val isMac: Boolean) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Escape works everywhere. The other two shortcuts depend on isMac, so Alt+Left is ignored
        // on a Mac.
        val back = e.key == Key.Escape ||
            (isMac && e.isMetaPressed && e.key == Key.LeftBracket) ||
            (!isMac && e.isAltPressed && e.key == Key.DirectionLeft)
        // Releasing the same key returns false, so one press fires back once.
        return if (back && e.type == KeyEventType.KeyDown) BackKeys.fire() else false
    }
}
