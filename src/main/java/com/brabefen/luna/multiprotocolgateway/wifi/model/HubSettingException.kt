package com.brabefen.luna.multiprotocolgateway.wifi.model

/** Why a hub settings request failed. */
sealed class HubSettingException : Exception() {
    /** The devices connected to the hub could not be loaded. */
    data object FetchConnectedDevicesFailedException : HubSettingException()

    /** The device could not be disconnected from the hub. */
    data object BleDeviceDisconnectFailed : HubSettingException()

    /** The cloud could not be reached. */
    data object NetworkError : HubSettingException()

    data object OtherError : HubSettingException()
}
