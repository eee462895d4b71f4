/*
 * Parcelable quick-message entry; Gson reads replyId from the JSON key replyID.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Parcelize
data class Message(
    @SerializedName("replyID") val replyId: Int,
    @SerializedName("text") val text: String
): Parcelable
