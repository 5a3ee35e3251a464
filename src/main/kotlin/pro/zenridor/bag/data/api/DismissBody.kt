/*
 * Serializable payload of string ids plus an undo flag defaulting to false.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable data class DismissBody(val ids: List<String>, val undo: Boolean = false)
