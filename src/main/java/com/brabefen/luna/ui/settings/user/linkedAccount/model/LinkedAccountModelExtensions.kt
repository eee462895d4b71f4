package com.brabefen.luna.ui.settings.user.linkedAccount.model

import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType

/**
 * Checks if the list contains any linked account except the one for this type of third party.
 *
 * @param exceptType
 * @return Boolean
 */
fun List<LinkedAccountModel>.hasAnyLinkedThirdPartyExcept(
    exceptType: LoginType
): Boolean {
    // An empty list yields false. Example: [GOOGLE linked, WECHAT unlinked] except GOOGLE gives
    // false.
    return this.takeIf { it.isNotEmpty() }
        ?.any { it.type != exceptType && it.isLinked } == true
}

/**
 * Updates the isLinked property from third party to each item in the list of LinkedAccountModel.
 *
 * @param linkedPlatformList
 * @return list of LinkedAccountModel
 */
fun List<LinkedAccountModel>.updateLinkedAccount(linkedPlatformList: Set<String>): List<LinkedAccountModel> {
    // Every flag is recomputed by exact match on type.value, so entries missing from the set
    // become unlinked.
    return map { linkedAccountModel ->
        linkedAccountModel.copy(isLinked = linkedPlatformList.contains(linkedAccountModel.type.value))
    }
}

/**
 * Add Apple to current list of LinkedAccountModel if isLinked, don't add if is not.
 *
 * @param linkedPlatformList
 * @return updated list of LinkedAccountModel
 */
fun List<LinkedAccountModel>.addAppleIfLinked(linkedPlatformList: Set<String>): List<LinkedAccountModel> {
    // Works on a copy and leaves the receiver unchanged. APPLE is appended even if the list
    // already holds it.
    return this.toMutableList().apply {
        if (linkedPlatformList.contains(LoginType.APPLE.value)) {
            add(
                LinkedAccountModel(
                    type = LoginType.APPLE,
                    isLinked = true
                )
            )
        }
    }
}
