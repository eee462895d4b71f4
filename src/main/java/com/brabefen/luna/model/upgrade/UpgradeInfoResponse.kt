package com.brabefen.luna.model.upgrade

/** The server's answer on whether this app version should be upgraded, and to which version. */
data class UpgradeInfoResponse(
    val upgradeType: UpgradeType? = null,
    val description: String = "",
    val upgradeVersion: String? = null,
)
