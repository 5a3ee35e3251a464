package pro.zenridor.bag.tunnel

import java.net.HttpURLConnection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.ApiException
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.BugRequest
import pro.zenridor.bag.data.api.DoctorReport
import pro.zenridor.bag.data.api.Profile
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.domain.countryCodeOf
import pro.zenridor.bag.domain.toServers
import pro.zenridor.bag.domain.toTunnelState
import pro.zenridor.bag.l10n.tr

/**
 * [TunnelController] поверх API службы BAG; ядро поднимает [CoreEndpoint].
 */
class ApiTunnelController(
    val api: BagApi,
    private val endpoint: CoreEndpoint,
    private val scope: CoroutineScope,
) : TunnelController {

    private val _state = MutableStateFlow<TunnelState>(TunnelState.Unknown)
    override val state: StateFlow<TunnelState> = _state

    /** Сырой статус ядра. */
    private val _status = MutableStateFlow<Status?>(null)
    val status: StateFlow<Status?> = _status

    private val _servers = MutableStateFlow<List<BagServer>>(emptyList())
    val servers: StateFlow<List<BagServer>> = _servers

    /** Причина последней неудачи опроса (null — связь жива). */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    private var poll: Job? = null
    private var serversJob: Job? = null

    /** Медленный опрос: 15с вместо 2с. */
    @Volatile var pollSlow: Boolean = false

    /** Последний увиденный updated подписки: сменился → список серверов протух. */
    private var subUpdated = ""

    /** Подряд неудачных тиков: с 3-го показываем «recovering», на 3-м и каждом 10-м
     *  после — перезапуск ядра. */
    private var statusFailures = 0

    /** Растёт, когда связь со службой вернулась после отвала (3 и более неудач). */
    private val _serviceEpoch = MutableStateFlow(0)
    val serviceEpoch: StateFlow<Int> = _serviceEpoch

    /** Идёт загрузка списка серверов. */
    private val _serversLoading = MutableStateFlow(false)
    val serversLoading: StateFlow<Boolean> = _serversLoading

    suspend fun reloadServers() {
        getServers(refresh = true)
    }

    /** Старт фонового опроса статуса. */
    fun startPolling() {
        // A second call while polling is running does not start a parallel loop.
        if (poll?.isActive == true) return
        poll = scope.launch {
            // The delay is chosen again on every pass, so changing pollSlow takes effect after the
            // current wait ends.
            while (isActive) { refresh(); delay(if (pollSlow) 15_000 else 2_000) }
        }
    }

    fun stopPolling() {
        poll?.cancel()
        poll = null
    }

    override suspend fun refresh() {
        try {
            endpoint.ensureRunning() // поднять ядро, если нет
            val st = api.status()
            _status.value = st
            // The state resolves server names against the current list. If the list is still
            // empty, the lookup returns null.
            _state.value = st.toTunnelState { name ->
                _servers.value.firstOrNull { it.name == name }
            }
            _lastError.value = null
            // The epoch is bumped only when at least 3 failures came before this success, matching
            // the point where "recovering" was shown.
            if (statusFailures >= 3) _serviceEpoch.value++ // связь вернулась
            statusFailures = 0
            // Подписку обновили → перезагрузим список серверов. Первый увиденный updated
            // только запоминаем.
            val upd = st.subscription?.updated ?: ""
            // The list is reloaded only when a previously seen, non-empty updated value changes
            // and servers are already loaded. An empty list is handled by the logged-in branch
            // below.
            if (upd.isNotEmpty() && subUpdated.isNotEmpty() && upd != subUpdated && _servers.value.isNotEmpty()) {
                if (serversJob?.isActive != true) serversJob = scope.launch { runCatching { loadServers(false) } }
            }
            // An empty updated value never replaces the remembered one, so a status briefly
            // missing its subscription does not trigger a reload later.
            if (upd.isNotEmpty()) subUpdated = upd
            // Логин известен, а серверов нет — забрать список в фоне, только если загрузка
            // ещё не идёт.
            if (st.loggedIn && _servers.value.isEmpty() && serversJob?.isActive != true) {
                serversJob = scope.launch {
                    // The status is fetched again after loading so that its fields can resolve
                    // against the new server names. Errors here are swallowed and the next tick
                    // retries.
                    runCatching { loadServers(refresh = false); _status.value = api.status() }
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // 401 — токен протух: переснять его у ядра.
            if (e is ApiException && e.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The token is only dropped here; the next tick fetches a fresh one through
                // ensureRunning or the next call.
                endpoint.invalidateToken()
            }
            // ApiException/IllegalState несут понятный текст — показываем его; прочее
            // (служба недоступна) — «служба не отвечает».
            val msg = if (e !is ApiException && e !is IllegalStateException) {
                tr("Служба BAG не отвечает. Окно подключится само, как только она заработает.")
            } else e.message ?: e.toString()
            _lastError.value = msg
            // До первого успеха ядро могло ещё не подняться — это не «отвал».
            if (_state.value is TunnelState.Unknown) return
            statusFailures++
            val n = statusFailures
            // После 3 неудач подряд переводим статус в «recovering» / «service_down».
            val last = _status.value
            // The copy is built only once per outage. When the last status already says
            // "recovering", it is left as is, so the original pre-failure fields are not
            // overwritten again.
            if (n >= 3 && last != null && last.state != "recovering") {
                val down = last.copy(
                    connected = false,
                    state = "recovering",
                    detail = "service_down",
                    down = 0L,
                    up = 0L,
                )
                _status.value = down
                _state.value = down.toTunnelState { name -> _servers.value.firstOrNull { it.name == name } }
            }
            // Restarts the core on the 3rd consecutive failure, then on the 10th, 20th, 30th and
            // so on, not on every tick. A restart that throws is swallowed, so the failure count
            // keeps growing.
            if (n == 3 || (n > 3 && n % 10 == 0)) {
                runCatching { endpoint.restart() }
            }
        }
    }

    /** Перезапустить ядро и обновить статус. */
    suspend fun restartService() { runCatching { endpoint.restart() }; refresh() }

    private suspend fun loadServers(refresh: Boolean) {
        getServers(refresh)
    }

    /** Список серверов. refresh=true — обновить подписку. */
    override suspend fun getServers(refresh: Boolean): List<Profile> {
        // The loading flag is reset in finally, so a failed request never leaves it stuck at true.
        // The exception still reaches the caller.
        _serversLoading.value = true
        return try {
            val list = api.profiles(refresh)
            _servers.value = toServers(list) { tr(it) }
            list
        } finally {
            _serversLoading.value = false
        }
    }

    override suspend fun connect(selection: ServerSelection): Result<Unit> = runCatching {
        // Без разрешения на VPN подключаться нельзя — сбой.
        if (!endpoint.prepare()) {
            error("vpn_not_permitted")
        }
        val target = when (selection) {
            // null lets the core choose automatically. In switchTo, the same choice is sent as an
            // empty string instead.
            ServerSelection.Auto -> null
            is ServerSelection.Server -> selection.name
            is ServerSelection.Country -> countryPick(selection.code)
        }
        api.connect(target)
        // A failed API call skips this refresh, and the error comes back inside the Result.
        refresh()
    }

    /** Страна узнаётся по именам серверов — отдаём ядру «country:<код>»; иначе имя первого
     *  сервера с таким countryCode (или null). */
    private fun countryPick(code: String): String? =
        if (_servers.value.any { countryCodeOf(it.name) == code }) "country:$code"
        else _servers.value.firstOrNull { it.countryCode == code }?.name

    override suspend fun disconnect(): Result<Unit> = runCatching {
        api.disconnect()
        refresh()
    }

    /** Смена сервера без разрыва туннеля. */
    override suspend fun switchTo(selection: ServerSelection): Result<Unit> = runCatching {
        val target = when (selection) {
            ServerSelection.Auto -> ""
            is ServerSelection.Server -> selection.name
            is ServerSelection.Country -> countryPick(selection.code) ?: ""
        }
        api.switchTo(target)
        refresh()
    }

    override suspend fun runDiagnostics(): DoctorReport = api.doctor()

    /** Логин почтой: запросить код. */
    suspend fun requestCode(email: String): Int = api.requestCode(email)
    suspend fun verifyCode(email: String, code: String) {
        api.verifyCode(email, code)
    }
    suspend fun loginKey(key: String) {
        api.loginKey(key)
    }

    /** Замерить задержку до серверов и подмешать её в список. */
    suspend fun probe() {
        val ms = api.probe()
        // Servers missing from the probe result keep their previous latency instead of losing it.
        _servers.value = _servers.value.map { s -> s.copy(latencyMs = ms[s.name] ?: s.latencyMs) }
    }

    // Members the screens call
    /** Sends the stored UI crash as a report; true once the service took it. */
    suspend fun reportUiCrash(crash: String): Boolean =
        api.bugReport(BugRequest(text = "Автоматический отчёт о падении", crash = crash)).sent

    /** Tells the service the crash notice was dismissed, so it drops its crash flag. */
    suspend fun dismissUiCrash() {
        api.bugReport(BugRequest(text = "", dismiss = true))
    }
}
