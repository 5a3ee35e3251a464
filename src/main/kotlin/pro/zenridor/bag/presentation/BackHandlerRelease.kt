package pro.zenridor.bag.presentation

import androidx.compose.runtime.DisposableEffectResult

/** Снимает обработчик кнопки «Назад», только если тот ещё активен. */
class BackHandlerRelease(
    private val goBack: () -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check keeps a newer screen's handler registered instead of clearing it.
        if (BackKeys.handler === goBack) BackKeys.handler = null
    }
}
