/*
 * Shows a motion sensor's three sensitivity choices as radio items and reports the outcome of
 * saving through two banners. The fragment reads the current device from an activity-scoped view
 * model and passes it, with the status bar colour and navigation callbacks, to
 * MotionSensorSensitivityScreen. A tap records the sensitivity, hands a modified copy of the
 * device to the update callback and clears both banners. The screen then waits on the view model's
 * save-result flow.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.model.PirAlarmDevice
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.collectLatest

/**
 * The motion sensor's sensitivity page of the device settings: the sensor chosen on the system settings page, saved
 * to the cloud as a sensitivity is picked.
 */
@AndroidEntryPoint
class MotionSensorSensitivityFragment : Fragment() {

    /**
     * Scoped to the hosting activity, not this fragment, so its state outlives this page and is
     * the instance any fragment of that activity gets from activityViewModels.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Read once when the view is created; the banners are tinted with this value, so a later
        // status bar colour change does not reach them.
        val statusBarColor = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                // Collected as Compose state so the screen recomposes, and the checked item moves,
                // whenever currentDevice emits a new device.
                val currentDevice = viewModel.currentDevice.collectAsState()
                // The cast assumes the current device is a PirAlarmDevice; any other type throws
                // ClassCastException during composition.
                MotionSensorSensitivityScreen(
                    deviceSettingsViewModel = viewModel,
                    colorArgb = statusBarColor,
                    motionSensor = currentDevice.value as PirAlarmDevice,
                    onBackClick = { findNavController().popBackStack() },
                    onModeChanged = viewModel::updateAlarmDevice,
                )
            }
        }
    }
}

/**
 * The checked item comes only from motionSensor, so picking an option changes nothing on screen
 * until the caller supplies a device with the new sensitivity.
 */
@Composable
fun MotionSensorSensitivityScreen(
    deviceSettingsViewModel: AlarmDeviceSettingsViewModel,
    colorArgb: Int,
    motionSensor: PirAlarmDevice,
    onBackClick: () -> Unit = {},
    onModeChanged: (PirAlarmDevice) -> Unit,
) {
    // Each entry is title, description and sensitivity; list order sets display order, HIGH first
    // and LOW last.
    val options = listOf(
        Triple(stringResource(R.string.AA_SYS_HIGH), stringResource(R.string.AA_SYS_SENSITIVITY_HIGH_DESC), PirAlarmDevice.Sensitivity.HIGH),
        Triple(stringResource(R.string.AA_SYS_MID), stringResource(R.string.AA_SYS_SENSITIVITY_MID_DESC), PirAlarmDevice.Sensitivity.MID),
        Triple(stringResource(R.string.AA_SYS_LOW), stringResource(R.string.AA_SYS_SENSITIVITY_LOW_DESC), PirAlarmDevice.Sensitivity.LOW),
    )

    // Drives the positive banner and is kept across recompositions; set by a successful save or by
    // the banner's dismiss callback.
    var deviceSelectionStatus by remember { mutableStateOf(false) }
    // Drives the negative banner; independent of the flag above, so each is cleared on its own.
    var deviceDeselectionStatus by remember { mutableStateOf(false) }

    // Subscribe to the save result: success shows the positive banner, failure the negative one
    LaunchedEffect(Unit) {
        // Keyed on Unit, the collection starts once rather than on every recomposition, and is
        // cancelled when the screen leaves composition.
        deviceSettingsViewModel.changeSavedSuccessfully.collectLatest { success ->
            if (success) deviceSelectionStatus = true else deviceDeselectionStatus = true
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(contentAlignment = Alignment.TopStart) {
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            stringResource(R.string.AA_SYS_SENSITIVITY),
                            Icons.ARROW_LEFT.resId,
                            onNavClick = onBackClick
                        )
                    }
                ) { padding ->
                    Column(modifier = Modifier.padding(padding).fillMaxWidth()) {
                        PelneTroParagraphMediumText(
                            modifier = Modifier.padding(MainTheme.dimens.spacing16),
                            text = stringResource(R.string.AA_MOTION_SENSITIVITY_DESC)
                        )
                        // The property is recorded before onModeChanged runs, so it is already in
                        // updatedProperties when the update starts. Both banner flags are reset so
                        // an earlier result stays hidden until the next save result arrives.
                        options.forEach { (title, desc, mode) ->
                            PelneTroRadioItem(
                                title = title,
                                description = desc,
                                selected = motionSensor.sensitivity == mode,
                                onClick = {
                                    //add property to update function
                                    deviceSettingsViewModel.updatedProperties.addProperty("sensitivity", mode.name)
                                    onModeChanged(motionSensor.copy(sensitivity = mode))
                                    deviceDeselectionStatus = false
                                    deviceSelectionStatus = false
                                }
                            )
                        }
                    }
                }
                // Once the change has been saved the positive banner will show
                // To dismiss the banner simply set the boolean to false
                PelneTroPositiveBanner(
                    message = stringResource(R.string.AA_SYS_CHANGES_SAVE),
                    showBanner = deviceSelectionStatus,
                    onDismiss = { deviceSelectionStatus = it },
                    tintColor = Color(colorArgb),
                    closable = true
                )

                // Shown when the save flow emits false; unlike the positive banner it carries an
                // icon.
                PelneTroNegativeBanner(
                    message = stringResource(R.string.AA_SYS_FAIL_SAVE_CHANGES),
                    showBanner = deviceDeselectionStatus,
                    onDismiss = { deviceDeselectionStatus = it },
                    tintColor = Color(colorArgb),
                    closable = true,
                    showIcon = true
                )
            }
        }
    }
}
