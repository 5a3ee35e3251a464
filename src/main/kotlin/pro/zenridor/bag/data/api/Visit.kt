/*
 * Holds one serializable record; every field has an empty or zero default, so absent keys still
 * decode.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Fields left at their defaults are omitted on encode unless the format enables encodeDefaults.
 */
@Serializable
data class Visit(
    val host: String = "",
    val addr: String = "",
    val port: Int = 0,
    val network: String = "",
    val route: String = "",
    val first: String = "",
    val last: String = "",
    val count: Int = 0,
    val up: Long = 0,
    val down: Long = 0
)
