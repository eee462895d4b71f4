package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ExtModuleSignal
import com.quabevan.base.device.communication.model.ExtModuleStatus
import com.quabevan.base.device.communication.model.ExtModuleType
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

/**
 * Reports the type, status and signal strength of an external module.
 */
data class ExtModuleStatusNotification (val moduleType: ExtModuleType, val moduleStatus: ExtModuleStatus, val signalStrength: ExtModuleSignal): AbstractDeviceNotification()
