package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

// This file holds one section of the settings screen's top-level helpers: the VPN protection
// rows, the link-another-device row, the invite row and the permissions row. The members below
// are declared elsewhere in the same file and are used here:
//   private fun settingsScreenStatus(statusState: State<Status>): Status?
//   @Composable private fun orangeSlot(orange: Long)
//   private fun onDeviceSwitchChanged(device: DevicePermissions, checked: Boolean)
//   updateSettings(saver, settingsState, tunnel, scope, errorState, policyState, update)
@Composable
private fun permissionsRow(device: DevicePermissions) {
    PermissionsRow(device)
}
