package pro.zenridor.bag.presentation.login

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Вход по введённому ключу (без краевых пробелов) с последующим обновлением. */
internal suspend fun loginWithKey(tunnel: ApiTunnelController, keyState: MutableState<String>) {
    // Trimming drops stray spaces around a pasted key; refresh runs only if loginKey returns
    // without throwing.
    tunnel.loginKey(keyState.value.trim()); tunnel.refresh()
}
