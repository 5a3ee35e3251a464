package pro.zenridor.bag.presentation

import androidx.compose.runtime.DisposableEffectResult
import pro.zenridor.bag.presentation.home.HomeViewModel

/** Calls [HomeViewModel.onPause] when the effect is disposed. */
class HomeDisposeEffect(private val home: HomeViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, so the view model is paused whenever the screen
        // goes away.
        home.onPause()
    }
}
