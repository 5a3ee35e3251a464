/*
 * These tests exercise ApiTunnelController against a CoreStub without any UI, passing the
 * runBlocking scope as the controller's coroutine scope. signedIn logs in a new anonymous key, can
 * turn on the free plan, and refreshes once so that state and status hold the core's view. The
 * tests check that connect, disconnect and switchTo move the state flow, that a refused connect
 * fails with the core's reason, and how a country pick is sent. They also check how refresh reacts
 * to a changed token and to repeated failures.
 */
package pro.zenridor.bag.tunnel

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import pro.zenridor.bag.CoreStub
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState

class ApiTunnelControllerTest {

    /** A controller on a fresh stand-in, signed in with a new key; [free] turns the free plan on. */
    private suspend fun CoroutineScope.signedIn(stub: CoreStub, free: Boolean): ApiTunnelController {
        val endpoint = stub.endpoint()
        val api = BagApi(endpoint)
        api.loginKey(api.signupAnon())
        if (free) api.activateFree()
        // refresh fills state and status before any assertion reads them.
        return ApiTunnelController(api, endpoint, this).apply { refresh() }
    }

    @Test
    fun connectAndDisconnectMoveTheState() = runBlocking {
        CoreStub().use { stub ->
            val tunnel = signedIn(stub, free = true)
            assertEquals(TunnelState.Disconnected, tunnel.state.value)
            // getOrThrow turns a failed Result into an exception, so the core's error fails the
            // test.
            tunnel.connect(ServerSelection.Auto).getOrThrow()
            val up = assertIs<TunnelState.Connected>(tunnel.state.value)
            // The connected server's name must equal the profile that status reports.
            assertEquals(tunnel.status.value?.profile, up.server.name)
            tunnel.disconnect().getOrThrow()
            assertEquals(TunnelState.Disconnected, tunnel.state.value)
        }
    }

    @Test
    fun aConnectRefusedForNoSubscriptionFailsWithItsReason() = runBlocking {
        CoreStub().use { stub ->
            val tunnel = signedIn(stub, free = false)
            // Without the free plan the connect is refused. exceptionOrNull takes the failure out
            // of the Result.
            val failure = tunnel.connect(ServerSelection.Auto).exceptionOrNull()
            assertEquals("no_subscription", assertIs<ApiException>(failure).reason)
            // A refused connect must leave the state Disconnected.
            assertEquals(TunnelState.Disconnected, tunnel.state.value)
        }
    }

    @Test
    fun aCountryGoesOutAsCountryCodeOrAsTheServerThatCarriesIt() = runBlocking {
        CoreStub().use { stub ->
            val tunnel = signedIn(stub, free = true)
            // The stand-in's "Italy" has no flag in the name: the country is read from the word.
            tunnel.getServers()
            // The server list was fetched just above, so the controller has it when it resolves a
            // country. "DE" goes out as "country:DE".
            tunnel.connect(ServerSelection.Country("DE")).getOrThrow()
            assertEquals("country:DE", tunnel.status.value?.pick)
            tunnel.switchTo(ServerSelection.Country("IT")).getOrThrow()
            // "IT" goes out as the name of the server carrying it, and the connected server's
            // countryCode still reads "IT".
            assertEquals("Italy", tunnel.status.value?.pick)
            assertEquals("IT", assertIs<TunnelState.Connected>(tunnel.state.value).server.countryCode)
        }
    }

    @Test
    fun anUnauthorizedReplyMakesTheEndpointReadTheTokenAgain() = runBlocking {
        CoreStub().use { stub ->
            val endpoint = stub.endpoint()
            // No login is done here. The controller relies on the token the endpoint reads for
            // itself.
            val tunnel = ApiTunnelController(BagApi(endpoint), endpoint, this)
            tunnel.refresh()
            assertNull(tunnel.lastError.value)
            stub.restart() // a new token in the token file
            tunnel.refresh()
            // The first refresh after the restart uses the old token, fails, and sets lastError.
            assertNotNull(tunnel.lastError.value)
            tunnel.refresh()
            // The next refresh succeeds once the endpoint has read the new token, and lastError is
            // cleared.
            assertNull(tunnel.lastError.value)
        }
    }

    @Test
    fun thirdFailedPollInARowShowsTheServiceAsRecovering() = runBlocking {
        CoreStub().use { stub ->
            val endpoint = stub.endpoint()
            val tunnel = ApiTunnelController(BagApi(endpoint), endpoint, this)
            tunnel.refresh()
            stub.close()
            // With the stub closed, two failed polls in a row still leave the state Disconnected.
            repeat(2) { tunnel.refresh() }
            assertEquals(TunnelState.Disconnected, tunnel.state.value)
            tunnel.refresh()
            // The third failure in a row switches the state to Reconnecting, with detail
            // "service_down".
            assertIs<TunnelState.Reconnecting>(tunnel.state.value)
            assertEquals("service_down", tunnel.status.value?.detail)
        }
    }
}
