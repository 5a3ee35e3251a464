/*
 * Carries one serializable snapshot of the service's connection, account and traffic state. Every
 * field has a default, so decoding a payload that omits fields still succeeds. Two getters derive
 * its coming-up and waiting conditions from the state string and the resuming flag.
 */
package pro.zenridor.bag.data.api

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * The getters have no backing fields, so they are not serialized. With state "connecting",
 * transitional is true. Waiting requires state exactly "offline", which is not in that set, so the
 * two are never both true. Only killSwitchWanted defaults to true.
 */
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
    val loggedIn: Boolean = false,
    val killSwitch: Boolean = false,
    /* the desired kill-switch state */
    val killSwitchWanted: Boolean = true,
    val lockdown: Boolean = false,
    val postQuantum: Boolean = false,
    val pqMode: Boolean = false,
    val profile: String = "",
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
    val game: GameStatus? = null,
    val stateCa: List<String> = emptyList(),
    val hwid: String = "",
    val crashed: Boolean = false,
    val up: Long = 0L,
    val down: Long = 0L,
    val lanAddr: String = "",
) {
    /* the service is not ready yet but is actively coming up in the background */
    val transitional: Boolean
        get() =
            state in
                setOf("preparing", "racing", "connecting", "verifying", "switching", "recovering")

    /* resuming on its own while the state is still offline */
    val waiting: Boolean get() = resuming && state == "offline"
}
