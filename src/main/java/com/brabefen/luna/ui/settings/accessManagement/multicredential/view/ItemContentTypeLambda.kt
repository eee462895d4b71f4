/*
 * Maps a list index to key applied to the credential at that index, and the result may be null.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse

class ItemContentTypeLambda(
    private val key: (Any?) -> Any?,
    private val credentials: List<CredentialResponse>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Throws for an index outside credentials.
        return key(credentials[index])
    }
}
