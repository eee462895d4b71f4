package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import kotlinx.coroutines.channels.Channel

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButton
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.dimens

/**
 * The mutable states are held by the caller; this class only reads and writes them during
 * composition.
 */
class ConstraintLayoutContent(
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
		// Set on every composition, so readers of contentLoaded can tell the content has been
		// composed at least once.
		contentLoaded.value = Unit
		// Only an Unknown source is replaced; a source already set elsewhere is kept.
		if (compositionSource.value == CompositionSource.Unknown) {
			compositionSource.value = CompositionSource.Content
		}
		// Clears the refs from the previous composition, so the createRef calls below start from a
		// fresh set.
		scope.reset()
		with(scope) {
			when {
				// While a reset runs, only the spinner is shown, so the reset button cannot be
				// pressed again.
				inProgress.value -> {
					val progressSpinner = createRef()
					PelneTroProgressSpinner(
						modifier = Modifier.constrainAs(progressSpinner) {
							centerTo(parent)
						},
						contentDescription = stringResource(id = R.string.cd_wa_factory_reset_in_progress),
					)
				}
				else -> {
					// The column hangs from the top and the dock sits on the bottom; neither is
					// linked to the other.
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
		// The reset button only opens this dialog; resetDevice runs only on confirm, and either
		// choice closes it.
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
		// This dialog has no negative button, so it closes only through the positive action, which
		// also informs the view model.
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
			// Copying constraintState into measureState before sending means one signal per
			// change, not one per composition.
			if (constraintState.value != measureState.value) {
				measureState.value = constraintState.value
				channel.trySend(Unit)
			}
		}
	}
}
