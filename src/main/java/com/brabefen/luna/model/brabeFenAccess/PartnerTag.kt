package com.brabefen.luna.model.brabeFenAccess

import com.google.gson.annotations.SerializedName

/** A tag of the partner catalogue (such as "available") with the ids of the partners that carry it. */
data class PartnerTag(
    @SerializedName("name") val name: String? = null,
    @SerializedName("appItems") val appItems: List<String> = emptyList()
)
