package pro.zenridor.bag.desktop

import androidx.compose.ui.window.WindowState
import pro.zenridor.bag.prefs.UiPrefs

/** Применяет фиксированный размер окна под текущий масштаб. */
internal fun applyWindowSize(winState: WindowState, prefs: UiPrefs) {
    // Size is derived from scale alone, so it is reapplied whenever scale changes.
    winState.size = fixedSize(prefs.scale)
}
