package pro.zenridor.bag.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay

/** Повторно применяет иконку и оформление заголовка 5 раз с интервалом в секунду. */
internal suspend fun pulseWindowIcon(scope: FrameWindowScope) {
    // Five passes one second apart, so the icon and title bar are reapplied for about five
    // seconds.
    repeat(5) {
        WindowsTitleBar.setAppIcon(scope.window)
        WindowsTitleBar.apply(scope.window)
        delay(1000)
    }
}
