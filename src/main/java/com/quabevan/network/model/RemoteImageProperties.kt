/*
 * Holds a remote image's width, height, format, url and secure_url as Gson maps them; every field
 * is nullable.
 */
package com.quabevan.network.model

import com.google.gson.annotations.SerializedName

data class RemoteImageProperties(
    @SerializedName("width")
    val width: Int?,
    @SerializedName("height")
    val height: Int?,
    @SerializedName("format")
    val format: String?,
    @SerializedName("url")
    val url: String?,
    @SerializedName("secure_url")
    val secureUrl: String?
)
