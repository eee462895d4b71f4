package com.quabevan.network.model.lock

import com.google.gson.annotations.SerializedName

/**
 * Content of a battery warning popup.
 */
class BatteryWarningPopupData(@SerializedName("state") val state: String?,
                              @SerializedName("title") val title: String?,
                              @SerializedName("message") val message: String?)
