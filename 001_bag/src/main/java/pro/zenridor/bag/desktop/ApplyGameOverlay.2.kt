package pro.zenridor.bag.desktop

import pro.zenridor.bag.prefs.UiPrefs

/** Applies the game overlay preference to the tray. */
internal fun applyGameOverlay(tray: DesktopTray, prefs: UiPrefs) {
    // This is read once per call, so later preference changes need another call.
    tray.setOverlay(prefs.gameOverlay)
}
