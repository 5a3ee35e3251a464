package pro.zenridor.bag.desktop

import androidx.compose.ui.window.WindowState
import pro.zenridor.bag.prefs.UiPrefs

/** Подгоняем размер окна под текущий масштаб. */
private fun applyWindowSize(winState: WindowState, prefs: UiPrefs) {
    // The size follows the scale alone, so it replaces any size the user set.
    winState.size = fixedSize(prefs.scale)
}
