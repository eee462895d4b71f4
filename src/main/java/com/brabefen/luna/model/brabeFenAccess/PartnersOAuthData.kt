package com.brabefen.luna.model.brabeFenAccess

import com.google.gson.annotations.SerializedName

/** The page where the user authorizes a partner to use the account. */
data class PartnersOAuthData(@SerializedName("url") val url: String)
