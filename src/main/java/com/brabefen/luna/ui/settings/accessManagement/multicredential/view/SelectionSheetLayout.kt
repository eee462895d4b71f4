/*
 * Shows the selected credential's options sheet only when that credential allows at least one
 * action. Each item reads the shared selectedCredential state and ends by passing scope and sheet
 * state to toggleBottomSheet. The caller owns the selection and the confirmation flag, so this
 * sheet and the list communicate only through those states.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.canBeDeleted
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.canBeRenamed
import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionBottomSheet
import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionBottomSheetItem
import com.pelnetro.design.theme.Icons
import kotlinx.coroutines.CoroutineScope

/**
 * The options sheet of the selected credential: rename (handed to [onRenameCredential]) and delete (raises
 * [isViewSheetOpen], the delete confirmation the list shows); each option also closes the sheet.
 */
@Composable
fun SelectionSheetLayout(
    selectedCredential: MutableState<CredentialResponse?>,
    isViewSheetOpen: MutableState<Boolean>,
    credential: CredentialType,
    onRenameCredential: (CredentialResponse) -> Unit,
    scope: CoroutineScope,
    state: ModalBottomSheetState
) {
        // These lines just rename parameters, and every use below refers to the new names.
        val credentialType = credential
        val onCredentialSelected = onRenameCredential
        val sheetState = state
        val isDeleteConfirmVisible = isViewSheetOpen
        // A null selection makes both flags false, because the safe call yields null and null is
        // not equal to true.
        val canRename = selectedCredential.value?.canBeRenamed() == true
        val canDelete = selectedCredential.value?.canBeDeleted() == true
        
        // With no selection or neither action allowed, nothing at all is emitted.
        if (canRename || canDelete) {
            PelneTroSelectionBottomSheet {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // This checks selectedCredential.value again instead of reusing canRename;
                    // both reads happen in the same composition, so they agree.
                    if (selectedCredential.value?.canBeRenamed() == true) {
                        PelneTroSelectionBottomSheetItem(
                            title = stringResource(
                                R.string.active_credentials_list_options_rename,
                                credentialNameResource(credentialType)
                            ),
                            icon = Icons.PENCIL,
                            onClick = remember(onCredentialSelected, scope, sheetState) {
                                {
                                    // The selection is read at tap time, not at composition time,
                                    // so the current credential is sent; if it is null by then,
                                    // the callback is skipped but toggleBottomSheet still runs.
                                    selectedCredential.value?.let { onCredentialSelected(it) }
                                    toggleBottomSheet(scope, sheetState)
                                }
                            }
                        )
                    }
                    // Shown independently of the rename item, so the sheet can hold either item or
                    // both.
                    if (selectedCredential.value?.canBeDeleted() == true) {
                        PelneTroSelectionBottomSheetItem(
                            title = stringResource(
                                R.string.active_credentials_list_options_delete,
                                credentialNameResource(credentialType)
                            ),
                            icon = Icons.DELETE,
                            onClick = remember(scope, sheetState) {
                                {
                                    // The flag is set before toggleBottomSheet is called, so it is
                                    // already true whatever that call does to the sheet.
                                    isDeleteConfirmVisible.value = true
                                    toggleBottomSheet(scope, sheetState)
                                }
                            }
                        )
                    }
                }
            }
        }
    }
