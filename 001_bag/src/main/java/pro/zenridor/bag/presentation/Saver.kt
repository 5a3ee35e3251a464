package pro.zenridor.bag.presentation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Последовательный, с пропуском устаревших, отправщик правок: одна за раз.
 * В onResult сравнение числа латест с числом старта, если за время запроса пришла ещё правка, фронт не трогаем.
 */
class Saver(private val scope: CoroutineScope) {
    private val lock = Mutex()
    private var latest = 0

    /**
     * Calls run one at a time in call order; only the newest call's result or error reaches the
     * callbacks, older ones are dropped.
     */
    fun <T> save(send: suspend () -> T, onResult: (T) -> Unit, onError: (Throwable) -> Unit) {
        // Incremented on the caller's thread before launch, so a later call immediately marks
        // earlier in-flight ones stale.
        val my = ++latest
        scope.launch {
            lock.withLock {
                runCatching { send() }
                    .onSuccess { if (my == latest) onResult(it) }
                    .onFailure { if (my == latest) onError(it) }
            }
        }
    }
}
