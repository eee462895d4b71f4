/*
 * Names a notification channel by a Protocol, matched by constant name, and an identifier.
 */
package com.quabevan.model.data

import com.google.gson.annotations.SerializedName

data class NotificationChannelData(
    @SerializedName(value = "type") var type: Protocol,
    @SerializedName(value = "identifier") var identifier: String
)
