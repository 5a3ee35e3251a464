package pro.zenridor.bag.data.api

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.*
import io.ktor.client.statement.*
import io.ktor.http.*
import io.ktor.serialization.kotlinx.json.json
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import pro.zenridor.bag.tunnel.CoreEndpoint

/**
 * Typed view over the Bag HTTP API. Every authenticated request carries
 * the token from the core [endpoint], fetched anew for each call.
 *
 * Holds no state of its own; every call reads the address and token from the shared endpoint, so
 * they are never cached here. Failures throw [ApiException].
 *
 * Compose marks the class stable with no type parameters to check, so Compose can treat instances
 * as unchanged across recompositions.
 */
@StabilityInferred(parameters = 0)
class BagApi(private val endpoint: CoreEndpoint, engineFactory: () -> HttpClient = { defaultHttpClient() }) {

    /**
     * One client per BagApi instance, reused by every request it makes.
     */
    private val client: HttpClient = engineFactory()

    val serverName: String?
        get() = endpoint.name

    val baseUrl: String?
        get() = endpoint.baseUrl

    // The address is resolved on every request, so a changed endpoint is picked up without
    // rebuilding the client.
    private suspend fun base(): String = "http://${endpoint.address()}"

    // Non-2xx responses become ApiException, using the service's error body when it can be parsed.
    private suspend fun checked(response: HttpResponse): HttpResponse {
        val code = response.status.value
        if (code !in 200..299) {
            val text = response.bodyAsText()
            // A body that is not valid ApiError JSON yields null instead of an exception, so the
            // status-based fallback message is used.
            val decoded = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            // An empty error string counts as absent, so a 404 still gets its specific message.
            val message = decoded?.error?.takeIf { it.isNotEmpty() }
                ?: if (response.status == HttpStatusCode.NotFound) "Служба этого не умеет"
                   else "Служба ответила не так, как ждали (код ${response.status.value})"
            throw ApiException(code, message, decoded?.reason ?: "")
        }
        return response
    }

    @JvmName("checkedReceiver") private suspend fun HttpResponse.checked(): HttpResponse = checked(this)

    // The request timeout is applied per call, so a slow endpoint can be given a longer limit than
    // the 10 second default without affecting other requests.
    private suspend inline fun <reified T> get(path: String, timeoutMs: Long = 10_000): T =
        checked(client.get("${base()}$path") {
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = timeoutMs }
        }).body()

    /**
     * Inline with reified B and T so the request body and response keep their full generic types
     * for serialization; the default timeout is ten seconds per request.
     */
    // Sends an authenticated JSON POST to the API and decodes the checked response.
    private suspend inline fun <reified B, reified T> post(path: String, body: B, timeoutMs: Long = 10_000): T =
        // URL is base() plus path, so path must begin with "/" as the callers' paths do.
        checked(client.post("${base()}$path") {
            // The token is read from the endpoint on every call, never cached here.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(body)
            // Per-request timeout; requires the client to have the HttpTimeout plugin installed.
            timeout { requestTimeoutMillis = timeoutMs }
        }).body()

    suspend fun status(): Status = get("/api/status")

    /**
     * Passing refresh=true adds the query "?refresh=1"; the default sends a bare "/api/profiles".
     */
    suspend fun profiles(refresh: Boolean = false): List<Profile> {
        val path = "/api/profiles" + if (refresh) "?refresh=1" else ""
        return checked(client.get("${base()}$path") {
            header("X-Bag-Token", endpoint.token())
            // The per-request timeout is 40 seconds, overriding the client default for this call
            // only.
            timeout { requestTimeoutMillis = 40_000 }
        }).body<ProfilesResponse>().profiles
    }

    /** POST /api/connect — таймаут 180 с. Без имени узла сервер выбирает самый быстрый. */
    suspend fun connect(name: String?, killSwitch: Boolean? = null) {
        client.post {
            url("${base()}/api/connect")
            // The token is read again on every call rather than stored here.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            // A null name goes out as an empty string with the flag true; a non-null name, even an
            // empty one, sends the flag false.
            setBody(ConnectRequest(name ?: "", name == null, killSwitch))
            // Applies to this request only, so other calls keep the client's own timeout.
            timeout { requestTimeoutMillis = CONNECT_TIMEOUT_MS }
        }.checked().body<Status>()
    }

    /** Ends the current session on the backend; the returned [Status] is read but not used. */
    suspend fun disconnect() {
        val response =
            client.post(base() + "/api/disconnect") {
                // The token is read from the endpoint on every call.
                header("X-Bag-Token", endpoint.token())
                contentType(ContentType.Application.Json)
                setBody(Unit)
                // Caps this call at 10 seconds whatever the client's default timeout is, so a
                // stalled backend cannot hold up the disconnect indefinitely.
                timeout { requestTimeoutMillis = 10_000L }
            }
        // The body is still decoded as Status, so a reply of another shape makes this call throw.
        response.checked().body<Status>()
    }

    // Asks the core to switch to the given name; the reply is read as a Status and discarded.
    suspend fun switchTo(name: String) {
        // The response passes through checked before its body is read as a Status.
        checked(
            client.post {
                url("${base()}/api/switch")
                header("X-Bag-Token", endpoint.token())
                contentType(ContentType.Application.Json)
                setBody(SwitchRequest(name))
                // The request timeout is set to 180,000 ms, three minutes, so a slow switch on the
                // core is still awaited instead of failing under the client's default timeout.
                timeout { requestTimeoutMillis = 180_000L }
            },
        ).body<Status>()
    }

    // Asks the server to probe its endpoints and maps each result name to its displayed latency.
    suspend fun probe(): Map<String, Int?> = checked(client.get("${base()}/api/probe") {
        // The token is fetched on each request rather than stored.
        header("X-Bag-Token", endpoint.token())
        // Long timeout for the probe request.
        timeout { requestTimeoutMillis = 240_000L }
    }).body<ProbeResponse>().results.associate { it.name to it.shownMs() }

    // Posts to the update endpoint with the access token and reads the JSON reply.
    suspend fun downloadUpdate() {
        val res = client.post(base() + "/api/update/download") {
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Caps the whole call at 10 seconds (10_000 ms), however long the update itself takes.
            timeout { requestTimeoutMillis = 10_000 }
        }.checked()
        // The parsed object is discarded, so this line only makes the call throw when the reply is
        // not a JSON object.
        res.body<JsonObject>()
    }

    /**
     * Asks the server to install an update. The request uses a 60 s timeout;
     * the JSON reply is read and discarded.
     */
    suspend fun installUpdate() {
        val response = client.post(base() + "/api/update/install") {
            // Each request carries the endpoint's token in the X-Bag-Token header.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Sets the request timeout for this call only, overriding the client default.
            timeout { requestTimeoutMillis = 60_000L }
        }
        // The reply is decoded as a JsonObject only after checked(response), so a body that is not
        // a JSON object makes the call throw.
        checked(response).body<JsonObject>()
    }

    // --- settings ---

    /**
     * Настройки core-сервиса (GET /api/settings, заголовок X-Bag-Token).
     */
    suspend fun settings(): Settings {
        val response = client.get("${base()}$PATH_SETTINGS") {
            // The token is read from the endpoint on every call rather than stored when the class
            // is built.
            header(HEADER_TOKEN, endpoint.token())
            // This per-request timeout needs the HttpTimeout plugin installed on the client, and
            // it caps the whole call at 10 seconds.
            timeout { requestTimeoutMillis = REQUEST_TIMEOUT_MS }
        }.checked()
        // The body is decoded only after checked() has accepted the response.
        return response.body()
    }

    suspend fun updateSettings(u: SettingsUpdate): Settings =
        client.post("${base()}/api/settings") {
            // The token is read per request, so a restarted core with a new token is picked up.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(u)
            // Overrides the client default for this call only.
            timeout { requestTimeoutMillis = 10_000L }
        }.checked().body()

    suspend fun split(): Split {
        val timeoutMs = 10000L
        val response = client.get(base() + "/api/split") {
            // Every call is authorised with the token of the current core endpoint.
            header("X-Bag-Token", endpoint.token())
            // The 10000 ms limit covers the whole request and applies to this call only, whatever
            // timeout the client has by default.
            timeout { requestTimeoutMillis = timeoutMs }
        }
        // The response goes through checked() before the body is decoded as Split.
        return response.checked().body()
    }

    /**
     * Returns the Split as decoded from the response body.
     */
    suspend fun setSplit(s: Split): Split {
        val timeoutMs = 10_000L
        return client.post("${base()}/api/split") {
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(s)
            // The 10-second limit covers the whole request, so a stalled core fails this call
            // instead of hanging it.
            timeout { requestTimeoutMillis = timeoutMs }
        }.checked().body()
    }

    // ---------- catalogue ----------

    suspend fun apps(refresh: Boolean = false): AppsResponse {
        // Query string is only added when refreshing, so a normal call requests the bare path.
        val q = if (refresh) "?refresh=1" else ""
        return get("/api/apps$q")
    }

    /** Отправить список приложений «напрямую». */
    suspend fun setApps(direct: List<String>): AppsResponse =
        post("/api/apps", mapOf("direct" to direct), timeoutMs = 20_000)

    /**
     * Fetch [url] and return its body bytes. null on any failure or on a
     * non-2xx status. 10s timeout. No token is sent with this request.
     */
    suspend fun fetchBytes(url: String): ByteArray? {
        return try {
            val resp = client.get(url) {
                timeout { requestTimeoutMillis = 10_000L }
            }
            if (!resp.status.isSuccess()) null else resp.body<ByteArray>()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Unlike fetchBytes, exceptions here, including timeouts, reach the caller; only a non-2xx
     * status maps to null.
     */
    suspend fun appIcon(id: String): ByteArray? {
        // The id is URL-encoded so characters like & or = cannot add or split query parameters.
        val url = base() + "/api/apps/icon?id=" + id.encodeURLParameter()
        val resp = client.get(url) {
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = 10_000L }
        }
        if (!resp.status.isSuccess()) return null
        return resp.body<ByteArray>()
    }

    /** Bytes of the game's icon, or null when the server answers with a non-2xx status. */
    suspend fun gameIcon(id: String): ByteArray? {
        // The id is URL-encoded so characters such as "&", "=" or spaces cannot split or add query
        // parameters.
        val r = client.get("${base()}/api/games/icon?id=${id.encodeURLParameter()}") {
            header("X-Bag-Token", endpoint.token())
            // Caps the whole request at ten seconds for this call only.
            timeout { requestTimeoutMillis = 10_000 }
        }
        if (r.status.value !in 200..299) return null
        return r.body<ByteArray>()
    }

    // ---- Auth -------------------------------------------------------------------------

    /**
     * Asks the server to send a login code to [email] and returns the retry interval
     * reported back.
     */
    suspend fun requestCode(email: String): Int {
        // The call throws rather than returning a value if checked() rejects the response or the
        // body cannot be read as CodeRequestResponse.
        val r: CodeRequestResponse = client.post(base() + "/api/login-code/request") {
            // The token is read from the endpoint on every call.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(CodeRequest(email))
            // Ktor's per-request timeout covers the whole call, including reading the body, so a
            // slow server fails this request after 30 seconds.
            timeout { requestTimeoutMillis = 30_000L }
        }.checked().body()
        return r.retryAfter
    }

    /** Returns the warning the server sent back, or null when it is empty. */
    suspend fun verifyCode(email: String, code: String): String? {
        // The response passes through checked before being read as LoginResponse.
        val r = checked(client.post("${base()}/api/login-code/verify") {
            header("X-Bag-Token", endpoint.token()); contentType(ContentType.Application.Json)
            // The request timeout is raised to 60 seconds for this call alone.
            setBody(CodeVerify(email, code)); timeout { requestTimeoutMillis = 60_000 }
        }).body<LoginResponse>()
        // An empty warning string is mapped to null, so callers only see a non-null value when the
        // server actually sent text.
        return r.warning.ifEmpty { null }
    }

    // ── auth / state ─────────────────────────────────────────────────────────────
    // Вход по ключу; ошибка (неверный ключ) — в поле `warning`, пустое = вошли.
    // Долгий запрос: таймаут 60 секунд.
    // null — успешный вход, иначе текст ошибки от Ядра.
    suspend fun loginKey(key: String): String? {
        val response = client.post(base() + "/api/login") {
            // The token is fetched from the endpoint on each call rather than kept in this class.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(key))
            // This timeout applies only to this request and leaves the client's other calls on
            // their own limits.
            timeout { requestTimeoutMillis = 60_000L }
        }.checked()
        // Mapping an empty warning to null means callers never see an empty string, so any
        // non-null result is an error text from the Core.
        return response.body<LoginResponse>().warning.ifEmpty { null }
    }

    /** Requests the cabinet link, passing [to] as the `to` query value. */
    suspend fun cabinetLink(to: String = "tariffs"): CabinetLink =
        client.get(base() + "/api/cabinet-link?to=" + to) {
            // Token comes from the endpoint on every call rather than being cached here, so each
            // request carries whatever token the endpoint currently holds.
            header("X-Bag-Token", endpoint.token())
            // Caps the whole request at 20 seconds.
            timeout { requestTimeoutMillis = 20_000 }
        }.checked().body()

    // -------- Account --------
    // Account deletion waits up to 50 seconds.
    suspend fun deleteAccount() {
        // The server answers with a status map; it is read but not used.
        val response: Map<String, Boolean> =
            post(path = "/api/account/delete", body = Unit, timeoutMs = 50_000)
    }

    /** Revokes the current token on the panel. */
    suspend fun logout() {
        client.post("${base()}/api/logout") {
            // The panel identifies the token to revoke from this header, so it must be the current
            // one.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Overrides the client's request timeout for this call only, allowing up to 40 seconds
            // before failing.
            timeout { requestTimeoutMillis = 40000L }
        }.checked().body<Map<String, Boolean>>()
    }

    // GET on the referral path with the token header and a 30 s timeout; the checked response body is decoded.
    suspend fun referral(): Referral = client.get("${base()}/api/referral") {
        // The token is read on every call, so a changed token applies to the next request without
        // rebuilding BagApi.
        header("X-Bag-Token", endpoint.token())
        // This limit covers only this request; 30_000 ms is 30 s.
        timeout { requestTimeoutMillis = 30_000 }
    }.checked().body()

    suspend fun siteHosts(): List<String> =
        client.get(base() + SITE_HOSTS_PATH) {
            // The token is read again on every call, so a new token from the endpoint takes effect
            // without rebuilding this client.
            header("X-Bag-Token", endpoint.token())
            // Limits the whole request to TIMEOUT_MS, 10 s, for this call only, whatever timeout
            // the client has by default.
            timeout { requestTimeoutMillis = TIMEOUT_MS }
        }.checked().body<SiteHosts>().hosts

    /**
     * Fetches the support code from the server, sending the session token
     * and using a 30 second timeout.
     */
    suspend fun supportCode(): SupportCode =
        checked(client.get("${base()}/api/support/code") {
            // The token is read on every call rather than cached, so each request carries whatever
            // endpoint.token() returns at that moment.
            header("X-Bag-Token", endpoint.token())
            // This limit covers only this request and replaces the client default.
            timeout { requestTimeoutMillis = 30_000L }
        }).body()

    // ---- Support chat --------------------------------------------------

    /** Poll support messages newer than [after] ("" = all). */
    suspend fun supportMessages(after: String = ""): SupportChat {
        // An empty cursor omits the query entirely, and a non-empty one is URL-encoded so any
        // characters survive as one parameter.
        val url = base() + (if (after.isEmpty()) "/api/support/messages"
                           else "/api/support/messages?after=${after.encodeURLParameter()}")
        val resp = client.prepareGet(url) {
            header("X-Bag-Token", endpoint.token())
            // A per-request 30-second limit lets a slow poll fail instead of hanging.
            timeout { requestTimeoutMillis = 30_000 }
        }.execute()
        return checked(resp).body()
    }

    // ---------- чат поддержки (in-app) ----------

    /** Отправить сообщение клиента; возвращает обновлённый чат. */
    suspend fun sendSupport(text: String, clientId: String): SupportChat =
        client.post("${base()}/api/support/messages") {
            // The token is read from the endpoint on every call, so a changed token takes effect
            // on the next message.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(SupportSend(text = text, clientId = clientId))
            // таймаут запроса — 100 секунд
            timeout {
                // This override applies only to this request and needs the HttpTimeout plugin
                // installed on the client. Both limits are set so that neither the whole call nor
                // a silent socket aborts earlier.
                requestTimeoutMillis = 100_000
                socketTimeoutMillis = 100_000
            }
        }.checked().body()

    // Регистрация **анонимного аккаунта** (POST /api/signup/anon, тело — Unit).
    // Ответ `{ "words": "…" }` → [AnonSignup.words], возвращаются слова.
    suspend fun signupAnon(): String {
        return client.post {
            url("${base()}/api/signup/anon")
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Allows up to 60 seconds for this call alone; other requests on the shared client
            // keep their own timeout.
            timeout { requestTimeoutMillis = 60_000L }
        }.checked().body<AnonSignup>().words
    }

    suspend fun freePlan(): FreePlan {
        val response = client.get(base() + "/api/free") {
            // The token is read from the endpoint on every call, so each request carries whatever
            // token the endpoint holds at that moment.
            header("X-Bag-Token", endpoint.token())
            // This request fails once 30 seconds pass without completing.
            timeout { requestTimeoutMillis = 30_000L }
        }
        return response.checked().body()
    }

    /**
     * Активирует бесплатный trial и возвращает [FreePlan].
     */
    suspend fun activateFree(): FreePlan {
        val response = client.post(base() + "/api/free/activate") {
            // The token is read from the endpoint on every call, so a changed token applies to the
            // next request.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Request timeout of 30_000 ms, 30 seconds, set for this call only.
            timeout { requestTimeoutMillis = 30_000L }
        }
        // The body is parsed as FreePlan only after checked accepts the response.
        return checked(response).body()
    }

    /** GET /api/overrides: the IP overrides, sent with the core token and a 10 s timeout. */
    suspend fun overrides(): List<IpOverride> =
        checked(
            client.get("${base()}/api/overrides") {
                // The core token is re-read from the endpoint on every call rather than stored, so
                // each request carries whatever token the endpoint holds at that moment.
                header("X-Bag-Token", endpoint.token())
                // This bounds only this request.
                timeout { requestTimeoutMillis = 10_000 }
            },
        ).body<OverridesResponse>().overrides

    // ---- Overrides ----
    suspend fun importOverrides(text: String): List<IpOverride> {
        // The POST is wrapped in checked before the body is read, so a failing response is handled
        // there rather than parsed as OverridesResponse.
        val resp = checked(
            client.post("${base()}/api/overrides/import") {
                // The token is read from the endpoint on every call.
                header("X-Bag-Token", endpoint.token())
                contentType(ContentType.Application.Json)
                setBody(TextBody(text = text))
                // The ten-second limit covers the whole request.
                timeout { requestTimeoutMillis = 10_000 }
            },
        )
        return resp.body<OverridesResponse>().overrides
    }

    /**
     * Sends Unit as the body, so the request carries no payload fields; the decoded
     * OverridesResponse is discarded and only a failed check surfaces to the caller.
     */
    suspend fun clearOverrides() {
        post<Unit, OverridesResponse>(
            path = "/api/overrides/clear", body = Unit,
            timeoutMs = 10_000L,
        )
    }

    /**
     * Non-success responses pass through checked() before the body is read.
     */
    suspend fun devices(): DevicesResponse =
        client.get("${base()}/api/devices") {
            // The token is read fresh on every call, so a changed endpoint token applies to the
            // next request without rebuilding the client.
            header("X-Bag-Token", endpoint.token())
            // Requests time out after 30 seconds for this call only.
            timeout { requestTimeoutMillis = 30_000 }
        }.checked().body()

    // The reply map is read to consume the body; its content is not used.
    suspend fun removeDevice(hwid: String) {
        // The thirty second timeout bounds this one call, so a stalled removal request fails
        // instead of suspending forever.
        val r: Map<String, Boolean> = post("/api/devices/remove", HwidBody(hwid), timeoutMs = 30_000)
    }

    /** Starts a device login session. */
    suspend fun startDeviceLogin(): DeviceLogin =
        client.post("${base()}/api/login-device/start") {
            // The token is fetched per call, so a token rotated in CoreEndpoint applies to the
            // next request.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(Unit)
            // Per-request timeout for this POST.
            timeout {
                // All three limits are 30 seconds, so a stalled login start fails within that
                // window.
                connectTimeoutMillis = 30_000L
                requestTimeoutMillis = 30_000L
                socketTimeoutMillis = 30_000L
            }
        }.checked().body()

    /** Polls the server for the state of a device-login code. */
    suspend fun pollDeviceLogin(code: String): DeviceLoginPoll =
        checked(client.post("${base()}/api/login-device/poll") {
            // The 30-second request timeout applies only to this poll, not to other calls made
            // through the shared client.
            header("X-Bag-Token", endpoint.token()); contentType(ContentType.Application.Json); setBody(CodeBody(code)); timeout { requestTimeoutMillis = 30_000L }
        }).body()

    // POST /api/login-device/info — looks up the device for a login code.
    // Returns null on any failure or when the device name is blank.
    suspend fun deviceLoginInfo(code: String): DeviceLoginInfo? = runCatching {
        val url = "${base()}/api/login-device/info"
        val response: HttpResponse = client.prepareRequest {
            method = HttpMethod.Post
            url(url)
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
            // Caps the whole call at 15 seconds for this request only; a timeout also ends as
            // null.
            timeout { requestTimeoutMillis = 15_000 }
        }.execute()
        // A non-success status from checked() or a body that fails to parse throws inside
        // runCatching, so the caller sees null, same as a network error.
        checked(response).body<DeviceLoginInfo>()
    }.getOrNull()?.takeIf { it.deviceName.isNotBlank() }

    /** Approves a login-device code. */
    suspend fun approveDeviceLogin(code: String) {
        val r = client.post {
            url("${base()}/api/login-device/approve")
            // Every call reads the token from the endpoint again, so the header carries whatever
            // token it holds at the moment of the request.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
            // Sets a 30-second limit for this request only.
            timeout { requestTimeoutMillis = 30_000 }
        }.checked().body<Map<String, Boolean>>()
    }

    suspend fun doctor(): DoctorReport {
        val timeoutMs = 90_000L
        return client.get("${base()}/api/doctor") {
            // Every request carries the endpoint token in X-Bag-Token.
            header("X-Bag-Token", endpoint.token())
            // The 90-second request timeout applies only to this call and replaces the client
            // default, so a slow doctor run is not cut off early.
            timeout { requestTimeoutMillis = timeoutMs }
        }.checked().body<DoctorReport>()
    }

    /** GET /api/policy with the token header and a 10 s timeout. */
    suspend fun policy(): PolicyInfo = get("/api/policy", timeoutMs = 10_000)

    // --- Игровой примитив ---

    /**
     * GET /api/games → GamesInfo.
     * refresh=true добавляет ?refresh=1 и длинный таймаут 30 с (иначе 10 с).
     */
    suspend fun games(refresh: Boolean = false): GamesInfo =
        client.get {
            // The query string is appended after base(), so base() must not end with a slash or
            // query.
            url(base() + if (refresh) "/api/games?refresh=1" else "/api/games")
            // The token is fetched per request, so a token that changes is picked up without
            // rebuilding BagApi.
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = if (refresh) 30_000L else 10_000L }
        }.checked().body()

    /**
     * Отправляет проблему на сервер BAG (`POST /api/bugreport`) с токеном
     * ядра и таймаутом 120 с. Ответ проходит проверку и разбирается в [BugResult].
     */
    suspend fun bugReport(r: BugRequest): BugResult {
        val response = client.post("${base()}/api/bugreport") {
            // The core token is read again on every call.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(r)
            // The per-request timeout raises Ktor's request timeout to 120 000 ms, which is 2
            // minutes, for this call only; it requires the HttpTimeout plugin to be installed on
            // the client.
            timeout { requestTimeoutMillis = 120_000 }
        }.checked()
        return response.body()
    }

    // POSTs the games update as JSON with the token header, checks the response and decodes the games info.
    suspend fun updateGames(u: GamesUpdate): GamesInfo =
        client.post(base() + "/api/games") {
            // The token is re-read from the endpoint on every call, so a token that changes
            // between calls is picked up without rebuilding this client.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(u)
            // The 10 second limit applies only to this request.
            timeout { requestTimeoutMillis = 10_000L }
        }.checked().body()

    // ── Notices ───────────────────────────────────────────────────────────────

    /** GET /api/notices with the session token and a 10 s timeout. */
    suspend fun notices(): List<Notice> {
        // Every request carries the session token from the endpoint and has its own 10 s cap, so a
        // stalled core fails fast.
        val response = client.get(base() + "/api/notices") {
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = 10_000L }
        }
        // Missing fields fall back to the NoticesResponse defaults, so a bare object yields an empty list.
        return checked(response).body<NoticesResponse>().notices
    }

    /**
     * Posts the given notice ids to the server with the access token, so they are
     * marked as seen, and checks the reply.
     */
    suspend fun markNoticesSeen(ids: List<String>) {
        client.post("${base()}/api/notices/seen") {
            // The token is read from the endpoint on each call, so every request carries the
            // endpoint's current token value.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(mapOf("ids" to ids))
            // The request is abandoned after 10000 ms, which is 10 seconds.
            timeout { requestTimeoutMillis = 10000L }
        }.checked().body<Map<String, Boolean>>()
    }

    /** Dismisses the notices with the given [ids]; [undo]=true restores them instead. */
    suspend fun dismissNotices(ids: List<String>, undo: Boolean = false) {
        // The boolean-map response is discarded, so only a thrown error signals failure; 10_000L
        // is presumably a timeout in milliseconds.
        post<DismissBody, Map<String, Boolean>>(
            "/api/notices/dismiss",
            DismissBody(ids, undo),
            10_000L,
        )
    }

    /** POST /api/notices/clear — авторизованный. */
    suspend fun clearDismissedNotices() {
        checked(
            client.post("${base()}/api/notices/clear") {
                // The token comes from the endpoint on each call, so every request uses its
                // current value.
                header("X-Bag-Token", endpoint.token())
                contentType(ContentType.Application.Json)
                // Sends an empty JSON object as the body; with the JSON content type set above,
                // the request carries a serialized "{}" rather than no body.
                setBody(emptyMap<String, String>())
                // Caps this single request at ten seconds regardless of client-wide defaults.
                timeout { requestTimeoutMillis = 10000L }
            },
        ).body<Map<String, Boolean>>()
    }

    /**
     * Unit is sent as the body, so the content depends on how the client serializes Unit.
     */
    suspend fun resetPolicy(): PolicyInfo =
        post("/api/policy/reset", Unit)

    /** POST /api/telemetry with { enabled }; the JSON reply is read and dropped. */
    suspend fun setTelemetry(enabled: Boolean) {
        // The reply is decoded only to force the body to be read; a non-object reply fails
        // deserialization and throws, so callers see malformed responses as errors.
        checked(client.post(base() + "/api/telemetry") {
            // The token is fetched per request, so a changed token applies without rebuilding the
            // client.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(TelemetryBody(enabled))
            // Overrides the client's default timeout for this call only, capping it at ten
            // seconds.
            timeout { requestTimeoutMillis = 10_000L }
        }).body<Map<String, JsonElement>>()
    }

    // A JSON POST to /api/reset carrying the X-Bag-Token header, bounded by a
    // 10 second timeout; the checked response is decoded as ResetResult.
    suspend fun reset(own: Boolean): ResetResult {
        val response: HttpResponse = HttpStatement(
            HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url("${base()}/api/reset")
                // The header is added only when the endpoint has a token; with a null token the
                // request is sent without it rather than with an empty value.
                endpoint.token()?.let { header("X-Bag-Token", it) }
                contentType(ContentType.Application.Json)
                setBody(ResetRequest(own))
                // The 10 000 ms request timeout applies to this call only and limits the whole
                // exchange, not just the connect.
                timeout { requestTimeoutMillis = 10_000L }
            },
            client,
        ).execute()
        // The status check runs before decoding, so a rejected reset never reaches body().
        return checked(response).body()
    }

    /**
     * Sends a single "Fix it" [action] to the doctor endpoint. This call uses a long timeout.
     */
    suspend fun doctorFix(action: String, epoch: Long): DoctorFixResult {
        val timeoutMs = 180_000L
        val r = client.post(base() + "/api/doctor/fix") {
            // The token is read on every call rather than kept, so each request carries whatever
            // endpoint.token() returns at that moment.
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            setBody(DoctorFixRequest(action, epoch))
            timeout {
                // Both timeouts get 15_000 ms on top of the caller's budget, so doctorFix's
                // 180_000 becomes 195_000 ms. That gives the server's own limit room to fail first
                // and still send a reply.
                requestTimeoutMillis = timeoutMs + 15_000
                socketTimeoutMillis = timeoutMs + 15_000
            }
        }
        // The response passes through checked before it is decoded into DoctorFixResult.
        return checked(r).body()
    }

    /** Imports a profile from [text]; returns the name the core gave it, or [name] if that is empty. */
    suspend fun importProfile(name: String, text: String): String {
        // Import gets a 30-second timeout.
        val out: ImportResponse = post(
            "/api/profiles/import",
            body = mapOf("name" to name, "text" to text),
            timeoutMs = 30_000,
        )
        // An empty name from the core means it assigned none, so the caller's requested name is
        // kept rather than returning a blank label.
        return if (out.name.isNotEmpty()) out.name else name
    }

    /** Загружает серверы, принадлежащие текущему аккаунту. Таймаут 10 с. */
    suspend fun ownServers(): List<OwnServer> {
        val response = checked(client.get(base() + "/api/own") {
            // The token is fetched on every call, so each request carries its current value.
            header("X-Bag-Token", endpoint.token())
            // This per-request limit applies only if the client has the HttpTimeout plugin
            // installed.
            timeout { requestTimeoutMillis = 10000L }
        })
        // Only the servers list is returned; other fields of OwnResponse are dropped.
        return response.body<OwnResponse>().servers
    }

    /** Visit history from the server. */
    suspend fun history(): List<Visit> =
        client.get(base() + "/api/history") {
            // The token is read on every call, so each request carries whatever CoreEndpoint
            // returns at that moment.
            header("X-Bag-Token", endpoint.token())
            timeout { requestTimeoutMillis = 10_000 }
        }.let { checked(it) }.body<HistoryResponse>().visits

    // Clears the history on the server; the reply is read but not used.
    suspend fun clearHistory() {
        // Ten-second request timeout bounds this call; checked() is applied before the body is
        // read, so its handling of the response comes first.
        val response = client.post(base() + "/api/history/clear") {
            header("X-Bag-Token", endpoint.token())
            contentType(ContentType.Application.Json)
            // An empty map is sent as the JSON body, matching the declared JSON content type.
            setBody(emptyMap<String, String>())
            timeout { requestTimeoutMillis = 10_000L }
        }.checked()
        response.body<Map<String, Boolean>>()
    }

    /** Active connections reported by the core, fetched with an authorised GET (10 s timeout). */
    suspend fun connections(): List<ActiveConn> {
        val timeoutMs = 10000L
        // The response passes through checked before its body is decoded.
        val response = checked(
            client.get(base() + "/api/connections") {
                // The token is read from the endpoint on every call, so a changed token applies to
                // the next request without rebuilding this class.
                header("X-Bag-Token", endpoint.token())
                // This limit covers only this request and bounds the whole call to 10000 ms.
                timeout { requestTimeoutMillis = timeoutMs }
            }
        )
        return response.body<ConnectionsResponse>().connections
    }

    /** Последние [n] строк логов ядра. */
    suspend fun logs(n: Int = 300): List<String> =
        checked(
            client.get("${base()}/api/logs?n=$n") {
                // The token is read on every call rather than cached, so each request carries the
                // endpoint's current value.
                header("X-Bag-Token", endpoint.token())
                timeout { requestTimeoutMillis = LOG_TIMEOUT }
            },
        ).body<LogsResponse>().lines.orEmpty()

    /** Удалить профиль. */
    suspend fun removeProfile(name: String) {
        // The profile name is URL-encoded so spaces, '&' or '=' in it cannot break or extend the
        // query string.
        client.delete("${base()}/api/profiles/import?name=${name.encodeURLParameter()}") {
            header("X-Bag-Token", endpoint.token())
        }.checked()
    }

    companion object {
        /**
         * 180_000 ms is 180 s.
         */
        private const val CONNECT_TIMEOUT_MS = 180_000L

        private const val HEADER_TOKEN = "X-Bag-Token"
        private const val PATH_SETTINGS = "/api/settings"
        private const val REQUEST_TIMEOUT_MS = 10_000L

        private const val SITE_HOSTS_PATH = "/api/site-hosts"
        /** Таймаут запроса, мс. */
        const val TIMEOUT_MS = 10_000L

        /**
         * Ten seconds, in milliseconds; applied per request so only the log call gets this limit,
         * not every call made through the shared client.
         */
        private const val LOG_TIMEOUT = 10_000L

        val json = Json {
            ignoreUnknownKeys = true
            // Null fields are omitted from encoded JSON rather than written as explicit nulls.
            explicitNulls = false
        }

        fun defaultHttpClient(): HttpClient = HttpClient {
            install(ContentNegotiation) { json(json) }
            install(HttpTimeout) {
                requestTimeoutMillis = 10_000
                connectTimeoutMillis = 3_000
            }
            // Non-2xx responses do not throw here; callers such as removeProfile rely on checked()
            // to turn the status into an error.
            expectSuccess = false
        }
    }

    // Members the screens call
    /** POST /api/free/nudge: how the user answered the free-plan nudge of [stage] ("shown", "dismissed", "trial", "pay", "later"). */
    suspend fun freeNudge(stage: String, action: String) {
        post<NudgeBody, Map<String, Boolean>>("/api/free/nudge", NudgeBody(stage, action))
    }

    /** POST /api/free/trial: asks for the trial the free-plan nudge offers. */
    suspend fun startTrial() {
        post<Unit, Map<String, Boolean>>("/api/free/trial", Unit)
    }

    // Members the Home extras call

    /** GET /api/free/pay: the page that lifts the free plan's limit. */
    suspend fun payInfo(): PayInfo = get("/api/free/pay")
}
