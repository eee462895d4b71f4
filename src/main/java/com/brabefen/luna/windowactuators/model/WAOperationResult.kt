/*
 * Parcelable model that Gson fills with the single message field of an operation result.
 */
package com.brabefen.luna.windowactuators.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class WAOperationResult(
    @SerializedName("message") val message: String
): Parcelable {

}
