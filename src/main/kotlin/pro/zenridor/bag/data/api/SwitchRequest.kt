/*
 * Serializable request holding a single name, which becomes an empty string when missing from
 * input.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SwitchRequest(val name: String = "")
