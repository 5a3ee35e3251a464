package pro.zenridor.bag.presentation

import androidx.compose.runtime.DisposableEffectResult
import pro.zenridor.bag.presentation.home.HomeViewModel

/** При уходе с экрана ставит главную на паузу. */
class HomePauseOnDispose(private val home: HomeViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, pausing the home screen's view model.
        home.onPause()
    }
}
