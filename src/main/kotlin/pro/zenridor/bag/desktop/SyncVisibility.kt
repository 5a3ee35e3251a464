package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.presentation.UiVisibility

/** Публикует для остальной программы, видно ли окно. */
internal fun syncVisibility(shown: MutableState<Boolean>) {
    // The read makes this a one-way copy; writing to UiVisibility does not show the window.
    UiVisibility.shown.value = shown.value
}
