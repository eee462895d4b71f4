/*
 * Serializable firmware-update outcome, encoded as the lowercase strings success and failed.
 */
package com.brabefen.luna.ui.ota.modal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FirmwareUpdateStatus {
    @SerialName("success")
    SUCCESS,
    @SerialName("failed")
    FAILED,
}
