/*
 * Serializable payload with one enabled flag, encoded by kotlinx.serialization as a single-field
 * object.
 */
package pro.zenridor.bag.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryBody(val enabled: Boolean)
