/*
 * Builds the fingerprint setup intro screen inside a ConstraintLayoutScope owned by the caller.
 * The header and body are pinned to the top, and a one-button or two-button dock is pinned to the
 * bottom, with an optional alert and spinner on top. Each composition resets the scope and
 * declares the constraints again. Once the pass is applied, the constraints are snapshotted into a
 * RawConstraintSet. The first snapshot goes straight into both constraint states, and later ones
 * go through constraintSetChannel.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.dimens
import kotlinx.coroutines.channels.Channel

internal class FingerprintSetupIntroConstraintContent(
    private val layoutTriggerState: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val constraintScope: ConstraintLayoutScope,
    private val constraintSetChannel: Channel<RawConstraintSet>,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val previousConstraintSetState: MutableState<RawConstraintSet?>,
    private val useDoubleButtons: Boolean,
    private val showAlert: Boolean,
    private val alertTitle: String,
    private val alertMessage: String,
    private val onAlertConfirm: () -> Unit,
    private val onAlertDismiss: () -> Unit,
    private val isLoading: () -> Boolean,
    private val progressMessage: String?,
    private val headerTitle: String,
    private val showHeaderIcon: Boolean,
    private val bodyText: String,
    private val primaryButtonText: String,
    private val onPrimaryClick: () -> Unit,
    private val secondaryButtonText: String,
    private val onSecondaryClick: () -> Unit
) {
    @Composable
    fun Content() {
        // Assigned at the start of every composition of Content, before any child is emitted.
        layoutTriggerState.value = Unit
        // Moves the source from Unknown to Content only once, and any other value that is already
        // set is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        with(constraintScope) {
            // Clears the references and constraints recorded by the previous pass, so createRefs
            // starts over and the clone below holds only this pass's constraints.
            reset()
            val (contentRef, dockRef) = createRefs()

            Column(
                modifier = Modifier.constrainAs(contentRef, ContentConstraint::constrain),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                FingerprintSetupHeader(title = headerTitle, showIcon = showHeaderIcon)
                PelneTroVerticalSpacer16()
                PelneTroParagraphMediumText(
                    text = bodyText,
                    modifier = Modifier
                        .padding(start = dimens().spacing16, end = dimens().spacing16)
                        .align(Alignment.CenterHorizontally)
                )
            }

            // Both docks use the same primary text and handler, while the secondary text and
            // handler are used only in the two-button case.
            if (useDoubleButtons) {
                PelneTroDoubleButtonDock(
                    modifier = Modifier.constrainAs(dockRef, DoubleButtonDockConstraint::constrain),
                    primaryButtonContent = { DoublePrimaryButtonContent(primaryButtonText, onPrimaryClick).Content() },
                    secondaryButtonContent = { DoubleTertiaryButtonContent(secondaryButtonText, onSecondaryClick).Content() }
                )
            } else {
                PelneTroButtonDock(
                    modifier = Modifier.constrainAs(dockRef, SingleButtonDockConstraint::constrain),
                    primaryButtonContent = { SinglePrimaryButtonContent(primaryButtonText, onPrimaryClick).Content() }
                )
            }

            // The dialog is emitted only while showAlert is true, with confirm mapped to the right
            // button and cancel to the left.
            if (showAlert) {
                PelneTroAlertDialog(
                    title = alertTitle,
                    message = alertMessage,
                    confirmButtonText = stringResource(R.string.alert_confirm),
                    dismissButtonText = stringResource(R.string.alert_cancel),
                    onRightClick = onAlertConfirm,
                    onLeftClick = onAlertDismiss
                )
            }

            if (isLoading()) {
                // The spinner needs isLoading to return true and progressMessage to be non-null,
                // so loading with a null message shows nothing.
                progressMessage?.let { PelneTroProgressSpinnerModal(it) }
            }

            // Keyed on the scope and channel, so the same lambda is reused across recompositions
            // until either one changes.
            val onRecompose = remember(constraintScope, constraintSetChannel) {
                {
                    // Cloning the container object snapshots this pass, so the next reset of the
                    // scope does not change a set that is already stored or sent.
                    val newConstraints = RawConstraintSet(
                        constraintScope.containerObject.clone()
                    )

                    // the first set is stored directly, later ones are sent through the channel
                    if (constraintSetState.value == null || previousConstraintSetState.value == null) {
                        constraintSetState.value = newConstraints
                        // Both states now hold the same set, so from the next pass on the null
                        // check fails and each new set goes to the channel.
                        previousConstraintSetState.value = constraintSetState.value
                    } else {
                        // trySend returns without suspending, which fits this non-suspending
                        // callback.
                        constraintSetChannel.trySend(newConstraints)
                    }
                }
            }

            // SideEffect runs after each successfully applied composition, so the snapshot
            // reflects a committed pass.
            SideEffect { onRecompose() }
        }
    }

}
