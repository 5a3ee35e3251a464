/*
 * Builds the settings screen as one scrolling list. SettingsScreen loads settings, split and
 * policy from the tunnel service, keeps them in file-level cache fields between visits, and passes
 * them with shared callbacks to section composables that each draw groups of rows. Each change of
 * a service setting goes through update or tun: they send a SettingsUpdate through a Saver, then
 * call after. after merges the change into local state and bumps a counter that reloads everything
 * from the service. Pickers go through one Sheet slot owned by SettingsScreen. The reset and
 * logout dialogs keep their state in MutableState holders read and written through small helper
 * functions.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.GamesInfo
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagDialog
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.BagTone
import pro.zenridor.bag.design.components.ExternalMark
import pro.zenridor.bag.design.components.IconSheet
import pro.zenridor.bag.design.components.PickSheet
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.plural
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.PRIVACY_URL
import pro.zenridor.bag.platform.PRIVACY_URL_EN
import pro.zenridor.bag.platform.TERMS_URL
import pro.zenridor.bag.platform.TERMS_URL_EN
import pro.zenridor.bag.platform.appIconById
import pro.zenridor.bag.platform.appIconSupported
import pro.zenridor.bag.platform.applyAppIcon
import pro.zenridor.bag.platform.desktopPlatform
import pro.zenridor.bag.platform.deviceModel
import pro.zenridor.bag.platform.gameModeSupported
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.platform.osName
import pro.zenridor.bag.platform.osVersion
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.prefs.themes
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.presentation.rememberSaver
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * File-level, so the value outlives any one SettingsScreen and is shared by all of them. It is
 * read only when the screen first remembers its state, written by the SideEffect while signed in,
 * and set back to null on sign-out. Null means nothing has been loaded for this account yet.
 */
private var lastSettings: Settings? = null
/**
 * Cached split, kept and cleared together with lastSettings; QuickRow's hasSplit check and
 * SettingsScreenTunnel read the value seeded from here before the first reload ends.
 */
private var lastSplit: Split? = null
/**
 * Cached policy, kept and cleared with the other two; a null here hides the policy card until the
 * service answers.
 */
private var lastPolicy: PolicyInfo? = null

// Fields set in the update override the current ones.
private fun Settings.merged(u: SettingsUpdate): Settings = copy(
    autoConnect = u.autoConnect ?: autoConnect,
    killSwitch = u.killSwitch ?: killSwitch,
    lanAllowed = u.lanAllowed ?: lanAllowed,
    lanProxy = u.lanProxy ?: lanProxy,
    hideNotification = u.hideNotification ?: hideNotification,
    tunnel = u.tunnel ?: tunnel,
)

/**
 * The on… parameters are navigation callbacks, passed down unchanged to the rows that open other
 * screens. listState defaults to one remembered in this composition, so the scroll position is
 * kept only while this composable stays in the tree, unless the caller supplies its own.
 */
@Composable
fun SettingsScreen(
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
    device: DevicePermissions,
    onLogs: () -> Unit,
    onConnections: () -> Unit = {},
    onApps: () -> Unit,
    onSplit: () -> Unit,
    onDoctor: () -> Unit,
    onDisclosure: () -> Unit,
    onLanProxy: () -> Unit,
    onImport: () -> Unit,
    onGames: () -> Unit = {},
    onBugReport: () -> Unit = {},
    onInvite: () -> Unit = {},
    onLinkTv: () -> Unit = {},
    onDevices: () -> Unit = {},
    onDns: () -> Unit = {},
    onMultihop: () -> Unit = {},
    onOverrides: () -> Unit = {},
    onSupport: () -> Unit = {},
    listState: LazyListState = rememberLazyListState(),
) {
    // The last loaded values are kept across visits so a revisit doesn't start blank;
    // a sign-out (below) clears this cache.
    var settings by remember { mutableStateOf(lastSettings) }
    // Seeded from the cache like settings; QuickRow and the tunnel section read it, and only the
    // reload in the LaunchedEffect below replaces it.
    var split by remember { mutableStateOf(lastSplit) }
    // Seeded from the cache; replaced only by a successful policy read, so a failed read keeps the
    // previous value on screen.
    var policy by remember { mutableStateOf(lastPolicy) }
    // Runs after every successful composition while signed in, so the cache holds the values
    // from the latest one.
    SideEffect { if (tunnel.status.value?.loggedIn == true) { lastSettings = settings; lastSplit = split; lastPolicy = policy } }

    // Subscribed through collectAsState, so a change of the signed-in flag recomposes and restarts
    // the effect below. A null status counts as signed out.
    val loggedIn = tunnel.status.collectAsState().value?.loggedIn ?: false
    // Drop the cached values on sign-out so the next account doesn't start with them.
    LaunchedEffect(loggedIn) {
        // Only the file-level cache is cleared; the settings, split and policy held in this
        // composition's own state stay until the next reload replaces them.
        if (!loggedIn) { lastSettings = null; lastSplit = null; lastPolicy = null }
    }
    // Message of the last failed settings or split load, shown by both the first and the last
    // section. The reload sets it back to null before it tries again.
    var error by remember { mutableStateOf<String?>(null) }
    // The one picker slot for the whole screen: null means closed. Rows fill it through the sheet
    // callbacks handed to the sections, and dismiss, pick and Back each set it back to null.
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    var showIcon by remember { mutableStateOf(false) } // alternative launcher icon sheet
    // Transient hint after switching the launcher icon — defensive only: some
    // launchers keep the original icon until the shortcut is re-added. Per
    // visit; never shown until the user picks an icon.
    var iconNote by remember { mutableStateOf("") }
    // System Back dismisses an open picker/icon sheet instead of leaving the screen.
    BackStep(sheet != null || showIcon) { sheet = null; showIcon = false }
    // Same flow as the loggedIn read, kept here as a delegated value so the sections receive the
    // latest Status, or null before the service has reported.
    val status by tunnel.status.collectAsState()
    // Coroutines launched here are cancelled when the screen leaves composition; it is handed to
    // sections that start service calls from click handlers.
    val scope = rememberCoroutineScope()
    // True for the phone layout.
    val compact = LocalBagLayout.current == BagLayout.Phone

    // A null status counts as not connected, which hides the P2P card and, on wide layouts, the
    // quick row.
    val connected = status?.connected ?: false

    // Re-runs on any settings change (after() bumps attempt): after a
    // split/tunnel write the cached `split` must be re-fetched, since the split
    // card and split-mode pill read from it.
    var attempt by remember { mutableStateOf(0) }
    // Runs on the first composition with attempt 0, then again each time after() bumps attempt; a
    // newer key cancels a load still running. Settings and split share one runCatching. If
    // settings() throws, split() is not called and the old split stays. If split() throws, the
    // settings just read are kept and only the error is shown.
    LaunchedEffect(attempt) {
        error = null
        runCatching {
            settings = tunnel.api.settings()
            split = tunnel.api.split()
        }.onFailure { error = humanError(it.message) }
        // Policy failures are ignored, so they don't show as an error on this page.
        runCatching { policy = tunnel.api.policy() }
    }

    // Local function passed down as ::after. The merge shows the change at once, before the
    // reload. If settings are still null, the merge does nothing, and only the reload brings
    // values. SettingsUpdate() has every field null, so merging it copies the settings unchanged;
    // callers pass it just to force a reload.
    fun after(u: SettingsUpdate) {
        settings = settings?.merged(u)
        attempt++
    }

    // Saver shared by the second section and the P2P card; the first and last sections remember
    // their own.
    val saver = rememberSaver()
    // One read of the state per composition, so all sections below draw from the same Settings
    // value and smart casts hold.
    val s = settings
    // Defaults stand in until the settings have loaded.
    val tunnelSettings = s?.tunnel ?: Tunnel()
    // Default LanProxy until loaded, so QuickRow and the network group can read enabled and port
    // without null checks.
    val lan = s?.lanProxy ?: LanProxy()

    // Local names for the palette entries; each section receives one as an accent parameter and
    // renames it back inside.
    val blue = BagColors.blue
    val orange = BagColors.warn
    val teal = BagColors.teal
    val purple = BagColors.purple
    val red = BagColors.danger
    val grey = BagColors.hint

    // Drawn whenever the slot holds a Sheet. On a pick, the sheet's own onPick runs first, usually
    // starting an update, and only then is the slot cleared.
    sheet?.let { sh -> PickSheet(sh.title, sh.options, sh.current, onDismiss = { sheet = null }, onPick = { id -> sh.onPick(id); sheet = null }) }
    // The icon sheet has its own flag, separate from the picker slot; Back closes either one.
    if (showIcon) {
        // On pick: the sheet closes, the choice id is stored in prefs, then the text returned by
        // applyAppIcon becomes iconNote. iconRow shows that text instead of the icon's title while
        // it is not empty.
        IconSheet(
            current = prefs.appIcon,
            onDismiss = { showIcon = false },
            onPick = { choice ->
                showIcon = false
                prefs.chooseAppIcon(choice.id)
                iconNote = applyAppIcon(choice)
            },
        )
    }

    // Four items, each holding several groups, so a whole section scrolls and recomposes as one
    // item. The bottom padding leaves space below the last group.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
    ) {
        // First item: subscription and notices, the main group, then the cards that depend on
        // connection state and layout.
        item {
            SettingsScreenPromo(
                s = s,
                tunnel = tunnel,
                status = status,
                error = error,
                compact = compact,
                policy = policy,
                scope = scope,
                loadSettings = { s },
                loadSplit = { split },
                after = ::after,
                onInvite = onInvite,
                onApps = onApps,
                onLinkTv = onLinkTv,
                device = device,
                accent = orange,
            )
            // Only built while connected, so the game list read inside P2pCard starts only then.
            if (connected) P2pCard(tunnel, compact, saver)
            // Phone layout only. On wider layouts the same link and devices rows appear instead in
            // the main group and the network group.
            if (compact) DeviceCard(compact, policy, onDevices, onLinkTv)
            // Shown when connected or on the phone layout. appsCount skips blank lines, so
            // routeApps "a\n\n b\n" counts 2. hasSplit is false for a null split, and for an
            // enabled split with no sites. Any other loaded split gives true.
            if (connected || compact) QuickRow(
                compact = compact,
                onApps = onApps,
                onLanProxy = onLanProxy,
                onGames = onGames,
                onSplit = onSplit,
                lanProxyOn = lan.enabled,
                appsCount = tunnelSettings.routeApps.lines().count { it.isNotBlank() },
                hasSplit = split != null && !(split?.enabled == true && split?.domains.isNullOrEmpty()),
            )
        }

        // Second item: the games group, then the groups for what bypasses the tunnel and for the
        // local network.
        item {
            SettingsScreenTunnel(
                compact = compact,
                t = tunnelSettings,
                scope = scope,
                api = tunnel,
                after = ::after,
                s = s,
                split = split,
                onGames = onGames,
                prefs = prefs,
                accent = teal,
            )
            // Gets the screen's saver and the setter for the picker slot, so the LAN row's writes
            // and any picker share the screen's state.
            SettingsScreenPage(
                onApps = onApps,
                saver = saver,
                accent = blue,
                connected = connected,
                lan = lan,
                onLanProxy = onLanProxy,
                tunnel = tunnel,
                after = ::after,
                s = s,
                compact = compact,
                accent2 = purple,
                sheet = { sheet = it },
                onOverrides = onOverrides,
                onSplit = onSplit,
                onDevices = onDevices,
            )
        }

        // Third item: appearance and help. The icon sheet is opened through showIcon, not through
        // the picker slot.
        item {
            SettingsScreenProThemeSecurity(
                status = status,
                tunnel = tunnel,
                scope = scope,
                prefs = prefs,
                after = ::after,
                device = device,
                accent = purple,
                sheet = { newSheet -> sheet = newSheet },
                showIcon = { showIcon = true },
                icon = prefs.appIcon,
                iconNote = iconNote,
                onSupport = onSupport,
                onBugReport = onBugReport,
                accent2 = red,
            )
        }

        // Last item: diagnostics, the advanced gate and its tunnel groups, reset, about and
        // account.
        item {
            SettingsScreenState(
                after = ::after,
                accent = grey,
                onLogs = onLogs,
                onConnections = onConnections,
                connected = connected,
                onDisclosure = onDisclosure,
                status = status,
                error = error,
                onDns = onDns,
                onMultihop = onMultihop,
                onImport = onImport,
                s = s,
                tunnel = tunnel,
                prefs = prefs,
                onDoctor = onDoctor,
                sheet = { sheet = it },
                onOverrides = onOverrides,
            )
        }
    }
}

/**
 * One picker's content. options pairs an id with its shown label, current is the id marked as
 * chosen, and onPick receives the id of the option tapped.
 */
private class Sheet(
    val title: String,
    val options: List<Pair<String, String>>,
    val current: String,
    val onPick: (String) -> Unit,
)

// Sends the update to the service, then hands it to after, which shows it at once and reloads the
// service's copy; after a failed send that reload brings back what the service still holds.
private fun update(saver: Saver, tunnel: ApiTunnelController, after: (SettingsUpdate) -> Unit, u: SettingsUpdate) =
    saver.save({ tunnel.api.updateSettings(u) }, { after(u) }, { after(SettingsUpdate()) })

// Only the tunnel is set in the update, so nothing else changes.
private fun tun(saver: Saver, tunnel: ApiTunnelController, after: (SettingsUpdate) -> Unit, f: Tunnel) =
    update(saver, tunnel, after, SettingsUpdate(tunnel = f))

// Body of the main settings list item: subscription card, error and policy notices,
// then the main group.
@Composable
private fun SettingsScreenPromo(
    s: Settings?,
    tunnel: ApiTunnelController,
    status: Status?,
    error: String?,
    compact: Boolean,
    policy: PolicyInfo?,
    scope: CoroutineScope,
    loadSettings: () -> Settings?,
    loadSplit: () -> Split?,
    after: (SettingsUpdate) -> Unit,
    onInvite: () -> Unit,
    onApps: () -> Unit,
    onLinkTv: () -> Unit,
    device: DevicePermissions,
    accent: Color,
) {
    // Its own Saver, separate from the one SettingsScreen remembers, used by the auto-connect and
    // protection rows of the main group.
    val saver = rememberSaver()
    val orange = accent
    // Null while the status is unknown or the account has no subscription; SubscriptionCard gets
    // it as is.
    val sub = status?.subscription
    val api = tunnel.api
    val loggedIn = (status?.loggedIn ?: false)
    // On a TV the link callback is passed as null, and the main group below also leaves out the
    // link row there. Email and emailKnown fall back to an empty string and false before the
    // status arrives.
    SubscriptionCard(sub, api, loggedIn, if (device.isTv) null else onLinkTv, email = status?.email ?: "", emailKnown = status?.emailKnown ?: false)
    // Load error from SettingsScreen, shown above the certificate and policy notices.
    error?.let {
        Spacer(Modifier.height(12.dp))
        BagNotice(it, BagColors.danger, BagIcons.XCircle)
    }
    Spacer(Modifier.height(16.dp))
    // The service's list of certificate holders defaults to empty. The notice still does its own
    // device check, so it can appear with an empty list.
    StateCaNotice(
        device = device,
        fromService = status?.stateCa ?: emptyList(),
    )
    // The policy card only shows once a versioned policy with user entries exists.
    val resetError = remember { mutableStateOf<String?>(null) }
    // Example: version 2 with userSet ["tunnel.mux"] shows the card; version 0, or an empty
    // userSet, shows nothing and hides any earlier reset error with it.
    policy?.takeIf { it.version > 0 && it.userSet.isNotEmpty() }?.let { pol ->
        PolicyCard(pol) {
            // The reset is launched in the given scope rather than run during composition; after
            // it, after() reads settings, split and policy again.
            scope.launch {
                // A success clears a previous error, a failure stores its readable message;
                // neither outcome stops the reload below.
                runCatching { tunnel.api.resetPolicy() }
                    .onSuccess { resetError.value = null }
                    .onFailure { resetError.value = humanError(it.message) }
                // Runs after both outcomes, so the screen rereads settings, split and policy;
                // after a success the policy usually no longer qualifies and the card goes away.
                after(SettingsUpdate())
            }
        }
        // Drawn inside the policy block, so the error is visible only while the card itself is
        // shown.
        resetError.value?.let {
            Spacer(Modifier.height(12.dp))
            BagNotice(it, BagColors.danger, BagIcons.XCircle)
        }
        Spacer(Modifier.height(16.dp))
    }

    // Rows in a fixed order: auto-connect, protection, the link row (only when neither TV nor
    // phone layout), then invite. Example: desktop window gives four rows, phone or TV gives
    // three.
    BagGroup(
        tr("ОСНОВНОЕ"),
        icon = BagIcons.Shield,
        rows = listOf<@Composable () -> Unit>(
            { settingsAutoConnectRow(s, saver, tunnel, orange, after) },
            { protectionRows(!desktopPlatform, device, s, saver, tunnel, status, orange, after) },
        ) + (if (!device.isTv && !compact) listOf<@Composable () -> Unit>({ linkTvRow(onLinkTv, BagColors.teal) }) else emptyList<@Composable () -> Unit>()) +
            listOf<@Composable () -> Unit>({ inviteRow(onInvite) }),
    )
    Spacer(Modifier.height(16.dp))
}

/**
 * Shown only while connected: when every game running is a match between players, the server
 * is not tied to a region and the nearest one is used, which this card says.
 */
@Composable
private fun P2pCard(tunnel: ApiTunnelController, compact: Boolean, saver: Saver) {
    // Ids of the running games, empty when the status or its game part is null.
    val running = tunnel.status.collectAsState().value?.game?.running ?: emptyList()
    // Game catalog read from the service; null when nothing runs or the read failed.
    var games by remember { mutableStateOf<GamesInfo?>(null) }
    // Read again whenever the set of running games changes; a failed read hides the card.
    LaunchedEffect(running) {
        // The key is the list of ids, so a new set of running games starts a new read. An empty
        // list clears the value without calling the service.
        games = if (running.isEmpty()) null else runCatching { tunnel.api.games() }.getOrNull()
    }
    // Keeps only catalog entries that are running and not marked direct.
    val p2p = games?.catalog?.filter { it.id in running && !it.direct }.orEmpty()
    // Shown only when at least one such entry exists and every one of them is p2p. Example: a and
    // b running, a p2p and b not, gives no card.
    if (p2p.isEmpty() || !p2p.all { it.p2p }) return
    // Lists the names of the matching games, joined by commas, before the fixed text.
    BagNotice("${p2p.joinToString(", ") { it.name }} · ${tr("матч между игроками, выбран ближайший сервер")}", BagColors.teal, BagIcons.CheckCircle)
    Spacer(Modifier.height(16.dp))
}

/** Phone layout only: the devices of the account and linking another one. */
@Composable
private fun DeviceCard(compact: Boolean, policy: PolicyInfo?, onDevices: () -> Unit, onLinkTv: () -> Unit) {
    // Two fixed rows, link then devices, both teal; the compact and policy parameters do not
    // change them.
    BagGroup(
        tr("СЕТЬ И УСТРОЙСТВА"),
        icon = BagIcons.Laptop,
        rows = listOf<@Composable () -> Unit>(
            { linkTvRow(onLinkTv, BagColors.teal) },
            { devicesRow(onDevices, BagColors.teal) },
        ),
    )
    Spacer(Modifier.height(16.dp))
}

/**
 * Short cuts to the screens used most while connected: apps and sites that bypass the tunnel,
 * the LAN proxy and game mode. Each chip shows whether its setting is in use.
 */
@Composable
private fun QuickRow(
    compact: Boolean,
    onApps: () -> Unit,
    onLanProxy: () -> Unit,
    onGames: () -> Unit,
    onSplit: () -> Unit,
    lanProxyOn: Boolean,
    appsCount: Int,
    hasSplit: Boolean,
) {
    // Each button gets an equal share of the width through weight(1f): three buttons, or four
    // where game mode is supported.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Example: appsCount 3 shows the label followed by " · 3"; 0 shows the bare label.
        BagButton(if (appsCount > 0) "${tr("Приложения")} · $appsCount" else tr("Приложения"), onClick = onApps, modifier = Modifier.weight(1f))
        // A check mark is added when hasSplit is true; see the rule computed by SettingsScreen.
        BagButton(if (hasSplit) "${tr("Сайты")} ✓" else tr("Сайты"), onClick = onSplit, modifier = Modifier.weight(1f))
        // Marked when the LAN proxy is enabled in the loaded settings, or in the default LanProxy
        // before loading.
        BagButton(if (lanProxyOn) "${tr("Прокси")} ✓" else tr("Прокси"), onClick = onLanProxy, modifier = Modifier.weight(1f))
        // Left out where game mode is unsupported, so the other three buttons split the row
        // between them.
        if (gameModeSupported) BagButton(tr("Игры"), onClick = onGames, modifier = Modifier.weight(1f))
    }
    Spacer(Modifier.height(16.dp))
}

/**
 * Draws only the games group: the game mode row where supported and the overlay row on desktop.
 * Most parameters are not read here.
 */
@Composable
private fun SettingsScreenTunnel(
    compact: Boolean,
    t: Tunnel,
    scope: CoroutineScope,
    api: ApiTunnelController,
    after: (SettingsUpdate) -> Unit,
    s: Settings?,
    split: Split?,
    onGames: () -> Unit,
    prefs: UiPrefs,
    accent: Color,
) {
    // Same test the other sections use: anything that is not desktop counts as Android here.
    val android = !desktopPlatform
    // Rows are joined by list concatenation, so each false condition adds nothing. Example:
    // desktop with game mode gives both rows, Android without it gives none.
    val games = (if (gameModeSupported) listOf<@Composable () -> Unit>({ gameModeRow(t, onGames, accent) }) else emptyList<@Composable () -> Unit>()) +
        (if (!android) listOf<@Composable () -> Unit>({ overlayRow(prefs, accent) }) else emptyList<@Composable () -> Unit>())
    // With no rows the whole group and its spacer are skipped, so no empty heading appears.
    if (games.isNotEmpty()) {
        BagGroup(tr("ИГРЫ"), icon = BagIcons.Gamepad, rows = games)
        Spacer(Modifier.height(16.dp))
    }
}

// What bypasses the tunnel, then the local network: LAN access, the LAN proxy and the devices.
@Composable
private fun SettingsScreenPage(
    onApps: () -> Unit,
    saver: Saver,
    accent: Color,
    connected: Boolean,
    lan: LanProxy,
    onLanProxy: () -> Unit,
    tunnel: ApiTunnelController,
    after: (SettingsUpdate) -> Unit,
    s: Settings?,
    compact: Boolean,
    accent2: Color,
    sheet: (Sheet) -> Unit,
    onOverrides: () -> Unit,
    onSplit: () -> Unit,
    onDevices: () -> Unit,
) {
    // Local names for the colours; teal is taken from the palette, not from a parameter.
    val blue = accent
    val teal = BagColors.teal
    val android = !desktopPlatform
    // Passed to ProxyRow as State, so the proxy subtitle follows lanAddr as the service reports
    // it.
    val status = tunnel.status.collectAsState()
    // Two fixed rows that only navigate: sites first, then apps.
    BagGroup(
        tr("МИМО ТУННЕЛЯ"),
        icon = BagIcons.Split,
        rows = listOf<@Composable () -> Unit>(
            { SplitRow(onSplit, blue) },
            { AppsRow(onApps, blue) },
        ),
    )
    Spacer(Modifier.height(16.dp))

    // The LAN switch writes lanAllowed through update. The devices row is added only off the phone
    // layout, because on phones DeviceCard already shows it.
    BagGroup(
        tr("СЕТЬ И УСТРОЙСТВА"),
        icon = BagIcons.Wifi,
        rows = listOf<@Composable () -> Unit>(
            { LanRow(connected, android, s, saver, tunnel, teal, after) },
            { ProxyRow(lan, onLanProxy, status, teal) },
        ) + (if (!compact) listOf<@Composable () -> Unit>({ devicesRow(onDevices, teal) }) else emptyList<@Composable () -> Unit>()),
    )
    Spacer(Modifier.height(16.dp))
}

// Appearance and local preferences, then the support rows.
@Composable
private fun SettingsScreenProThemeSecurity(
    status: Status?,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    prefs: UiPrefs,
    after: (SettingsUpdate) -> Unit,
    device: DevicePermissions,
    accent: Color,
    sheet: (Sheet) -> Unit,
    showIcon: () -> Unit,
    icon: String,
    iconNote: String,
    onSupport: () -> Unit,
    onBugReport: () -> Unit,
    accent2: Color,
) {
    // Accent names; purple colours appearance rows and red the bug report row.
    val purple = accent
    val red = accent2
    val android = !desktopPlatform
    // Order is fixed: theme, language, scale (desktop only), launcher icon (where supported), then
    // the three switches. Example: Android with icon support gives six rows, desktop without it
    // gives six as well.
    BagGroup(
        tr("ВИД"),
        icon = BagIcons.Image,
        rows = listOf<@Composable () -> Unit>(
            { themeRow(prefs, purple, sheet) },
            { languageRow(prefs, purple, sheet) },
        ) + (if (!android) listOf<@Composable () -> Unit>({ scaleRow(prefs, purple, sheet) }) else emptyList<@Composable () -> Unit>()) +
            (if (appIconSupported) listOf<@Composable () -> Unit>({ iconRow(iconNote, prefs, purple, showIcon) }) else emptyList<@Composable () -> Unit>()) +
            listOf<@Composable () -> Unit>(
                { animationRow(prefs, purple) },
                { AnimationRow(prefs, device, purple) },
                { ServerDetailsRow(prefs, purple) },
            ),
    )
    Spacer(Modifier.height(16.dp))

    // Two navigation rows; the support row uses its own fixed colour instead of an accent.
    BagGroup(
        tr("ПОМОЩЬ"),
        icon = BagIcons.Info,
        rows = listOf<@Composable () -> Unit>(
            { ChatSupportRow(onSupport) },
            { BugReportRow(onBugReport, red) },
        ),
    )
    Spacer(Modifier.height(16.dp))
}

// Diagnostics, the advanced settings behind their gate, reset, about and the account.
@Composable
private fun SettingsScreenState(
    after: (SettingsUpdate) -> Unit,
    accent: Color,
    onLogs: () -> Unit,
    onConnections: () -> Unit,
    connected: Boolean,
    onDisclosure: () -> Unit,
    status: Status?,
    error: String?,
    onDns: () -> Unit,
    onMultihop: () -> Unit,
    onImport: () -> Unit,
    s: Settings?,
    tunnel: ApiTunnelController,
    prefs: UiPrefs,
    onDoctor: () -> Unit,
    sheet: (Sheet) -> Unit,
    onOverrides: () -> Unit,
) {
    // Grey accent for the diagnostics and about rows.
    val grey = accent
    // Own coroutine scope, used by the statistics switch.
    val scope = rememberCoroutineScope()
    // Own Saver, used by every row of the advanced tunnel groups.
    val saver = rememberSaver()
    // Kept as State and passed down, so each about row reads the latest status on its own.
    val statusState = tunnel.status.collectAsState()
    // Errors of the statistics switch are shown under this group.
    val statsError = remember { mutableStateOf<String?>(null) }
    // Decides whether the disclosure row is added to the diagnostics group.
    val android = !desktopPlatform
    // Doctor, connections, logs and statistics are always present; the disclosure row is appended
    // only on Android.
    BagGroup(
        tr("ДИАГНОСТИКА"),
        icon = BagIcons.Info,
        rows = listOf<@Composable () -> Unit>(
            { doctorRow(onDoctor, grey) },
            { connectionsRow(onConnections, grey) },
            { logsRow(onLogs, grey) },
        ) + listOf<@Composable () -> Unit>({ statsRow(scope, tunnel, statusState, grey, statsError) }) +
            (if (android) listOf<@Composable () -> Unit>({ disclosureRow(onDisclosure, grey) }) else emptyList<@Composable () -> Unit>()),
    )
    // Set by statsRow on a failed change; it stays until a later statistics change clears or
    // replaces it.
    statsError.value?.let {
        Spacer(Modifier.height(12.dp))
        BagNotice(it, BagColors.danger, BagIcons.XCircle)
    }
    Spacer(Modifier.height(16.dp))
    // Its button flips SettingsUi.expanded, which decides whether the tunnel groups below are
    // drawn.
    AdvancedGate()
    Spacer(Modifier.height(16.dp))

    // Расширенные настройки показываются только в раскрытом виде.
    if (SettingsUi.expanded && s != null) {
        // Only the tunnel part of the loaded settings is passed, with this section's saver and the
        // screen's picker slot.
        SettingsSection(s.tunnel, saver, tunnel, BagColors.blue, after, sheet, onDns, onMultihop, onImport, onOverrides)
    }

    // Keyed on tunnel, so ResetBlock gets the same callback across recompositions; after() reads
    // settings, split and policy again once the reset is done.
    ResetBlock(tunnel, prefs, remember(tunnel) { { after(SettingsUpdate()) } })
    // Gap before the about group, which lists device name, optional model, system, versions, the
    // two copyable ids and the two legal links; each link's URL picks the English page when
    // L10n.lang is "en".
    Spacer(Modifier.height(16.dp))
    // Rows are joined by list concatenation, so a false condition adds nothing and the order
    // stays fixed. The Device row appears only when deviceModel is non-empty.
    BagGroup(
        tr("О ПРИЛОЖЕНИИ"),
        icon = BagIcons.Apps,
        rows = listOf<@Composable () -> Unit>({ DeviceNameRow(statusState, grey) }) +
            (if (deviceModel.isNotEmpty()) listOf<@Composable () -> Unit>({ DeviceModelRow(grey) }) else emptyList<@Composable () -> Unit>()) +
            listOf<@Composable () -> Unit>(
                { SystemRow(grey) },
                { AppVersionRow(statusState, grey) },
                { CoreVersionRow(statusState, grey) },
                { AccountIdRow(statusState) },
                { DeviceIdRow(statusState) },
                { LegalRow(tr("Политика конфиденциальности"), if (L10n.lang == "en") PRIVACY_URL_EN else PRIVACY_URL) { LockPlate(grey) } },
                { LegalRow(tr("Условия использования"), if (L10n.lang == "en") TERMS_URL_EN else TERMS_URL) { AppVersionPlate(grey) } },
            ),
    )
    // Account actions come last in the list.
    Spacer(Modifier.height(16.dp))
    // Holds its own dialog state and scope; nothing from this section's saver or after is passed
    // to it.
    LogoutBlock(tunnel, prefs)
}

/**
 * A link to a page of the site. The language is read on each click, so the page follows the
 * current language.
 */
@Composable
private fun LegalRow(title: String, url: String, plate: @Composable () -> Unit) {
    // No subtitle; the external mark at the end shows that the tap opens a page outside the app.
    BagRow(
        title = title,
        subtitle = null,
        leading = plate,
        trailing = { ExternalMark() },
        onClick = { openUrl(url) },
    )
}

/**
 * Logout and reset state helpers. Each one only reads or writes the holder it is given; the
 * holders are remembered in LogoutBlock and ResetBlock, and the coroutine functions those blocks
 * start receive them too.
 */
internal fun isLogoutDeleting(deleting: MutableState<Boolean>): Boolean { return deleting.value }

/**
 * Writes the busy flag that LogoutBlock passes to its dialog as busy.
 */
internal fun setLogoutBusy(busy: MutableState<Boolean>, z: Boolean) { busy.value = z }

/**
 * Writes the message the logout dialog shows; null shows none.
 */
internal fun setLogoutError(error: MutableState<String?>, s: String?) { error.value = s }

/**
 * Reset helpers. busy makes resetBlockClick ignore a second confirm. own is the "my connections
 * too" choice, set back to false each time the dialog opens. done drives the subtitle that
 * ResetBlock clears after a delay.
 */
internal fun isResetBusy(busy: MutableState<Boolean>): Boolean { return busy.value }

internal fun setResetBusy(busy: MutableState<Boolean>, z: Boolean) { busy.value = z }

/**
 * Read by the switch and the row in resetOwnCard, so both show the same choice.
 */
internal fun isResetOwn(own: MutableState<Boolean>): Boolean { return own.value }

internal fun setResetOwn(own: MutableState<Boolean>, z: Boolean) { own.value = z }

/**
 * Read by resetRow to pick its subtitle.
 */
internal fun isResetDone(done: MutableState<Boolean>): Boolean { return done.value }

internal fun setResetDone(done: MutableState<Boolean>, z: Boolean) { done.value = z }

/**
 * True opens ResetBlock's dialog; its dismiss handler sets it back to false.
 */
internal fun setResetConfirm(confirm: MutableState<Boolean>, z: Boolean) { confirm.value = z }

/**
 * Message shown in the reset dialog; resetRow clears it each time the dialog is opened.
 */
internal fun setResetError(error: MutableState<String?>, s: String?) { error.value = s }

/**
 * Leading plate for the Android protection row.
 */
@Composable
private fun settingsShieldPlate(orange: Color) {
    BagPlate(BagIcons.Shield, orange)
}

/**
 * The switch value is not used: on Android the lockdown state is read back from status, so the
 * switch moves only after the system setting has changed and the service reports it.
 */
private fun settingsOpenVpn(device: DevicePermissions, it: Boolean) {
    device.openVpnSettings()
}

@Composable
private fun settingsAutoConnectRow(
    s: Settings?,
    saver: Saver,
    tunnel: ApiTunnelController,
    orange: Color,
    after: (SettingsUpdate) -> Unit,
) {
    // Switch and row tap send the same single-field update. Before settings load, the row shows
    // off.
    val leading = @Composable { BagPlate(BagIcons.Bolt, orange) }
    val trailing = @Composable { BagSwitch(s?.autoConnect ?: false) { update(saver, tunnel, after, SettingsUpdate(autoConnect = it)) } }
    // A positional call: title, subtitle, leading, trailing, then the click built by toggleOf from
    // the current value.
    BagRow(
        tr("Подключаться при запуске"),
        tr("Сам включится, когда откроете BAG"),
        leading,
        trailing,
        toggleOf(s?.autoConnect ?: false, onChange = { update(saver, tunnel, after, SettingsUpdate(autoConnect = it)) })
    )
}

/**
 * Called with !desktopPlatform, so the branch follows the platform, not the device. Both branches
 * draw one row with the same title.
 */
@Composable
private fun protectionRows(
    android: Boolean,
    device: DevicePermissions,
    settings: Settings?,
    saver: Saver,
    tunnel: ApiTunnelController,
    status: Status?,
    orange: Color,
    after: (SettingsUpdate) -> Unit,
) {
    // On Android the row reflects the system setting and only opens it; on desktop it writes
    // killSwitch through update.
    if (android) {
        // Android: kill switch здесь — это «Постоянное VPN-соединение» системы.
        val on = status?.lockdown ?: false
        // When the system settings page can't be opened, the switch is disabled and the row tap
        // does nothing.
        val canOpen = device.canOpenVpnSettings
        BagRow(
            title = tr("Защита при обрыве"),
            subtitle = if (on) {
                tr("Включена в настройках Android")
            } else {
                tr("Выключена — включите в настройках Android")
            },
            leading = { settingsShieldPlate(orange) },
            trailing = {
                BagSwitch(
                    checked = on,
                    enabled = canOpen,
                    onCheckedChange = { settingsOpenVpn(device, it) },
                )
            },
            onClick = { if (canOpen) device.openVpnSettings() },
        )
    } else {
        // Desktop: реальный наш kill switch.
        val ks = settings?.killSwitch ?: true
        // Before settings load, ks defaults to true, so this row reads as on, unlike auto-connect,
        // which defaults to off. Switch and row both send the flipped value as killSwitch.
        BagRow(
            title = tr("Защита при обрыве"),
            subtitle = if (ks) {
                tr("Если туннель оборвётся, интернет встанет на паузу")
            } else {
                tr("Выключена: при обрыве интернет пойдёт напрямую")
            },
            leading = { BagPlate(icon = BagIcons.Shield, color = orange) },
            trailing = { BagSwitch(checked = ks, onCheckedChange = { v: Boolean -> update(saver, tunnel, after, SettingsUpdate(killSwitch = v)) }) },
            onClick = toggleOf(ks) { v -> update(saver, tunnel, after, SettingsUpdate(killSwitch = v)) },
        )
    }
}

@Composable
private fun linkTvRow(onLinkTv: () -> Unit, teal: Color) {
    // Navigation only; the caller passes the teal accent.
    BagRow(
        title = tr("Подключить другое устройство"),
        subtitle = tr("Телефон, телевизор или компьютер по QR"),
        leading = { BagPlate(icon = BagIcons.Apps, color = teal) },
        trailing = { BagChevron() },
        onClick = onLinkTv,
    )
}

@Composable
private fun inviteRow(onInvite: () -> Unit) {
    // Navigation only, with a fixed warn colour, so the main group's orange accent does not apply
    // here.
    BagRow(
        title = tr("Пригласить друга"),
        subtitle = tr("Ссылка и QR-код для друга"),
        leading = { BagPlate(BagIcons.UserPlus, BagColors.warn) },
        trailing = { BagChevron() },
        onClick = onInvite,
    )
}

// Composable rows of the settings screen for devices, game mode,
// the overlay switch, the theme and language pickers.
@Composable
private fun devicesRow(onDevices: () -> Unit, teal: Color) {
    // Navigation only; the icon comes from LaptopIcon with the caller's colour.
    BagRow(
        title = tr("Устройства"),
        subtitle = tr("Привязанные к подписке"),
        leading = { LaptopIcon(teal) },
        trailing = { BagChevron() },
        onClick = onDevices,
    )
}

@Composable
private fun gameModeRow(tunnel: Tunnel, onGames: () -> Unit, purple: Color) {
    // The subtitle appears only when gameMode is on in the loaded tunnel; the row itself only
    // opens the games screen.
    BagRow(
        title = tr("Игровой режим"),
        subtitle = if (tunnel.gameMode) tr("Включён") else null,
        leading = { BagPlate(BagIcons.Gamepad, purple) },
        trailing = { BagChevron() },
        onClick = onGames,
    )
}

@Composable
private fun overlayRow(prefs: UiPrefs, purple: Color) {
    // Stored in local prefs, not sent to the service. remember(prefs) keeps the callbacks stable,
    // and the row tap reads prefs.gameOverlay when clicked, so it flips the value current at that
    // moment.
    BagRow(
        title = tr("Пинг поверх игры"),
        subtitle = null,
        leading = { BagPlate(BagIcons.Gauge, purple) },
        trailing = {
            BagSwitch(
                checked = prefs.gameOverlay,
                onCheckedChange = remember(prefs) { { prefs.chooseGameOverlay(it) } },
            )
        },
        onClick = remember(prefs) { { prefs.chooseGameOverlay(!prefs.gameOverlay) } },
    )
}

@Composable
private fun themeRow(prefs: UiPrefs, purple: Color, sheet: (Sheet) -> Unit) {
    // The subtitle is the translated title of the stored theme id. The sheet lists every id in
    // themes with its translated title, marks prefs.theme as read at click time, and hands a pick
    // to prefs.chooseTheme.
    BagRow(
        title = tr("Тема"),
        subtitle = tr(themeTitle(prefs.theme)),
        leading = { BagPlate(BagIcons.Eye, purple) },
        trailing = { BagChevron() },
        onClick = remember(prefs) {
            {
                sheet(
                    Sheet(
                        tr("Тема"),
                        themes.map { it to tr(themeTitle(it)) },
                        prefs.theme,
                        prefs::chooseTheme
                    )
                )
            }
        },
    )
}

@Composable
private fun languageIcon(purple: Color) {
    // Leading plate of the language row.
    BagPlate(BagIcons.Language, purple)
}

/**
 * Options come from L10n.choices as id and title key, with titles translated when the sheet opens;
 * the current language id is marked and a pick goes to prefs.chooseLanguage.
 */
private fun openLanguageSheet(prefs: UiPrefs, sheet: (Sheet) -> Unit) =
    run {
        sheet(
            Sheet(
                tr("Язык"),
                L10n.choices.map { it.first to tr(it.second) },
                prefs.language,
                prefs::chooseLanguage,
            )
        )
    }

@Composable
private fun languageRow(prefs: UiPrefs, purple: Color, sheet: (Sheet) -> Unit) {
    // If no choice id equals prefs.language, the subtitle falls back to the system-language text.
    BagRow(
        title = tr("Язык"),
        subtitle = tr(L10n.choices.firstOrNull { it.first == prefs.language }?.second ?: "Как в системе"),
        leading = { languageIcon(purple) },
        trailing = { BagChevron() },
        onClick = remember(prefs) { { openLanguageSheet(prefs, sheet) } },
    )
}

@Composable
private fun scaleRow(prefs: UiPrefs, purple: Color, sheet: (Sheet) -> Unit) {
    // Example: a scale of 1.25 shows "125 %"; toInt drops any fraction, so 1.337 shows "133 %".
    BagRow(
        title = tr("Масштаб"),
        subtitle = "${(prefs.scale * 100).toInt()} %",
        leading = { BagPlate(BagIcons.Zoom, purple) },
        trailing = { BagChevron() },
        onClick = remember(prefs) { { openScaleSheet(prefs, sheet) } },
    )
}

/**
 * Preset ids are strings parsed back with toFloat on pick. Example: a stored scale of 1.25 matches
 * "1.25", so that option is marked; a stored 1.3 matches none.
 */
private fun openScaleSheet(prefs: UiPrefs, sheet: (Sheet) -> Unit) {
    sheet(Sheet(
        tr("Масштаб"),
        listOf(
            "1.0" to "100 %",
            "1.15" to "115 %",
            "1.25" to "125 %",
            "1.4" to "140 %",
            "1.6" to "160 %",
        ),
        // A scale outside the presets is shown as its raw value.
        listOf("1.0", "1.15", "1.25", "1.4", "1.6").firstOrNull { it.toFloat() == prefs.scale }
            ?: prefs.scale.toString(),
    ) { prefs.chooseScale(it.toFloat()) })
}

@Composable
private fun iconRow(
    iconNote: String,
    prefs: UiPrefs,
    purple: Color,
    iconSheet: () -> Unit,
) {
    // Shows iconNote while it is not empty, else the translated title of the stored icon; the note
    // lives only in SettingsScreen's state for this visit.
    BagRow(
        title = tr("Иконка приложения"),
        subtitle = iconNote.ifEmpty { tr(appIconById(prefs.appIcon).title) },
        leading = { BagPlate(BagIcons.Image, purple) },
        trailing = { BagChevron() },
        onClick = iconSheet,
    )
}

@Composable
private fun animationRow(prefs: UiPrefs, purple: Color) {
    // A local preference; switch and row tap both call prefs.chooseMatrix, the row with the
    // inverse of the shown value.
    BagRow(
        title = tr("Анимация"),
        subtitle = tr("Матрица при подключении"),
        leading = { BagPlate(BagIcons.Eye, purple) },
        trailing = {
            BagSwitch(prefs.matrix, onCheckedChange = remember(prefs) { { prefs.chooseMatrix(it) } })
        },
        onClick = toggleOf(prefs.matrix, onChange = remember(prefs) { { prefs.chooseMatrix(it) } }),
    )
}

/**
 * Leading plate of the simplified-animation row.
 */
@Composable
private fun BoltPlate(purple: Color) = BagPlate(BagIcons.Bolt, purple)

/** Упрощённая анимация: на слабом устройстве включена по умолчанию, пока пользователь
 *  не выбрал сам; `null` здесь = «ещё не выбирал». */
@Composable
private fun AnimationRow(prefs: UiPrefs, device: DevicePermissions, purple: Color) {
    // Example: weak device, no choice yet, so the switch is on and the subtitle says it was turned
    // on automatically. Any tap stores an explicit value, after which the subtitle changes to the
    // plain description.
    val lite = prefs.lite ?: device.weakDevice
    val sublabel = if (device.weakDevice && prefs.lite == null) tr("Включено автоматически")
                   else tr("Меньше эффектов и движения")
    BagRow(
        title = tr("Упростить анимацию"),
        subtitle = sublabel,
        leading = { BoltPlate(purple) },
        trailing = { BagSwitch(lite, onCheckedChange = { prefs.chooseLite(it) }) },
        onClick = remember(prefs, lite) { { prefs.chooseLite(!lite) } },
    )
}

/**
 * Leading plate of the server details row.
 */
@Composable private fun LayersPlate(purple: Color) = BagPlate(BagIcons.Layers, purple)

@Composable
private fun ServerDetailsRow(prefs: UiPrefs, purple: Color) {
    // prefs.advanced only controls the extra server details; it is separate from
    // SettingsUi.expanded, which opens the advanced tunnel groups.
    val advanced = prefs.advanced
    BagRow(
        title = tr("Подробности серверов"),
        subtitle = tr("Протокол на плитках серверов"),
        leading = { LayersPlate(purple) },
        trailing = {
            BagSwitch(
                checked = prefs.advanced,
                onCheckedChange = remember(prefs) { { on: Boolean -> prefs.chooseAdvanced(on) } },
            )
        },
        onClick = toggleOf(advanced, onChange = remember(prefs) { { on: Boolean -> prefs.chooseAdvanced(on) } }),
    )
}

@Composable
private fun ChatSupportRow(onSupport: () -> Unit) {
    // Navigation only; this plate has a fixed colour instead of an accent.
    BagRow(
        title = tr("Чат с поддержкой"),
        subtitle = tr("Ответим здесь же, 10:00–23:00"),
        leading = { BagPlate(BagIcons.Send, Color(0xFFFFB300)) },
        trailing = { BagChevron() },
        onClick = onSupport,
    )
}

/**
 * Leading plate of the bug report row.
 */
@Composable private fun WarningPlate(red: Color) = BagPlate(BagIcons.Warning, red)

@Composable
private fun BugReportRow(onBugReport: () -> Unit, red: Color) {
    BagRow(
        title = tr("Сообщить о проблеме"),
        subtitle = tr("Отчёт с журналом в поддержку"),
        leading = { WarningPlate(red) },
        trailing = { BagChevron() },
        onClick = onBugReport,
    )
}

/**
 * Leading plate of the doctor row.
 */
@Composable private fun GaugePlate(red: Color) = BagPlate(BagIcons.Gauge, red)

/** Раскрывающийся блок расширенных настроек. */
@Composable
private fun AdvancedGate() {
    // Whether the warning dialog is open; remembered per composition and never saved.
    val asking = remember { mutableStateOf(false) }
    // Confirm closes the dialog first and then expands the section; dismiss only closes it.
    if (asking.value) {
        // Предупреждение перед раскрытием расширенных настроек.
        BagDialog(
            tone = BagTone.Warning, icon = BagIcons.Settings,
            title = tr("Расширенные настройки"),
            text = tr("Этот раздел для опытных пользователей: протоколы, DNS, пакеты, свои серверы. Неверные значения могут помешать подключению."),
            confirm = tr("Открыть"),
            onConfirm = {
                asking.value = false
                SettingsUi.expanded = true
            },
            onDismiss = { asking.value = false },
        )
    }
    // Full-width card with the title and hint on the left and the toggle button on the right.
    BagCard(Modifier.fillMaxWidth(), padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                Text(tr("Расширенные настройки"), style = BagTypography.bodyStrong)
                Text(
                    tr("Протоколы, DNS, пакеты и свои сервера. Для опытных."),
                    style = BagTypography.hint,
                )
            }
            // The label is chosen from SettingsUi.expanded on each composition, so it follows
            // whatever value SettingsUi holds.
            BagButton(
                if (SettingsUi.expanded) tr("Свернуть") else tr("Показать"),
                onClick = {
                    // Сворачивать можно сразу, раскрытие требует подтверждения.
                    if (SettingsUi.expanded) SettingsUi.expanded = false else asking.value = true
                },
            )
        }
    }
}

/** Группы настроек туннеля. */
@Composable
private fun SettingsSection(t: Tunnel, saver: Saver, tunnel: ApiTunnelController, blue: Color, after: (SettingsUpdate) -> Unit, sheet: (Sheet) -> Unit, onDns: Function0<Unit>, onMultihop: Function0<Unit>, onImport: Function0<Unit>, onOverrides: Function0<Unit>) {
        // The hint above the advanced groups uses the hint style with small side padding.
        val hintStyle = BagTypography.hint
    Text(tr("Меняйте, только если знаете зачем: BAG сам подбирает эти значения. Настройки туннеля применяются при следующем подключении."), style = hintStyle, modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 12.dp))
    // Rows render in list order; each lambda captures the same saver and after, so any row can
    // update the settings.
    BagGroup(tr("ПОДКЛЮЧЕНИЕ"), icon = BagIcons.Merge, rows = listOf({ protocolRow(t, saver, tunnel, blue, after, sheet) }, { dnsRow(t, blue, onDns) }, { multihopRow(t, blue, onMultihop) }, { quantumTunnelRow(saver, tunnel, t, blue, after) }, { awgPortRow(t, saver, tunnel, blue, after, sheet) }, { ipModeRow(t, saver, tunnel, blue, after, sheet) }, { muxRow(t, saver, tunnel, blue, after) }))
    Spacer(Modifier.height(16.dp))
    // The fragment row is always present. The four detail rows are added only while dpi is not
    // "off". Example: "fragment" gives five rows, "off" gives one.
    BagGroup(tr("ПАКЕТЫ"), icon = BagIcons.Scissors, rows = (listOf<@Composable () -> Unit>({ fragmentRow(t, saver, tunnel, blue, after, sheet) }) + (if (t.dpi != "off") listOf({ packetsRow(t, saver, tunnel, blue, after, sheet) }, { lengthRow(t, saver, tunnel, blue, after, sheet) }, { intervalRow(t, saver, tunnel, blue, after, sheet) }, { noiseRow(t, saver, tunnel, blue, after) }) else listOf())))
    Spacer(Modifier.height(16.dp))
    // Two navigation rows for connections and address overrides the user adds.
    BagGroup(tr("СВОИ СЕРВЕРЫ"), icon = BagIcons.Layers, rows = listOf({ importRow(onImport, blue) }, { overridesRow(onOverrides, blue) }))
    Spacer(Modifier.height(16.dp))
}

/**
 * The empty id means automatic choice, and methodLabel shows any unknown id the same way. A pick
 * writes a copy of the tunnel with only method changed.
 */
@Composable
private fun protocolRow(
    t: Tunnel,
    saver: Saver,
    tunnelCtl: ApiTunnelController,
    blue: Color,
    after: (SettingsUpdate) -> Unit,
    sheet: (Sheet) -> Unit,
) {
    BagRow(
        title = tr("Протокол подключения"),
        subtitle = methodLabel(t.method),
        leading = { BagPlate(icon = BagIcons.Shield, color = blue) },
        trailing = { BagChevron() },
        onClick = {
            sheet(Sheet(
                title = tr("Протокол подключения"),
                options = listOf(
                    "" to tr("Автоматически"),
                    "awg" to tr("AmneziaWG · быстрый"),
                    "hy2" to tr("Hysteria 2 · для плохих сетей"),
                    "reality" to tr("VLESS REALITY · как обычный HTTPS"),
                    "xhttp" to tr("XHTTP · когда другие не подключаются"),
                ),
                current = t.method,
            ) { v ->
                tun(saver, tunnelCtl, after, t.copy(method = v))
            })
        },
    )
}

@Composable
private fun dnsRow(t: Tunnel, blue: Color, onClick: () -> Unit) {
    // Example: dnsBlock 1 adds the blockers note after the DNS name; 0 adds the note that queries
    // stay inside the tunnel.
    BagRow(
        title = tr("DNS в туннеле"),
        subtitle = dnsLabel(t) + if (t.dnsBlock != 0) " · ${tr("блокировщики включены")}" else " · ${tr("запросы идут внутри туннеля, провайдер их не видит")}",
        leading = { BagPlate(icon = BagIcons.Globe, color = blue) },
        trailing = { BagChevron() },
        onClick = onClick,
    )
}

@Composable
private fun multihopRow(t: Tunnel, blue: Color, onClick: () -> Unit) {
    // Only "always" and "auto" have their own text; any other value shows as off.
    BagRow(
        title = tr("Многократный переход"),
        subtitle = when (t.multihop) {
            "always" -> tr("Всегда · через сервер входа")
            "auto" -> tr("При необходимости")
            else -> tr("Выключен")
        },
        leading = { BagPlate(icon = BagIcons.Split, color = blue) },
        trailing = { BagChevron() },
        onClick = onClick,
    )
}

@Composable
private fun pqPlate(blue: Color) {
    BagPlate(icon = BagIcons.Lock, color = blue)
}

/**
 * The switch sends a copy of the current tunnel with pq set to the new value.
 */
@Composable
private fun pqSwitch(
    t: Tunnel,
    saver: Saver,
    tunnelCtl: ApiTunnelController,
    after: (SettingsUpdate) -> Unit,
) {
    BagSwitch(
        checked = t.pq,
        onCheckedChange = {
            tun(saver, tunnelCtl, after, t.copy(pq = it))
        },
    )
}

// Clicking the row itself flips the PQ setting.
private fun togglePq(
    t: Tunnel,
    saver: Saver,
    tunnelCtl: ApiTunnelController,
    after: (SettingsUpdate) -> Unit,
) {
    // Sends a copy of the tunnel with pq flipped, so it depends on t being the tunnel currently
    // shown.
    tun(saver, tunnelCtl, after, t.copy(pq = !t.pq))
}

// The rows for the tunnel options (quantum-resistant mode, AmneziaWG port, IP mode, mux) and
// their click, picker and toggle handlers.
@Composable
private fun quantumTunnelRow(
    saver: Saver, tunnel: ApiTunnelController,
    t: Tunnel, blue: Color,
    after: (SettingsUpdate) -> Unit,
) {
    // Keyed on saver, tunnel and t, so a new tunnel value after a reload gives a new click lambda
    // that flips from it.
    val row = remember(saver, tunnel, t) {
        {
            togglePq(t, saver, tunnel, after)
        }
    }
    // Row tap and switch both end in tun with a new pq value.
    BagRow(
        title = tr("Квантово-устойчивый туннель"),
        subtitle = null,
        leading = { pqPlate(blue) },
        trailing = { pqSwitch(t, saver, tunnel, after) },
        onClick = row,
    )
}

/**
 * Leading plate of the port row.
 */
@Composable
private fun awgServerIcon(blue: Color) = BagPlate(BagIcons.Server, blue)

@Composable
private fun awgPortRow(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController, blue: Color,
    after: (SettingsUpdate) -> Unit, sheet: (Sheet) -> Unit,
) {
    // Keyed on t so the copy below starts from the current tunnel; a lambda kept from an older t
    // would overwrite newer fields when applied.
    val apply: (String) -> Unit = remember(t, saver, tunnel) {
        { v ->
            tun(
                saver, tunnel, after,
                t.copy(awgPort = v.toInt()),
            )
        }
    }
    // Every option id is a numeric string, so the toInt in apply always parses; "0" means
    // automatic. current is the stored port as text, so 4500 marks "4500" and a port outside the
    // list marks nothing.
    val row = remember(t, saver, tunnel) {
        {
            sheet(Sheet(
                title = tr("Порт AmneziaWG"),
                options = listOf(
                    "0" to tr("Автоматически"),
                    "51820" to "51820",
                    "53" to "53 · ${tr("похож на DNS")}",
                    "123" to "123 · ${tr("похож на время (NTP)")}",
                    "4500" to "4500 · ${tr("похож на IPsec")}",
                    "55555" to "55555",
                ),
                current = t.awgPort.toString(),
                onPick = apply,
            ))
            // Makes the lambda a () -> Unit for onClick whatever sheet returns.
            Unit
        }
    }
    // Example: awgPort 0 shows the automatic label, 53 shows "53".
    BagRow(
        title = tr("Порт AmneziaWG"),
        subtitle = if (t.awgPort == 0) tr("Автоматически") else "${t.awgPort}",
        leading = { awgServerIcon(blue) },
        trailing = { BagChevron() },
        onClick = row,
    )
}

/**
 * Leading plate of the IP mode row.
 */
@Composable
private fun hashIcon(blue: Color) = BagPlate(BagIcons.Hash, blue)

@Composable
private fun ipModeRow(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController, blue: Color,
    after: (SettingsUpdate) -> Unit, sheet: (Sheet) -> Unit,
) {
    // Keyed on t like the port row, so the copy is made from the tunnel currently shown.
    val apply: (String) -> Unit = remember(t, saver, tunnel) {
        { v ->
            tun(
                saver, tunnel, after,
                t.copy(ipMode = v),
            )
        }
    }
    // Lists four ids; the stored ipMode is marked and a pick goes through apply.
    val row = remember(t, saver, tunnel) {
        {
            sheet(Sheet(
                title = tr("Тип IP"),
                options = listOf(
                    "auto" to tr("Автоматически"),
                    "both" to tr("IPv4 и IPv6"),
                    "ipv4" to tr("Только IPv4"),
                    "ipv6" to tr("Предпочитать IPv6"),
                ),
                current = t.ipMode,
                onPick = apply,
            ))
            // Makes the lambda return Unit, as in the port row.
            Unit
        }
    }
    // ipModeLabel shows "auto" and any unknown value the same way.
    BagRow(
        title = tr("Протокол IP"),
        subtitle = ipModeLabel(t.ipMode),
        leading = { hashIcon(blue) },
        trailing = { BagChevron() },
        onClick = row,
    )
}

/**
 * Leading plate of the mux row.
 */
@Composable
private fun mergeIcon(blue: Color) = BagPlate(BagIcons.Merge, blue)

@Composable
private fun muxTrailing(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController,
    after: (SettingsUpdate) -> Unit,
) {
    // Keyed on t, saver and tunnel, so the switch writes a copy of the tunnel now shown with mux
    // changed.
    val onChange: (Boolean) -> Unit = remember(t, saver, tunnel) {
        { v ->
            tun(
                saver, tunnel, after,
                t.copy(mux = v),
            )
        }
    }
    // Mirrors the loaded mux flag; it moves once after() merges the change.
    BagSwitch(checked = t.mux, onCheckedChange = onChange)
}

// Toggle handler used by the mux row's click.
private fun onMuxChange(
    t: Tunnel, saver: Saver,
    tunnel: ApiTunnelController,
    after: (SettingsUpdate) -> Unit,
    on: Boolean,
) {
    // Same write as the switch in muxTrailing, used by the row tap through toggleOf.
    tun(
        saver, tunnel, after,
        t.copy(mux = on),
    )
}

// Settings rows for multiplexing, fragmentation, packet splitting and fragment length,
// with their icons and choice sheets.

// --- Мультиплексирование ---
@Composable
private fun muxRow(
    t: Tunnel,
    saver: Saver,
    tunnel: ApiTunnelController,
    blue: Color,
    after: (SettingsUpdate) -> Unit,
) = BagRow(
    title = tr("Мультиплекс"),
    subtitle = tr("Сайты открываются быстрее"),
    leading = { mergeIcon(blue) },
    trailing = { muxTrailing(t, saver, tunnel, after) },
    onClick = toggleOf(t.mux) { checked ->
        onMuxChange(t, saver, tunnel, after, checked)
    },
)

// --- Фрагментация пакетов ---
@Composable
private fun fragmentIcon(blue: Color) {
    // Leading plate of the fragmentation row.
    BagPlate(BagIcons.Scissors, blue)
}

/**
 * A pick writes dpi. after merges it at once, so picking "off" removes the four detail rows of the
 * packets group before the reload ends.
 */
private fun fragmentSheet(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController,
    after: (SettingsUpdate) -> Unit,
    sheet: (Sheet) -> Unit,
) = sheet(Sheet(
    title = tr("Фрагментация пакетов"),
    options = listOf(
        "off" to tr("Выключена"),
        "fragment" to tr("Фрагментирование: TLS-рукопожатие кусками"),
        "strong" to tr("Усиленная: частями и больше шумовых пакетов AmneziaWG"),
    ),
    current = t.dpi,
    onPick = { tun(saver, tunnel, after, t.copy(dpi = it)) },
))

/**
 * dpiLabel shows any value other than the two known modes as off.
 */
@Composable
private fun fragmentRow(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController, blue: Color,
    after: (SettingsUpdate) -> Unit, sheet: (Sheet) -> Unit,
) = BagRow(
    title = tr("Фрагментация"),
    subtitle = dpiLabel(t.dpi),
    leading = { fragmentIcon(blue) },
    trailing = { BagChevron() },
    onClick = { fragmentSheet(t, saver, tunnel, after, sheet) },
)

// --- Какие начальные пакеты дробить на части ---
@Composable
private fun packetsIcon(blue: Color) {
    // Leading plate of the packets row.
    BagPlate(BagIcons.Layers, blue)
}

/**
 * The four ids are what fragPacketsLabel knows; a stored value outside them is not marked.
 */
private fun packetsSheet(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController,
    after: (SettingsUpdate) -> Unit,
    sheet: (Sheet) -> Unit,
) = sheet(Sheet(
    title = tr("Какие пакеты делить на части"),
    options = listOf(
        "tlshello" to tr("Только TLS ClientHello (по умолчанию)"),
        "1-1" to tr("Первый пакет соединения (1-1)"),
        "1-2" to tr("Первые два пакета (1-2)"),
        "1-3" to tr("Первые три пакета (1-3)"),
    ),
    current = t.fragPackets,
    onPick = { tun(saver, tunnel, after, t.copy(fragPackets = it)) },
))

/**
 * Any stored value other than the three ranges shows the ClientHello label.
 */
@Composable
private fun packetsRow(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController, blue: Color,
    after: (SettingsUpdate) -> Unit, sheet: (Sheet) -> Unit,
) = BagRow(
    title = tr("Какие пакеты делить на части"),
    subtitle = fragPacketsLabel(t.fragPackets),
    leading = { packetsIcon(blue) },
    trailing = { BagChevron() },
    onClick = { packetsSheet(t, saver, tunnel, after, sheet) },
)

// --- Длина кусочков, на которые режем начальные пакеты (байты) ---
@Composable
private fun lengthIcon(blue: Color) {
    // Leading plate of the length row.
    BagPlate(BagIcons.Chart, blue)
}

/**
 * Ids are "min-max" byte ranges stored as strings; a pick writes one into fragLength unchanged.
 */
private fun lengthSheet(
    t: Tunnel, saver: Saver, tunnel: ApiTunnelController,
    after: (SettingsUpdate) -> Unit,
    sheet: (Sheet) -> Unit,
) = sheet(Sheet(
    title = tr("Длина куска, байт"),
    options = listOf(
        "10-20" to "10-20 · ${tr("мелко, медленнее")}",
        "50-100" to "50-100",
        "100-200" to "100-200 · ${tr("по умолчанию")}",
        "200-500" to "200-500",
        "500-1000" to "500-1000 · ${tr("крупно, быстрее")}",
    ),
    current = t.fragLength,
    onPick = { tun(saver, tunnel, after, t.copy(fragLength = it)) },
))

@Composable
private fun lengthRow(
    t: Tunnel,
    s: Saver,
    tnl: ApiTunnelController,
    blue: Color,
    after: (SettingsUpdate) -> Unit,
    sheet: (Sheet) -> Unit,
) {
    // The row shows the stored range as is; choosing one never changes t, it passes a copy with
    // only fragLength replaced.
    BagRow(
        tr("Длина куска, байт"),
        subtitle = t.fragLength,
        leading = { lengthIcon(blue) },
        trailing = { BagChevron() },
        onClick = { lengthSheet(t, s, tnl, after, sheet) },
    )
}

/**
 * The subtitle shows fragInterval as stored. The sheet lists five "min-max" ranges in milliseconds
 * and writes the pick into fragInterval.
 */
@Composable
private fun intervalRow(
    t: Tunnel,
    s: Saver,
    tnl: ApiTunnelController,
    blue: Color,
    after: (SettingsUpdate) -> Unit,
    sheet: (Sheet) -> Unit,
) {
    BagRow(
        tr("Интервал, мс"),
        subtitle = t.fragInterval,
        leading = { BagPlate(BagIcons.Clock, blue) },
        trailing = { BagChevron() },
        onClick = {
            sheet(Sheet(
                tr("Интервал, мс"),
                listOf("1-5" to "1-5 · ${tr("быстро")}", "5-10" to "5-10", "10-20" to "10-20 · ${tr("по умолчанию")}", "20-50" to "20-50", "50-100" to "50-100 · ${tr("медленно, надёжнее")}"),
                t.fragInterval,
            ) { tun(s, tnl, after, t.copy(fragInterval = it)) })
        },
    )
}

@Composable
private fun noiseRow(
    t: Tunnel,
    s: Saver,
    tnl: ApiTunnelController,
    blue: Color,
    after: (SettingsUpdate) -> Unit,
) {
    // Switch and row tap both write noise through tun, the row with the inverse of the shown
    // value.
    BagRow(
        tr("Шум"),
        subtitle = null,
        leading = { BagPlate(BagIcons.Pulse, blue) },
        trailing = { BagSwitch(t.noise) { v -> tun(s, tnl, after, t.copy(noise = v)) } },
        onClick = toggleOf(t.noise) { v -> tun(s, tnl, after, t.copy(noise = v)) },
    )
}

@Composable
private fun importRow(onImport: () -> Unit, blue: Color) {
    // Navigation only.
    BagRow(
        tr("Мои подключения"),
        tr("Свои ссылки и файлы конфигураций"),
        leading = { BagPlate(BagIcons.Key, blue) },
        trailing = { BagChevron() },
        onClick = onImport,
    )
}

@Composable
private fun serverIconPlate(blue: Color) = BagPlate(BagIcons.Server, blue)

// ➜ ОВЕРРАЙД: строка «Переопределение IP-адресов», по нажатию вызывает onOverrides.
@Composable
private fun overridesRow(onOverrides: () -> Unit, blue: Color) = BagRow(
    title = tr("Переопределение IP-адресов"),
    subtitle = tr("Свои адреса серверов, если обычные недоступны"),
    leading = { serverIconPlate(blue) },
    trailing = { BagChevron() },
    onClick = onOverrides,
)

/**
 * Grey plate used by the device name row.
 */
@Composable
private fun laptopIconPlate(grey: Color) = BagPlate(BagIcons.Laptop, grey)

/**
 * The row opens the dialog. Confirm hands all holders to resetBlockClick, which starts
 * resetAccount in this block's scope. The reset itself and onDone run inside resetAccount, whose
 * code decides when done, busy and confirm change.
 */
@Composable
private fun ResetBlock(tunnel: ApiTunnelController, prefs: UiPrefs, onDone: () -> Unit) {
    val confirm = remember { mutableStateOf(false) }
    val own = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Clears the "done" state a short while after a successful reset.
    LaunchedEffect(done.value) {
        if (done.value) {
            delay(2500L)
            done.value = false
        }
    }
    // A group with a single row.
    BagGroup(
        title = tr("СБРОС"),
        icon = BagIcons.Refresh,
        rows = listOf {
            resetRow(done, confirm, own, error)
        },
    )
    // busy and error are read from their holders each composition, so the dialog shows progress
    // and failures as resetAccount changes them.
    if (confirm.value) {
        BagDialog(
            tone = BagTone.Warning,
            title = tr("Сбросить настройки?"),
            text = tr("Все настройки вернутся к начальным. Вход в аккаунт останется."),
            confirm = tr("Сбросить"),
            onConfirm = remember(scope, tunnel, prefs, onDone) {
                {
                    // Any failure is reported in the dialog, which closes only on success,
                    // before onDone runs.
                    resetBlockClick(scope, busy, error, tunnel, own, prefs, onDone, confirm, done)
                }
            },
            onDismiss = remember {
                { confirm.value = false }
            },
            icon = BagIcons.Refresh,
            busy = busy.value,
            error = error.value,
            extra = {
                resetOwnCard(own)
            },
        )
    }
}

/** «Сбросить настройки»: открывает подтверждение, снимает «И мои подключения» и очищает ошибку. */
@Composable
private fun resetRow(done: MutableState<Boolean>, confirm: MutableState<Boolean>, own: MutableState<Boolean>, error: MutableState<String?>) {
    // Each opening starts clean: the dialog shows, the "my connections too" switch is off and any
    // old error is gone.
    BagRow(
        title = tr("Сбросить настройки"),
        subtitle = if (isResetDone(done)) tr("Готово") else null,
        leading = { Icon(Icons.Outlined.Refresh, contentDescription = null) },
        onClick = { setResetConfirm(confirm, true); setResetOwn(own, false); setResetError(error, null) },
    )
}

@Composable
private fun resetOwnCard(own: MutableState<Boolean>) {
    // Extra content inside the reset dialog; switch and row tap write the same own holder.
    BagCard(modifier = Modifier.fillMaxWidth()) {
        BagRow(
            title = tr("И мои подключения"),
            subtitle = null,
            leading = { Icon(Icons.Outlined.Person, contentDescription = null) },
            trailing = { BagSwitch(checked = isResetOwn(own), onCheckedChange = { setResetOwn(own, it) }) },
            onClick = toggleOf(isResetOwn(own)) { setResetOwn(own, it) },
        )
    }
}

/** Запускает сброс, если он ещё не идёт. */
private fun resetBlockClick(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, tunnel: ApiTunnelController, own: MutableState<Boolean>, prefs: UiPrefs, onDone: () -> Unit, confirm: MutableState<Boolean>, done: MutableState<Boolean>) {
    // busy is set before the coroutine starts, so a second confirm while the reset runs is
    // ignored.
    if (!isResetBusy(busy)) { setResetBusy(busy, true); scope.launch { resetAccount(busy, error, tunnel, own, prefs, onDone, confirm, done) } }
}

/**
 * deleting picks between signing out and deleting the account; both use the same dialog, busy flag
 * and error holder.
 */
@Composable
private fun LogoutBlock(tunnel: ApiTunnelController, prefs: UiPrefs) {
    val confirm = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Subscribed here so the missing-mail row appears or goes away as the status changes.
    val st = tunnel.status.collectAsState()
    // listOfNotNull drops the mail row when it does not apply. Example: a null status, or a known
    // non-empty email, gives just the two action rows.
    BagGroup(
        title = tr("АККАУНТ"),
        icon = BagIcons.Key,
        rows = listOfNotNull<@Composable () -> Unit>(
            // Shown only when the account has no e-mail on record.
            st.value?.takeIf { it.emailKnown && it.email.isEmpty() }?.let {
                {
                    BagRow(
                        title = tr("Почта не задана"),
                        subtitle = tr("Укажите email, чтобы можно было войти снова."),
                        leading = { BagPlate(BagIcons.Mail, BagColors.warn) },
                    )
                }
            },
            {
                // Opens the dialog in sign-out mode and clears any error from a previous attempt.
                BagRow(
                    title = tr("Выйти"),
                    subtitle = tr("Завершить сессию на этом устройстве"),
                    leading = { BagPlate(BagIcons.Logout, BagColors.danger) },
                    onClick = { deleting.value = false; error.value = null; confirm.value = true }
                )
            },
            {
                // Opens the same dialog in delete mode, also clearing an old error.
                BagRow(
                    title = tr("Удалить аккаунт"),
                    subtitle = tr("Сразу отключаем VPN, 30 дней удаление можно отменить через поддержку."),
                    leading = { BagPlate(BagIcons.Trash, BagColors.danger) },
                    onClick = { deleting.value = true; error.value = null; confirm.value = true }
                )
            }
        )
    )

    // Tone, title, text, button and icon all follow deleting. The extra hint appears only for a
    // failed deletion.
    if (confirm.value) BagDialog(
        tone = if (deleting.value) BagTone.Danger else BagTone.Warning,
        title = if (deleting.value) tr("Удалить аккаунт?") else tr("Выйти из аккаунта?"),
        text = if (deleting.value)
            tr("Аккаунт удалится навсегда: подписка, оставшиеся дни, бонусы, устройства и история. Туннель сразу отключится на всех устройствах. 30 дней удаление можно отменить только через поддержку.")
        else
            tr("Туннель отключится, и это устройство выйдет из аккаунта. Настройки и свои подключения останутся. Войти снова можно по почте."),
        confirm = if (deleting.value) tr("Удалить навсегда") else tr("Выйти"),
        onConfirm = {
            // logoutAccount sets busy and error itself; after success the local account data is
            // dropped and the status refreshed, which leaves the signed-in screens.
            scope.launch { logoutAccount(busy, error, tunnel, prefs, deleting) }
        },
        onDismiss = { confirm.value = false },
        icon = if (deleting.value) BagIcons.Trash else BagIcons.Logout,
        busy = busy.value, error = error.value,
        extra = if (deleting.value && error.value != null) {
            { Text(tr("Попробуйте ещё раз или напишите в поддержку.")) }
        } else null
    )
}

/** DNS профиля → компактное имя. */
private fun dnsLabel(t: Tunnel): String = when (t.dns) {
    "custom" -> t.dnsCustom
    "google" -> "Google 8.8.8.8"
    "adguard" -> tr("AdGuard · без рекламы")
    "system" -> tr("Системный")
    "quad9" -> "Quad9 9.9.9.9"
    else -> "Cloudflare 1.1.1.1"
}

/** Метод подключения → компактное имя; всё остальное — автоматический выбор. */
private fun methodLabel(m: String): String = when (m) {
    "awg" -> "AmneziaWG"
    "hy2" -> "Hysteria 2"
    "xhttp" -> "XHTTP"
    "reality" -> "VLESS REALITY"
    else -> tr("Автоматически")
}

/** Техника DPI → понятное имя. */
private fun dpiLabel(d: String): String = when (d) {
    "fragment" -> tr("Фрагментирование")
    "strong" -> tr("Усиленный")
    else -> tr("Выключен")
}

/** Режим IP → понятное имя. */
private fun ipModeLabel(m: String): String = when (m) {
    "both" -> tr("IPv4 и IPv6")
    "ipv4" -> tr("Только IPv4")
    "ipv6" -> tr("Предпочитать IPv6")
    else -> tr("Авто")
}

/** Пакеты для фрагментации → имя; по умолчанию фрагментируется TLS ClientHello. */
private fun fragPacketsLabel(p: String): String = when (p) {
    "1-1" -> "1-1"
    "1-2" -> "1-2"
    "1-3" -> "1-3"
    else -> "TLS ClientHello"
}

// Policy card: shows BAG's recommendations and offers to reset the user's own overrides.
@Composable
private fun PolicyCard(p: PolicyInfo, onReset: () -> Unit) {
    // Rows render in insertion order, so the summary row is always first.
    val rowBuilders = mutableListOf<@Composable () -> Unit>()
    // A mutable list built anew on each composition, so the rows follow the current policy.
    rowBuilders += { PolicySummaryRow(p) }
    // «Вернуть рекомендованные» — только если пользователь что-то правил
    // вручную (userSet непустой).
    val askReset = remember { mutableStateOf(false) }
    // Added only when userSet is not empty.
    if (p.userSet.isNotEmpty()) {
        rowBuilders += {
            BagRow(
                title = tr("Вернуть бэгу рекомендованные настройки"),
                subtitle = tr("Сброс ваших ручных правил — к настройкам BAG в этой сборке."),
                leading = { BagPlate(BagIcons.Refresh, BagColors.warn) },
                onClick = { askReset.value = true }
            )
        }
    }
    // The group title is fixed and no icon is passed.
    BagGroup(
        tr("РЕКОМЕНДАЦИИ BAG"),
        rows = rowBuilders
    )
    // Сброс только после явного подтверждения; userSet показывается
    // человекочитаемым списком в диалоге.
    if (askReset.value) {
        // Keys without a label are dropped and repeated labels kept once. Example: ["tunnel.mux",
        // "other", "tunnel.mux"] gives one item.
        BagDialog(
            tone = BagTone.Warning,
            title = tr("Вернуть рекомендованные?"),
            text = tr("Эти настройки вы меняли сами — они вернутся к советам BAG:"),
            items = p.userSet.mapNotNull { key -> userSetLabel(key) }.distinct(),
            footnote = tr("Вход, свои подключения и добавленные вами сайты не изменятся."),
            confirm = tr("Вернуть"),
            icon = BagIcons.Refresh,
            onConfirm = {
                askReset.value = false
                onReset()
            },
            onDismiss = { askReset.value = false }
        )
    }
}

/**
 * Turns a userSet key into a translated label; keys not listed here give null, and the dialog
 * leaves them out.
 */
private fun userSetLabel(key: String): String? =
    when (key) {
        "tunnel.ipMode" -> tr("Протокол IP")
        "tunnel.mux" -> tr("Мультиплекс")
        "tunnel.awgPort" -> tr("Порт AmneziaWG")
        "tunnel.dpi" -> tr("Фрагментация")
        "tunnel.dns" -> tr("DNS в туннеле")
        "split.russiaDirect" -> tr("Российские сайты напрямую")
        "split.enabled" -> tr("Сайты мимо туннеля: включены или нет")
        "apps" -> tr("Приложения мимо туннеля из списка BAG")
        "autoConnect" -> tr("Подключаться при запуске")
        "lanAllowed" -> tr("Доступ к локальной сети")
        else -> null
    }

@Composable
private fun PolicySummaryRow(p: PolicyInfo) {
        // Example: 3 domains and 2 ranges give 5 and the matching plural form; 0 of both gives no
        // subtitle.
        BagRow(
            title = tr("BAG подобрал настройки для вашей сети"),
            subtitle = (p.domains.size + p.cidrs.size).takeIf { it > 0 }
                ?.let { plural(it, "сайт напрямую", "сайта напрямую", "сайтов напрямую") },
            leading = { BagPlate(BagIcons.Split, BagColors.teal) },
        )
}

// Notice about Russian root certificates trusted on the device or by installed browsers.
@Composable
private fun StateCaNotice(device: DevicePermissions, fromService: List<String>) {
    // Whether the device's own check found such certificates; false until that check has run.
    var own by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }

    // Runs once per device object; an exception counts as not installed.
    LaunchedEffect(device) {
        own = runCatching { device.stateCaInstalled() }.getOrDefault(false)
    }

    // Показываем, только когда сертификаты нашлись в сервисах или в системе.
    if (fromService.isEmpty() && !own) return

    // Names from the service joined by commas; empty when only the device check found
    // certificates.
    val where = fromService.joinToString(", ") { it }
    Column(Modifier.padding(bottom = 16.dp)) {
        // With names the heading includes them in brackets; without them it uses the plain
        // sentence.
        val head = if (where.isNotEmpty()) {
            trf("На устройстве установлены российские корневые сертификаты ({where}).", "where" to where)
        } else {
            tr("На устройстве установлены российские корневые сертификаты.")
        }
        // The "more" action is shown until tapped, then replaced by the longer text below.
        BagNotice(
            text = "$head ${tr("Их ставят для работы некоторых российских сайтов, например банков.")}",
            color = BagColors.blue,
            icon = BagIcons.Info,
            action = if (more) null else tr("Подробнее"),
            onAction = { more = true },
        )
        if (more) {
            Text(
                text = tr(
                    "Это российские корневые сертификаты. Сайты, подписанные ими, браузеры " +
                        "открывают как проверенные. BAG проверяет свои соединения по " +
                        "собственным правилам, поэтому работает одинаково с ними и без них.",
                ),
                style = BagTypography.hint,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 0.dp),
            )
            // An extra note appears when a service entry starts with one particular browser's
            // name.
            if (fromService.any { it.startsWith("Яндекс Браузер") }) {
                Text(
                    text = tr(
                        "В Яндекс Браузере эти сертификаты встроены: он доверяет им сам, " +
                            "независимо от настроек системы, и убрать их из браузера нельзя.",
                    ),
                    style = BagTypography.hint,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 0.dp),
                )
            }
        }
    }
}

@Composable
private fun CopyRow(title: String, value: String) {
    // Clipboard of the current composition, used in the click below.
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // A copy sets copied; after 1.8 s it is cleared and the subtitle shows the value again.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1800)
            copied = false
        }
    }
    BagRow(
        title = title,
        subtitle = when {
            // An empty value shows a dash instead of blank text.
            value.isEmpty() -> "—"
            copied -> tr("Скопировано")
            else -> value
        },
        leading = {
            Text("⧉")
        },
        trailing = {
            CopyRowIcon(value)
        },
        // An empty value has nothing to copy, so the row is not tappable then.
        onClick = if (value.isEmpty()) null else
            remember(clipboard, value) {
                {
                    // Copies the whole value as plain text, then switches the subtitle to the
                    // copied note.
                    clipboard.setText(AnnotatedString(value))
                    copied = true
                }
            },
    )
}

@Composable
private fun CopyRowIcon(value: String) {
        // The copy icon appears only when there is something to copy, matching the click rule in
        // CopyRow.
        if (value.isNotEmpty()) {
            BagIcon(BagIcons.Copy, 18.dp, BagColors.hint)
        }
}

/**
 * Returns untranslated keys; callers pass them through tr. Any id not listed gets the branded
 * theme's title.
 */
private fun themeTitle(id: String) = when (id) {
    "day" -> "День"
    "night" -> "Ночь"
    "auto" -> "Авто: день или ночь, как в системе"
    else -> "Фирменная"
}

@Composable
private fun SplitRow(onSplit: () -> Unit, blue: Color) {
    // Navigation only.
    BagRow(
        title = tr("Сайты мимо туннеля"),
        subtitle = tr("Свои сайты и список BAG"),
        leading = { SplitIcon(blue) },
        trailing = { BagChevron() },
        onClick = onSplit,
    )
}

@Composable private fun SplitIcon(blue: Color) = BagPlate(BagIcons.Split, blue)

@Composable
private fun AppsRow(onApps: () -> Unit, blue: Color) {
    // Navigation only.
    BagRow(
        title = tr("Приложения мимо туннеля"),
        subtitle = tr("Выбранные приложения идут напрямую"),
        leading = { AppsIcon(blue) },
        trailing = { BagChevron() },
        onClick = onApps,
    )
}

@Composable private fun AppsIcon(blue: Color) = BagPlate(BagIcons.Apps, blue)

/**
 * Доступ к локальной сети: и переключатель, и нажатие на строку меняют один флаг `lanAllowed`.
 */
@Composable
private fun LanRow(
    connected: Boolean,
    android: Boolean,
    s: Settings?,
    saver: Saver,
    tunnel: ApiTunnelController,
    teal: Color,
    after: (SettingsUpdate) -> Unit,
) {
    // Example: connected on desktop shows the next-connection note; disconnected, or on Android,
    // shows that local devices stay reachable. Switch and row tap both send lanAllowed through
    // update.
    BagRow(
        title = tr("Доступ к локальной сети"),
        subtitle = when {
            !connected -> tr("Принтер и телевизор доступны")
            android -> tr("Принтер и телевизор доступны")
            else -> tr("Со следующего подключения")
        },
        leading = { WifiIcon(teal) },
        trailing = {
            BagSwitch(
                checked = s?.lanAllowed ?: false,
                onCheckedChange = remember(saver, tunnel, after) {
                    { it: Boolean -> update(saver, tunnel, after, SettingsUpdate(lanAllowed = it)) }
                },
            )
        },
        onClick = toggleOf(
            s?.lanAllowed ?: false,
            onChange = remember(saver, tunnel, after) {
                { it: Boolean -> update(saver, tunnel, after, SettingsUpdate(lanAllowed = it)) }
            },
        ),
    )
}

@Composable private fun WifiIcon(teal: Color) = BagPlate(BagIcons.Wifi, teal)

@Composable
private fun ProxyRow(lp: LanProxy, onLanProxy: () -> Unit, status: State<Status?>, teal: Color) {
    // Example: disabled shows off; enabled with a known lanAddr shows that address; enabled
    // without one shows the port and that the proxy starts with the tunnel.
    BagRow(
        title = tr("Прокси для сети"),
        subtitle = if (!lp.enabled) tr("Выключен") else {
            val addr = status.value?.lanAddr
            if (!addr.isNullOrEmpty()) addr else trf("порт {port} · поднимется с туннелем", "port" to lp.port)
        },
        leading = { TvIcon(teal) },
        trailing = { BagChevron() },
        onClick = onLanProxy,
    )
}

@Composable private fun TvIcon(teal: Color) = BagPlate(BagIcons.Tv, teal)

@Composable private fun LaptopIcon(teal: Color) = BagPlate(BagIcons.Laptop, teal)

/**
 * Navigation only; the parameter named red receives the grey accent from its caller.
 */
@Composable private fun doctorRow(onDoctor: () -> Unit, red: Color) {
    BagRow(
        title = tr("Проверить и починить"),
        subtitle = tr("Связь, настройки и разрешения"),
        leading = { GaugePlate(red) },
        trailing = { BagChevron() },
        onClick = onDoctor,
    )
}

@Composable private fun connectionsRow(
    onConnections: () -> Unit, grey: Color,
) {
    // Navigation only.
    BagRow(
        title = tr("Активные подключения"),
        subtitle = tr("Что сейчас идёт через туннель, а что напрямую"),
        leading = { connectionsIcon(grey) },
        trailing = { BagChevron() },
        onClick = onConnections,
    )
}

@Composable private fun connectionsIcon(grey: Color) {
    BagPlate(BagIcons.Globe, grey)
}

@Composable private fun logsRow(onLogs: () -> Unit, grey: Color) {
    // Navigation only.
    BagRow(
        title = tr("Журнал"),
        subtitle = tr("Какие сайты открывались и куда подключались"),
        leading = { logsIcon(grey) },
        trailing = { BagChevron() },
        onClick = onLogs,
    )
}

@Composable private fun logsIcon(grey: Color) {
    BagPlate(BagIcons.List, grey)
}

/**
 * The switch and the row tap both call applyTelemetry inside scope, outside composition. Failures
 * are written to the shared error state and do not propagate.
 */
@Composable private fun statsRow(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    statusState: State<Status?>,
    grey: Color,
    error: MutableState<String?>,
) {
    // Compared with true so that a null status or a null telemetry flag shows the switch as off.
    // The switch mirrors this reported value rather than the tap, so it moves only when
    // statusState delivers a new status.
    val telemetryOn = statusState.value?.telemetry == true
    // The error holder is shared with SettingsScreenState, which shows its message under the
    // diagnostics group.
    BagRow(
        title = tr("Статистика качества связи"),
        subtitle = tr("Удачные и неудачные подключения — на telemetry.example, без сайтов, которые вы открываете"),
        leading = { chartIcon(grey) },
        trailing = {
            BagSwitch(
                checked = telemetryOn,
                onCheckedChange = { newValue ->
                    scope.launch {
                        // Persist the switch position server-side; surface a message on failure
                        try {
                            // applyTelemetry also gets the error holder. Any exception it throws
                            // is caught here, and its message, or a fallback text when there is
                            // none, goes into the same holder.
                            applyTelemetry(tunnel, newValue, error)
                        } catch (e: Exception) {
                            error.value = e.message ?: tr("Не удалось отправить")
                        }
                    }
                },
            )
        },
        onClick = {
            scope.launch {
                try {
                    // A row tap sends the inverse of the value now shown, with the same error
                    // handling as the switch.
                    applyTelemetry(tunnel, !telemetryOn, error)
                } catch (e: Exception) {
                    error.value = e.message ?: tr("Не удалось отправить")
                }
            }
        },
    )
}

@Composable private fun chartIcon(grey: Color) {
    BagPlate(BagIcons.Chart, grey)
}

@Composable private fun disclosureRow(onDisclosure: () -> Unit, grey: Color) {
    // Added to the diagnostics group only on Android.
    BagRow(
        title = tr("Как работает туннель"),
        subtitle = tr("Что BAG хранит и чего не собирает"),
        leading = { shieldIcon(grey) },
        trailing = { BagChevron() },
        onClick = onDisclosure,
    )
}

@Composable private fun shieldIcon(grey: Color) {
    BagPlate(BagIcons.Shield, grey)
}

/** Строка «Название устройства»; пустое имя показывается как «не задано». */
@Composable
private fun DeviceNameRow(status: State<Status?>, grey: Color) {
    // A null status, or an empty name, shows the "not set" text.
    BagRow(
        tr("Название устройства"),
        status.value?.device?.ifEmpty { null } ?: tr("не задано"),
        { laptopIconPlate(grey) },
    )
}

@Composable
private fun DeviceModelPlate(grey: Color) {
    BagPlate(BagIcons.Laptop, grey)
}

@Composable
private fun DeviceModelRow(grey: Color) {
    // Added only when deviceModel is not empty.
    BagRow(tr("Устройство"), deviceModel, { DeviceModelPlate(grey) })
}

@Composable
private fun SystemPlate(grey: Color) {
    BagPlate(BagIcons.Settings, grey)
}

/** Строка с именем ОС в заголовке и её версией в значении. */
@Composable
private fun SystemRow(grey: Color) {
    // osName is shown as is and an empty osVersion becomes a dash.
    BagRow(osName, osVersion.ifEmpty { "—" }, { SystemPlate(grey) })
}

@Composable
private fun AppVersionPlate(grey: Color) {
    BagPlate(BagIcons.Info, grey)
}

@Composable
private fun AppVersionRow(status: State<Status?>, grey: Color) {
    // Keeps the text before the first '-'. A value with no dash is shown whole; a value that
    // starts with '-' leaves nothing and shows a dash.
    BagRow(
        tr("Версия"),
        // Только номер версии, без суффикса после «-».
        status.value?.version?.substringBefore('-')?.ifEmpty { null } ?: "—",
        { AppVersionPlate(grey) },
    )
}

@Composable
private fun CoreVersionPlate(grey: Color) {
    BagPlate(BagIcons.Gauge, grey)
}

@Composable
private fun CoreVersionRow(status: State<Status?>, grey: Color) {
    // Reads the same version field as the row above but shows it whole, including any part after
    // '-'.
    BagRow(
        tr("Ядро"),
        status.value?.version?.ifEmpty { null } ?: "—",
        { CoreVersionPlate(grey) },
    )
}

@Composable
private fun AccountIdRow(status: State<Status?>) {
    // With no subscription the value is empty, so CopyRow shows a dash and the row can't be
    // tapped.
    CopyRow(tr("ID аккаунта"), status.value?.subscription?.id ?: "")
}

@Composable
private fun DeviceIdRow(status: State<Status?>) {
    // The same empty-value rule applies when the status has no hwid.
    CopyRow(tr("ID устройства"), status.value?.hwid ?: "")
}

@Composable
private fun LockPlate(grey: Color) {
    BagPlate(BagIcons.Lock, grey)
}
