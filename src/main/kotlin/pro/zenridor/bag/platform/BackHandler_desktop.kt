package pro.zenridor.bag.platform

import androidx.compose.runtime.Composable

// На Desktop системного «Назад» нет, поэтому обработчик ничего не делает.
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {}
