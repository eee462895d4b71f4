/*
 * Draws the credential list screen of one credential kind from flags and lists its caller holds.
 * The body shows either an empty message or the rows, and the dialogs and spinner sit over it.
 * Taps leave through callbacks and the two MutableState holders: a row tap stores the credential
 * and toggles the bottom sheet, and the confirmation dialog later reads that stored credential for
 * the delete. At most one of the limit and failure dialogs shows at once; the delete confirmation
 * and the spinner do not depend on them.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.settings.accessManagement.multicredential.MultiCredentialHelper
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.isDeleting
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.isEditable
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.isPending
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope

/**
 * The credential list under its banner, top bar and add button, with the dialogs the list screen raises: the slot
 * limits, a failed load or check (with retry), the delete confirmation of the selected credential ([isSelectionSheetOpen],
 * set by the options sheet) and the spinner while a delete runs. [isNetworkErrorShown] holds the owner flag the list
 * screen keeps under that name: only an owner opens a credential's options.
 */
@Composable
fun AccessCredentialListContentBody(
    onNavigateBack: () -> Unit,
    onAddCredential: () -> Unit,
    credentialType: CredentialType,
    isCredentialActionEnabled: Boolean,
    onDeleteCredential: (CredentialResponse) -> Unit,
    credentials: List<CredentialResponse>?,
    isNetworkErrorShown: Boolean,
    isSlotErrorShown: Boolean,
    isLockLimitShown: Boolean,
    onLimitDismiss: () -> Unit,
    isDeleteErrorShown: Boolean,
    isConfirmDeleteShown: Boolean,
    isOperationFailShown: Boolean,
    onOperationFailDismiss: () -> Unit,
    onRetry: () -> Unit,
    isRetryShown: Boolean,
    isSelectionSheetOpen: MutableState<Boolean>,
    bannerState: BannerState,
    onDismissPositiveBanner: () -> Unit,
    onDismissNegativeBanner: () -> Unit,
    selectedCredential: MutableState<CredentialResponse?>,
    scope: CoroutineScope,
    state: ModalBottomSheetState
) {
    // Banner taps go to one of two dismiss callbacks by banner type: a positive banner goes to
    // onDismissPositiveBanner, and any other type goes to onDismissNegativeBanner.
    PelneTroBannerScaffold(
        bannerState = bannerState,
        onClick = { type -> if (type == BannerType.POSITIVE_BANNER) onDismissPositiveBanner() else onDismissNegativeBanner() },
        topBar = { AccessCredentialListTopBar(credentialType = credentialType, onBack = onNavigateBack) },
        bottomBar = {
            // A second fingerprint only where the cloud's switch lets a user hold more than one.
            if (credentials != null && (credentials.isEmpty() || credentialType != CredentialType.FINGER
                        || AppFeaturesModel.isMultipleFingerprintEnabled())) {
                // The add button shows only once the list has loaded (non-null). Palm with two
                // credentials shows it. Fingerprint with an empty list shows it. Fingerprint with
                // one credential shows it only when
                // AppFeaturesModel.isMultipleFingerprintEnabled() is true.
                PelneTroButtonDock {
                    AccessCredentialListPrimaryButton(credentialType, isCredentialActionEnabled, onAddCredential)
                }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Only a loaded empty list shows the message. A null list falls to the else branch,
            // where orEmpty gives a column with no rows, so nothing shows while loading.
            if (credentials?.isEmpty() == true) {
                // The message names the credential kind in its singular form.
                PelneTroParagraphMediumText(
                    modifier = Modifier.fillMaxWidth().padding(MainTheme.dimens.spacing16),
                    text = stringResource(R.string.wallet_credentials_message_empty_list, credentialNameResource(credentialType)),
                    textAlign = TextAlign.Center
                )
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // isNetworkErrorShown is passed as each card's isOwner flag, so it decides,
                    // together with the credential's state, whether a row reacts to taps.
                    items(credentials.orEmpty()) { credential ->
                        MultiCredentialCard(credential, credentialType, isNetworkErrorShown) {
                            // The credential is stored before the sheet is toggled, so the sheet
                            // and the delete confirmation that follow work on this row's
                            // credential.
                            selectedCredential.value = credential
                            toggleBottomSheet(scope, state)
                        }
                    }
                }
            }
        }
    }
    // The limit dialog takes precedence over the failure dialog. isSlotErrorShown picks the
    // multi_cred_error_lock_limit text, and isLockLimitShown alone picks
    // multi_cred_error_credential_limit; both texts name the kind in its plural (count 2). OK and
    // dismiss both call onLimitDismiss.
    if (isSlotErrorShown || isLockLimitShown) {
        PelneTroAlertDialog(
            title = stringResource(R.string.multi_cred_error_limit_title),
            text = stringResource(if (isSlotErrorShown) R.string.multi_cred_error_lock_limit else R.string.multi_cred_error_credential_limit, credentialNameResource(credentialType, 2)),
            confirmButtonText = stringResource(R.string.action_alert_ok),
            onConfirm = onLimitDismiss,
            onDismissRequest = onLimitDismiss
        )
    } else if (isDeleteErrorShown || isConfirmDeleteShown || isOperationFailShown) {
        // Shown for a failed delete, a set confirm-delete flag or a failed operation. A failed
        // delete reads as a network error, and the other two read as a server error. Retry first
        // clears the flag through onOperationFailDismiss and then calls onRetry; cancel only
        // clears it.
        PelneTroAlertDialog(
            title = stringResource(R.string.multi_cred_error_load_title),
            text = stringResource(if (isDeleteErrorShown) R.string.multi_cred_error_network else R.string.multi_cred_error_server),
            confirmButtonText = stringResource(R.string.generic_retry),
            onConfirm = { onOperationFailDismiss(); onRetry() },
            dismissButtonText = stringResource(R.string.action_alert_cancel),
            onDismiss = onOperationFailDismiss
        )
    }
    // The confirm closes the dialog before deleting. When no credential is selected, nothing is
    // deleted.
    if (isSelectionSheetOpen.value) {
        PelneTroAlertDialog(
            title = stringResource(R.string.wallet_credentials_option_title),
            text = stringResource(R.string.wallet_credentials_option_description),
            confirmButtonText = stringResource(R.string.action_alert_remove),
            onConfirm = {
                isSelectionSheetOpen.value = false
                selectedCredential.value?.let(onDeleteCredential)
            },
            dismissButtonText = stringResource(R.string.action_alert_cancel),
            onDismiss = { isSelectionSheetOpen.value = false }
        )
    }
    // A progress modal shows whenever isRetryShown is true, whatever the dialogs above are doing.
    if (isRetryShown) {
        PelneTroProgressSpinnerModal()
    }
}

/**
 * One credential row: its name, and whether it is still being added to or removed from the lock. An owner's tap on a
 * credential that is on the lock opens its options ([onSelect]).
 */
@Composable
fun MultiCredentialCard(credential: CredentialResponse, credentialType: CredentialType, isOwner: Boolean, onSelect: () -> Unit) {
    // Pending is tested first. A loaded credential, a null state or any unknown state gets no
    // subtitle. The state match ignores case, so "CREATED" also counts as pending.
    val subtitle = when {
        credential.isPending -> stringResource(R.string.issuance_attestation_error_code_accept)
        credential.isDeleting -> stringResource(R.string.issuance_attestation_error_code_reject)
        else -> null
    }
    // onClick is null, which leaves the row inert, unless the owner flag is true and the
    // credential is loaded; a pending or deleting row never opens its options.
    PelneTroListItem(
        title = credential.name,
        subtitle = subtitle,
        icon = MultiCredentialHelper.getCredentialIcon(credentialType).resId,
        onClick = if (isOwner && credential.isEditable) onSelect else null
    )
}
