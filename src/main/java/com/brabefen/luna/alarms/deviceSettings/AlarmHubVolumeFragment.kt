/*
 * Shows one of the hub's volume settings as a list of levels, where the level the hub currently
 * has carries a "selected" label. The volume option comes from the navigation arguments. The level
 * list is read from the shared view model's current-hub flow, so the label follows the hub's
 * state. Picking a row asks the view model to update that volume. volumeTitle supplies the page
 * title and is also used by the hub settings page.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.VolumeOption
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * One of the hub's volumes (the navigation argument "volumeType": chime, trouble or siren): the four levels,
 * the hub's own marked; a level picked is saved to the cloud.
 */
@AndroidEntryPoint
class AlarmHubVolumeFragment : Fragment() {

    /**
     * Shared with the activity, so the hub shown here is the one the hub settings page also reads.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        @Suppress("DEPRECATION")
        val option = requireArguments().getSerializable("volumeType") as VolumeOption
        return ComposeView(requireContext()).apply {
            setContent {
                // Each hub the flow emits recomposes the page and recomputes which level is
                // marked.
                val hub by viewModel.currentHub.collectAsState()
                // Picks the hub field that belongs to the option. For example, SIREN compares the
                // rows against hub.sirenVolume, so the chime and trouble levels have no effect on
                // this page.
                val current = when (option) {
                    VolumeOption.CHIME -> hub.chimeVolume
                    VolumeOption.TROUBLE -> hub.troubleVolume
                    VolumeOption.SIREN -> hub.sirenVolume
                }
                MainTheme {
                    Column {
                        PelneTroTopBar(
                            title = stringResource(volumeTitle(option)),
                            navIcon = Icons.ARROW_LEFT.resId,
                            onNavClick = { findNavController().popBackStack() },
                        )
                        // Only the entry equal to current gets the label, and if none is equal, no
                        // row is marked. A click does not move the label directly; the label moves
                        // only when currentHub emits a hub with the new level.
                        AlarmDeviceVolume.entries.forEach { volume ->
                            PelneTroListItem(
                                title = stringResource(volume.displayNameRes),
                                trailingTitle = if (volume == current) stringResource(R.string.alarm_hub_volume_selected) else null,
                                onClick = { viewModel.updateHubVolume(option, volume) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The title of the hub's [option] volume, on its row of the hub's page and on its own page. */
internal fun volumeTitle(option: VolumeOption): Int = when (option) {
    // The when covers every VolumeOption, so adding an option fails to compile until a title is
    // given here.
    VolumeOption.CHIME -> R.string.alarm_hub_chime_volume
    VolumeOption.TROUBLE -> R.string.alarm_hub_trouble_volume
    VolumeOption.SIREN -> R.string.alarm_hub_siren_volume
}
