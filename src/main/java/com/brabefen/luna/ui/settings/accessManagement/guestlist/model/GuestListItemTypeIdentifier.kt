package com.brabefen.luna.ui.settings.accessManagement.guestlist.model

/** What a guest list row is: an owner, a guest, a person invited, or a person who has credentials only. */
enum class GuestListItemTypeIdentifier {
    USER_OWNER,
    USER_GUEST,
    USER_INVITED,
    USER_CREDENTIAL_ONLY,
}
