package pro.zenridor.bag.domain

/** Выбор сервера. */
sealed interface ServerSelection {
    /** Автоматический выбор. */
    data object Auto : ServerSelection
    /** Только серверы этой страны (ISO-код). */
    data class Country(val code: String) : ServerSelection
    /** Конкретный сервер по имени. */
    data class Server(val name: String) : ServerSelection
}
