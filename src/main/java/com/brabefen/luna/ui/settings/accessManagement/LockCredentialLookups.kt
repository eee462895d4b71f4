package com.brabefen.luna.ui.settings.accessManagement

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential

/** The first of [credentials] (of this lock) that belongs to [associatedPinUser], or null. */
fun Lock.getCredential(associatedPinUser: User, credentials: List<Credential>): Credential? =
    getCredentialList(associatedPinUser, credentials)?.firstOrNull()

/** Those of [credentials] (of this lock) that belong to [associatedPinUser], or null when none do. */
fun Lock.getCredentialList(associatedPinUser: User, credentials: List<Credential>): List<Credential>? =
    credentials.filter { it.lockID == id && it.user.userId != null && it.user.userId == associatedPinUser.userID }
        .takeIf { it.isNotEmpty() }
