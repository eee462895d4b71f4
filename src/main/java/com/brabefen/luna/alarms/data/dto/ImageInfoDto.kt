/*
 * Holds an image's metadata as the server's JSON gives it; Gson fills each field from the key
 * named in its SerializedName.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class ImageInfoDto(
    @SerializedName("bytes") val bytes: Int,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("etag") val etag: String,
    @SerializedName("format") val format: String,
    @SerializedName("height") val height: Int,
    @SerializedName("secureUrl") val secureUrl: String,
    @SerializedName("url") val url: String,
    @SerializedName("width") val width: Int,
)
