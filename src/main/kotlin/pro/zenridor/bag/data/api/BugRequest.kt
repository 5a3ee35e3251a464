package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

// ═══════════════════════════════════════════════════════════════════
//  Bug report
// ═══════════════════════════════════════════════════════════════════
//
// `logs`          прикладывать ли журналы.
// `crash`         текст краша на клиенте (если был краш).

@Serializable
data class BugRequest(
    val text:    String,
    val contact: String  = "",
    val logs:    Boolean = true,
    val crash:   String  = "",
    val dismiss: Boolean = false,
)
