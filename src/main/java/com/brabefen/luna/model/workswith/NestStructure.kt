package com.brabefen.luna.model.workswith

import com.google.gson.annotations.SerializedName

/** A home ("structure") of the user's Nest account, which a house can be linked to. */
data class NestStructure(
    @SerializedName("structure_id") val structureId: String,
    @SerializedName("name") val name: String?,
)
