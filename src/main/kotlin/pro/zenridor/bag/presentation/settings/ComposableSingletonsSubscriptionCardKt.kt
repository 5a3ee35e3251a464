/*
 * Defines two stateless composable rows for the subscription card. One is shown when there is no
 * subscription: a hint, plus a button to the site when pay links are allowed. The other shows a
 * spinner with a loading message. Both use the same padding and vertical centering.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl
import pro.zenridor.bag.platform.payLinksAllowed

/**
 * Строка без подписки: подсказка и, если ссылки на оплату разрешены,
 * кнопка перехода на сайт.
 */
@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
val `lambda-2062629870`: @Composable () -> Unit = {
  Row(
    modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp), 
    horizontalArrangement = Arrangement.Start, 
    verticalAlignment = Alignment.CenterVertically,
  ) {
    run {
      run {
        // Weight 1f gives the hint all width left after the spacer and the optional button, so
        // long text wraps instead of pushing the button out.
        Text(text=tr("Подписки нет. Бесплатный тариф можно включить на главном."), modifier=Modifier.weight(1f), style=BagTypography.hint)
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
        // When payLinksAllowed is false, the button is skipped and the row ends with the hint and
        // an 8 dp spacer.
        if (payLinksAllowed) {
          run {
            // Tapping passes the fixed site address to openUrl; this row keeps no state about the
            // result.
            BagTextButton(tr("На сайт"), { openUrl("https://vpn-site.example") })
          }
        }
      }
    }
  }
}

/**
 * Строка загрузки данных аккаунта.
 */
@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
val `lambda-17863017`: @Composable () -> Unit = {
  Row(modifier=Modifier.padding(horizontal = 16.dp, vertical = 18.dp), horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.CenterVertically) {
    run {
      run {
        // No progress value is passed, so the indicator spins until this row leaves composition.
        CircularProgressIndicator(modifier=Modifier.size(size=18.dp), color=BagColors.brand, strokeWidth=2.dp)
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(12.dp))
        Text(text=tr("Загружаю данные аккаунта…"), style=BagTypography.hint)
      }
    }
  }
}
