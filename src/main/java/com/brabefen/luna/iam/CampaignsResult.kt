package com.brabefen.luna.iam

/** The campaigns offered to the user, in the server's order. */
data class CampaignsResult(val campaigns: List<Campaign> = emptyList())
