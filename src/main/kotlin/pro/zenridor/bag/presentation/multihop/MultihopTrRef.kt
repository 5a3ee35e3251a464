package pro.zenridor.bag.presentation.multihop

import pro.zenridor.bag.l10n.tr

/** Ссылка на tr(s) как функция (String) -> String. */
private object MultihopTrRef : (String) -> String by { s -> tr(s) }
