package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ErrorStatus
import com.quabevan.base.device.communication.model.HasErrorStatus
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

/**
 * Couples the error status with the action
 *
 * @property error The error status of the result
 * @property action The action that was performed
 * @property index The index of the command
 */
data class LockActionResultNotification(
    override val error: ErrorStatus?,
    @SerializedName("header.command") val action: LockAction?,
    @SerializedName("header.index") val index: Int?
) : AbstractDeviceNotification(), HasErrorStatus {

    /**
     * Actions that can be performed on the lock.
     */
    enum class LockAction {
        /**
         * Gson reads either spelling of each action, and writes the capitalised value name when
         * serializing.
         */
        @SerializedName(value = "Lock", alternate = ["lock"]) Lock,
        @SerializedName(value = "Unlock", alternate = ["unlock"]) Unlock,
        @SerializedName(value = "Unlatch", alternate = ["unlatch"]) Unlatch,
        /**
         * The wire names differ from the constant name: "CalibrateLock" or "calibrate" both map to
         * Calibrate.
         */
        @SerializedName(value = "CalibrateLock", alternate = ["calibrate"]) Calibrate
    }
}
