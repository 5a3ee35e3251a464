/*
 * Serializable wrapper for one text string, encoded by kotlinx.serialization as a single-field
 * object.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TextBody(val text: String)
