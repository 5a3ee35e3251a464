/*
 * Describes an update check result: versions, link, note, flags and optional download details.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class UpdateInfo(
    val platform: String = "",
    val current: String = "",
    val latest: String = "",
    val min: String = "",
    val url: String = "",
    val note: String = "",
    val required: Boolean = false,
    val available: Boolean = false,
    val inApp: Boolean = false,
    val download: UpdateDownload? = null,
)
