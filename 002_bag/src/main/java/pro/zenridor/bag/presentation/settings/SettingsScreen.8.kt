package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Split
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.appIconSupported
import pro.zenridor.bag.platform.gameModeSupported
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

// Body of the main settings list item: subscription card, error and policy notices,
// then the settings groups and the advanced gate.
@Composable
private fun LazyItemScope.settingsItemPart1(
    tunnel: ApiTunnelController,
    device: DevicePermissions,
    onLinkTv: () -> Unit,
    android: Boolean,
    statusState: State<Status?>,
    errorState: MutableState<String?>,
    policyState: MutableState<PolicyInfo?>,
    scope: CoroutineScope,
    settingsState: MutableState<Settings?>,
    splitState: MutableState<Split?>,
    settings: Settings,
    saver: Saver,
    orange: Long,
    teal: Long,
    onInvite: () -> Unit,
    onSplit: () -> Unit,
    blue: Long,
    onApps: () -> Unit,
    connected: Boolean,
    lp: LanProxy,
    onLanProxy: () -> Unit,
    onDevices: () -> Unit,
    t: Tunnel,
    onGames: () -> Unit,
    purple: Long,
    prefs: UiPrefs,
    sheetState: MutableState<Boolean>,
    iconNoteState: MutableState<Boolean>,
    iconSheetState: MutableState<Boolean>,
    onSupport: () -> Unit,
    onBugReport: () -> Unit,
    red: Long,
    onDoctor: () -> Unit,
    onConnections: () -> Unit,
    grey: Long,
    onLogs: () -> Unit,
    onDisclosure: () -> Unit,
) {
    val status = statusState.value
    val sub = status?.subscription
    val api = tunnel.api
    // Treated as logged out until a status has arrived.
    val loggedIn = (statusState.value?.loggedIn ?: false)
    // On TV the link callback is passed as null, which is how the card is told not to offer
    // linking; before status loads, the email is empty and marked unknown.
    SubscriptionCard(sub, api, loggedIn, if (device.isTv()) null else onLinkTv, email = statusState.value?.email ?: "", emailKnown = statusState.value?.emailKnown ?: false)
    // The notice and its leading spacer appear only while an error message is set.
    errorState.value?.let {
        Spacer(Modifier.height(12.dp))
        BagNotice(it, BagColors.Danger, BagIcons.XCircle)
    }
    Spacer(Modifier.height(16.dp))
    StateCaNotice(
        device = device,
        stateCa = statusState.value?.stateCa ?: emptyList(),
    )
    // The policy card only shows once a versioned policy with user entries exists.
    policyState.value?.takeIf { it.version > 0 && it.userSet.isNotEmpty() }?.let { pol ->
        PolicyCard(pol) {
            // The reset is launched in the given scope rather than run during composition; it
            // receives the policy, settings, split and error states so it can write each of them.
            scope.launch { resetPolicy(tunnel, policyState, settingsState, splitState, errorState) }
        }
        Spacer(Modifier.height(16.dp))
    }

    BagGroup(
        tr("ОСНОВНОЕ"),
        icon = BagIcons.Shield,
        items = listOf<@Composable () -> Unit>(
            { settingsItemPart3(settings, saver, tunnel, scope, orange, settingsState, errorState, policyState) },
            { settingsItemPart4(android, device, settings, saver, tunnel, scope, statusState, orange, settingsState, errorState, policyState) },
        ) + (if (!device.isTv()) listOf<@Composable () -> Unit>({ settingsItemPart5(onLinkTv, teal) }) else emptyList<@Composable () -> Unit>()) +
            listOf<@Composable () -> Unit>({ settingsItemPart6(onInvite) }) +
            (if (android) listOf<@Composable () -> Unit>({ settingsItemPart7(device) }) else emptyList<@Composable () -> Unit>()),
    )
    Spacer(Modifier.height(16.dp))

    BagGroup(
        tr("МИМО ТУННЕЛЯ"),
        icon = BagIcons.Split,
        items = listOf<@Composable () -> Unit>(
            { settingsItemPart8(onSplit, blue) },
            { settingsItemPart9(onApps, blue) },
        ),
    )
    Spacer(Modifier.height(16.dp))

    BagGroup(
        tr("СЕТЬ И УСТРОЙСТВА"),
        icon = BagIcons.Wifi,
        items = listOf<@Composable () -> Unit>(
            { settingsItemPart10(connected, android, settings, saver, tunnel, scope, teal, settingsState, errorState, policyState) },
            { settingsItemPart11(lp, onLanProxy, statusState, teal) },
        ) + listOf<@Composable () -> Unit>({ settingsItemPart12(onDevices, teal) }),
    )
    Spacer(Modifier.height(16.dp))

    // Game mode rows depend on platform support, and the second row is shown only off Android.
    val games = (if (gameModeSupported) listOf<@Composable () -> Unit>({ settingsItemPart13(t, onGames, purple) }) else emptyList<@Composable () -> Unit>()) +
        (if (!android) listOf<@Composable () -> Unit>({ settingsItemPart14(prefs, purple) }) else emptyList<@Composable () -> Unit>())
    // The games group is built from two independent flags and is skipped whole, spacer included,
    // when neither adds a row, so no empty header is drawn.
    if (games.isNotEmpty()) {
        BagGroup(tr("ИГРЫ"), icon = BagIcons.Gamepad, items = games)
        Spacer(Modifier.height(16.dp))
    }

    BagGroup(
        tr("ВИД"),
        icon = BagIcons.Image,
        items = listOf<@Composable () -> Unit>(
            { settingsItemPart15(prefs, purple, sheetState) },
            { settingsItemPart16(prefs, purple, sheetState) },
        ) + (if (!android) listOf<@Composable () -> Unit>({ settingsItemPart17(prefs, purple, sheetState) }) else emptyList<@Composable () -> Unit>()) +
            (if (appIconSupported) listOf<@Composable () -> Unit>({ settingsItemPart18(iconNoteState, prefs, purple, iconSheetState) }) else emptyList<@Composable () -> Unit>()) +
            listOf<@Composable () -> Unit>(
                { settingsItemPart19(prefs, purple) },
                { settingsItemPart20(prefs, device, purple) },
                { settingsItemPart21(prefs, purple) },
            ),
    )
    Spacer(Modifier.height(16.dp))

    BagGroup(
        tr("ПОМОЩЬ"),
        icon = BagIcons.Info,
        items = listOf<@Composable () -> Unit>(
            { settingsItemPart22(onSupport) },
            { settingsItemPart23(onBugReport, red) },
        ) + listOf<@Composable () -> Unit>(
            { settingsItemPart24(onDoctor, red) },
            { settingsItemPart25(onConnections, grey) },
            { settingsItemPart26(onLogs, grey) },
        ) + listOf<@Composable () -> Unit>({ settingsItemPart27(scope, tunnel, statusState, grey, errorState) }) +
            (if (android) listOf<@Composable () -> Unit>({ settingsItemPart28(onDisclosure, grey) }) else emptyList<@Composable () -> Unit>()),
    )
    Spacer(Modifier.height(16.dp))
    AdvancedGate()
    Spacer(Modifier.height(16.dp))
}
