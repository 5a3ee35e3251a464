/*
 * Enumerates the app's navigation destinations and pairs each with its title; all titles are
 * Russian text apart from Home's Latin label and Disclosure's empty one.
 */
package pro.zenridor.bag.presentation

/**
 * Navigation destinations; `title` is the display label of each screen.
 */
enum class Screen(val title: String) {
    Home("BAG"),
    Servers("Серверы"),
    Settings("Настройки"),
    Apps("Приложения мимо туннеля"),
    Split("Сайты мимо туннеля"),
    Logs("Журнал"),
    Connections("Активные подключения"),
    OwnServer("Свой сервер"),
    Doctor("Проверить и починить"),
    /**
     * Only entry with an empty title; DisclosureAgain carries a non-empty one.
     */
    Disclosure(""),
    DisclosureAgain("Как работает туннель"),
    LanProxy("Прокси для сети"),
    Import("Мои подключения"),
    Games("Игровой режим"),
    BugReport("Сообщить о проблеме"),
    Invite("Пригласить друга"),
    LinkTv("Подключить другое устройство"),
    Devices("Устройства"),
    Dns("DNS в туннеле"),
    Multihop("Многократный переход"),
    Overrides("Переопределение IP-адресов"),
    Notices("Уведомления"),
    Support("Поддержка");
}
