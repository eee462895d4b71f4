/*
 * Wraps a notification channel, transaction ID strings and an AsyncErrors value, each null when
 * the JSON omits its key.
 */
package com.quabevan.model.data

import com.google.gson.annotations.SerializedName

data class RemoveUserResponse(
    @SerializedName(value = "notificationChannel") var notificationChannel: NotificationChannelData?,
    @SerializedName(value = "transactionIDs") var transactionIDs: List<String>?,
    @SerializedName(value = "asyncErrors") var asyncErrors: AsyncErrors?
)
