/*
 * Groups a language code with its list of quick messages, which Gson fills from the matching JSON
 * keys.
 */
package com.brabefen.luna.model.capability

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class QuickMessage(
    @SerializedName("languageCode")
    val languageCode: String,
    @SerializedName("quickMessages")
    val quickMessages: List<Message>
) : Parcelable
