/*
 * Shows the details of the user's key fob in a Compose screen hosted by a fragment. The fragment
 * takes the current device and its processing state from an activity-scoped
 * AlarmDeviceSettingsViewModel, and the user's credentials and security areas from an
 * activity-scoped DigitalPersonalCodeViewModel. On first composition it finds the key fob id in
 * the credentials and asks the settings view model to load that device. KeyFobDetailsScreen then
 * recomposes as the device, loading and resources flows change, and DeviceInformation sends row
 * clicks back to the fragment's navigation methods. Back and Cancel both clear the credential
 * update state before the activity finishes.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.device_test.AlarmDeviceTestActivity
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer50
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.collectLatest
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hosts the key fob screen. Both view models come from activityViewModels, so this fragment and
 * any other fragment in the same activity share the same instances and state.
 */
@AndroidEntryPoint
class KeyFobDetailsFragment : Fragment() {

    private val settingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()
    private val digitalPersonalCodeViewModel: DigitalPersonalCodeViewModel by activityViewModels()


    /**
     * Reads currentDevice at click time, not at composition. The how-to-use content is therefore
     * opened for whatever device is current when the button is pressed, which is the key fob once
     * its details have loaded.
     */
    private fun openHowToUse() {
        AlarmCmsLauncher.launchCmsContent(
            requireContext(),
            settingsViewModel.currentDevice.value.serial,
            CmsType.HOW_TO_USE
        )
    }


    /**
     * Clears the update-credentials state in the shared view model first, then finishes the whole
     * activity rather than popping this fragment. Both the back paths and the Cancel button end
     * here.
     */
    private fun resetAndFinish() {
        digitalPersonalCodeViewModel.resetUpdateCredentialsState()
        requireActivity().finish()
    }

    /**
     * Takes a snapshot of the current hub, the device id and the product image URL at call time.
     * When the resources have no main image URLs, the test screen gets an empty image string.
     */
    fun startDeviceTest() = with(settingsViewModel) {
        startActivity(
            AlarmDeviceTestActivity.createIntent(
                requireContext(),
                currentHub.value,
                currentDevice.value.id,
                AAEDeviceType.KEYFOB,
                deviceResources.value.mainImageUrls?.productImage ?: "",
                false
            )
        )
    }

    /**
     * The generated action carries no arguments. The destination reaches the same activity, where
     * the activity-scoped view models live.
     */
    fun navigateToSecurityAreaAccess() {
        val action =
            KeyFobDetailsFragmentDirections.actionKeyFobDetailsFragmentToSecurityAreaAccessManagement()
        findNavController().navigate(action)
    }

    /**
     * Like navigateToSecurityAreaAccess, this passes no arguments and navigates with the
     * fragment's own NavController.
     */
    fun navigateToUnregisterKeyFob() {
        val action =
            KeyFobDetailsFragmentDirections.actionKeyFobDetailsFragmentToUnregisterKeyFobFragment()
        findNavController().navigate(action)
    }


    /**
     * Returns a ComposeView instead of an inflated layout, so the whole UI is built in setContent.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val composeView = ComposeView(requireContext()).apply {
            setContent {

                // The activity's status bar colour is read as an ARGB Int and passed through as
                // the success banner's background.
                val color =
                    requireActivity().window.statusBarColor

                // Collected as state, so a change of current device, such as the one loaded by the
                // effect below, recomposes the screen with the new value.
                val keyFob by
                    settingsViewModel.currentDevice.collectAsState()

                val processingState by settingsViewModel.currentDeviceProcessingState.collectAsState()

                // Falls back to an empty list when there are no credentials or no areaArm.
                // DeviceInformation allows area navigation only while this list is empty.
                val areaArm = digitalPersonalCodeViewModel.userCredentials?.areaArm ?: listOf()

                // Runs once when the screen is first composed
                LaunchedEffect(Unit) {
                    // Because the effect is keyed on Unit, this logs only the values seen on the
                    // first composition, before the device lookup below can change them.
                    LOG.debug("Key fob {} processing state {}", keyFob.serial, processingState)
                    // The user's key fob, as their credentials name it, becomes the current device.
                    digitalPersonalCodeViewModel.userCredentials?.let { credentials ->
                        credentials.credentials?.firstOrNull { it.type == AlarmCredentialType.KeyFob.value }?.keyFobId
                            ?.let { settingsViewModel.getAlarmDeviceDetails(credentials.alarmId, it) }
                    }
                }

                // The top bar's navigation icon, the system back button and Cancel are all wired
                // to resetAndFinish. The secondary button opens the how-to-use content.
                KeyFobDetailsScreen(
                    settingsViewModel = settingsViewModel,
                    digitalPersonalCodeViewModel = digitalPersonalCodeViewModel,
                    selectedAreaIds = areaArm,
                    bannerColor = color,
                    onBackClick = ::resetAndFinish,
                    onSecondaryClick = ::openHowToUse,
                    onTertiaryClick = ::resetAndFinish,
                    onAreaClick = ::navigateToSecurityAreaAccess,
                    onRemoveClick = ::navigateToUnregisterKeyFob,
                    device = keyFob
                )
            }
        }
        return composeView

    }


    companion object {
        /**
         * javaClass is evaluated inside the companion object here, so the logger is named after
         * the companion class.
         */
        val LOG: Logger = LoggerFactory.getLogger(javaClass)
    }

}

/**
 * device is nullable and typed as the general AlarmDevice. The details section is drawn only when
 * it is a KeyFob, while the image, buttons, banner and spinner always render.
 */
@Composable
fun KeyFobDetailsScreen(
    settingsViewModel: AlarmDeviceSettingsViewModel,
    digitalPersonalCodeViewModel: DigitalPersonalCodeViewModel,
    selectedAreaIds: List<String>,
    bannerColor: Int,
    onBackClick: () -> Unit,
    onSecondaryClick: () -> Unit,
    onTertiaryClick: () -> Unit,
    onAreaClick: () -> Unit,
    onRemoveClick: () -> Unit,
    device: AlarmDevice?
) {
    // While true, this drives the modal progress spinner drawn last inside MainTheme.
    val loading by settingsViewModel.loading.collectAsState()
    val resources by settingsViewModel.deviceResources.collectAsState()
    // Stays local to this composition. It is set to true by the credentialsUpdated collector and
    // set back through the banner's onDismissed callback.
    val bannerShown = remember { mutableStateOf(false) }
    val productImageUrl = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        // collectLatest runs for as long as the screen stays composed. Each non-null emission
        // shows the banner, and null emissions are ignored, so a null never hides a banner already
        // shown.
        digitalPersonalCodeViewModel.credentialsUpdated.collectLatest { data ->
            data?.let {
                bannerShown.value = true
            }
        }
    }

    // Makes the system back button behave the same as the top bar's navigation icon.
    BackHandler {
        onBackClick()
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(contentAlignment = Alignment.TopStart) {
                // This is written during composition, so it is refreshed from resources on every
                // recomposition of this Box. It becomes an empty string when there is no main
                // image URL.
                productImageUrl.value = resources.mainImageUrls?.productImage ?: ""

                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(id = R.string.device_information),
                            onNavClick = onBackClick
                        )
                    }
                ) { padding ->
                    Column(
                        modifier = Modifier
                            .padding(padding)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {

                        // weight(1f) gives the list the height left over after the button dock,
                        // which keeps the dock below the scrolling content.
                        LazyColumn(
                            modifier = Modifier.weight(weight = 1f),
                        ) {
                            item {
                                ProductImage(
                                    url = productImageUrl.value
                                )
                                PelneTroVerticalSpacer20()
                            }

                            item {
                                // This is a smart cast to KeyFob. For a null or a non-key-fob
                                // device the item stays empty.
                                if (device is KeyFob) {
                                    val securityAreas = digitalPersonalCodeViewModel.alarmSecurityAreas
                                    DeviceInformation(
                                        fob = device,
                                        selectedAreaIds = selectedAreaIds,
                                        securityAreas = securityAreas,
                                        onAreaClick = onAreaClick,
                                        onRemoveClick = onRemoveClick
                                    )
                                }
                            }

                            item {
                                PelneTroVerticalSpacer50()
                            }
                        }

                        // buttons
                        PelneTroDoubleButtonDock(
                            primaryButton = {
                                PelneTroSecondaryButton(
                                    text = stringResource(id = R.string.access_management_send_product),
                                    onClick = onSecondaryClick
                                )
                            },
                            secondaryButton = {
                                PelneTroTertiaryButton(
                                    text = stringResource(id = R.string.cancel),
                                    onClick = onTertiaryClick
                                )
                            }
                        )
                    }
                }
            }
        }
        // autoDismiss lets the banner hide itself, and onDismissed writes the reported visibility
        // back into bannerShown so the next credentials update can show it again.
        PelneTroPositiveBanner(
            message = stringResource(id = R.string.alarm_management_success),
            visible = bannerShown.value,
            backgroundColor = Color(bannerColor),
            autoDismiss = true,
            onDismissed = { bannerShown.value = it }
        )
        if (loading) {
            ProgressSpinnerModalDefaultText()
        }
    }
}

/**
 * Builds the list of key fob details. Row clicks are only forwarded as callbacks, so the caller
 * decides where each one leads.
 */
@Composable
fun DeviceInformation(
    fob: KeyFob,
    selectedAreaIds: List<String>,
    securityAreas: List<SecurityArea>,
    onAreaClick: () -> Unit,
    onRemoveClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The area label is chosen in this order: the all-areas string if the fob sticks to all
        // areas, otherwise the name of the security area matching the fob's first area id,
        // otherwise an empty string. For example, area ids ["2","3"] with areas "1" and "2" shows
        // area "2"'s name, and ids ["4"] with no area "4" shows nothing.
        val areaName = if (fob.stickToAllAreas) {
            stringResource(id = R.string.home_devices_all_areas)
        } else {
            if (fob.deviceAreaId.isNotEmpty()) {
                val area = securityAreas.find { area ->
                    area.areaId == fob.deviceAreaId.first()
                }
                area?.name ?: ""
            } else {
                ""
            }
        }
        // serial
        PelneTroListItem(
            text = stringResource(id = R.string.serial),
            description = fob.serial
        )
        // device area
        val displayAreas = stringResource(id = R.string.assigned_areas)
        // Clicking calls onAreaClick only when both checks pass. With two security areas and an
        // empty selectedAreaIds it navigates, while with a single area or areaArm ["1"] the click
        // does nothing.
        PelneTroListItem(
            text = displayAreas,
            description = areaName,
            onClick = {
                if (securityAreas.size > 1) {
                    //Area assignment only possible if it has more than one areas in the system.
                    if (selectedAreaIds.isEmpty()) {
                        onAreaClick()
                    }
                }
            }
        )
        // This row has no description and hands its click straight to the caller, which the
        // fragment wires to the unregister screen.
        PelneTroListItem(
            text = stringResource(id = R.string.remove_device),
            onClick = onRemoveClick
        )
        // battery status
        PelneTroListItem(
            text = stringResource(id = R.string.battery_status),
            description = if (fob.status.lowBattery) {
                // The single lowBattery flag picks both the description text and the trailing
                // battery icon, so the two always agree.
                stringResource(id = R.string.low_charge)
            } else {
                stringResource(id = R.string.full_charge)
            },
            trailingIcon = if (fob.status.lowBattery) Icons.BATTERY_LOW.resId else Icons.BATTERY_FULL.resId,
            trailingIconTint = MainTheme.colors.contentSecondary
        )
    }
}
