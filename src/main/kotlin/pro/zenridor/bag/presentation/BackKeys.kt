package pro.zenridor.bag.presentation

/**
 * Глобальная точка обработки кнопки «Назад».
 */
object BackKeys {
    /** Активный обработчик «Назад»; `null`, если обработчика нет. */
    var handler: (() -> Boolean)? = null

    /** Передаёт сигнал «Назад» текущему активному обработчику. */
    fun fire(): Boolean = handler?.invoke() ?: false
}
