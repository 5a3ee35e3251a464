package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.presentation.UiVisibility

/** Mirrors the window's shown state into the shared [UiVisibility] flag. */
internal fun syncShownVisibility(shown: MutableState<Boolean>) {
    // This is a one-off copy, so it must run again each time shown changes.
    UiVisibility.shown.value = shown.value
}
