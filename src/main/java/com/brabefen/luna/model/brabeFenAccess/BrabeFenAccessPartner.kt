package com.brabefen.luna.model.brabeFenAccess

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A partner service that an account can be linked to ("works with"), as the cloud lists it: its name and texts, its
 * picture, and where its pages are. A partner with an app to manage the link names the app's package.
 */
@Parcelize
data class BrabeFenAccessPartner(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("jointDescription") val jointDescription: String? = null,
    @SerializedName("heroImageUrl") val heroImageUrl: String? = null,
    @SerializedName("learnMoreUrl") val learnMoreUrl: String? = null,
    @SerializedName("manageUrl") val manageUrl: String? = null,
    @SerializedName("appPackageName") val appPackageName: String? = null
) : Parcelable
