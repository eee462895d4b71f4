/*
 * Supplies the composable bodies for three ConstraintLayout screens: a name entry form with a
 * submit dock, a delete-device page, and a factory-reset page. Each body writes a trigger state on
 * every pass, resets the shared ConstraintLayoutScope and creates fresh references before placing
 * children. The delete-device page shows a spinner while disconnecting, and the factory-reset page
 * shows one while a reset is in progress. Dialogs are driven by boolean states that button
 * handlers flip. After composing, each body uses a SideEffect to tell the layout whether its
 * constraints must be rebuilt.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.dimens
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.Ref
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import kotlinx.coroutines.channels.Channel
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroButton

/**
 * Content for the name entry screen, used as a composable lambda. It places the input column at
 * the top and the submit dock at the bottom. All states are owned by the caller and are handed on
 * to the handler objects built during composition.
 */
internal class ConstraintLayoutContent(
    private val layoutTrigger: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onLayoutChanged: () -> Unit,
    private val focusRequester: FocusRequester,
    private val viewModel: WACreateCustomLocationViewModel,
    private val interactionSource: MutableInteractionSource,
    private val focusedState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val errorVisibleState: MutableState<Boolean>,
    private val hintState: State<String>,
    private val focusManager: FocusManager,
    private val onSubmit: (String) -> Unit,
) : @Composable () -> kotlin.Unit {
    @Composable
    override fun invoke() {
        // Written on every composition so that a reader of this state, such as the measure policy,
        // can see that a new content pass happened.
        layoutTrigger.value = Unit
        // Captured before reset so it can be compared with the hash after composing, because reset
        // and the refs created below may change the helpers.
        val myHashcode = scope.helpersHashCode
        // Clears the previous pass's references and helpers, so the refs created below replace the
        // old ones instead of adding to them.
        scope.reset()
        with(scope) {
            // The destructuring order binds the first ref to the input column and the second to
            // the button dock.
            val (nameInputText, submitButton) = createRefs()
            // Only the top edge is linked, to the parent top; the 16/28/16 spacing comes from the
            // theme's padding, not from constraint margins.
            val nameInputModifier = Modifier.padding(
                start = dimens().spacing16,
                top = dimens().spacing28,
                end = dimens().spacing16
            ).constrainAs(nameInputText) {
                top.linkTo(parent.top)
            }
            Column(modifier = nameInputModifier, Arrangement.Top, Alignment.Start) {
                PelneTroParagraphMediumText(
                    text = stringResource(R.string.name_hint),
                )

                // focusRequester lets the caller move focus into the field, and each focus change
                // is passed to FocusChangeHandler, which receives focusedState.
                val textInputFocusRequester = Modifier
                    .focusRequester(focusRequester)
                    .padding(top = dimens().spacing24)
                    .onFocusChanged(FocusChangeHandler(focusedState)::updateFocus)

                val nameValue = getName(nameState)
                val isError = isErrorVisible(errorVisibleState)
                // Edits go through NameChangeHandler and clicks through ClearNameHandler; both get
                // the view model and nameState. The filter list holds one MaxLengthFilter built
                // with 40.
                PelneTroNameInputWithHint(
                    modifier = textInputFocusRequester,
                    value = nameValue,
                    onValueChange = NameChangeHandler(viewModel, nameState)::onNameChanged,
                    interactionSource = interactionSource,
                    filters = mutableListOf(MaxLengthFilter(40)),
                    hint = hintState.readStateText(),
                    onClick = ClearNameHandler(viewModel, nameState)::clearName,
                )
            }
            // The dock is pinned only to the parent bottom. SubmitButtonContent receives
            // focusManager, onSubmit, nameState and errorVisibleState.
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(submitButton) {
                    bottom.linkTo(parent.bottom)
                }
            ) {
                SubmitButtonContent(focusManager, onSubmit, nameState, errorVisibleState).content()
            }
        }
        // Helpers changed during this composition, so the constraints have to be rebuilt
        if (scope.helpersHashCode != myHashcode) {
            // SideEffect delays onLayoutChanged until this composition has been applied. When the
            // hash is unchanged, nothing is scheduled.
            SideEffect(onLayoutChanged)
        }
    }
}

/**
 * Content for the delete-device page. It is not a function type, so callers call its composable
 * operator invoke directly.
 */
private class DeletingOrPageLayoutContent(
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
        layoutPassed.value = Unit

        // The first composition changes Unknown to Content; any source already recorded is left
        // alone.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        scope.reset() // reset the references

        with(scope) {
            /**
             * 窗体正在删除状态下，页面布局。
             */
            if (isDisconnecting(isDisconnectingState)) {
                // While disconnecting, only the spinner ref is created, so the header and dock
                // refs of the normal branch are absent from this pass.
                val (spinner) = createRefs()
                PelneTroProgressSpinner(
                    modifier = Modifier.constrainAs(spinner) {
                        FillParentConstraints.applyConstraints(this)
                    },
                    text = if (deviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                        // The WINDOW_ACTUATOR_WA type gets the ue_ deleting text, and every other
                        // device type gets the wa_ text below.
                        stringResource(R.string.ue_progress_spinner_text_deleting_device)
                    } else {
                        stringResource(R.string.wa_is_deleting_device)
                    }
                )
            } else { // 正常状态布局
                // In the normal branch, the header column and the button dock each get one ref, in
                // that order.
                val (headerRef, manageDeviceRef) = createRefs()

                Column(
                    modifier = Modifier.constrainAs(headerRef) {
                        TopStartEndConstraints.applyConstraints(this)
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // productImageState may hold null; the URL is taken through getProductImageUrl
                    // before being passed to ProductImage.
                    ProductImage(
                        productUrl = getProductImageUrl(productImageState),
                        contentScale = ContentScale.FillWidth
                    )
                    PelneTroVerticalSpacer24()
                    // Padding is 16 horizontally and 0 vertically. The WINDOW_ACTUATOR_WA type
                    // gets wa_delete_device_msg, and all other types get ue_delete_device_msg.
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(horizontal = dimens().spacing16, vertical = 0.dp),
                        text = if (deviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                            stringResource(R.string.wa_delete_device_msg)
                        } else {
                            stringResource(R.string.ue_delete_device_msg)
                        }
                    )
                }

                // The primary button is built from confirmState, the same state that gates the
                // dialog below. The secondary slot is filled by TertiaryButtonContent with the
                // view model.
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
            // The dialog strings are resolved only while isConfirmed reports true for
            // confirmState.
            val sTitle = stringResource(R.string.delete_device_dialog_title)
            val sMessage = stringResource(R.string.wa_delete_device_dialog_msg)
            val sPositiveText = stringResource(R.string.delete)
            val sNegativeText = stringResource(R.string.cancel)
            // Remembered without keys, so the same HideDialogAction is kept for as long as this
            // branch stays composed; a different confirmState instance would not replace it.
            val hideDialog = remember { HideDialogAction(confirmState) }
            // Keyed on the view model, type, name and id, so a change to any of them builds a new
            // ResetDeviceAction. confirmState is not a key.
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
                // Remembered per scope and channel pair, so the same callback object is reused
                // across recompositions and rebuilt only when either of them changes.
                constraintSideEffect(
                    scope,
                    boundsState,
                    offsetState,
                    channel
                )
            }
        // SideEffect runs the callback after every successful composition of this content.
        SideEffect(constraintSideEffect)
    }
}

/**
 * Content for the factory-reset page, used as a composable lambda. A spinner replaces the page
 * while inProgress is true.
 */
class DeviceSettingsLayoutContent(
	private val contentLoaded: MutableState<Unit?>,
	private val compositionSource: Ref<CompositionSource>,
	private val scope: ConstraintLayoutScope,
	private val channel: Channel<Unit>,
	private val constraintState: MutableState<Boolean>,
	private val measureState: MutableState<Boolean>,
	private val viewModel: WADeviceSettingsViewModel,
	private val deviceId: String,
	private val inProgress: MutableState<Boolean>,
	private val productImage: MutableState<String>,
	private val successShown: MutableState<Boolean>,
	private val linkedLockShown: MutableState<Boolean>,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		// contentLoaded is non-null from the first pass on, because each pass writes Unit to it.
		contentLoaded.value = Unit
		if (compositionSource.value == CompositionSource.Unknown) {
			compositionSource.value = CompositionSource.Content
		}
		scope.reset()
		with(scope) {
			// If inProgress is true, only the spinner ref exists; otherwise the column and the
			// reset dock are created.
			when {
				inProgress.value -> {
					val progressSpinner = createRef()
					PelneTroProgressSpinner(
						modifier = Modifier.constrainAs(progressSpinner) {
							// The spinner is centered in the parent and has only a content
							// description, with no visible text.
							centerTo(parent)
						},
						contentDescription = stringResource(id = R.string.cd_wa_factory_reset_in_progress),
					)
				}
				else -> {
					// The column is pinned to the top and both sides, and the reset dock to the
					// bottom and both sides.
					val (contentColumn, resetButton) = createRefs()
					Column(
						modifier = Modifier.constrainAs(contentColumn) {
							top.linkTo(parent.top)
							start.linkTo(parent.start)
							end.linkTo(parent.end)
						},
						verticalArrangement = Arrangement.Top,
						horizontalAlignment = Alignment.Start,
					) {
						ProductImage(
							productImage = productImage.value,
							contentScale = ContentScale.FillWidth,
						)
						PelneTroVerticalSpacer24()
						PelneTroParagraphMediumText(
							modifier = Modifier.padding(
								horizontal = dimens().spacing16,
							),
							text = stringResource(id = R.string.wa_factory_reset_information),
						)
					}
					// The dock's button does not reset anything itself; it only sets successShown,
					// which opens the confirm dialog below.
					PelneTroButtonDock(
						modifier = Modifier
							.constrainAs(resetButton) {
								bottom.linkTo(parent.bottom)
								start.linkTo(parent.start)
								end.linkTo(parent.end)
							},
						positive = {
							PelneTroButton(
								onClick = { successShown.value = true },
								text = stringResource(id = R.string.wa_factory_reset_button),
							)
						},
					)
				}
			}
		}
		// Cancel only hides the dialog. Confirm calls resetDevice with deviceId and then hides the
		// dialog.
		if (successShown.value) {
			PelneTroAlertDialog(
				title = stringResource(id = R.string.wa_factory_reset_popup_title),
				message = stringResource(id = R.string.wa_factory_reset_popup_description),
				negativeButtonText = stringResource(id = R.string.dialog_btn_cancel),
				positiveButtonText = stringResource(id = R.string.dialog_btn_confirm),
				onLeftClick = { successShown.value = false },
				onPositive = {
					viewModel.resetDevice(device = deviceId)
					successShown.value = false
				},
			)
		}
		// This dialog has one button: it first tells the view model the info was dismissed, then
		// hides the dialog locally.
		if (linkedLockShown.value) {
			PelneTroAlertDialog(
				title = stringResource(id = R.string.info_dialog_unlink_linked_lock_title),
				message = stringResource(id = R.string.info_dialog_unlink_linked_lock_message),
				positiveButtonText = stringResource(id = R.string.info_dialog_unlink_button),
				onPositive = {
					viewModel.dismissLinkedLockInfo()
					linkedLockShown.value = false
				},
			)
		}

		// after each composition, hand changed constraints over to the layout
		SideEffect {
			// A signal is sent only when the two states differ. Example: constraintState turns
			// true while measureState is false; this pass copies true and sends, and the next pass
			// finds them equal and sends nothing. trySend does not suspend.
			if (constraintState.value != measureState.value) {
				measureState.value = constraintState.value
				channel.trySend(Unit)
			}
		}
	}
}
