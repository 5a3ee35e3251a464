package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.components.IconSheet
import pro.zenridor.bag.design.components.PickSheet
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.BackStep
import pro.zenridor.bag.presentation.rememberSaver
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * File-level cache that outlives each composition of this screen and is shared by every instance
 * of it. It lasts for the life of the process unless it is cleared on sign-out.
 */
private var lastSettings: Settings? = null
private var lastSplit: Split? = null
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
    var split by remember { mutableStateOf(lastSplit) }
    var policy by remember { mutableStateOf(lastPolicy) }
    // Runs after every successful composition, so the cache always holds the values from the
    // latest one.
    SideEffect { lastSettings = settings; lastSplit = split; lastPolicy = policy }

    // A null status counts as signed out, so the cache is also cleared before the first status
    // arrives.
    val loggedIn = tunnel.status.collectAsState().value?.loggedIn ?: false
    // Drop the cached values on sign-out so the next account doesn't start with them.
    LaunchedEffect(loggedIn) {
        if (!loggedIn) { lastSettings = null; lastSplit = null; lastPolicy = null }
    }
    var error by remember { mutableStateOf<String?>(null) }
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    var showIcon by remember { mutableStateOf(false) } // alternative launcher icon sheet
    // Transient hint after switching the launcher icon — defensive only: some
    // launchers keep the original icon until the shortcut is re-added. Per
    // visit; never shown until the user picks an icon.
    var iconNote by remember { mutableStateOf("") }
    // System Back dismisses an open picker/icon sheet instead of leaving the screen.
    BackStep(sheet != null || showIcon) { sheet = null; showIcon = false }
    val status by tunnel.status.collectAsState()
    val scope = rememberCoroutineScope()
    // True for the phone layout.
    val compact = LocalBagLayout.current == BagLayout.Phone

    // A missing status counts as disconnected.
    val connected = status?.connected ?: false

    // Re-runs on any settings change (after() bumps attempt): after a
    // split/tunnel write the cached `split` must be re-fetched, since the split
    // card and split-mode pill read from it.
    var attempt by remember { mutableStateOf(0) }
    // Also runs once on first composition. Any cached values stay on screen while the reload is in
    // flight.
    LaunchedEffect(attempt) {
        // Cleared on each attempt so an old error doesn't outlive a successful reload.
        error = null
        // Settings and split share one try. If settings() fails, split() is not called and split
        // keeps its previous value. If split() fails, the new settings are still kept.
        runCatching {
            settings = tunnel.api.settings()
            split = tunnel.api.split()
        }.onFailure { error = humanError(it.message) }
        // Policy failures are ignored, so they don't show as an error on this page.
        runCatching { policy = tunnel.api.policy() }
    }

    // Applies the update locally at once, then bumps attempt so the server copy replaces it. If
    // settings haven't loaded yet, they stay null until the reload finishes.
    fun after(u: SettingsUpdate) {
        settings = settings?.merged(u)
        attempt++
    }

    val saver = rememberSaver()
    val s = settings
    // Defaults stand in until the settings have loaded.
    val tunnelSettings = s?.tunnel ?: Tunnel()
    val lan = s?.lanProxy ?: LanProxy()

    val blue = BagColors.Blue
    val orange = BagColors.Warn
    val teal = BagColors.Teal
    val purple = BagColors.Purple
    val red = BagColors.Danger
    val grey = BagColors.Hint

    // The picker closes after its own onPick has run, whatever id was picked.
    sheet?.let { sh -> PickSheet(sh.title, sh.options, sh.current, onDismiss = { sheet = null }, onPick = { id -> sh.onPick(id); sheet = null }) }
    if (showIcon) {
        IconSheet(
            current = prefs.appIcon,
            onDismiss = { showIcon = false },
            onPick = { choice ->
                showIcon = false
                prefs.setAppIcon(choice)
                iconNote = "Some launchers show the new icon only after the shortcut is re-added"
            },
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
    ) {
        item {
            // loadSettings returns s as captured in this composition, while loadSplit reads the
            // split state each time it is called, so it can see a newer value.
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
                accent = orange,
            )
            // The P2P card shows only while connected, and the device card only on the phone
            // layout.
            if (connected) P2pCard(tunnel, compact, saver)
            if (compact) DeviceCard(compact, policy, onDevices, onLinkTv)
            // Shown when connected or on the phone layout. appsCount skips blank lines, so
            // routeApps "a\n\n b\n" counts 2. hasSplit is false for a null split, and for mode
            // "exclude" with a null or empty excluded list. Any other loaded split gives true.
            if (connected || compact) QuickRow(
                compact = compact,
                onApps = onApps,
                onLanProxy = onLanProxy,
                onGames = onGames,
                onSplit = onSplit,
                lanProxyOn = lan.enabled,
                appsCount = tunnelSettings.routeApps.lines().count { it.isNotBlank() },
                hasSplit = split != null && !(split?.mode == "exclude" && split?.excluded.isNullOrEmpty()),
            )
        }

        item {
            SettingsScreenTunnel(
                compact = compact,
                t = tunnelSettings,
                scope = scope,
                api = tunnel,
                after = ::after,
                s = s,
                split = split,
                accent = teal,
            )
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
            )
        }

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
            )
        }
    }
}
