package com.brabefen.luna.model.brabeFenAccess

import com.google.gson.annotations.SerializedName

/** A partner's access token for the account. */
data class Token(@SerializedName("token") val token: String? = null)
