package pro.zenridor.bag.platform

import androidx.compose.runtime.Composable

/** Desktop: у окна нет аппаратной «назад» — no-op. */
@Composable
actual fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {}
