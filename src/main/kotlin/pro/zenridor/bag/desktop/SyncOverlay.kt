package pro.zenridor.bag.desktop

import pro.zenridor.bag.prefs.UiPrefs

/** Передаёт в трей macOS настройку игрового оверлея. */
internal fun syncOverlay(macTray: MacTray, prefs: UiPrefs) {
    // Runs again whenever the preference may have changed; the tray does not watch it itself.
    macTray.setOverlay(prefs.gameOverlay)
}
