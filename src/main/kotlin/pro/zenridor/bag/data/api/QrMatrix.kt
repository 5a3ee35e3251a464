/*
 * Serializable matrix of string rows and a size, each defaulting to empty or zero when absent.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class QrMatrix(
    val size: Int = 0,
    val rows: List<String> = emptyList(),
)
