package pro.zenridor.bag.presentation.settings

/**
 * A plain holder; nothing checks that current is one of the options.
 */
private class Sheet(
    val title: String,
    val options: List<Pair<String, String>>,
    val current: String,
    val onPick: (String) -> Unit,
)
