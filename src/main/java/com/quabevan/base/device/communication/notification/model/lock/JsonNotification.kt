package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.JsonObject

/**
 * Contains the results of a command.
 *
 * @property action The action that was performed
 * @property index The index of the command
 * @property jsonObject The response of the command as a json object.
 */
data class JsonNotification(val action: String, val index: Int, val jsonObject: JsonObject?) : AbstractDeviceNotification()
