package pro.zenridor.bag.presentation.split

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Bundles the add handler's inputs into a stable callable, so the click handler passed to
 * composables keeps one identity across recompositions.
 */
internal class SplitScreenAddAction(
    private val split: Split,
    private val inputState: MutableState<String>,
    private val saver: Saver,
    private val splitState: MutableState<Split>,
    private val tunnel: ApiTunnelController,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String>,
) : () -> Unit {
    /**
     * Delegates entirely to splitScreenAdd; every argument is forwarded unchanged.
     */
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
