/*
 * Checks how a core Status becomes a TunnelState through toTunnelState, given a lookup from
 * profile name to a known BagServer. Also checks how reasonToError turns a reason code into a
 * BagConnectionError. Each test pins down one state string and its edge cases.
 */
package pro.zenridor.bag.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import pro.zenridor.bag.data.api.Status

class TunnelStateTest {
    private val de = BagServer("\uD83C\uDDE9\uD83C\uDDEA Frankfurt", "Германия", "DE", "Германия")
    /**
     * The lookup returns de only for its exact name and null for any other profile, so other names
     * take the unknown-profile path.
     */
    private fun map(s: Status) = s.toTunnelState { name -> de.takeIf { it.name == name } }

    @Test
    fun aLiveTunnelIsConnectedAndDegradedWhileSwitching() {
        assertEquals(TunnelState.Connected(de, "t0", 2, 1, degraded = false),
            map(Status(state = "connected", profile = de.name, since = "t0", up = 2, down = 1)))
        assertTrue(assertIs<TunnelState.Connected>(map(Status(state = "degraded", profile = de.name))).degraded)
        // While switching with a known profile the tunnel stays Connected but degraded. since, up
        // and down default to "" and 0.
        assertEquals(TunnelState.Connected(de, "", 0, 0, degraded = true), map(Status(state = "switching", profile = de.name)))
        // Without a profile, switching becomes Reconnecting with no server and keeps the detail
        // text.
        assertEquals(TunnelState.Reconnecting(null, "why"), map(Status(state = "switching", detail = "why")))
    }

    @Test
    fun anUnknownProfileGetsAServerFromItsFlag() {
        // This profile is not in the lookup, so its server is built from the flag at the front of
        // the name. The raw state string becomes the stage.
        val st = assertIs<TunnelState.Connecting>(map(Status(state = "verifying", profile = "\uD83C\uDDEB\uD83C\uDDEE Helsinki")))
        assertEquals("FI", st.server?.countryCode)
        assertEquals("verifying", st.stage)
    }

    @Test
    fun recoveringWaitsOnlyForTheNetwork() {
        // Recovering with reason no_network is Waiting and carries the kill-switch flag. Any other
        // recovering status is Reconnecting with its server and detail.
        assertEquals(TunnelState.Waiting(true), map(Status(state = "recovering", reason = "no_network", killSwitch = true)))
        assertEquals(TunnelState.Reconnecting(de, "d"), map(Status(state = "recovering", profile = de.name, detail = "d")))
    }

    @Test
    fun offlineIsWaitingWhileResumingAStopOrAnError() {
        assertEquals(TunnelState.Waiting(false), map(Status(state = "offline", resuming = true, reason = "no_network")))
        assertEquals(TunnelState.Disconnected, map(Status(state = "offline", reason = "stopped")))
        // no_subscription gives an Error even while resuming, so this reason wins over resuming.
        assertEquals(TunnelState.Error(BagConnectionError.SubscriptionUnavailable),
            map(Status(state = "offline", resuming = true, reason = "no_subscription")))
        // An empty state is Unknown, while a state string that is not recognised maps to
        // Disconnected.
        assertEquals(TunnelState.Unknown, map(Status(state = "")))
        assertEquals(TunnelState.Disconnected, map(Status(state = "something-new")))
    }

    @Test
    fun reasonToErrorNamesTheConflictAndKeepsUnknownCauses() {
        // The third argument names the other program. When it is empty, the detail is used in its
        // place.
        assertEquals(BagConnectionError.OtherVpnDetected("OtherVPN"), reasonToError("system_conflict", "detail", "OtherVPN"))
        assertEquals(BagConnectionError.OtherVpnDetected("detail"), reasonToError("system_conflict", "detail", ""))
        // An unrecognised reason becomes Internal with the detail, or with the reason itself when
        // the detail is empty.
        assertEquals(BagConnectionError.Internal("disk full"), reasonToError("weird", "disk full", ""))
        assertEquals(BagConnectionError.Internal("weird"), reasonToError("weird", "", ""))
    }
}
