package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

/**
 * Whether Matter is enabled and which network stacks it uses
 */
@Parcelize
data class MatterInfo(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("networkStacks") val networkStacks: List<NetworkStack>? = mutableListOf()
): Parcelable
