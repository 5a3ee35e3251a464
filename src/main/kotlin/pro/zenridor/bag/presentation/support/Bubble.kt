/*
 * One support chat message: its id, text and flags, with pending defaulting to false.
 */
package pro.zenridor.bag.presentation.support

import androidx.compose.runtime.Immutable

@Immutable
internal data class Bubble(
    val id: String,
    val mine: Boolean,
    val staff: Boolean,
    val text: String,
    val pending: Boolean = false,
)
