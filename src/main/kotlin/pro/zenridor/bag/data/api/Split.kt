/*
 * Serializable split settings that default to disabled, with empty domain and CIDR lists.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with fields missing.
 */
@Serializable
data class Split(
    val enabled: Boolean = false,
    val domains: List<String> = emptyList(),
    val cidrs: List<String> = emptyList(),
    val russiaDirect: Boolean = false
)
