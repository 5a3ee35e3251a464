/*
 * Serializable snapshot of an update download: version, state, done/total progress, file path,
 * checksum and error text.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any key the input omits.
 */
@Serializable
data class UpdateDownload(
    val version: String = "",
    val state: String = "",
    val done: Long = 0,
    val total: Long = 0,
    val path: String = "",
    val sha256: String = "",
    val error: String = "",
)
