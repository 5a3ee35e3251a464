package pro.zenridor.bag.presentation.overrides

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.IpOverride

// Reads and writes of the overrides screen's states, used by its import, pick and clear actions.
internal fun getOverrideText(text: MutableState<String>): String = text.value
internal fun setOverrideText(text: MutableState<String>, value: String) { text.value = value }
internal fun setOverrideList(list: MutableState<List<IpOverride>>, value: List<IpOverride>) { list.value = value }
internal fun setOverrideDone(done: MutableState<String?>, value: String?) { done.value = value }
internal fun setOverrideError(error: MutableState<String?>, value: String?) { error.value = value }
internal fun setOverrideConfirmClear(confirmClear: MutableState<Boolean>, value: Boolean) { confirmClear.value = value }
