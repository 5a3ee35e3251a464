/*
 * Wraps a serializable list of IpOverride entries for decoding.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * A missing overrides key decodes to an empty list.
 */
@Serializable
data class OverridesResponse(
    val overrides: List<IpOverride> = emptyList(),
)
