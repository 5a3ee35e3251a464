package pro.zenridor.bag.desktop

import pro.zenridor.bag.prefs.UiPrefs

/** Применяем настройку игрового оверлея к трею. */
private fun applyGameOverlay(macTray: MacTray, prefs: UiPrefs) {
    macTray.setOverlay(prefs.gameOverlay)
}
