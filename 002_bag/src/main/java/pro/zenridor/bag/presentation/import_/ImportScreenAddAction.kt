/*
 * Wraps the import screen's add operation as a plain no-argument callback, so a UI element can
 * start it without holding the screen's states itself. Each call forwards the captured scope,
 * tunnel controller, suggested name and state holders to the CoroutineScope.add extension.
 */
package pro.zenridor.bag.presentation.import_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.tunnel.ApiTunnelController

internal class ImportScreenAddAction(
    private val scope: CoroutineScope,
    private val textState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val tunnel: ApiTunnelController,
    private val nameState: MutableState<String>,
    private val suggested: String,
    private val addedState: MutableState<String?>,
    private val ownState: MutableState<List<BagServer>>,
) : () -> Unit {
    /**
     * The MutableState holders are passed rather than their values, so add works with the screen
     * state as it stands when the callback fires.
     */
    override fun invoke() {
        scope.add(
            textState,
            errorState,
            busyState,
            tunnel,
            nameState,
            suggested,
            addedState,
            ownState,
        )
    }
}
