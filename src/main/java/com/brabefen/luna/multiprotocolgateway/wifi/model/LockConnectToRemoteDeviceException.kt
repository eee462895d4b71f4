package com.brabefen.luna.multiprotocolgateway.wifi.model

/** Why the lock's remote devices (bridges, window actuator hubs) can't be listed or connected. */
sealed class LockConnectToRemoteDeviceException : Exception() {
    /** The lock is not in the local database. */
    data object NotFoundLockException : LockConnectToRemoteDeviceException()

    /** The lock's house is not in the local database. */
    data object NotFoundHouseException : LockConnectToRemoteDeviceException()

    /** The cloud could not be reached. */
    data object NetworkError : LockConnectToRemoteDeviceException()

    data object OtherError : LockConnectToRemoteDeviceException()
}
