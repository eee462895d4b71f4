package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.dimens
import kotlinx.coroutines.channels.Channel

/**
 * Hosts the content lambda of a constraint layout: each pass resets the scope, builds either the
 * deleting spinner or the normal page, then schedules the constraint side effect.
 */
private class ConstraintLayoutContent(
    /** Set to unit on every pass over the content. */
    private val layoutPassed: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val boundsState: MutableState<Any>,
    private val offsetState: MutableState<Any>,
    private val deviceType: AAEDeviceType,
    private val viewModel: WADeviceSettingsViewModel,
    private val deviceName: String,
    private val deviceId: String,
    private val isDisconnectingState: MutableState<Boolean>,
    private val productImageState: MutableState<String?>,
    private val confirmState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Written on every pass, before anything else, so observers of this state see that the
        // content ran again.
        layoutPassed.value = Unit

        // Only an unknown source is replaced, so a source already recorded is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Must run before createRefs, so each pass gets the same references instead of adding new
        // ones.
        scope.reset() // reset the references

        with(scope) {
            /**
             * 窗体正在删除状态下，页面布局。
             */
            if (isDisconnecting(isDisconnectingState)) {
                // While disconnecting, only the spinner is laid out and it fills the parent.
                val (spinner) = createRefs()
                PelneTroProgressSpinner(
                    modifier = Modifier.constrainAs(spinner) {
                        FillParentConstraints.applyConstraints(this)
                    },
                    text = if (deviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                        stringResource(R.string.ue_progress_spinner_text_deleting_device)
                    } else {
                        stringResource(R.string.wa_is_deleting_device)
                    }
                )
            } else { // 正常状态布局
                // The header is pinned to the top and the button dock to the bottom.
                val (headerRef, manageDeviceRef) = createRefs()

                Column(
                    modifier = Modifier.constrainAs(headerRef) {
                        TopStartEndConstraints.applyConstraints(this)
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ProductImage(
                        productUrl = getProductImageUrl(productImageState),
                        contentScale = ContentScale.FillWidth
                    )
                    PelneTroVerticalSpacer24()
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(horizontal = dimens().spacing16, vertical = 0.dp),
                        text = if (deviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                            stringResource(R.string.wa_delete_device_msg)
                        } else {
                            stringResource(R.string.ue_delete_device_msg)
                        }
                    )
                }

                PelneTroDoubleButtonDock(
                    modifier = Modifier.constrainAs(manageDeviceRef) {
                        BottomStartEndConstraints.applyConstraints(this)
                    },
                    primaryButtonContent = {
                        PrimaryButtonContent(confirmState).content()
                    },
                    secondaryButtonContent = {
                        TertiaryButtonContent(viewModel).content()
                    }
                )
            }
        }


        /** 弹窗显示 */
        if (isConfirmed(confirmState)) {
            val sTitle = stringResource(R.string.delete_device_dialog_title)
            val sMessage = stringResource(R.string.wa_delete_device_dialog_msg)
            val sPositiveText = stringResource(R.string.delete)
            val sNegativeText = stringResource(R.string.cancel)
            // This sits inside the dialog branch, so it is forgotten when the dialog hides and
            // rebuilt the next time it shows.
            val hideDialog = remember { HideDialogAction(confirmState) }
            // Rebuilt when the view model, device type, name or id change. The confirm state is
            // not a key.
            val resetDevice =
                remember(viewModel, deviceType, deviceName, deviceId) {
                    ResetDeviceAction(
                        viewModel,
                        deviceType,
                        deviceName,
                        deviceId,
                        confirmState
                    )
                }
            PelneTroAlertDialog(
                title = sTitle,
                message = sMessage,
                positiveText = sPositiveText,
                negativeText = sNegativeText,
                onDismissRequest = hideDialog,
                onPositive = resetDevice
            )
        }


        // Runs after every composition of the content.
        val constraintSideEffect =
            remember(
                scope, channel
            ) {
                // Only scope and channel are keys. The bounds and offset states are captured from
                // the first pass that builds it.
                constraintSideEffect(
                    scope,
                    boundsState,
                    offsetState,
                    channel
                )
            }
        // Runs after every successful composition, so the constraint side effect follows each
        // content pass.
        SideEffect(constraintSideEffect)
    }
}
