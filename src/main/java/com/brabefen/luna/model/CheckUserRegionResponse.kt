package com.brabefen.luna.model

import com.google.gson.annotations.SerializedName

/**
 * The cloud's answer to the user region check: [matched] when the user's region is one where
 * the checked action is not offered; [learnMoreLink] is the page that explains it.
 */
data class CheckUserRegionResponse(
    @SerializedName("matched") val matched: Boolean = false,
    @SerializedName("learnMoreLink") val learnMoreLink: String? = null,
)
