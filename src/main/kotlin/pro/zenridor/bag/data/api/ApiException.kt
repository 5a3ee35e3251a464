package pro.zenridor.bag.data.api

/**
 * A call to the core service failed: [status] is the HTTP code (0 when there was no reply),
 * [reason] the service's machine-readable cause ("" when absent).
 */
open class ApiException(val status: Int, message: String, val reason: String) : Exception(message) {
    constructor(message: String) : this(0, message, "")
}
