/*
 * Gives device events an overridable log level, where zero means use the default.
 */
package com.quabevan.base.device.model

abstract class AbstractDeviceEvent : DeviceEvent {
    internal open val logLevel: Int get() = 0
}
