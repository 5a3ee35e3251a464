/*
 * Turns the split screen's add input into a rule change. SplitScreenAddAction captures the
 * screen's state holders, API tunnel and coroutine scope, so the handler can be passed as a plain
 * () -> Unit. Each invoke runs splitScreenAdd with them, which edits splitState first and then
 * hands the request to saver, whose callbacks write the server's reply or an error message.
 */
package pro.zenridor.bag.presentation.split

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.domain.SplitEntry
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

internal class SplitScreenAddAction(
    private val split: Split,
    private val inputState: MutableState<String>,
    private val saver: Saver,
    private val splitState: MutableState<Split>,
    private val tunnel: ApiTunnelController,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        splitScreenAdd(
            split = split,
            inputState = inputState,
            saver = saver,
            splitState = splitState,
            tunnel = tunnel,
            scope = scope,
            errorState = errorState,
        )
    }
}

/**
 * Adds the typed entry to the rules shown and saves them, as the split screen's add does: addresses
 * go to cidrs, anything else to domains; a failed save shows the error and reads the rules again.
 */
internal fun splitScreenAdd(
    split: Split,
    inputState: MutableState<String>,
    saver: Saver,
    splitState: MutableState<Split>,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    errorState: MutableState<String>,
) {
    val v = SplitEntry.clean(inputState.value)
    // A blank cleaned entry leaves state and input untouched and sends nothing.
    if (v.isEmpty()) return
    // distinct keeps each list free of repeats: adding an entry already in cidrs yields the same
    // list, yet the save is still sent.
    val next = if (SplitEntry.isCidr(v)) split.copy(cidrs = (split.cidrs + v).distinct())
        else split.copy(domains = (split.domains + v).distinct())
    // The new rules show before the server answers; onResult then replaces them with the reply.
    splitState.value = next
    saver.save(
        send = { tunnel.api.setSplit(next) },
        onResult = { splitState.value = it; errorState.value = "" },
        onError = {
            errorState.value = humanError(it.message)
            scope.launch { saveSplit(tunnel, splitState) }
        },
    )
    // Clearing the field does not depend on which of onResult or onError runs.
    inputState.value = ""
}
