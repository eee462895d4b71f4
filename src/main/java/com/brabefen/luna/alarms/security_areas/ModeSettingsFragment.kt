/*
 * Shows the settings screen for one arm mode of a security area and routes taps on it to other
 * navigation destinations. The fragment reads the mode from its navigation arguments, picks the
 * title from it and hands plain strings and click lambdas to a stateless composable. The
 * composable only renders a top bar, a description and five list items in a fixed order, each
 * calling back into the fragment. Navigation stays in the fragment, so the screen can be built
 * without a NavController.
 */
package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** The settings of one arm mode ([ModeSettingsFragmentArgs.mode]) of the selected area: its sounds and delays. */
@AndroidEntryPoint
class ModeSettingsFragment : Fragment() {

    /**
     * Lazily read from the fragment arguments; mode both chooses the title and is forwarded
     * unchanged to the next destinations.
     */
    private val args: ModeSettingsFragmentArgs by navArgs()

    /**
     * The view is a ComposeView that becomes the fragment's root, so no layout is inflated and the
     * super call's return value is ignored.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                // Any mode other than ModeSettings.HOME gets the Away title. The first item opens
                // volume settings with VolumeSettings.CONFIRMATION, and the fourth opens delay
                // settings with VolumeSettings.ENTRY_DELAY. Both pass the current mode along.
                ModeSettingsScreen(
                    title = stringResource(if (args.mode == ModeSettings.HOME) R.string.mode_Home else R.string.mode_Away),
                    description = stringResource(R.string.area_settings_modes_description),
                    onFirstItemClick = {
                        findNavController().navigate(
                            ModeSettingsFragmentDirections.actionSecurityAreaVolumeSettings(VolumeSettings.CONFIRMATION, args.mode)
                        )
                    },
                    onSecondItemClick = {},
                    onThirdItemClick = {},
                    onFourthItemClick = {
                        findNavController().navigate(
                            ModeSettingsFragmentDirections.actionSecurityAreaDelaySettings(VolumeSettings.ENTRY_DELAY, args.mode)
                        )
                    },
                    onFifthItemClick = {},
                    onBackClick = { findNavController().popBackStack() }
                )
            }
        }
    }
}

/**
 * Stateless: each callback is bound by position to the list item in the same place below, so
 * onFirstItemClick fires for the first item and onFifthItemClick for the last.
 */
@Composable
fun ModeSettingsScreen(
    title: String,
    description: String,
    onFirstItemClick: () -> Unit,
    onSecondItemClick: () -> Unit,
    onThirdItemClick: () -> Unit,
    onFourthItemClick: () -> Unit,
    onFifthItemClick: () -> Unit,
    onBackClick: () -> Unit
) {

    MainTheme {

        Surface(modifier = Modifier.fillMaxSize()) {

            // The Scaffold reserves room for the top bar, whose back arrow calls onBackClick.
            Scaffold(
                topBar = {
                    PelneTroTopBar(title = title,
                        navIcon = Icons.ARROW_LEFT.resId,
                        onBackClick = onBackClick)
                }) {

                // Applying the Scaffold's content padding (it) keeps the column below the top bar
                // instead of underneath it.
                Column(
                    modifier = Modifier
                        .padding(it)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {

                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = description
                    )

                    // Item order matters: moving an item changes which callback, and therefore
                    // which destination, it triggers.
                    PelneTroListItem(
                        title = stringResource(R.string.activate_mode_title),
                        description = stringResource(R.string.arm_id),
                        onItemClicked = onFirstItemClick)

                    // Items without a description argument show only their title.
                    PelneTroListItem(
                        title = stringResource(R.string.modify_mode_title),
                        onItemClicked = onSecondItemClick)

                    PelneTroListItem(
                        title = stringResource(R.string.delete_mode),
                        description = stringResource(R.string.delete_mode_description),
                        onItemClicked = onThirdItemClick)

                    PelneTroListItem(
                        title = stringResource(R.string.add_delay_title),
                        onItemClicked = onFourthItemClick)

                    PelneTroListItem(
                        title = stringResource(R.string.manage_sensors),
                        onItemClicked = onFifthItemClick)
                }
            }
        }
    }
}
