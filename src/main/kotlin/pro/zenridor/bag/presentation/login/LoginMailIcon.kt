/*
 * Draws the mail icon at 20 dp in the hint colour, the same colour as the legal links.
 */
package pro.zenridor.bag.presentation.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons

@Composable internal fun LoginMailIcon() =
    BagIcon(BagIcons.Mail, 20.dp, color = BagColors.hint)
