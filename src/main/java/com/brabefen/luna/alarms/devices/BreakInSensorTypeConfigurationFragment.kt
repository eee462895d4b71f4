/*
 * Shows a list of break-in sensor configuration choices and saves the chosen one on the sensor,
 * then moves on to the installation guide. The fragment hosts the composable screen and passes
 * taps to two activity-scoped view models. A tap stages "reedEnabled" and "sensitivity" on the
 * settings view model and asks it to update the device. While it loads, a spinner covers the list.
 * When changeSavedSuccessfully emits true, the fragment navigates forward.
 */
package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * A paired break-in sensor's type: what it detects is saved on the sensor (its contact, "reedEnabled", and its
 * shock sensitivity), then its installation guide follows.
 */
@AndroidEntryPoint
class BreakInSensorTypeConfigurationFragment : Fragment() {

    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    /**
     * Shared with the activity's other fragments. Its loading flow drives the spinner, and its
     * changeSavedSuccessfully flow triggers navigation.
     */
    private val settingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                val saving by settingsViewModel.loading.collectAsState()
                // Keyed on Unit, this collector starts once when the content enters composition
                // rather than on each recomposition. False emissions are ignored, so a failed save
                // leaves the user on this screen.
                LaunchedEffect(Unit) {
                    settingsViewModel.changeSavedSuccessfully.collect { saved ->
                        if (saved) findNavController().navigate(
                            BreakInSensorTypeConfigurationFragmentDirections.actionBreakInSensorTypeConfigurationFragmentToInstallationGuide())
                    }
                }
                BreakInSensorTypeConfigurationScreen(setupDataViewModel.alarmSetupData as BreakInSensor, saving) { sensor, reedEnabled, sensitivity ->
                    settingsViewModel.updatedProperties.addProperty("reedEnabled", reedEnabled)
                    settingsViewModel.updatedProperties.addProperty("sensitivity", sensitivity)
                    settingsViewModel.updateAlarmDevice(sensor)
                }
            }
        }
}

/**
 * Holds no state of its own: it draws from the sensor and showProgress it is given, and reports a
 * choice only through onConfigure.
 */
@Composable
fun BreakInSensorTypeConfigurationScreen(
    sensor: BreakInSensor,
    showProgress: Boolean,
    onConfigure: (AlarmDevice, Boolean, Int) -> Unit
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {}
            ) { paddingValues ->
                ConstraintLayout(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxSize(),
                ) {
                    val (
                        title,
                        list
                    ) = createRefs()

                    val spacing16 = MainTheme.dimens.spacing16
                    val spacing28 = MainTheme.dimens.spacing28

                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .padding(horizontal = spacing16)
                            .constrainAs(title) {
                                // The title sits spacing28 below the top of the padded layout, and
                                // the list is chained spacing16 below the title.
                                top.linkTo(parent.top, margin = spacing28)
                            },
                        textRes = R.string.breakinsensor_type_select
                    )

                    LazyColumn(
                        modifier = Modifier.constrainAs(list) {
                            top.linkTo(title.bottom, margin = spacing16)
                        }
                    ) {
                        // One row per SensorConfigType entry, in declaration order.
                        items(SensorConfigType.entries) { type ->
                            PelneTroListItem(
                                title = stringResource(id = type.typeTitle),
                                subtitle = stringResource(id = type.typeDescription),
                            ) {
                                // Each option maps to a contact flag and a sensitivity value.
                                // BreakInOnly passes (false, 4), BreakInAndContact passes (true,
                                // 4) and ContactOnly passes (true, 0).
                                when (type) {
                                    SensorConfigType.BreakInOnly -> {
                                        onConfigure(sensor, false, 4)
                                    }

                                    SensorConfigType.BreakInAndContact -> {
                                        onConfigure(sensor, true, 4)
                                    }

                                    SensorConfigType.ContactOnly -> {
                                        onConfigure(sensor, true, 0)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the Scaffold inside the same Surface, so while saving is true the
            // spinner appears over the list.
            if (showProgress) {
                ProgressSpinnerModalDefaultText()
            }
        }
    }
}
