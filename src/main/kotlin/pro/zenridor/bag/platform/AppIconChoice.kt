package pro.zenridor.bag.platform

// Список вариантов иконки и их подписи общие для платформ; здесь только идентификаторы.
// mask != null — вариант маскирует приложение под другое и задаёт его подпись.
data class AppIconChoice(val id: String, val title: String, val mask: String? = null) {
    // Короткая подпись для крошечного кружка в сетке выбора.
    val label: String get() = mask ?: "BAG"
}
