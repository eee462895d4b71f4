/*
 * Request body carrying two random integers, each defaulting to zero.
 */
package com.quabevan.network.model

import com.google.gson.annotations.SerializedName

data class InitiateBLECommunicationRequest(
    @SerializedName("mRand1")
    val rand1: Int = 0,
    @SerializedName("mRand2")
    val rand2: Int = 0,
)
