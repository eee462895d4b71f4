/*
 * Holds two nullable strings that Gson fills from the JSON keys named in the annotations; the
 * class is also parcelable.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Parcelize
data class LockCapabilitiesInstallInstructions(
    @SerializedName("primary")
    val primary: String?,
    @SerializedName("magnet")
    val magnet: String?,
) : Parcelable
