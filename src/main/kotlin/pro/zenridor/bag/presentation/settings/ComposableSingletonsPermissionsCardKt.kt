package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.components.Chevron

/**
 * Шеврон в конце строки карточки разрешений.
 */
@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
val `lambda-1385401980`: @Composable () -> Unit = {
  Chevron()
}
