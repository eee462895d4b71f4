package com.quabevan.base.model

/**
 * What the device library needs to know about the app: whether it is in use, whether a user is
 * signed in, whether Bluetooth may be used and whether device data may be synchronised now.
 */
data class AppState(
    val isActive: Boolean,
    val isLoggedIn: Boolean,
    val isBluetoothPermissionGranted: Boolean,
    val canSync: Boolean,
)
