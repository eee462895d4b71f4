/*
 * Shows a Compose screen inside a fragment that lists the ways a button can be used and records
 * the one the user taps. Tapping a row stores its ButtonConfigType on the setup view model shared
 * across the activity, then navigates to the global device setup action. The type is written
 * before navigate is called, so it is already set when the next destination opens. Rows come from
 * getButtonConfigTypes in that list's order, and each enum entry supplies the string resource ids
 * for its row's title and description.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar

import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme

/**
 * A button's use, chosen after the installed-hub check and kept for the button's registration; either choice goes on
 * to the device setup as a sensor's does (the user's hubs).
 */
class MountYourDeviceButtonConfigurationFragment : Fragment() {

    /**
     * activityViewModels scopes this model to the host activity, so other fragments of that
     * activity that ask for it the same way get the same instance and see buttonConfigType.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                // The lambda receives the tapped row's enum value; assignment comes first so the
                // stored choice is in place before the navigation action runs.
                MountYourDeviceButtonConfigurationScreen(onClick = {
                    setupDataViewModel.buttonConfigType = it
                    findNavController().navigate(DeviceIntroFragmentDirections.actionGlobalDeviceSetup())
                })
            }
        }
    }
}

/** The uses a button can be mounted for, each with its row's title and description. */
enum class ButtonConfigType(val typeTitle: Int, val typeDescription: Int) {
    /**
     * Both arguments are string resource ids, resolved with stringResource when the row is drawn.
     */
    PANIC_BUTTON(R.string.alarms_device_name_panic_button, R.string.label_panic_alarm_message),
    DOORBELL_BUTTON(R.string.doorbell_button_notification, R.string.doorbell_button_notification_config_info),
}

@Composable
private fun AppTopBar(screenTitle: String) {
    PelneTroTopBar(title = screenTitle)
}

@Composable
private fun MountYourDeviceButtonConfigurationScreen(
    onClick: (ButtonConfigType) -> Unit
) {
    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Scaffold(
                topBar = {
                    AppTopBar(
                        screenTitle = stringResource(id = R.string.alarm_config_mount_your_device_title)
                    )
                }
            ) {
                ConstraintLayout(
                    Modifier
                        .padding(it)
                        .fillMaxSize()
                ) {
                    // Two references: the title is pinned 28 spacing units below the parent's top,
                    // and the list sits 16 units below the title's bottom.
                    val (title, content) = createRefs()
                    val spacing16 = MainTheme.dimens.spacing16
                    val spacing28 = MainTheme.dimens.spacing28
                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .padding(horizontal = spacing16)
                            .constrainAs(title) {
                                top.linkTo(parent.top, margin = spacing28)
                            },
                        R.string.alarm_config_mount_your_device
                    )

                    LazyColumn(
                        modifier = Modifier
                            .constrainAs(content) {
                                top.linkTo(title.bottom, margin = spacing16)
                            }
                    ) {
                        // Rows appear in this list's order, so the panic button is shown first and
                        // the doorbell button second.
                        val items = getButtonConfigTypes()
                        items(items) { item ->
                            PelneTroListItem(
                                title = stringResource(id = item.typeTitle),
                                description = stringResource(id = item.typeDescription),
                                onClick = { onClick(item) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only the entries listed here are shown, so a new ButtonConfigType value appears on screen only
 * after it is added to this list.
 */
private fun getButtonConfigTypes() = listOf(
    ButtonConfigType.PANIC_BUTTON,
    ButtonConfigType.DOORBELL_BUTTON
)
