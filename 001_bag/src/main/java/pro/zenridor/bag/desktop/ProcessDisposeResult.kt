package pro.zenridor.bag.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * При уходе из композиции завершает процесс, если он был запущен.
 */
internal class ProcessDisposeResult(private val proc: Process?) : DisposableEffectResult {
    /**
     * Nothing happens if no process was started.
     */
    override fun dispose() { proc?.destroy() }
}
