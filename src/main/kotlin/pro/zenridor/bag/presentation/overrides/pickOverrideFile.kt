/*
 * Puts a picked text file's contents into the override text and clears the done message; a null
 * pick leaves both unchanged.
 */
package pro.zenridor.bag.presentation.overrides

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.platform.DevicePermissions

suspend fun pickOverrideFile(device: DevicePermissions, textState: MutableState<String>, doneState: MutableState<String?>) {
    val text = device.pickTextFile()
    if (text != null) { setOverrideText(textState, text); setOverrideDone(doneState, null) }
}
