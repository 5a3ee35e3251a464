package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

/** Состояние: запущены ли игры и стабильно ли соединение. */
@Serializable
data class GameStatus(
    val running: List<String> = emptyList(),   // какие игры сейчас запущены
    val rttMs: Int = 0,
    val jitterMs: Int = 0,
    val lost: Int = 0,
    val samples: Int = 0,
    val local: Boolean = false,
    val heavy: Boolean = false,
)
