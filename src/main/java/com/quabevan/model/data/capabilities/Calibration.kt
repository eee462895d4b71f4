/*
 * Lists calibration kinds read from camel-case JSON. UNKNOWN keeps its own constant name.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class Calibration {
    @SerializedName("singleTurn")
    SINGLE_TURN,

    @SerializedName("multiTurn")
    MULTI_TURN,

    UNKNOWN
}
