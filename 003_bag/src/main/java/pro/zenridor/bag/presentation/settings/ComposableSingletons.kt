/*
 * Prebuilt composable lambdas that fill the slots of settings rows: trailing chevrons,
 * external-link marks, colored icon plates, an expand/collapse arrow and a text button that opens
 * a web page. Each is a val set once when the object is first accessed, so callers reuse the same
 * lambda instance across compositions instead of allocating a new one. Most take no input. Only
 * the arrow entry reads outside state, SettingsUi.expanded, and only the button entry performs an
 * action, calling openUrl.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.Chevron
import pro.zenridor.bag.design.components.ExternalMark
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.openUrl

// Shared stateless slot contents (trailing chevrons, icon plates) used by the settings screen.
internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Identical Chevron lambdas repeat under different names, and each val holds its own instance.
     * Editing one entry changes only the rows that reference that val, so changing the trailing
     * arrow everywhere means editing every Chevron entry here.
     */
    internal val `lambda$-1508671855`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-283620194`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-716773699`: @Composable () -> Unit = { Chevron() }
    /**
     * BagPlate takes an icon and a color. The same icon recurs with different colors, such as
     * Crown with Warn here and with Brand further down, so changing one pairing leaves the other
     * untouched.
     */
    internal val `lambda$-246166551`: @Composable () -> Unit = { BagPlate(BagIcons.Crown, BagColors.Warn) }
    internal val `lambda$1553659434`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-1542717780`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$339498382`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-1307102580`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$265252127`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-1511158163`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$807040215`: @Composable () -> Unit = { BagPlate(BagIcons.Mail, BagColors.Blue) }
    internal val `lambda$1526095832`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$1277179737`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-1770040784`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-549840981`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-1009494471`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-474212968`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$61068535`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$1131631541`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$1666913044`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$1359637756`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$871159759`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-210378066`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-1291915891`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-592495814`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$1395791969`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-1469465848`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$1294084425`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-237332598`: @Composable () -> Unit = { Chevron() }
    internal val `lambda$-652373637`: @Composable () -> Unit = { Chevron() }
    /**
     * ExternalMark appears in three entries, here, just below and further down, and each must be
     * edited separately.
     */
    internal val `lambda$1657948514`: @Composable () -> Unit = { ExternalMark() }
    internal val `lambda$555664769`: @Composable () -> Unit = { ExternalMark() }
    internal val `lambda$446825752`: @Composable () -> Unit = { BagPlate(BagIcons.Settings, BagColors.Hint) }
    /**
     * The arrow is chosen each time this lambda composes: when SettingsUi.expanded is true it
     * draws ChevronUp, otherwise ChevronDown, at 20.dp in the Hint color.
     */
    internal val `lambda$368835481`: @Composable () -> Unit = {
        BagIcon(
            if (SettingsUi.expanded) BagIcons.ChevronUp else BagIcons.ChevronDown,
            20.dp,
            BagColors.Hint
        )
    }
    internal val `lambda$-1438794474`: @Composable () -> Unit = { BagPlate(BagIcons.Refresh, BagColors.Warn) }
    internal val `lambda$-1049396830`: @Composable () -> Unit = { BagPlate(BagIcons.Key, BagColors.Danger) }
    internal val `lambda$-175976193`: @Composable () -> Unit = { BagPlate(BagIcons.Mail, BagColors.Brand) }
    internal val `lambda$-1830850346`: @Composable () -> Unit = { BagPlate(BagIcons.Mail, BagColors.Warn) }
    internal val `lambda$1414744949`: @Composable () -> Unit = { ExternalMark() }
    internal val `lambda$873629645`: @Composable () -> Unit = { BagPlate(BagIcons.Logout, BagColors.Danger) }
    internal val `lambda$1128019052`: @Composable () -> Unit = { BagPlate(BagIcons.Trash, BagColors.Danger) }
    /**
     * The label passes through tr before it is shown. The click does nothing but call openUrl with
     * a fixed web address.
     */
    internal val `lambda$-398192250`: @Composable () -> Unit = {
        BagTextButton(tr("Удалить на сайте"), { openUrl("https://service.example/account/delete") })
    }
    internal val `lambda$-1749018253`: @Composable () -> Unit = { BagPlate(BagIcons.Crown, BagColors.Brand) }
    internal val `lambda$353298936`: @Composable () -> Unit = { BagPlate(BagIcons.Refresh, BagColors.Brand) }
    internal val `lambda$-330931369`: @Composable () -> Unit = { Chevron() }
    /**
     * Key is paired with Danger in an entry above; this entry pairs it with Hint instead, so the
     * two rows look different despite sharing the icon.
     */
    internal val `lambda$510917842`: @Composable () -> Unit = { BagPlate(BagIcons.Key, BagColors.Hint) }
}
