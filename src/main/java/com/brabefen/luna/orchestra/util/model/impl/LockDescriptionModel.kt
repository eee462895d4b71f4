/*
 * Holds a lock's location as read from JSON under the lockLocation key.
 */
package com.brabefen.luna.orchestra.util.model.impl

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.annotations.SerializedName

@StabilityInferred(parameters = 1)
data class LockDescriptionModel(
    @SerializedName("lockLocation")
    val lockLocation: String
)
