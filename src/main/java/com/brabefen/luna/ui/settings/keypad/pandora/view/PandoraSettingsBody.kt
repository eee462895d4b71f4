/*
 * Lays out the keypad settings page as one scrolling column and turns taps into navigation,
 * activity launches and view model calls. The unlock switch writes toggleState first and only then
 * asks the view model for the change, so the switch moves before the keypad answers. The
 * activity's result handling then either restores the reported value or raises showDialog. The
 * dialog and the snackbar are drawn from the caller's states, and they clear those states
 * themselves when closed.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.view

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Snackbar
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.settings.KeypadFirmwareUpdateActivity
import com.brabefen.luna.ui.settings.keypad.pandora.model.PandoraSettingsState
import com.brabefen.luna.ui.settings.keypad.pandora.viewmodel.PandoraSettingsViewModel
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroVerticalSpacer32
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroCompactSwitchItem

/**
 * The fingerprint keypad's settings page: its image ([response]), its lock ([text]) with the keypad unlock switch
 * ([toggleState]), the keypad's own settings pages, its details (the firmware row opens the update with [firmwareUpdateLauncher],
 * the troubleshooting row the help page with [troubleshootingLauncher]) and its reset. [showDialog] tells that a change was refused
 * (try again or keep it), [showSnackBar] that the settings could not be read ([retry] reads them again).
 */
@Composable
fun PandoraSettingsBody(
    viewModel: PandoraSettingsViewModel,
    navController: NavController,
    retry: () -> Unit,
    context: Context,
    text: String,
    response: SetupResourcesResponse,
    firmwareUpdateLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    troubleshootingLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: MutableState<PandoraSettingsState>,
    toggleState: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    showSnackBar: MutableState<Boolean>
) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        ProductImage(url = response.deviceBrandedImageURL)
        PelneTroSectionHeader(title = text)
        PelneTroCompactSwitchItem(
            title = stringResource(id = R.string.mercury_settings_enable_keypad),
            checked = toggleState.value,
            tag = "enableKeypadSwitch",
            onCheckedChange = {
                toggleState.value = it
                viewModel.setKeypadUnlock(it)
            }
        )
        // Each navigate string must be a route registered in PandoraSettingsNavHost, because
        // navigating to an unregistered route throws.
        PelneTroCompactItem(
            title = stringResource(id = R.string.settings_keypad_pandora_brightness_title),
            onClick = { navController.navigate("BRIGHTNESS") }
        )
        PelneTroCompactItem(
            title = stringResource(id = R.string.pandora_wakeup_distance_title),
            onClick = { navController.navigate("WAKEUP_DISTANCE") }
        )
        // This row appears only while the feature flag is on. Its route stays registered either
        // way.
        if (AppFeaturesModel.isPandoraShortTermSettingEnabled()) {
            PelneTroCompactItem(
                title = stringResource(id = R.string.pandora___short_term_setting___lbl_title),
                onClick = { navController.navigate("SHORT_TERM_SETTING") }
            )
        }

        PelneTroVerticalSpacer32()

        PelneTroSectionHeader(title = stringResource(id = R.string.mercury_device_details))
        // The model row shows the serial number from state, so it stays empty until the first
        // successful read.
        PelneTroCompactItem(
            title = stringResource(id = R.string.mercury_device_model),
            trailing = state.value.serialNumber
        )
        // Tapping does nothing until the view model holds a keypad. When the update activity
        // returns, the activity reads the settings again.
        PelneTroCompactItem(
            title = stringResource(id = R.string.mercury_firmware_version),
            trailing = state.value.firmwareVersion,
            onClick = { viewModel.keypad?.let { firmwareUpdateLauncher.launch(KeypadFirmwareUpdateActivity.createIntent(context, it)) } }
        )
        PelneTroCompactItem(
            title = stringResource(id = R.string.mercury_battery_level),
            trailing = state.value.batteryLevel
        )
        PelneTroCompactItem(
            title = stringResource(id = R.string.mercury_troubleshooting_guidelines),
            onClick = { troubleshootingLauncher.launch(viewModel.getTroubleshootingIntent()) }
        )

        PelneTroVerticalSpacer32()

        // The reset route leads into the shared reset view model's pages, not into this page's
        // view model.
        PelneTroCompactItem(
            title = stringResource(id = R.string.settings_pandora_keypad_reset),
            onClick = { navController.navigate("RESET_KEYPAD") }
        )

        // Retry closes the dialog and resends the switch's current value, which is the one the
        // user chose. Cancel closes the dialog and restores the last value read from the keypad.
        // For example, if the keypad reported enabled and the user switched it off, a refusal
        // followed by Cancel sets the switch back to on.
        if (showDialog.value) {
            PelneTroAlertDialog(
                title = stringResource(id = R.string.mercury_update_settings_error_title),
                text = stringResource(id = R.string.mercury_update_settings_error_message),
                confirmButtonText = stringResource(id = R.string.common_retry),
                dismissButtonText = stringResource(id = R.string.common_cancel),
                onConfirm = {
                    showDialog.value = false
                    viewModel.setKeypadUnlock(toggleState.value)
                },
                onDismiss = {
                    showDialog.value = false
                    toggleState.value = state.value.keypadEnabled
                }
            )
        }

        // The snackbar sits at the end of the scrolled column, below the reset row. Retry hides it
        // first and then reads the settings again. If that read fails too, the activity's result
        // handling sets it again.
        if (showSnackBar.value) {
            Snackbar(
                action = {
                    TextButton(onClick = {
                        showSnackBar.value = false
                        retry()
                    }) { Text(stringResource(id = R.string.common_retry)) }
                }
            ) { Text(stringResource(id = R.string.mercury_update_settings_error_message)) }
        }
    }
}
