package pro.zenridor.bag.presentation.login

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Запрашивает фразу анонимной регистрации и кладёт её в состояние слов. */
internal suspend fun signupAnonWords(tunnel: ApiTunnelController, words: MutableState<String>) {
    // The phrase replaces any previous value; this runs only after signupAnon returns, so a failed
    // call leaves the old words in place.
    words.value = tunnel.api.signupAnon()
}
