/*
 * Builds one lazy-list item of the settings screen: a subscription card, an optional error notice,
 * a state-CA notice and an optional policy card. Five titled BagGroup sections follow, with 16.dp
 * spacers between them, and AdvancedGate closes the item. The caller supplies the data as State
 * and MutableState holders plus the current Settings snapshot s and Tunnel t. The item reads these
 * while composing and changes them from click and toggle callbacks. Settings changes go through
 * saver.save with a copy-transform and the settingsState and errorState holders that this item
 * reads back. The platform flags android, device.isTv(), gameModeSupported and appIconSupported
 * decide which rows are built at all.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.data.api.Tunnel
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.appIconSupported
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.gameModeSupported
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

// Settings list item: subscription card, errors, policy card and the grouped setting rows.
@Composable
private fun LazyItemScope.SettingsItem(
    tunnel: ApiTunnelController,
    device: DevicePermissions,
    onOpenLinkTv: () -> Unit,
    android: Boolean,
    statusState: State<Status?>,
    errorState: MutableState<String?>,
    policyState: MutableState<PolicyInfo?>,
    scope: CoroutineScope,
    settingsState: MutableState<Settings?>,
    splitState: MutableState<Boolean>,
    s: Settings,
    saver: Saver,
    orange: Long,
    connected: Boolean,
    t: Tunnel,
    onOpenGames: () -> Unit,
    purple: Long,
    teal: Long,
    onOpenSplit: () -> Unit,
    blue: Long,
    onOpenApps: () -> Unit,
    onOpenInvite: () -> Unit,
    onOpenDevices: () -> Unit,
    prefs: UiPrefs,
    sheetState: MutableState<Boolean>,
    iconNoteState: MutableState<Boolean>,
    iconSheetState: MutableState<Boolean>,
    onOpenSupport: () -> Unit,
    onOpenBugReport: () -> Unit,
    red: Long,
    onOpenDoctor: () -> Unit,
    grey: Long,
    onOpenDisclosure: () -> Unit,
) {
    // Reading statusState.value subscribes this item to status changes. A null status gives
    // SubscriptionCard a null subscription and loggedIn false.
    val status = statusState.value
    // On TV, onLinkTv is passed as null, so the card gets no link action there. The same check
    // removes the device-transfer row further down.
    SubscriptionCard(
        s = status?.subscription,
        api = tunnel.api,
        loggedIn = statusState.value?.loggedIn ?: false,
        onLinkTv = if (device.isTv()) null else onOpenLinkTv,
    )
    val error = errorState.value
    // The notice shows only while errorState holds a message. Failed saves from saver.save and the
    // policy reset can both write that message.
    if (error != null) {
        Spacer(modifier = Modifier.height(12.dp))
        BagNotice(error, BagColors.danger, BagIcons.XCircle)
    }
    Spacer(modifier = Modifier.height(16.dp))
    // When the status or its stateCa is missing, an empty list is passed instead, so StateCaNotice
    // gets a list in every case.
    StateCaNotice(device, statusState.value?.stateCa ?: emptyList())
    // Only a policy that is versioned and actually overrides user settings is shown
    val p = policyState.value?.takeIf { it.version > 0 && it.userSet.isNotEmpty() }
    // Example: version 3 with an empty userSet gives null, and so does version 0 with entries. In
    // both cases the card and its trailing spacer are skipped.
    if (p != null) {
        PolicyCard(
            p = p,
            onReset = remember(scope, tunnel) {
                {
                    // The reset runs in a coroutine, not during composition. adminPolicyResult
                    // receives the policy, settings, split and error holders so it can update
                    // them.
                    scope.launch {
                        adminPolicyResult(tunnel, policyState, settingsState, splitState, errorState)
                    }
                }
            },
        )
        Spacer(modifier = Modifier.height(16.dp))
    }
    BagGroup(
        title = tr("\u041e\u0421\u041d\u041e\u0412\u041d\u041e\u0415"),
        rows = run {
            // Rows are collected in display order. A row whose condition fails is never added,
            // rather than being hidden.
            val collection = ArrayList<@Composable () -> Unit>()
            val killSwitchRow: @Composable () -> Unit = {
                BagSwitchRow(
                    label = tr("\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043f\u0440\u0438 \u043f\u0435\u0440\u0435\u0445\u043e\u0434\u0435 \u0432 \u043d\u0435-VPN"),
                    description = tr("\u041f\u043e\u043c\u043e\u0436\u0435\u0442 \u043e\u0441\u0432\u043e\u0431\u043e\u0434\u0438\u0442\u044c \u043b\u043e\u043a\u0430\u0446\u0438\u044e \u0438 \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u043e\u0440 \u043d\u0435\u043c\u043d\u043e\u0433\u043e. \u0420\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043a\u0430\u043a \u0437\u0430\u0449\u0438\u0442\u0430, \u043d\u0435 \u0440\u0435\u0437\u0438\u043d\u043a\u0430; \u043f\u043e\u0441\u043b\u0435 \u043d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u043f\u0430\u0443\u0437\u044b \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0441\u044f \u0441\u0430\u043c."),
                    value = s.killSwitch,
                    onValueChange = { it ->
                        if (it) {
                            // Turning killSwitch on needs confirmation first. The save runs only
                            // inside the confirm callback, so cancelling leaves the setting
                            // unchanged.
                            saver.confirm(
                                confirmMessage = tr("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043a\u0438\u043b\u043b\u0441\u0432\u0438\u0447?"),
                                label = tr("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c"),
                                accent = orange,
                            ) {
                                // The transform changes only killSwitch on the Settings that
                                // saver.save hands to it and keeps every other field.
                                saver.save(tunnel, scope, { it.copy(killSwitch = true) }, settingsState, errorState)
                            }
                        } else {
                            // Turning killSwitch off skips the confirmation and saves at once.
                            saver.save(tunnel, scope, { it.copy(killSwitch = false) }, settingsState, errorState)
                        }
                    },
                )
            }
            collection.add(killSwitchRow)
            collection.add {
                // ConnectionGuardRow and LocalStorageRow take the same arguments. Each does its
                // own saving through saver, tunnel and scope.
                ConnectionGuardRow(connected, android, s, saver, tunnel, scope, orange, settingsState, errorState)
            }
            // The game-mode row exists only where the platform reports support for it. It opens
            // the games screen rather than saving anything.
            if (gameModeSupported) {
                collection.add { GameModeRow(t, onOpenGames, purple) }
            }
            collection.add {
                LocalStorageRow(connected, android, s, saver, tunnel, scope, teal, settingsState, errorState)
            }
            // The autostart row is built only on Android and depends only on the device
            // permissions.
            if (android) {
                collection.add { AutostartRow(device) }
            }
            collection
        },
    )
    Spacer(modifier = Modifier.height(16.dp))
    // This group has a fixed pair of navigation rows, each calling a caller-supplied lambda.
    BagGroup(
        title = tr("\u041c\u0418\u041c\u041e \u0422\u0423\u041d\u041d\u0415\u041b\u042f"),
        rows = listOf<@Composable () -> Unit>(
            {
                BagActionRow(
                    tr("\u0420\u0435\u0436\u0438\u043c \u0440\u0430\u0437\u0434\u0435\u043b\u0435\u043d\u0438\u044f"),
                    BagIcons.SplitTunnel,
                    onClick = onOpenSplit,
                    accent = blue
                )
            },
            {
                BagActionRow(
                    tr("\u0418\u0441\u043a\u043b\u044e\u0447\u0451\u043d\u043d\u044b\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f"),
                    BagIcons.Bag,
                    onClick = onOpenApps,
                    accent = blue
                )
            },
        )
    )
    Spacer(modifier = Modifier.height(16.dp))
    BagGroup(
        title = tr("\u0414\u0420\u0423\u0417\u042c\u042f \u0418 \u0423\u0421\u0422\u0420\u041e\u0419\u0421\u0422\u0412\u0410"),
        rows = run {
            val collection = ArrayList<@Composable () -> Unit>()
            collection.add { FriendsInviteRow(onOpenInvite) }
            // This row is left out on TV, consistent with the null onLinkTv given to
            // SubscriptionCard. Elsewhere both places use onOpenLinkTv.
            if (!device.isTv()) {
                collection.add {
                    BagActionRow(
                        label = tr("\u041f\u0435\u0440\u0435\u043d\u043e\u0441 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430"),
                        icon = BagIcons.ArrowsLeftRight,
                        value = tr("TV \u0441\u0435\u0440\u0432\u0435\u0440"),
                        accent = teal,
                        onClick = onOpenLinkTv,
                    )
                }
            }
            collection.add {
                BagActionRow(
                    tr("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430"),
                    BagIcons.Server,
                    accent = teal,
                    onClick = onOpenDevices
                )
            }
            collection
        },
    )
    Spacer(modifier = Modifier.height(16.dp))
    BagGroup(
        title = tr("\u0412\u0418\u0414"),
        rows = run {
            val collection = ArrayList<@Composable () -> Unit>()
            collection.add {
                BagActionRow(
                    tr("\u041a\u0440\u0430\u0441\u043e\u0442\u0430 \u0442\u0435\u043c\u044b"),
                    BagIcons.Palette,
                    tr(prefs.themeStyle.labelKey),
                    onClick = { sheetState.value = true },
                    accent = purple
                )
            }
            // The dark-mode and AMOLED rows are built only off Android. DarkModeRow receives the
            // same sheetState flag as the theme row.
            if (!android) {
                collection.add { DarkModeRow(prefs, purple, sheetState) }
                collection.add {
                    BagActionRow(
                        tr("AMOLED-\u0447\u0451\u0440\u043d\u044b\u0439"), BagIcons.ScreenOff,
                        accent = purple,
                        trailing = {
                            Switch(
                                checked = prefs.amoledDark,
                                onCheckedChange = { prefs.amoledDark = it })
                        })
                }
            }
            if (appIconSupported) {
                collection.add {
                    Column {
                        var v = true
                        // The note shows while iconNoteState is true. Its dismiss callback sets
                        // that flag to false, which removes both the note and its spacer on the
                        // next composition.
                        if (iconNoteState.value) {
                            BagNotice(
                                tr("\u0430\u043a\u043a\u0443\u0440\u0430\u0442\u043d\u0435\u0435 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043f\u0440\u0435\u0434\u0443\u043a\u0442 \u0432\u043d\u0438\u0437\u0443 \u044d\u043a\u0440\u0430\u043d\u0430 \u043d\u0430 \u043f\u043b\u0430\u043d\u0448\u0435\u0442\u0435"),
                                BagColors.success,
                                BagIcons.Check,
                                { -> iconNoteState.value = false },
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // The row shows the label of the current iconStyle. A click sets
                        // iconSheetState to v, which is true here, to open the icon sheet.
                        BagActionRow(
                            tr("Иконка приложения"), BagIcons.Globe,
                            tr(prefs.iconStyle.labelKey),
                            onClick = { -> iconSheetState.value = v },
                            accent = purple,
                        )
                    }
                }
            }
            // The language picker and the boolean-preferences row are added on every platform, so
            // this group never ends up empty.
            collection.add { Language.LangPicker(prefs, accent = purple) }
            collection.add { PrefsBoolRow(prefs, device, accent = purple) }

            collection
        },
    )
    Spacer(modifier = Modifier.height(16.dp))
    BagGroup(
        title = tr("\u041f\u041e\u041c\u041e\u0429\u042c"),
        rows = run {
            val collection = ArrayList<@Composable () -> Unit>()
            // The help rows are added in this fixed order, and only the last one depends on the
            // platform.
            collection.add { SupportRow(onOpenSupport) }
            collection.add {
                BagActionRow(
                    tr("\u0421\u043e\u043e\u0431\u0449\u0438\u0442\u044c \u043e\u0431 \u043e\u0448\u0438\u0431\u043a\u0435"),
                    BagIcons.ArrowSquareOut,
                    accent = red,
                    onClick = onOpenBugReport
                )
            }
            collection.add {
                BagActionRow(
                    tr("\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430 \u2014 8 \u043f\u0440\u043e\u0432\u0435\u0440\u043e\u043a"),
                    BagIcons.Stethoscope,
                    accent = red,
                    onClick = onOpenDoctor
                )
            }
            collection.add {
                BagActionRow(
                    tr("\u041b\u0438\u0446\u0435\u043d\u0437\u0438\u0438 \u043e\u043f\u0435\u043d-\u0441\u043e\u0440\u0441\u043e\u0440\u0441\u0430"),
                    BagIcons.Info,
                    accent = grey,
                    onClick = {
                        scope.launch {
                            // Unlike its neighbours, this row does not call a navigation lambda.
                            // It launches linkCardResult in scope with the tunnel and the status
                            // and error holders.
                            linkCardResult(
                                tunnel,
                                statusState,
                                errorState)
                        }
                    },
                )
            }
            // The disclosure row is built only on Android and opens through onOpenDisclosure.
            if (android) {
                collection.add {
                    BagActionRow(
                        tr("\u0411\u0443\u043c\u0430\u0436\u043a\u0430 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439 Google Play"),
                        BagIcons.Info,
                        accent = grey,
                        onClick = onOpenDisclosure
                    )
                }
            }
            collection
        },
    )
    Spacer(modifier = Modifier.height(16.dp))
    // AdvancedGate sits below every group, and the final spacer leaves bottom padding at the end
    // of the list item.
    AdvancedGate()
    Spacer(modifier = Modifier.height(16.dp))
}
