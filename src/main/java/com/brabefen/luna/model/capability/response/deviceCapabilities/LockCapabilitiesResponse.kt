package com.brabefen.luna.model.capability.response.deviceCapabilities

import android.os.Parcelable
import com.brabefen.luna.model.capability.response.UxCapabilitiesResponse
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A lock's capabilities as the cloud's setup resources give them: what its setup screens show. */
@Parcelize
data class LockCapabilitiesResponse(
    @SerializedName("uxCapabilities") val uxCapabilities: UxCapabilitiesResponse? = null
) : Parcelable
