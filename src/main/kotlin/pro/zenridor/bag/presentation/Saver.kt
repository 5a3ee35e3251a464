/*
 * Runs suspending sends in turn on a given scope, reporting only the newest request's outcome.
 * Each save draws a number, waits on the mutex, then reports only if no later save was made.
 */
package pro.zenridor.bag.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Saver(private val scope: CoroutineScope) {
    private val lock = Mutex()
    private var latest = 0

    // Sends run one at a time; only the most recent call reports its outcome.
    fun <T> save(send: suspend () -> T, onResult: (T) -> Unit, onError: (Throwable) -> Unit) {
        // Three quick calls get 1, 2, 3; all three sends run, but only the third reports.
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

@Composable
fun rememberSaver(): Saver {
    val scope = rememberCoroutineScope()
    return remember(scope) { Saver(scope) }
}
