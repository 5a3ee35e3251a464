package pro.zenridor.bag.platform

// заглушка: все методы DevicePermissions — реализации по умолчанию.
object NoPermissions : DevicePermissions
