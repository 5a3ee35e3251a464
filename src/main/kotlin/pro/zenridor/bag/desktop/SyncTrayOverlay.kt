/*
 * Passes the game overlay preference to the desktop tray's overlay setting.
 */
package pro.zenridor.bag.desktop

import pro.zenridor.bag.prefs.UiPrefs

internal fun syncTrayOverlay(
    tray: DesktopTray,
    prefs: UiPrefs,
) {
    tray.setOverlay(prefs.gameOverlay)
}
