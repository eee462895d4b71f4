package com.quabevan.base.device.communication.model

/**
 * Model that provides data required for authentication or identification of device
 *
 * Implements [HasHandshakeKey] interface when it's authentication data carrying a handshake key
 */
sealed class DeviceAuthData {

    /**
     * handshakeKey is a ByteArray, so data-class equality and hashCode compare it by reference.
     * Two instances with equal key bytes are not equal.
     */
    data class LockAuthData(
        val isOwner: Boolean,
        override val handshakeKey: ByteArray?,
        val slot: Int?,
        val hasKeysToUpdate: Boolean
    ) : DeviceAuthData(), HasHandshakeKey

    data object AlarmHubAuthData : DeviceAuthData()

    data object DoorPositionSensorAuthData : DeviceAuthData()

    data class KeypadAuthData(
        override val handshakeKey: ByteArray?
    ) : DeviceAuthData(), HasHandshakeKey

    data object InvalidAuthData : DeviceAuthData()
}
