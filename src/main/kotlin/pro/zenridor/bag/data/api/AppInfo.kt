/*
 * Holds one app entry as a serializable record; only id and name must appear in decoded JSON.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val id: String,
    val name: String,
    val kind: String = "other",
    val icon: Boolean = false,
    val running: Boolean = false,
    val direct: Boolean = false,
    val auto: Boolean = false,
    val note: String = "",
)
