package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Where a device was sold: the store account and page the app asks a review on. */
@Parcelize
data class DistributorModel(
    val accountName: String? = null,
    val storeURL: String? = null,
    val productName: String? = null,
) : Parcelable
