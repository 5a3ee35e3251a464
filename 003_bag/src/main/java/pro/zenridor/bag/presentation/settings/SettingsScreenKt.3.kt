/*
 * Builds the settings screen: a group of rows for tunnel bypass, invites, device linking, language
 * and text size, then a collapsible list of pending invitations when the invite directory is
 * non-empty. Language and text-size rows do not change preferences directly; their click handlers
 * place a Sheet description into the shared sheet state, and the PickSheet at the end of the
 * composable renders it and writes the choice back through UiPrefs. The invitation list reads the
 * directory and identity from AccessState and tracks which invitations were opened in local
 * remembered state.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.PickSheet
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.prefs.UiPrefs

@Composable
fun SettingsScreen(
    route: NavRoute,
    access: AccessState,
    tunnel: TunnelState,
    prefs: UiPrefs,
    onOpenRoute: (NavRoute) -> Unit,
    onSplit: () -> Unit,
    onApps: () -> Unit,
    onInvite: () -> Unit,
    onLinkTv: () -> Unit,
    onDevices: () -> Unit,
    onLogout: () -> Unit
) {
    // Ids of invitations the user has acted on here; it lives only as long as this composable
    // stays in composition, so an invitation counts as unseen again after the screen is recreated.
    val (seenInvitations, setSeenInvitations) = remember { mutableStateOf(emptySet<String>()) }
    val (inviteBusy, setInviteBusy) = remember { mutableStateOf(false) }
    val (inviteMessage, setInviteMessage) = remember { mutableStateOf<String?>(null) }
    val (selectedInvite, setSelectedInvite) = remember { mutableStateOf<Invitation?>(null) }
    val (showInvites, setShowInvites) = remember { mutableStateOf(false) }
    // Holds the choice sheet to show, or null for none; rows write it and the PickSheet call at
    // the bottom reads and clears it.
    val sheet = remember { mutableStateOf<Sheet?>(null) }
    val context = LocalContext.current
    val directory = access.inviteDirectory
    val directoryError = access.directoryError
    val inviteUrl = inviteUrl(access.inviteToken)
    val scope = rememberCoroutineScope()
    // True on the public settings route, and on the public account route only once access reports
    // the user as authenticated.
    val busy = route is NavRoute.PublicSettings || (route is NavRoute.PublicAccount && access.isAuth)
    val blue = BagColors.Blue(LocalIsDark.current)
    val teal = BagColors.Teal(LocalIsDark.current)
    val purple = BagColors.Purple(LocalIsDark.current)
    val warn = BagColors.Warn(LocalIsDark.current)
    // The neutral colour is chosen once per composition from the dark-theme flag and passed to the
    // trailing invite badge and the screen's extra content.
    val neutral: Long
    if (LocalIsDark.current) {
        neutral = BagColors.Neutral400Dark
    } else {
        neutral = BagColors.Neutral400
    }
    // A null directory becomes an empty list, so the invitation group below is skipped and the
    // badge is zero.
    val invitations = directory.orEmpty()
    val inviteBadge = invitations.size
    Screen(route, access, busy, tunnel, onOpenRoute, { SettingsScreenLambda(neutral, onLogout, directoryError) }) { networks ->
        BagGroup(networks) {
            BagRow(
                title = tr("Сайты мимо туннеля"),
                leading = {
                    SettingsScreenLambda43_0_2_8_0(blue)
                },
                trailing = ComposableSingletonsSettingsScreenKt.INSTANCE.getLambda_283620194(),
                onClick = onSplit
            )
            BagRow(
                title = tr("Приложения мимо туннеля"),
                leading = {
                    SettingsScreenLambda43_0_2_9_0(blue)
                },
                trailing = ComposableSingletonsSettingsScreenKt.INSTANCE.getLambda_716773699(),
                onClick = onApps
            )
            BagRow(
                title = tr("Пригласить друга"),
                leading = ComposableSingletonsSettingsScreenKt.INSTANCE.getLambda_246166551(),
                trailing = ComposableSingletonsSettingsScreenKt.INSTANCE.getLambda_1553659434(),
                onClick = onInvite
            )
            BagRow(
                title = tr("Подключить другое устройство"),
                leading = {
                    SettingsScreenLambda43_0_2_11_0(teal)
                },
                trailing = ComposableSingletonsSettingsScreenKt.INSTANCE.getLambda_1542717780(),
                onClick = onLinkTv
            )
            BagRow(
                title = tr("Устройства"),
                leading = {
                    SettingsScreenLambda43_0_2_12_0(teal)
                },
                trailing = ComposableSingletonsSettingsScreenKt.INSTANCE.getLambda_339498382(),
                onClick = onDevices
            )
            // The subtitle shows the label of the choice whose key equals the stored language; if
            // none matches, the fallback label is translated instead.
            BagRow(
                title = tr("Язык"),
                subtitle = tr(L10n.choices.firstOrNull { it.first == prefs.language }?.second ?: "Как в системе"),
                leading = {
                    SettingsScreenLambda43_0_2_13_1(purple)
                },
                trailing = ComposableSingletonsSettingsScreenKt.INSTANCE.getLambda_1307102580(),
                onClick = remember(prefs) {
                    {
                        SettingsScreenLambda24(
                            sheet = sheet,
                            value = Sheet(
                                title = tr("Язык"),
                                options = L10n.choices.map { pair ->
                                    pair.first to tr(pair.second)
                                },
                                selected = prefs.language,
                                onSelect = { prefs.chooseLanguage(it) })
                        )
                    }
                }
            )
            BagRow(
                title = tr("Размер текста"),
                subtitle = tr(prefs.scaleLabel),
                leading = {
                    SettingsScreenLambda43_0_2_14_0(purple)
                },
                trailing = ComposableSingletonsSettingsScreenKt.INSTANCE.getLambda_1585236879(),
                onClick = {
                    SettingsScreenLambda24(
                        sheet = sheet,
                        value = Sheet(
                            title = tr("Размер текста"),
                            options = UiPrefs.scaleChoices.map { option ->
                                option.first.toString() to tr(option.second)
                            },
                            selected = prefs.textScale.toString(),
                            onSelect = { prefs.chooseScale(it.toFloat()) }
                        )
                    )
                }
            )
        }
        Spacer(Modifier.height(16.dp))
        // The group and its trailing spacer appear only when at least one invitation exists.
        if (invitations.isNotEmpty()) {
            BagGroup(
                trailing = {
                    SettingsScreenLambda43_0_2_15(setShowInvites, if (showInvites) 0 else inviteBadge, neutral)
                },
                onTrailingClick = { setShowInvites(!showInvites) }
            ) {
                if (showInvites) {
                    invitations.forEach { invitation ->
                        val canTrust = invitation.sender != access.identity
                            && !unknownSenderWarning(invitation)
                        BagInviteRow(
                            name = invitation.name,
                            sender = invitation.sender,
                            unseen = invitation.added.isEmpty() && invitation.id !in seenInvitations,
                            canTrust = canTrust,
                            onTrust = {
                                setSelectedInvite(invitation)
                                setSeenInvitations(seenInvitations + invitation.id)
                            },
                            onOpen = { }
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    // Rendered only while a sheet is set; picking calls the sheet's onSelect before clearing the
    // state, and dismissing just clears it, so both paths close the sheet.
    sheet.value?.let { sh -> PickSheet(sh.title, sh.options, sh.selected, onDismiss = { sheet.value = null }, onPick = { sh.onSelect(it); sheet.value = null }) }
}

// Opens the given choice sheet.
private fun SettingsScreenLambda24(
  sheet: MutableState<Sheet?>,
  value: Sheet,
) {
    sheet.value = Sheet(title = value.title, options = value.options, selected = value.selected, onSelect = value.onSelect)
}

/**
 * Leading icon plate for the row that lists sites bypassing the tunnel, tinted with the theme's
 * blue.
 */
@Composable
private fun SettingsScreenLambda43_0_2_8_0(blue: Color) {
    BagPlate(icon = BagIcons.OutsideTunnel, tint = blue)
}

/**
 * Leading icon plate for the apps-bypass row, tinted blue.
 */
@Composable
private fun SettingsScreenLambda43_0_2_9_0(blue: Color) {
    BagPlate(icon = BagIcons.Apps, tint = blue)
}

/**
 * Leading icon plate for the row that links another device, tinted teal.
 */
@Composable
private fun SettingsScreenLambda43_0_2_11_0(teal: Color) {
    BagPlate(icon = BagIcons.Laptop, tint = teal)
}

/**
 * Leading icon plate for the devices row, tinted teal.
 */
@Composable
private fun SettingsScreenLambda43_0_2_12_0(teal: Color) {
    BagPlate(icon = BagIcons.Shield, tint = teal)
}

/**
 * Leading icon plate for the language row, tinted purple.
 */
@Composable
private fun SettingsScreenLambda43_0_2_13_1(purple: Color) {
    BagPlate(icon = BagIcons.Language, tint = purple)
}

/**
 * Leading icon plate for the text-size row, tinted purple.
 */
@Composable
private fun SettingsScreenLambda43_0_2_14_0(purple: Color) {
    BagPlate(icon = BagIcons.Zoom, tint = purple)
}

/**
 * Draws the invitation group's trailing badge as one line of text, 24 dp tall and centred: a
 * positive count is printed as a number, and zero or less shows the fixed label.
 */
@Composable
private fun SettingsScreenLambda43_0_2_15(
  setShowInvites: (Boolean) -> Unit,
  inviteBadge: Int,
  neutral: Long,
) {
    Row(modifier = Modifier.padding(0.dp).height(24.dp).wrapContentSize(Alignment.Center), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { Text(text = if (inviteBadge > 0) inviteBadge.toString() else "Скрыть", maxLines = 1) }
}
