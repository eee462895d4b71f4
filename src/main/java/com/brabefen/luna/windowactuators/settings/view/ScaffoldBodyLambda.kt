/*
 * Lays out the Scaffold body of the custom-location screen with ConstraintLayout: a white 96.dp
 * title band with a divider, the name field, a trim slider and a done button. The class stores the
 * states and callbacks its creator hands in and reads them during composition. Dialog visibility
 * therefore follows writes made elsewhere to showErrorDialog and showConfirmDialog. The done
 * button calls viewModel.updateTrimPosition(). The two alert dialogs are composed after the layout
 * while their flags are true: confirm clears the flag and dismiss navigates back.
 */
package com.brabefen.luna.windowactuators.settings.view

import com.brabefen.luna.R
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.navigation.NavController
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.settings.WADeviceSettingsActivity
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

/**
 * Holds no state of its own. Each MutableState is shared with the caller, so a write here such as
 * showErrorDialog.value = false is seen by every composable that reads that state.
 */
class ScaffoldBodyLambda(
    private val navController: NavController,
    private val focusRequester: FocusRequester,
    private val viewModel: WACreateCustomLocationViewModel,
    private val interactionSource: MutableInteractionSource,
    private val showNameError: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val confirmed: MutableState<Boolean>,
    private val nameState: State<String>,
    private val focusManager: FocusManager,
    private val onNameChange: (String) -> Unit,
    private val showErrorDialog: MutableState<Boolean>,
    private val showConfirmDialog: MutableState<Boolean>,
) {

    /**
     * paddingValues comes from the Scaffold content slot; it is applied before fillMaxSize so the
     * body starts below the top bar.
     */
    @Composable
    fun LayoutContent(paddingValues: PaddingValues) {
        ConstraintLayout(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
        ) {
            // Each child below binds to one of these references through constrainAs, and later
            // children link to the edges of earlier ones.
            val (titleBackground, title, titleDivider, nameField, slider, actionButton) = createRefs()

            /* Title */
            Box(
                modifier = Modifier
                    .constrainAs(titleBackground) {
                        // Pinned to the parent top with no margin; fillToConstraints plus
                        // centerHorizontallyTo(parent) stretches the band across the full width.
                        top.linkTo(parent.top, 0.dp)
                        centerHorizontallyTo(parent)
                        height = Dimension.value(96.dp)
                        width = Dimension.fillToConstraints
                    }
                    .background(Color.White)
            )
            // Composed after the band, so the title draws over it; its 16.dp top offset keeps it
            // inside the 96.dp band.
            Text(
                modifier = Modifier
                    .constrainAs(title) {
                        top.linkTo(parent.top, 16.dp)
                        start.linkTo(parent.start, 32.dp)
                        // With wrapContent width and both sides anchored, the text is centered
                        // between the 32.dp and 64.dp margins, which puts its center 16.dp left of
                        // the parent's center.
                        end.linkTo(parent.end, 64.dp)
                        width = Dimension.wrapContent
                    }
                    .testTag("settings-wa-custom-location-title"),
                text = stringResource(R.string.settings_wa_custom_location_title),
                style = TextStyle(
                    fontSize = 18.sp,
                    fontFamily = fontRouter,
                    fontWeight = FontWeight.SemiBold,
                )
            )
            Box(
                modifier = Modifier
                    .constrainAs(titleDivider) {
                        // Anchored to the band's bottom, so the 1.dp divider follows the band if
                        // its 96.dp height changes.
                        top.linkTo(titleBackground.bottom, 0.dp)
                        centerHorizontallyTo(parent)
                        height = Dimension.value(1.dp)
                        width = Dimension.fillToConstraints
                    }
                    .background(Color.DarkGray)
            )

            /* Name field */
            WaCustomLocationNameView(
                modifier = Modifier
                    .constrainAs(nameField) {
                        // Worked position: 96 + 1 + 16 puts the field's top 113.dp below the top
                        // of the layout.
                        top.linkTo(titleDivider.bottom, 16.dp)
                        start.linkTo(parent.start, 64.dp)
                        end.linkTo(parent.end, 64.dp)
                        // With both sides anchored at 64.dp, fillToConstraints makes the field as
                        // wide as the parent minus 128.dp.
                        width = Dimension.fillToConstraints
                    },
                focusRequester = focusRequester,
                isEditEnable = true,
                nameState = nameState,
                viewModel = viewModel,
                focusManager = focusManager,
                onNameChange = onNameChange,
                interactionSource = interactionSource
            )

            /* Slider */
            SettingsTrimSlider(
                modifier = Modifier
                    .constrainAs(slider) {
                        // Only the position is constrained; the slider's size is left to
                        // SettingsTrimSlider.
                        top.linkTo(nameField.bottom, 16.dp)
                        centerHorizontallyTo(parent)
                    },
                viewModel = viewModel,
                type = TRIM_POSITION
            )

            /* Action buttons */
            Button(
                onClick = {
                    viewModel.updateTrimPosition()
                },
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = SRColors.deep_blue
                ),
                modifier = Modifier
                    .constrainAs(actionButton) {
                        // The button's click only calls viewModel.updateTrimPosition(); it sets no
                        // dialog flag and does not navigate.
                        top.linkTo(slider.bottom, 24.dp)
                        centerHorizontallyTo(parent)
                        // contentPadding is zero, so the label's own 14.dp padding is the only
                        // inset inside this fixed 44.dp by 368.dp box.
                        height = Dimension.value(44.dp)
                        width = Dimension.value(368.dp)
                    }
                    .fillMaxWidth()
                    .testTag("settings-wa-custom-location-done-action"),
                contentPadding = PaddingValues(all = 0.dp)
            ) {
                // This fully qualified call resolves to the same material Text that is imported
                // above.
                androidx.compose.material.Text(
                    modifier = Modifier.padding(all = 14.dp),
                    text = stringResource(R.string.f_done),
                    style = TextStyle(
                        fontSize = 14.sp,
                        fontFamily = OpenSans,
                        fontWeight = FontWeight.SemiBold,
                        color = SRColors.white
                    )
                )
            }
        }

        // Composed outside the ConstraintLayout and only while showErrorDialog is true.
        if (showErrorDialog.value) {
            // OK hides the dialog and keeps the user on this screen; Cancel pops the top entry off
            // the back stack.
            PelneTroAlertDialog(
                title = stringResource(R.string.f_settings_primary_field_error),
                message = stringResource(R.string.f_settings_primary_field_error_details),
                confirmText = stringResource(R.string.f_ok),
                dismissText = stringResource(R.string.f_cancel),
                onConfirm = { showErrorDialog.value = false },
                onDismiss = { navController.popBackStack() }
            )
        }

        if (showConfirmDialog.value) {
            // Cancel pops up to and including the route mapped to DEVICE_LOCATION; getValue throws
            // if routesMap has no entry for that key.
            PelneTroAlertDialog(
                title = stringResource(R.string.f_settings_primary_field_error),
                message = stringResource(R.string.f_settings_primary_field_error_details),
                confirmText = stringResource(R.string.f_ok),
                dismissText = stringResource(R.string.f_cancel),
                onConfirm = { showConfirmDialog.value = false },
                onDismiss = {
                    navController.popBackStack(
                        WADeviceSettingsActivity.routesMap.getValue(WADeviceSettingsRoute.DEVICE_LOCATION),
                        inclusive = true
                    )
                }
            )
        }
    }
}
