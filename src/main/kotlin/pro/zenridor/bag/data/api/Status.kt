package pro.zenridor.bag.data.api

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

// Every field is optional when decoding; an absent field takes its default.
@Serializable
@Immutable
data class Status(
    val connected: Boolean = false,
    val whitelist: Boolean = false,
    val email: String = "",
    val emailKnown: Boolean = false,
    val pqFails: Int = 0,
    val pqTries: Int = 0,
    val whitelistMode: Boolean = false,
    val special: SpecialQuota? = null,
    val loggedIn: Boolean = false,
    val killSwitch: Boolean = false,
    val killSwitchWanted: Boolean = true,
    val firewallAsk: String = "",
    val lockdown: Boolean = false,
    val postQuantum: Boolean = false,
    val pqMode: Boolean = false,
    val profile: String = "",
    val aiExit: String = "",
    val autoFrom: String = "",
    val pick: String = "",
    val protocol: String = "",
    val transport: String = "",
    val since: String = "",
    val device: String = "",
    val error: String = "",
    val version: String = "",
    val telemetry: Boolean = false,
    val network: String = "",
    val conflict: String = "",
    val state: String = "",
    val reason: String = "",
    val detail: String = "",
    val resuming: Boolean = false,
    val subscription: Subscription? = null,
    val update: UpdateInfo? = null,
    val payLinks: Map<String, Boolean> = emptyMap(),
    val pingMs: Int = 0,
    val game: GameStatus? = null,
    val stateCa: List<String> = emptyList(),
    val hwid: String = "",
    val crashed: Boolean = false,
    val up: Long = 0L,
    val down: Long = 0L,
    val lanAddr: String = "",
) {
    // True while the state is one of the intermediate connection steps.
    val transitional get() =
        state in setOf("preparing", "racing", "connecting", "verifying", "switching", "recovering")

    // True while offline but waiting to resume.
    val waiting get() = resuming && state == "offline"
}
