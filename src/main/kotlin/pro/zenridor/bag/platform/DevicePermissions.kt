/*
 * Declares the device capabilities that shared code calls, and gives every member a default that
 * does nothing, so an implementation overrides only what its platform supports; boolean flags
 * default to false, actions return Unit, and queries return null, false or a default Permissions.
 */
package pro.zenridor.bag.platform

/** Платформенные возможности устройства; по умолчанию ничего не поддерживается. */
interface DevicePermissions {
    val miui: Boolean get() = false
    /**
     * Derived from miui, so an implementation that overrides only miui also changes this vendor
     * tag.
     */
    val backgroundVendor: String get() = if (miui) "miui" else ""
    suspend fun load(): Permissions = Permissions()
    suspend fun requestNotifications() = Unit
    suspend fun requestBattery() = Unit
    val batteryDialog: Boolean get() = false
    suspend fun confirmBackground() = Unit
    fun openAppSettings() = Unit
    val canAutoPause: Boolean get() = false
    val autoPauseNeeded: Boolean get() = false
    fun openAutoPause() = Unit
    val needsDisclosure: Boolean get() = false
    val canOpenNotificationChannel: Boolean get() = false
    fun openNotificationChannel() = Unit
    suspend fun stateCaInstalled(): Boolean = false
    fun uiCrash(): String? = null
    fun clearUiCrash() = Unit
    val isTv: Boolean get() = false
    /** true — текст передан, false — поделиться нечем. */
    fun shareText(text: String): Boolean = false
    val canOpenVpnSettings: Boolean get() = false
    fun openVpnSettings() = Unit
    val weakDevice: Boolean get() = false
    /**
     * Paired with pickTextFile, whose default null is also what the desktop picker returns when no
     * file is chosen or reading fails.
     */
    val canPickFile: Boolean get() = false
    suspend fun pickTextFile(): String? = null
    val canScanQr: Boolean get() = false
    suspend fun scanQr(): String? = null
}
