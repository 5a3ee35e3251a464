package pro.zenridor.bag.platform

/** Приёмник уведомлений на десктопе: заголовок и текст. */
object DesktopNotify {
    /**
     * Volatile because it may be set from one thread and read from notifying threads; null means
     * notifications are dropped.
     */
    @Volatile var sink: ((title: String, body: String) -> Unit)? = null
}
