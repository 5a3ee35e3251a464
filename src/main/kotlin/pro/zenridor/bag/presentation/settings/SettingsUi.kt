/*
 * Keeps a single shared expanded flag, initially false, in Compose state, so composables reading
 * it recompose on change.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.mutableStateOf

internal object SettingsUi {
    private val expandedState = mutableStateOf(false)
    var expanded: Boolean
        get() = expandedState.value
        set(value) { expandedState.value = value }
}
