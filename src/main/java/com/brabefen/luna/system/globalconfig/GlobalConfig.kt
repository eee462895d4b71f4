/*
 * Parcelable, Gson-mapped copy of an IGlobalConfig so it can cross binder calls and travel as an
 * Intent extra.
 */
package com.brabefen.luna.system.globalconfig

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GlobalConfig(
    @SerializedName("api")
    override val api: String
) : IGlobalConfig, Parcelable {

    constructor(original: IGlobalConfig) : this(
        api = original.api
    )
}
