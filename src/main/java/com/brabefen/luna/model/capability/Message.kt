/*
 * Parcelable reply message; Gson maps JSON keys replyID and text onto replyId and text.
 */
package com.brabefen.luna.model.capability

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Message(
    @SerializedName("replyID") val replyId: Int,
    @SerializedName("text") val text: String
): Parcelable
