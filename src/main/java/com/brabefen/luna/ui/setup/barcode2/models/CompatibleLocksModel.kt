package com.brabefen.luna.ui.setup.barcode2.models

import com.google.gson.annotations.SerializedName

/** One of the user's locks that a scanned add-on module can be fitted to, as the cloud lists it. */
data class CompatibleLocksModel(
    @SerializedName("lockID") val lockID: String?,
    @SerializedName("lockName") val lockName: String?,
    @SerializedName("houseName") val houseName: String?,
    @SerializedName("houseID") val houseID: String?,
)
