/*
 * Serializable result whose fields all default, so absent JSON keys decode to false or empty.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BugResult(
    val sent: Boolean = false,
    val id: String = "",
    val error: String = "",
    val report: String = "",
)
