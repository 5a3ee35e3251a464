package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pro.zenridor.bag.data.api.OwnServer

/** Own-server list + selected index, held as Compose state. */
object OwnUi {
    /**
     * Writes recompose any Compose readers; the list starts empty.
     */
    var servers: List<OwnServer> by mutableStateOf(emptyList())
    /**
     * Index into servers; null means nothing is selected.
     */
    var selected: Int? by mutableStateOf(null)
}
