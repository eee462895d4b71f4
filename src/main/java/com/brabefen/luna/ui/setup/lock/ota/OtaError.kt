/*
 * Serializable update failure kinds, so each can travel as JSON text.
 */
package com.brabefen.luna.ui.setup.lock.ota

import kotlinx.serialization.Serializable

@Serializable
enum class OtaError {
	UnableUpdateFirmwareError,
	NoBluetoothConnectionError,
	NetworkError,
	ServerError,
	UnknownError
}
