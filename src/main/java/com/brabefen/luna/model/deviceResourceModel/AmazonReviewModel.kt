/*
 * Bundles nullable product fields and a store URL as a Parcelize-generated Parcelable.
 */
package com.brabefen.luna.model.deviceResourceModel

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AmazonReviewModel(
       val productName: String?,
       val productAsin: String?,
       val storeURL: String?
) : Parcelable
