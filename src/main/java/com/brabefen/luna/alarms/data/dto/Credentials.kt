/*
 * Parcelable credential sent as JSON; type is a plain string, and pin or keyFobID may be null.
 */
package com.brabefen.luna.alarms.data.dto

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Credentials(
        @SerializedName("type") val type: String,
        @SerializedName("pin") val pin: String?,
        @SerializedName("keyFobID") val keyFobId: String?
) : Parcelable
