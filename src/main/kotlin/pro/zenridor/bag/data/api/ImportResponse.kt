/*
 * Holds a serializable name; a missing name field decodes as empty.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportResponse(val name: String = "")
