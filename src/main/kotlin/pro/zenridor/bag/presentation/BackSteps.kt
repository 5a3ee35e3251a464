package pro.zenridor.bag.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * Хранитель шагов «назад». Экраны регистрируют шаг, и «Назад» зовёт
 * самый свежий включённый из зарегистрированных (LIFO).
 */
@Stable
class BackSteps {
    /**
     * Holds State holders rather than values, so recompositions update enabled and onBack without
     * re-registering.
     */
    private class Entry(
        val enabled: State<Boolean>,
        val onBack: State<() -> Unit>,
    )

    /**
     * Snapshot list, so composables reading active recompose when steps are added or removed.
     */
    private val entries = mutableStateListOf<Entry>()

    /** Есть ли активный (зарегистрированный и включённый) шаг «назад». */
    val active: Boolean
        get() = entries.any { it.enabled.value }

    /** Колбэк ухода; по умолчанию возвращает false. */
    var leave: () -> Boolean = { false }

    /**
     * Обработать «Назад»: вызвать свежий активный шаг (LIFO).
     * Возвращает true, только если шаг реально был.
     */
    fun handle(): Boolean {
        // Disabled entries stay in the list and are skipped, so re-enabling a step keeps its
        // original stack position.
        val top = entries.lastOrNull { it.enabled.value } ?: return false
        top.onBack.value()
        return true
    }

    /**
     * Зарегистрировать шаг «назад»: пока [enabled], «Назад» ведёт в [onBack].
     * При уходе из композиции шаг снимается.
     */
    @Composable
    internal fun Register(
        enabled: Boolean,
        onBack: () -> Unit,
    ) {
        val e = rememberUpdatedState(enabled)
        val o = rememberUpdatedState(onBack)
        val steps = this
        val effect: DisposableEffectScope.() -> DisposableEffectResult =
            remember(e, o, steps) {
                {
                    val entry = Entry(enabled = e, onBack = o)
                    entries.add(entry)
                    onDispose { entries.remove(entry) }
                }
            }
        // Keyed only on this instance, so the entry is added once per composition entry and
        // removed on dispose or when the BackSteps instance changes.
        DisposableEffect(steps, effect)
    }
}
