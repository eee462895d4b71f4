/*
 * Six reset options, each one bit, combinable by OR: ResetOfflineKeys plus ResetWifi gives 17.
 */
package com.quabevan.ble.connection.synchronizers

enum class FactoryResetFlag(val params: Int) {
    ResetOfflineKeys(1 shl 0),
    ResetHomekitKeys(1 shl 1),
    ResetParamsDefaults(1 shl 2),
    ResetUnityStorage(1 shl 3),
    ResetWifi(1 shl 4),
    ResetRegist(1 shl 5);
}
