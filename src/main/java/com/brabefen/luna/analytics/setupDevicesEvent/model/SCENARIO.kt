package com.brabefen.luna.analytics.setupDevicesEvent.model

/** The flow a device-setup event belongs to, sent as its scenario. */
enum class SCENARIO(val value: String) {
    DEVICE_SET_UP("Device Set Up"),
    LOCK_SET_UP("Lock Set Up"),
}
