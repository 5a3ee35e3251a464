/*
 * Three private composables, each a BagPlate that fixes one icon to one colour: copy with blue,
 * mail with teal, and crown with the warning colour.
 */
package pro.zenridor.bag.presentation.invite

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

@Composable
private fun CopyPlate() = BagPlate(BagIcons.Copy, BagColors.blue)

@Composable
private fun MailPlate() = BagPlate(BagIcons.Mail, BagColors.teal)

@Composable
private fun CrownPlate() = BagPlate(BagIcons.Crown, BagColors.warn)
