package pro.zenridor.bag.desktop

import androidx.compose.ui.window.FrameWindowScope

/**
 * Делает окно оверлея прозрачным для кликов (см. [WindowsTitleBar.clickThrough]).
 */
internal suspend fun clickThroughWindow(frameScope: FrameWindowScope) {
    // Suspends until WindowsTitleBar.clickThrough returns.
    WindowsTitleBar.clickThrough(frameScope.window)
}
