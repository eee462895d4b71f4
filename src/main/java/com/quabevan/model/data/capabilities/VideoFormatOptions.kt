/*
 * Video format choices that Gson maps by their resolution strings and that can be written to a
 * Parcel.
 */
package com.quabevan.model.data.capabilities

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
@Suppress("EnumEntryName")
enum class VideoFormatOptions(
        val videoFormatOptions: String
): Parcelable {
    /**
     * Each constant's videoFormatOptions text matches its Gson name, so code can read "480x640"
     * from the value without serializing it.
     */
    @SerializedName("480x640")
    OPTION_480X640("480x640"),
    @SerializedName("720x576")
    OPTION_720X576("720x576"),
    @SerializedName("720x960")
    OPTION_720X960("720x960"),
    @SerializedName("960x1280")
    OPTION_960X1280("960x1280"),
    @SerializedName("1280x720")
    OPTION_1280X720("1280x720"),
    @SerializedName("1280x960")
    OPTION_1280X960("1280x960"),
    @SerializedName("1920x1080")
    OPTION_1920X1080("1920x1080"),
    @SerializedName("1920x1440")
    OPTION_1920X1440("1920x1440")
}
