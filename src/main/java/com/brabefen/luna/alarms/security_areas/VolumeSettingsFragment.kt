/*
 * Shows a Compose screen for choosing the volume of one alarm sound of a security area and sends
 * the choice back through the shared view model. The navigation arguments `volume` and `mode`
 * choose which sound it is. `onCreateView` uses them to pick the title, subtitle and current
 * volume, read from `selectedSecurityArea`. It passes `setVolumeProperty` and `navigateBack` to
 * `VolumeSettingsContent` as callbacks. `setVolumeProperty` maps the same arguments to a property
 * key, records the new value in `updatedProperties`, then asks the view model to update the
 * security area.
 */
package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class VolumeSettingsFragment : Fragment() {
    /**
     * Scoped to the activity, so other fragments in the same activity see the same instance,
     * including the `selectedSecurityArea` and `updatedProperties` set or read here.
     */
    private val viewModel: SecurityAreasViewModel by activityViewModels()

    /**
     * `volume` chooses which sound is edited, and `mode` chooses its full set (AWAY) or part set
     * (HOME) variant.
     */
    val args: VolumeSettingsFragmentArgs by navArgs()

    private fun navigateBack() {
        // Passed to the content as its back callback, so leaving the screen returns to the
        // previous destination.
        findNavController().popBackStack()
    }

    /**
     * Builds the key from the same arguments as the screen. For example, EXIT_DELAY with HOME
     * gives "partsetExitDelaySound". DISARM_CONFIRMATION ignores `mode`. The stored value is the
     * enum constant's `name`.
     */
    fun setVolumeProperty(alarmDeviceVolume: AlarmDeviceVolume) {
        val key = when (args.volume) {
            VolumeSettings.ENTRY_DELAY -> {
                when (args.mode) {
                    ModeSettings.AWAY -> "fullsetEntryDelaySound"
                    ModeSettings.HOME -> "partsetEntryDelaySound"
                    else -> ""
                }
            }
            VolumeSettings.EXIT_DELAY -> {
                when (args.mode) {
                    ModeSettings.AWAY -> "fullsetExitDelaySound"
                    ModeSettings.HOME -> "partsetExitDelaySound"
                    else -> ""
                }
            }
            VolumeSettings.CONFIRMATION -> {
                when (args.mode) {
                    ModeSettings.AWAY -> "fullsetConfirmationSound"
                    ModeSettings.HOME -> "partsetConfirmationSound"
                    else -> ""
                }
            }
            VolumeSettings.DISARM_CONFIRMATION -> "unsetConfirmationSound"
        }
        // The property is recorded before the update call so that `updateAlarmHubSecurityArea`
        // sees it in `updatedProperties`.
        viewModel.updatedProperties.addProperty(key, alarmDeviceVolume.name)
        viewModel.updateAlarmHubSecurityArea()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view returned by the base class is not used; the `ComposeView` below is the
        // fragment's view.
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                // The status bar colour is read from the hosting activity's window and passed on
                // as the screen's background colour.
                val colorBackground = requireActivity().window.statusBarColor

                val title = when (args.volume) {
                    VolumeSettings.ENTRY_DELAY -> R.string.volume_page_title_entry_delay
                    VolumeSettings.EXIT_DELAY -> R.string.volume_page_title_exit_delay
                    VolumeSettings.CONFIRMATION -> R.string.volume_page_title_confirmation
                    VolumeSettings.DISARM_CONFIRMATION -> R.string.volume_page_title_disarm_confirmation
                }

                val subtitle = when (args.volume) {
                    VolumeSettings.ENTRY_DELAY -> R.string.volume_sub_page_text_entry_delay
                    VolumeSettings.EXIT_DELAY -> R.string.volume_sub_page_text_exit_delay
                    VolumeSettings.CONFIRMATION -> R.string.volume_sub_page_text_confirmation
                    VolumeSettings.DISARM_CONFIRMATION -> R.string.volume_sub_page_text_disarm_confirmation
                }

                // Follows the same volume and mode mapping as the key in `setVolumeProperty`, so
                // the shown value and the written property refer to the same sound. Adding a sound
                // needs both mappings changed together.
                val currentVolume = when (args.volume) {
                    VolumeSettings.ENTRY_DELAY -> {
                        when (args.mode) {
                            ModeSettings.AWAY -> viewModel.selectedSecurityArea.fullSetEntryDelaySound.name
                            ModeSettings.HOME -> viewModel.selectedSecurityArea.partSetEntryDelaySound.name
                            else -> ""
                        }
                    }
                    VolumeSettings.EXIT_DELAY -> {
                        when (args.mode) {
                            ModeSettings.AWAY -> viewModel.selectedSecurityArea.fullSetExitDelaySound.name
                            ModeSettings.HOME -> viewModel.selectedSecurityArea.partSetExitDelaySound.name
                            else -> ""
                        }
                    }
                    VolumeSettings.CONFIRMATION -> {
                        when (args.mode) {
                            ModeSettings.AWAY -> viewModel.selectedSecurityArea.fullSetConfirmationSound.name
                            ModeSettings.HOME -> viewModel.selectedSecurityArea.partSetConfirmationSound.name
                            else -> ""
                        }
                    }
                    VolumeSettings.DISARM_CONFIRMATION -> viewModel.selectedSecurityArea.unsetConfirmationSound.name
                }

                // Bound function references let the content call back into this fragment without
                // holding the navigation controller itself.
                VolumeSettingsContent(
                    viewModel = viewModel,
                    title = stringResource(id = title),
                    subtitle = stringResource(id = subtitle),
                    colorBackground = colorBackground,
                    currentVolume = currentVolume,
                    setVolume = ::setVolumeProperty,
                    navigateBack = ::navigateBack
                )
            }
        }
    }
}
