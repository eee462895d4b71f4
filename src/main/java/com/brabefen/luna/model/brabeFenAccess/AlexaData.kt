package com.brabefen.luna.model.brabeFenAccess

import com.google.gson.annotations.SerializedName

/** Whether the account is linked to the voice assistant's skill. */
data class AlexaData(@SerializedName("linked") val linked: Boolean = false)
