/*
 * Per-chip OTA states; the dashboard counts only SUCCESS as a completed update.
 */
package com.brabefen.luna.windowactuators.model.ota

enum class OtaComponentStatus {
    PENDING,
    UPDATING,
    SUCCESS,
    FAILURE
}
