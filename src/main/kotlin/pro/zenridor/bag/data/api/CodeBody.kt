/*
 * Serializable wrapper for one code string, which has no default and so must be present.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CodeBody(val code: String)
