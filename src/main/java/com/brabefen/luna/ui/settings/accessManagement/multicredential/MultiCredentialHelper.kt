/*
 * Maps the two credential types that allow multiple credentials, FINGER and PALM, to a
 * design-system icon and a plural name resource; every other type throws IllegalArgumentException.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential

import androidx.annotation.PluralsRes
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.pelnetro.design.theme.Icons

object MultiCredentialHelper {

    /**
     * Callers must pass FINGER or PALM; for example, NONE falls to the else branch and throws.
     */
    fun getCredentialIcon(type: CredentialType) = when (type) {
        CredentialType.FINGER -> Icons.FINGERPRINT
        CredentialType.PALM -> Icons.PALM
        else -> throw IllegalArgumentException("$type credential does not support multiple credential types")
    }

    @PluralsRes
    fun getCredentialNameId(type: CredentialType) = when (type) {
        CredentialType.FINGER -> R.plurals.finger
        CredentialType.PALM -> R.plurals.palm
        else -> throw IllegalArgumentException("$type credential does not support multiple credential types")
    }
}
