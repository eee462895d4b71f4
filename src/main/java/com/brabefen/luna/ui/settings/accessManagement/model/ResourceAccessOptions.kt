package com.brabefen.luna.ui.settings.accessManagement.model

import androidx.annotation.Nullable
import com.google.gson.annotations.SerializedName

/**
 * To be used with roles arm, disarm for ASO resource type only. This can be a list of one or more areas at ASO when site security management is enabled
 */
data class ResourceAccessOptions(
    @Nullable
    @SerializedName("areaArm")
    val areaArm: List<String>?,
    @Nullable
    @SerializedName("areaDisarm")
    val areaDisarm: List<String>?
)
