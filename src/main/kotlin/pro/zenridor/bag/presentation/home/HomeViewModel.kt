package pro.zenridor.bag.presentation.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.BagConnectionError
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.domain.netReasonText
import pro.zenridor.bag.domain.nowEpochMillis
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.tunnel.ApiTunnelController

class HomeViewModel(internal val tunnel: ApiTunnelController) : ViewModel() {

    internal val busy = MutableStateFlow(false)
    internal val selection = MutableStateFlow<ServerSelection>(ServerSelection.Auto)
    internal val error = MutableStateFlow<String?>(null)

    // Live download/upload rate, derived from the byte-counter deltas of
    // successive status emissions.
    internal val rates = MutableStateFlow(0.0 to 0.0)
    // Set when the backend refuses post-quantum protection; drives the
    // banner that offers connectWithoutPQ().
    internal val pqFailed = MutableStateFlow(false)

    // True while a disconnect is in flight.
    private val disconnecting = MutableStateFlow(false)

    internal var lastUp = -1L
    internal var lastDown = -1L
    internal var lastAt = 0L
    // Time of the last accepted toggle tap, used to ignore rapid re-taps.
    private var lastTap = 0L
    // The in-flight connect/findWorking coroutine, kept so a tap can cancel it.
    private var connectJob: Job? = null
    internal var switchJob: Job? = null

    /**
     * combine with more than five flows only offers the array form, so each slot is cast back by
     * position; the order here must match the order of the flows listed above.
     */
    val ui: StateFlow<HomeUi> = combine(
        tunnel.state, tunnel.status, tunnel.servers, busy, selection, error, rates, pqFailed, disconnecting,
    ) { v ->
        val state = v[0] as TunnelState
        val status = v[1] as Status?
        @Suppress("UNCHECKED_CAST") val servers = v[2] as List<BagServer>
        val isBusy = v[3] as Boolean
        val sel = v[4] as ServerSelection
        val err = v[5] as String?
        @Suppress("UNCHECKED_CAST") val r = v[6] as Pair<Double, Double>
        val pq = v[7] as Boolean
        val disc = v[8] as Boolean
        HomeUi(
            state = state,
            status = status,
            selectedServer = when (sel) {
                is ServerSelection.Server -> servers.firstOrNull { x -> x.name == sel.name }
                // A country-level entry from the first server in the chosen country; null if there
                // is none.
                is ServerSelection.Country -> servers.firstOrNull { x -> x.countryCode == sel.code }
                    ?.let { x -> BagServer(name = "country:${sel.code}", label = x.country, countryCode = sel.code, country = x.country) }
                else -> null
            },
            loggedIn = status?.loggedIn == true,
            busy = isBusy,
            disconnecting = disc,
            selection = sel,
            error = err,
            upRate = r.first,
            downRate = r.second,
            pqFailed = pq,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUi())

    init {
        // Derive transfer rates from successive byte counters.
        viewModelScope.launch { tunnel.status.collect(StatusCollector(this@HomeViewModel)) }
    }

    // Polling runs only while the screen is visible.
    fun onResume() = tunnel.startPolling()
    fun onPause() = tunnel.stopPolling()

    internal fun selectionOf(pick: String): ServerSelection = when {
        pick.isEmpty() -> ServerSelection.Auto
        // Pick strings use an empty value for Auto and a "country:" prefix for a country; anything
        // else is taken as a server name.
        pick.startsWith("country:") -> ServerSelection.Country(pick.removePrefix("country:"))
        else -> ServerSelection.Server(pick)
    }

    internal fun samePick(ui: ServerSelection, core: ServerSelection): Boolean {
        if (ui == core) return true
        // A country pick matches a concrete server of that country chosen by the core.
        if (ui is ServerSelection.Country && core is ServerSelection.Server) {
            // Matches on both name and country code, so a same-named server in another country is
            // not taken as the user's pick.
            return tunnel.servers.value.any { it.name == core.name && it.countryCode == ui.code }
        }
        return false
    }

    // Picking a server while connected switches the live tunnel to it, unless
    // a connect is still in flight.
    fun select(s: ServerSelection) {
        selection.value = s
        if (tunnel.state.value is TunnelState.Connected) {
            // A pick made while a connect is still running only updates the selection; the running
            // connect is not interrupted by a switch.
            if (connectJob?.isActive == true) return
            // Only the newest switch is kept; an earlier one still running is cancelled.
            switchJob?.cancel()
            switchJob = viewModelScope.launch { perform { SelectAction(this@HomeViewModel, s)() } }
        }
    }

    /** Connects to one of the user's own nodes. */
    fun connectOwn(nodeId: Int) = connectTo(ServerSelection.Server("own:$nodeId"))

    fun goAuto() = connectTo(ServerSelection.Auto, true)

    fun findWorking() {
        // Guards against a second search while any connect, search or disconnect holds busy.
        if (busy.value) return
        // Drop any manual pick before searching for a working server.
        selection.value = ServerSelection.Auto
        busy.value = true
        connectJob = viewModelScope.launch { perform { FindWorkingAction(this@HomeViewModel)() } }
    }

    // Failures where trying another server may still help.
    fun canFindWorking(e: BagConnectionError): Boolean =
        e == BagConnectionError.ServerUnavailable ||
            e == BagConnectionError.TunnelFailed ||
            e == BagConnectionError.NodesBlocked ||
            e is BagConnectionError.Internal

    private fun connectTo(s: ServerSelection, fresh: Boolean = false) {
        if (busy.value) return
        selection.value = s
        busy.value = true
        connectJob = viewModelScope.launch { perform { ConnectToAction(this@HomeViewModel, fresh, s)() } }
    }

    // One button: connects when idle, disconnects while a tunnel is up or
    // coming up, and cancels an in-flight connect. Ignored while the tunnel
    // state is still unknown and within 700 ms of the previous tap.
    fun toggle() {
        val st = tunnel.state.value
        val now = nowEpochMillis()
        // Taps within 700 ms of the last accepted tap are dropped. Example: taps at 1000 and 1500
        // leave only the first; a tap at 1700 is taken.
        if (st is TunnelState.Unknown || now - lastTap < 700) return
        if (busy.value) {
            // Cancel an in-flight connect by disconnecting.
            if (connectJob?.isActive == true) { lastTap = now; viewModelScope.launch {
                disconnecting.value = true
                try {
                    tunnel.disconnect().onFailure { error.value = humanError(it.message) }
                } finally { disconnecting.value = false }
            } }
            return
        }
        lastTap = now
        busy.value = true
        // Waiting counts as up here, so a tap while waiting tears the tunnel down instead of
        // starting a second connect.
        if (st.isUp || st.isBusy || st is TunnelState.Waiting) {
            viewModelScope.launch {
                disconnecting.value = true
                try { perform { tunnel.disconnect() } } finally { disconnecting.value = false }
            }
        } else {
            // Kept in connectJob so a later tap while busy can see it is active and cancel via
            // disconnect.
            connectJob = viewModelScope.launch { perform { connectTunnel() } }
        }
    }

    /**
     * busy is cleared in finally, so it drops even when the action throws or the coroutine is
     * cancelled. Error and PQ flags are cleared first so a new attempt starts without an old
     * message.
     */
    private suspend fun perform(action: suspend () -> Result<Unit>) {
        busy.value = true
        error.value = null
        pqFailed.value = false
        // Map the failure reason to the PQ banner, silence, or an error message.
        try {
            action().onFailure {
                val reason = (it as? ApiException)?.reason
                when {
                    reason == "pq_unavailable" -> pqFailed.value = true
                    // The user cancelled the attempt; no message.
                    reason == "cancelled" -> { }
                    // This failure may arrive either as the message or as the reason code, so both
                    // are checked.
                    it.message == "vpn_not_permitted" || reason == "vpn_not_permitted" -> error.value = errorText(BagConnectionError.PermissionDenied)
                    // A known reason code wins; otherwise fall back to the message text.
                    else -> error.value = netReasonText(reason) ?: humanError(it.message)
                }
            }
        } finally { busy.value = false }
    }

    fun errorText(e: BagConnectionError): String = when (e) {
        BagConnectionError.NoInternet -> tr("Нет интернета")
        BagConnectionError.CaptivePortal -> tr("Войдите в сеть Wi-Fi")
        BagConnectionError.OperatorBalance -> tr("Похоже, у оператора закончились деньги или трафик. Пополните счёт")
        BagConnectionError.NodesBlocked -> tr("Интернет есть, но наши серверы недоступны в этой сети. Попробуйте другую сеть")
        BagConnectionError.ServerUnavailable -> tr("Серверы не отвечают")
        BagConnectionError.AuthenticationRequired -> tr("Войдите в аккаунт, чтобы подключиться")
        BagConnectionError.SubscriptionUnavailable -> tr("Подписки нет. Бесплатный тариф — на главном экране, платный — на сайте.")
        is BagConnectionError.OtherVpnDetected -> trf("Включено другое приложение-туннель ({name}). Выключите его — с двумя туннелями интернет не работает.", "name" to e.name)
        BagConnectionError.PermissionDenied -> tr("Нажмите «Подключить» и разрешите подключение в окне Android")
        BagConnectionError.TunnelFailed -> tr("Не удалось подключиться")
        BagConnectionError.PQUnavailable -> tr("Квантовая защита сейчас недоступна")
        is BagConnectionError.Internal -> humanError(e.message)
    }

    /** Connects without post-quantum protection; offered from the PQ banner. */
    fun connectWithoutPQ() {
        if (busy.value) return
        busy.value = true
        connectJob = viewModelScope.launch { perform { ConnectWithoutPQAction(this@HomeViewModel)() } }
    }
}
