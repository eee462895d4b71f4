/*
 * Builds the body of a credential list screen and returns it as a composable lambda that receives
 * the scaffold's padding. A null list draws nothing at all, and that includes the dialogs. An
 * empty list shows an icon and two centered messages. A non-empty list shows one
 * MultiCredentialCard per credential in a lazy column. Each card reads the shared
 * selectedCredential, writes sheetVisible through onShowPopup, and can hide the modal bottom sheet
 * via the given coroutine scope. Two alert dialogs can be drawn over either list state: a
 * not-found notice and a remove confirmation.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.multicredential.MultiCredentialHelper
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The returned lambda captures these parameters as they were when this function was called, but it
 * reads selectedCredential.value only when the lambda composes. The padding is supplied later, by
 * whoever invokes the lambda.
 */
@Composable
fun AccessCredentialListBody(
    credentials: List<CredentialResponse>?,
    showDialog: Boolean,
    showNotice: Boolean,
    credentialType: CredentialType,
    onBack: () -> Unit,
    showOptionOne: Boolean,
    showOptionTwo: Boolean,
    showOptionThree: Boolean,
    onPrimary: () -> Unit,

    onSecondary: () -> Unit,
    showSelection: Boolean,
    coroutineScope: CoroutineScope,

    sheetState: ModalBottomSheetState,
    onCredentialSelected: (CredentialResponse) -> Unit,
    isSheetVisible: Boolean,
    selectedCredential: MutableState<CredentialResponse?>,
    sheetVisible: MutableState<Boolean>
): @Composable (PaddingValues) -> Unit = { padding ->
    val credentialListValue = credentials
    if (credentialListValue != null) {
        // Empty and null are handled differently: empty reaches this branch and shows a
        // placeholder, while null skips the whole body.
        if (credentialListValue.isEmpty()) {
            // Padding is applied before fillMaxSize, so the placeholder stays inside the insets
            // passed in by the caller.
            Column(
                modifier = Modifier.padding(padding).fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Holds MainTheme once so the icon and both texts below read the same dimens and
                // colors.
                val theme = MainTheme
                // Centered on its own through align, while the column itself aligns its children
                // to the start.
                PelneTroIcon(
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 96.dp).size(theme.dimens.spacing64),
                    maskId = MultiCredentialHelper.getCredentialIcon(credentialType),
                    color = theme.colors.contentPrimary
                )
                // The credential's display name fills the message's format argument.
                PelneTroLabelLargeText(
                    modifier = Modifier.fillMaxWidth().padding(start = theme.dimens.spacing16, top = 72.dp, end = theme.dimens.spacing16),
                    text = stringResource(R.string.wallet_credentials_message_empty_list, credentialNameResource(credentialType)),
                    textAlign = TextAlign.Center
                )
                // The same display name is passed for both format arguments of this message.
                PelneTroParagraphMediumText(
                    modifier = Modifier.fillMaxWidth().padding(start = theme.dimens.spacing48, top = theme.dimens.spacing16, end = theme.dimens.spacing48),
                    text = stringResource(R.string.wallet_credentials_message_first_existing, credentialNameResource(credentialType), credentialNameResource(credentialType)),
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // Here the background comes before the padding, so it also fills the padded area,
            // unlike the empty-state column.
            ConstraintLayout(
                modifier = Modifier.fillMaxSize().background(MainTheme.colors.backgroundPrimary).padding(padding)
            ) {
                // A single reference is created because the list is the only constrained child.
                val listRef = createRef()
                LazyColumn(
                    modifier = Modifier.constrainAs(listRef) {
                        // Linking both horizontal and vertical edges to the parent, together with
                        // fillToConstraints below, makes the list span all the space the layout
                        // gives it.
                        linkTo(parent.start, parent.end)
                        linkTo(parent.top, parent.bottom)
                        width = Dimension.fillToConstraints
                        height = Dimension.fillToConstraints
                    }.padding(horizontal = MainTheme.dimens.spacing16, vertical = MainTheme.dimens.spacing24)
                ) {
                    // No key is given, so items are identified by their position in the list.
                    items(credentialListValue) { item ->
                        MultiCredentialCard(
                            item = item,
                            showSelection = showSelection,
                            credentialType = credentialType,
                            onDismissSheet = {
                                coroutineScope.launch {
                                    // hide is a suspend call, hence the launch; the isVisible
                                    // check skips hiding a sheet that is already hidden.
                                    if (sheetState.isVisible) sheetState.hide()
                                }
                            },
                            onCredentialSelected = onCredentialSelected,
                            isSheetVisible = isSheetVisible,
                            selectedCredential = selectedCredential.value,
                            onShowPopup = { sheetVisible.value = it }
                        )
                    }
                }
            }
        }
        // Either flag shows the same not-found dialog, so both conditions lead to onBack when it
        // is confirmed.
        if (showDialog || showNotice) {
            // Both strings pass 2 as the second argument to credentialNameResource, while the
            // other calls here use only the credential type.
            PelneTroAlertDialog(
                title = stringResource(R.string.wallet_credentials_error_not_found_title, credentialNameResource(credentialType, 2)),
                description = stringResource(R.string.wallet_credentials_error_not_found, credentialNameResource(credentialType, 2)),
                confirmButtonText = stringResource(R.string.action_alert_ok),
                onConfirm = onBack
            )
        }
        // Any of the three option flags opens the same confirmation dialog; which flag was set
        // does not change its content.
        if (showOptionOne || showOptionTwo || showOptionThree) {
            // Cancel runs only onPrimary, while Remove runs onSecondary and then onPrimary. So
            // onPrimary runs on both paths and always comes last.
            PelneTroAlertDialog(
                title = stringResource(R.string.wallet_credentials_option_title),
                description = stringResource(R.string.wallet_credentials_option_description),
                linkText = stringResource(R.string.action_alert_cancel),
                linkAction = onPrimary,
                confirmButtonText = stringResource(R.string.action_alert_remove),
                onConfirm = {
                    onSecondary()
                    onPrimary()
                }
            )
        }
    }
}
