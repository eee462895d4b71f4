/*
 * Adds one lazy-list row per credential. Each row is drawn by ItemContentLambda, which gets the
 * shared scope, sheet state and selection so that a row's click can select its credential and
 * toggle the sheet. Passing NullItemKey to ItemContentTypeLambda gives every row a null content
 * type.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import kotlinx.coroutines.CoroutineScope

class CredentialItemsBuilder(
    private val credentials: List<CredentialResponse>,
    private val credentialType: CredentialType,
    private val isOwner: Boolean,
    private val scope: CoroutineScope,
    private val sheetState: ModalBottomSheetState,
    private val selectedCredential: MutableState<CredentialResponse?>
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        addCredentialItems(listScope, credentials)
    }

    private fun addCredentialItems(
        listScope: LazyListScope,
        credentials: List<CredentialResponse>
    ) = with(listScope) {
        // With key = null, rows are identified by their position, so reordering credentials moves
        // row state with the index, not with the credential.
        items(
            count = credentials.size,
            key = null,
            contentType = ItemContentTypeLambda(NullItemKey, credentials) //itemContentTypeFromArgument
        ) { index ->
            with(
                ItemContentLambda(
                    credentials,
                    credentialType,
                    isOwner,
                    scope,
                    sheetState,
                    selectedCredential
                )
            ) {
                // this@items is the LazyItemScope of the row. The surrounding with puts
                // ItemContentLambda's LazyItemScope.invoke extension in scope, so this call draws
                // row index.
                this@items.invoke(index)
            }
        }
    }
}
