/*
 * Maps a list index to the non-null result of key applied to the credential at that index.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse

class KeyedItemLambda(
    private val key: (Any?) -> Any,
    private val credentials: List<CredentialResponse>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        // Throws for an index outside credentials.
        return key(credentials[index])
    }
}
