package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Статус бесплатного тарифа. */
@Serializable
data class FreePlan(
    val available: Boolean = false,
    val active: Boolean = false,
    val limitBytes: Long = 0,
    val usedBytes: Long = 0,
    val resetsAt: String = "",
    val reason: String = "",
)
