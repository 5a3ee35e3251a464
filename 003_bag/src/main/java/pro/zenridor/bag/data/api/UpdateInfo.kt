/*
 * Carries app update details for one platform, decoded with kotlinx.serialization.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still decodes, giving an empty string or
 * false.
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
)
