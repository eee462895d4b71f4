/*
 * Hub settings failures, one singleton per notification setting: offline, and obstruction
 * detection.
 */
package com.brabefen.luna.windowactuators.model.settings

sealed class WAHubSettingsException(message: String? = null) : Exception(message) {
    object OfflineNotificationException : WAHubSettingsException("OfflineNotificationException")
    object ObstructionDetectionNotificationException : WAHubSettingsException("ObstructionDetectionNotificationException")
}
