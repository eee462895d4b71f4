/*
 * Draws one credential row as a PelneTroListItem. The icon comes from the credential type, and the
 * edit trailing icon appears only when the viewer is the owner and the credential is editable,
 * which is the same condition under which CredentialClickHandler acts. The row is always enabled,
 * so taps on other rows still reach the handler, which only logs them.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.multicredential.MultiCredentialHelper
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.isDeleting
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.isEditable
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.isPending
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope

class ItemContentLambda(
    private val credentials: List<CredentialResponse>,
    private val credentialType: CredentialType,
    private val isOwner: Boolean,
    private val scope: CoroutineScope,
    private val sheetState: ModalBottomSheetState,
    private val selectedCredential: MutableState<CredentialResponse?>
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index is outside credentials. CredentialItemsBuilder passes counts equal to
        // credentials.size.
        val credentialResponse = credentials[index]
        val title = credentialResponse.name
        val imageResId = MultiCredentialHelper.getCredentialIcon(credentialType).resId
        val imageTint = Color.Black
        val titleColor = MainTheme.colors.contentTertiary
        val trailingResId: Int? = if (isOwner && credentialResponse.isEditable) {
            R.drawable.ic_settings_connected_edit
        } else {
            null
        }
        // Pending is checked first, so a credential that is both pending and deleting shows the
        // accept text. A credential that is neither gets an empty subtitle.
        val subtitle = when {
            credentialResponse.isPending -> stringResource(id = R.string.issuance_attestation_error_code_accept)
            credentialResponse.isDeleting -> stringResource(id = R.string.issuance_attestation_error_code_reject)
            else -> ""
        }
        // selectedCredential is not one of the keys, so the handler is rebuilt only when isOwner,
        // the credential, the scope or sheetState changes. For example, switching isOwner from
        // false to true creates a new handler that can open the sheet.
        val onClick = remember(isOwner, credentialResponse, scope, sheetState) {
            CredentialClickHandler(isOwner, credentialResponse, selectedCredential, scope, sheetState)
        }

        PelneTroListItem(
            title = title,
            imageResId = imageResId,
            imageTint = imageTint,
            titleColor = titleColor,
            trailingIconResId = trailingResId,
            subtitle = subtitle,
            enabled = true,
            onClick = onClick
        )
    }
}
