package pro.zenridor.bag.domain

import androidx.compose.runtime.Immutable

// One entry in the user's server list.
//
// latencyMs: null = not yet measured.
@Immutable
data class BagServer(
    val name: String,
    val label: String,
    val countryCode: String,
    val country: String,
    val latencyMs: Int? = null,
    val protocol: String = "",
    val transport: String = "",
    // Whether the server is masked.
    val masked: Boolean = false,
    // Whether this is the user's own server.
    val own: Boolean = false,
)
