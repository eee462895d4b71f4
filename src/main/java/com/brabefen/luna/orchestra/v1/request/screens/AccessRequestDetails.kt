/*
 * Renders the detail screen for one access request by switching on a ViewModelResult: a loading
 * spinner while processing, an error screen with retry on failure, and on success a scrollable
 * list of provider, status, time window and lock details. A button dock is laid over the bottom of
 * that list in the same Box. The dock chooses its buttons from the request's status type and keeps
 * its own confirmation-dialog state, so deny and revoke reach the caller only after the user
 * confirms. getIconForStatus supplies the status row's trailing icon. Navigation and every change
 * to the request go through the caller's lambdas; the only state kept here is scroll position and
 * the pending dialog choice.
 */
package com.brabefen.luna.orchestra.v1.request.screens

import dialog.DialogAction
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.orchestra.components.ErrorStrings
import com.brabefen.luna.orchestra.components.IHSErrorScreen
import com.brabefen.luna.orchestra.components.RoundImage
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus
import com.brabefen.luna.orchestra.util.model.impl.expiryDateTimeText
import com.brabefen.luna.orchestra.util.model.impl.endTime
import com.brabefen.luna.orchestra.util.model.impl.startTime
import com.brabefen.luna.orchestra.util.model.impl.statusText
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.simplified.LockInfo
import com.brabefen.luna.ui.common.components.ExpandableTextView
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.mainColors

/**
 * Stateless screen entry point. The caller owns the request result and the optional lock, and
 * handles every callback. onRetry is used only by the failure screen. onSelectDoor and
 * onAddInstructions come from the lock rows. The other actions are passed on unchanged to
 * AccessRequestButtonDock.
 */
@Composable
fun AccessRequestDetails(
    onBack: () -> Unit,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    onRevoke: () -> Unit,
    onProviderUrl: (String) -> Unit,
    onSelectDoor: () -> Unit,
    onAddInstructions: () -> Unit,
    onContinue: () -> Unit,
    onRetry: () -> Unit,
    accessRequest: ViewModelResult<AccessRequest>,
    lockInfo: LockInfo?
) {
    // Each of the three ViewModelResult states replaces the whole screen. The top bar and back
    // arrow appear only on success, so the failure screen gets onBack separately.
    when (accessRequest) {
        is ViewModelResult.Processing -> {
            // No content is drawn while processing, only the modal spinner with the default
            // loading text.
            PelneTroProgressSpinnerModal(stringResource(id = R.string.loading_default_text))
        }
        is ViewModelResult.Success -> {
            MainTheme(colors = mainColors(MainTheme.currentTheme.colorPalette, false)) {
                Surface {
                    Scaffold(
                            topBar = {
                                PelneTroTopBar(
                                        title = stringResource(id = R.string.access_requests_access),
                                        iconId = Icons.ARROW_LEFT.resId,
                                        onLeftClick = onBack
                                )
                            },
                            content = { padding ->
                                val request = accessRequest.value
                                val locked = request.lockId != null || lockInfo != null
                                val status = request.status
                                Box(
                                        modifier = Modifier
                                                .padding(padding)
                                                .fillMaxSize(),
                                        contentAlignment = Alignment.TopStart
                                ) {
                                    // The column is drawn before the dock inside the same Box, so
                                    // the dock, aligned to the bottom, is painted on top of the
                                    // scrolling content.
                                    Column(
                                            modifier = Modifier.verticalScroll(rememberScrollState()),
                                            verticalArrangement = Arrangement.Top,
                                            horizontalAlignment = Alignment.Start
                                    ) {
                                        // Fixed 64dp header row. Bottom alignment puts the logo
                                        // and label on a shared baseline near the lower edge of
                                        // the row.
                                        Row(
                                                modifier = Modifier
                                                        .height(64.dp)
                                                        .fillMaxWidth(),
                                                horizontalArrangement = Arrangement.Start,
                                                verticalAlignment = Alignment.Bottom
                                        ) {
                                            // The logo URL is null when either the service
                                            // provider or its branding is missing; that null is
                                            // handed to RoundImage as is.
                                            RoundImage(
                                                    request.serviceProvider?.providerBranding?.logoUrl,
                                                    modifier = Modifier
                                                            .padding(horizontal = 16.dp, vertical = 8.dp)
                                                            .size(32.dp)
                                            )
                                            // Falls back to an empty label when the request has no
                                            // service provider.
                                            PelneTroHeaderSmallText(
                                                    Modifier.padding(vertical = 8.dp),
                                                    request.serviceProvider?.providerLabel ?: ""
                                            )
                                        }

                                        // The description row is only added when the provider
                                        // exists and has a description; otherwise nothing takes
                                        // its place.
                                        request.serviceProvider?.description?.let {
                                            ExpandableTextView(
                                                    text = it,
                                                    modifier = Modifier.fillMaxWidth()
                                            )
                                        }
                                        // The learn-more row exists only when descriptionUrl is
                                        // non-null. Tapping it passes that URL to onProviderUrl
                                        // rather than opening it here.
                                        request.serviceProvider?.descriptionUrl?.let {
                                            PelneTroCompactItem(
                                                    title = stringResource(
                                                            id = R.string.learn_more_link
                                                    ),
                                                    endIcon = Icons.SQUARE_ARROW_UP.resId,
                                                    onItemClick = {
                                                        onProviderUrl(it)
                                                    }
                                            )
                                        }

                                        // Prefers the expiry text and falls back to the status
                                        // text only when expiryDateTimeText returns null. For
                                        // example, if no expiry is available, the row shows the
                                        // status wording instead.
                                        val dateText = request.expiryDateTimeText(LocalContext.current)
                                                ?: request.statusText(LocalContext.current)
                                        // The trailing icon follows the status type through
                                        // getIconForStatus and is null for UNKNOWN. Its colour is
                                        // forced to the primary content colour whatever the
                                        // status.
                                        PelneTroCompactItem(
                                                title = stringResource(id = R.string.status),
                                                description = dateText.toString(),
                                                endIcon = getIconForStatus(request),
                                                trailingIconColor = MainTheme.colors.contentPrimary
                                        )

                                        // With no accessTimeWindow the description is null. The
                                        // start and end rows are still shown, just without a
                                        // value.
                                        PelneTroCompactItem(
                                                title = stringResource(id = R.string.start_time),
                                                description = request.accessTimeWindow?.let {
                                                    it.startTime
                                                }
                                        )

                                        // Same pattern as the start row, reading endTime from the
                                        // same optional window.
                                        PelneTroCompactItem(
                                                title = stringResource(id = R.string.end_time),
                                                description = request.accessTimeWindow?.let {
                                                    it.endTime
                                                }
                                        )

                                        // Lock rows depend only on lockInfo being passed in. A
                                        // request that has a lockId but no lockInfo shows no lock
                                        // rows, yet it still counts as locked for the dock's
                                        // Approve button.
                                        if (lockInfo != null) {
                                            // The row is always clickable. It forwards to
                                            // onSelectDoor only while status equals
                                            // STATUS_PENDING, and a tap in any other status does
                                            // nothing.
                                            PelneTroCompactItem(
                                                    title = lockInfo.houseInfo.name,
                                                    description = lockInfo.name,
                                                    onItemClick = {
                                                        if (status == AccessRequestStatus.STATUS_PENDING) {
                                                            onSelectDoor()
                                                        }
                                                    }
                                            )
                                            // Three cases produce two kinds of row. If neither
                                            // request.lockLocation nor lockInfo.lockDescription
                                            // has text, a list item prompts the user to add a
                                            // location. If either one has text, a chevron row is
                                            // shown instead. Every case calls onAddInstructions.
                                            // For example, a lockLocation of "" and a
                                            // lockDescription of null give the prompt.
                                            if (request.lockLocation.isNullOrEmpty()) {
                                                if (lockInfo.lockDescription.isNullOrEmpty()) {
                                                    PelneTroListItem(
                                                            title = stringResource(id = R.string.lock_location),
                                                            description = stringResource(id = R.string.lock_location_add_description),
                                                            onClick = onAddInstructions
                                                    )
                                                } else {
                                                    // The request has no location of its own, but the
                                                    // lock has a description, so the info row is shown
                                                    // instead of the prompt.
                                                    PelneTroCompactItem(
                                                            title = stringResource(id = R.string.lock_location_info_button_title),
                                                            endIcon = Icons.CHEVRON_RIGHT.resId,
                                                            onItemClick = onAddInstructions
                                                    )
                                                }
                                            } else {
                                                // The request's own non-empty lockLocation wins
                                                // without checking lockDescription, giving the same
                                                // chevron row as the branch above.
                                                PelneTroCompactItem(
                                                        title = stringResource(id = R.string.lock_location_info_button_title),
                                                        endIcon = Icons.CHEVRON_RIGHT.resId,
                                                        onItemClick = onAddInstructions
                                                )
                                            }
                                        }
                                    }
                                    // Gets the locked flag worked out above. It is true if
                                    // request.lockId is set or lockInfo was supplied, so a lockId
                                    // of null with a non-null lockInfo still gives locked = true.
                                    AccessRequestButtonDock(
                                            request = request,
                                            locked = locked,
                                            onApprove = onApprove,
                                            onDeny = onDeny,
                                            onRevoke = onRevoke,
                                            onContinue = onContinue
                                    )
                                }
                            }
                    )
                }
            }
        }
        is ViewModelResult.Failure -> IHSErrorScreen(
                onRetry,
                null,
                true,
                onBack,
                ErrorStrings.fromId(
                        title = R.string.error,
                        message = R.string.api_error,
                        primaryButton = R.string.cta_retry
                )
        )
    }
}

/**
 * Bottom action area. The BoxScope receiver is needed for Modifier.align(Alignment.BottomCenter),
 * so it can only be called inside a Box. Deny and revoke are held behind a confirmation dialog,
 * while approve and continue fire their callbacks at once.
 */
@Composable
fun BoxScope.AccessRequestButtonDock(
    request: AccessRequest,
    locked: Boolean,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    onRevoke: () -> Unit,
    onContinue: () -> Unit
) {
    // Confirmation dialog currently shown, if any
    val action = remember {
        // Plain remember with no keys: the choice lasts across recompositions while this
        // composable stays in the composition, but is not saved like rememberSaveable state.
        mutableStateOf<DialogAction?>(null)
    }

    // A dialog is composed whenever a choice is stored. Dismissing clears it. Confirming clears it
    // first and then invokes the callback, so the dialog closes even if the callback leads to a
    // recomposition with a new status.
    action.value?.let {
        when (it) {
            // The revoke dialog puts the provider label into the body text. Only onConfirm reaches
            // onRevoke; cancel and dismiss just clear the choice.
            DialogAction.REVOKE -> {
                // An empty name is put into the body when the provider is missing.
                val name = request.serviceProvider?.providerLabel ?: ""
                PelneTroAlertDialog(
                    title = stringResource(id = R.string.revoke_this_access_request_action),
                    body = stringResource(id = R.string.revoke_request_body, name),
                    cancel = stringResource(id = R.string.do_not_revoke_request),
                    confirm = stringResource(id = R.string.revoke_access_label),
                    onDismiss = { action.value = null },
                    onConfirm = {
                        action.value = null
                        onRevoke()
                    }
                )
            }
            // Mirrors the revoke dialog but uses the deny strings and ends in onDeny.
            DialogAction.DENY -> {
                val name = request.serviceProvider?.providerLabel ?: ""
                PelneTroAlertDialog(
                    title = stringResource(id = R.string.deny_this_access_request_action),
                    body = stringResource(id = R.string.deny_request_body, name),
                    cancel = stringResource(id = R.string.do_not_deny_access_button),
                    confirm = stringResource(id = R.string.deny_access_label),
                    onDismiss = { action.value = null },
                    onConfirm = {
                        action.value = null
                        onDeny()
                    }
                )
            }
        }
    }

    // Buttons depend on statusType, not on the exact status. PENDING gets two buttons, GRANTED
    // gets one, and every other type shows no dock at all, so those requests cannot be acted on
    // from this screen.
    when (request.status.statusType) {
        AccessRequestStatus.StatusType.PENDING -> {
            // In the pending dock the secondary deny button only stores DENY. The dialog above
            // then asks for confirmation before onDeny runs.
            PelneTroDoubleButtonDock(
                modifier = Modifier.align(Alignment.BottomCenter),
                primary = {
                    if (locked) {
                        // With a lock already known, the primary button approves directly through
                        // onApprove.
                        PelneTroPrimaryButton(
                            text = stringResource(id = R.string.approve_button),
                            onClick = onApprove
                        )
                    } else {
                        // Without any lock, the same slot shows the continue label and calls
                        // onContinue instead of onApprove.
                        PelneTroPrimaryButton(
                            text = stringResource(id = R.string.approve_continue),
                            onClick = onContinue
                        )
                    }
                },
                secondary = {
                    PelneTroTertiaryButton(
                        text = stringResource(id = R.string.deny_access_button),
                        onClick = { action.value = DialogAction.DENY }
                    )
                }
            )
        }
        AccessRequestStatus.StatusType.GRANTED -> {
            // A granted request offers only revoke, which stores REVOKE and waits for confirmation
            // in the dialog.
            PelneTroButtonDock(
                modifier = Modifier.align(Alignment.BottomCenter),
                content = {
                    PelneTroTertiaryButton(
                        text = stringResource(id = R.string.revoke_access_button),
                        onClick = { action.value = DialogAction.REVOKE }
                    )
                }
            )
        }
        else -> { }
    }
}

/**
 * Maps each status type to an icon resource id for the status row. Most ids come from the design
 * system's Icons, but the four closed-out types use a drawable from this module's R. The when
 * covers each listed type with no else branch.
 */
fun getIconForStatus(accessRequestValue: AccessRequest): Int? = when (accessRequestValue.status.statusType) {
    AccessRequestStatus.StatusType.PENDING -> Icons.EXCLAMATION_TRIANGLE.resId
    AccessRequestStatus.StatusType.GRANTED -> Icons.KEY.resId
    AccessRequestStatus.StatusType.COMPLETED -> Icons.CHECK_CIRCLE.resId
    // Ended, expired, revoked and denied all share one exclamation-circle drawable, so the icon
    // alone cannot tell them apart.
    AccessRequestStatus.StatusType.ENDED,
    AccessRequestStatus.StatusType.EXPIRED,
    AccessRequestStatus.StatusType.REVOKED,
    AccessRequestStatus.StatusType.DENIED -> R.drawable.ic_exclamation_circle
    // UNKNOWN gives null, which the status row receives as its endIcon.
    AccessRequestStatus.StatusType.UNKNOWN -> null
}
