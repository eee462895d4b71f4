package com.brabefen.luna.ui.settings

import com.brabefen.luna.model.credential.Credential

/** The credential list a lock starts with on the access page: its first credential. */
object CredentialListFactory {
    @JvmStatic
    fun create(credential: Credential): List<Credential> = listOf(credential)
}
