package pro.zenridor.bag.platform

/** срез системных разрешений, нужных приложению. */
data class Permissions(
    val notifications: Boolean = true,
    val batteryUnrestricted: Boolean = true,
    /** подтверждение фоновой работы пользователем. */
    val backgroundConfirmed: Boolean = true,
    /** автопауза — опция, по умолчанию выкл. */
    val autoPause: Boolean = false,
)
