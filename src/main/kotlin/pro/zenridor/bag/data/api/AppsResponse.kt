/*
 * Serializable response carrying an apps list and active flag; missing fields default to empty and
 * false.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AppsResponse(
    val apps:   List<AppInfo> = emptyList(),
    val active: Boolean       = false,
)
