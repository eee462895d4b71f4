/*
 * Lets the user pick a chime for the current alarm device and writes the pick back through the
 * shared settings view model. The fragment collects the model's current device, reads its chime
 * through a type-switching extension, and hands that number to a stateless screen. A pick is
 * recorded as the chime property in updatedProperties and then sent to updateAlarmDevice as a copy
 * built by withChime. The selected row moves only when currentDevice emits a device carrying the
 * new chime.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.alarms.model.DoorContact
import com.brabefen.luna.alarms.model.PirAlarmDevice
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * The chime page of a contact, motion or break-in sensor's settings: off, or one of the hub's chime sounds by number,
 * saved to the cloud as it is picked.
 */
@AndroidEntryPoint
class ChangeChimeTonesFragment : Fragment() {

    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // There is no type check here. Every device type reaches the screen, and the chime
                // extension picks the value it shows.
                val device = viewModel.currentDevice.collectAsState().value
                ChangeChimeTonesScreen(
                    chime = device.chime,
                    onBackClick = { findNavController().popBackStack() },
                    onChimeChanged = { chime ->
                        viewModel.updatedProperties.addProperty("chime", chime)
                        viewModel.updateAlarmDevice(device.withChime(chime))
                    },
                )
            }
        }

    /**
     * Bounds the 1..CHIME_SOUNDS range of numbered sound rows the screen draws after the off row.
     */
    companion object {
        /** The chime sounds a sensor can play, numbered from 1 (0 is off). */
        const val CHIME_SOUNDS = 5
    }
}

/**
 * Reads chime from the three sensor types that carry one. Any other device reads as 0, which
 * selects the off row.
 */
private val AlarmDevice.chime: Int
    get() = when (this) {
        is DoorContact -> chime
        is PirAlarmDevice -> chime
        is BreakInSensor -> chime
        else -> 0
    }

/**
 * Copies the chime into the same three types. Any other device is returned unchanged.
 */
private fun AlarmDevice.withChime(chime: Int): AlarmDevice = when (this) {
    is DoorContact -> copy(chime = chime)
    is PirAlarmDevice -> copy(chime = chime)
    is BreakInSensor -> copy(chime = chime)
    else -> this
}

@Composable
fun ChangeChimeTonesScreen(chime: Int, onBackClick: () -> Unit, onChimeChanged: (Int) -> Unit) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { PelneTroTopBar(stringResource(R.string.setting_chime_title), Icons.ARROW_LEFT.resId, onNavClick = onBackClick) }
            ) { padding ->
                Column(modifier = Modifier.padding(padding).fillMaxWidth()) {
                    // A chime from 0 to CHIME_SOUNDS selects exactly one row. For example, 0
                    // selects off and 3 selects sound 3. A value outside that range selects no
                    // row.
                    PelneTroRadioItem(title = stringResource(R.string.off), selected = chime == 0, onClick = { onChimeChanged(0) })
                    (1..ChangeChimeTonesFragment.CHIME_SOUNDS).forEach { sound ->
                        PelneTroRadioItem(
                            title = stringResource(R.string.sound_with_id, sound),
                            selected = chime == sound,
                            onClick = { onChimeChanged(sound) },
                        )
                    }
                }
            }
        }
    }
}
