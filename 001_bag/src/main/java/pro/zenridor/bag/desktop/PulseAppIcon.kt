package pro.zenridor.bag.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay

/** Пять раз с интервалом в секунду задаём иконку и оформление заголовка. */
private suspend fun pulseAppIcon(scope: FrameWindowScope) {
    // Repeated over about five seconds, presumably so a late-created native window still gets the
    // icon.
    repeat(5) {
        WindowsTitleBar.setAppIcon(scope.window)
        WindowsTitleBar.apply(scope.window)
        delay(1000)
    }
}
