/*
 * Wraps HouseUserData in a model with a non-null id and name, both defaulting to empty strings
 * when missing. Raw rules are converted into HouseUserRules, and the other fields pass through
 * unchanged.
 */
package com.quabevan.network.model

import com.quabevan.model.data.HouseUserData

data class HouseUser(
    val id: String,
    val name: String,
    val thumbnailUrl: String?,
    val credentialIconUrls: List<String>,
    val rules: HouseUserRules,
    val identifier: String?,
    val invitationIDs: List<String>?,
    val deviceCount: Int?,
) {
    /**
     * Prefers id, then identifier. Because from() turns a null userID into "", a blank id falls
     * through: for example, id "" with identifier "abc" gives "abc", and if both are blank the
     * result is null.
     */
    val bestUserIdentifier: String?
        get() =
            when {
                id.isNotBlank() -> id

                !identifier.isNullOrBlank() -> identifier

                else -> null
            }

    companion object {
        internal fun from(data: HouseUserData) =
            HouseUser(
                id = data.userID ?: "",
                name = data.userName ?: "",
                thumbnailUrl = data.avatarImage,
                credentialIconUrls = data.credentialIconUrls,
                rules = HouseUserRules(data.rules),
                identifier = data.identifier,
                invitationIDs = data.invitationIDs,
                deviceCount = data.deviceCount,
            )

        internal fun HouseUserData.toHouseUser() = from(this)
    }
}
