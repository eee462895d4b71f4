/*
 * Shows the alarm hub and its devices as one list grouped by security area, and opens the matching
 * detail settings screen when a row is tapped. The fragment reads the hub, area and device flows
 * from an activity-scoped view model, drops keyfobs, puts the hub first and passes the lists to
 * AlarmSystemSettingsScreen. That screen splits the devices into an unassigned section and one
 * section per area. A tap comes back to the fragment, which stores the device as current and
 * starts loading its resources and details before navigating, so the next screen finds that state
 * in the shared view model. A successful delete reported by the view model raises a banner over
 * the list.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.commons.model.AAEDeviceType
import dagger.hilt.android.AndroidEntryPoint
import android.util.Log
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.Button
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.SmokeSensor
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.listItem.PelneTroLargeIconListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.collectLatest

/**
 * Screen for configuring overall alarm system settings
 *
 * Leads to the more detailed settings of each device
 *
 */
@AndroidEntryPoint
class AlarmSystemSettingsFragment : Fragment() {

    /**
     * Scoped to the activity, so the hub, device and area state loaded here is the same instance
     * the detail settings screens read after navigation.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    /**
     * Assigned during composition, so it holds a value only once the content has been composed at
     * least once.
     */
    lateinit var screenTitle: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            val currentHub = viewModel.currentHub.collectAsState()
            // Status bar colour read at composition time and reused as the background of the
            // deletion banner.
            val windowWhenComposable = requireActivity().window.statusBarColor
            val securityAreas = viewModel.securityAreas.collectAsState()
            val allAlarmDevices = viewModel.allAlarmDevices.collectAsState()

            // Set the title to hub name
            val title = currentHub.value.name.ifBlank { getString(R.string.alarm_hub) }
            // A blank or whitespace-only hub name has already been replaced by the generic hub
            // string at this point.
            screenTitle = title

            // Runs once when this content enters composition, not on every hub change, so details
            // are requested for the alarmId the hub had at that moment.
            LaunchedEffect(Unit) {
                viewModel.getAlarmHubDetails(currentHub.value.alarmId)
            }

            // Filter out keyfobs
            val devicesFilteredForUnsupportedBridgeDevices =
                allAlarmDevices.value.filterNot {
                    it.deviceType == AAEDeviceType.KEYFOB
                }

            // Put the hub first, followed by the devices
            val allItemsOnTheMainScreen =
                devicesFilteredForUnsupportedBridgeDevices.toMutableList().apply {
                    // Inserting at index 0 makes the hub the first row of the unassigned section,
                    // because that section is filtered from this list in order.
                    add(0, currentHub.value)
                }

            // The list is rebuilt on each recomposition, so the screen regroups devices whenever
            // any of the three flows emits.
            AlarmSystemSettingsScreen(
                screenTitle = screenTitle,
                listOfDevicesAndHub = allItemsOnTheMainScreen,
                listOfAreas = securityAreas.value,
                onAlarmDeviceClicked = ::onAlarmDeviceClicked,
                onNavigateBack = ::closeScreen,
                viewModel = viewModel,
                bannerColor = windowWhenComposable
            )
        }
        return composeView
    }

    /**
     * Stores the tapped device as current and starts loading its resources by serial before
     * branching on its type. Each supported type then loads its details and navigates, and the
     * detail screen reads the result from the shared view model. For example, an ALARM_PIR_OUTDOOR
     * device loads details by alarmId and id and opens the motion sensor settings, which is the
     * same screen used for the indoor sensor.
     */
    fun onAlarmDeviceClicked(device: AlarmDevice) {
        viewModel.updateCurrentDevice(device)
        viewModel.getDeviceResourcesBySerialNumber(device.serial)

        when (device.deviceType) {
            AAEDeviceType.ALARM_HUB -> {
                // The hub is loaded by its alarmId alone, while every other branch also passes the
                // device's own id.
                viewModel.getAlarmHubDetails(device.alarmId)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsHubSettings())
            }
            AAEDeviceType.ALARM_KEYPAD -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsKeypadSettings())
            }
            AAEDeviceType.ALARM_PIR_INDOOR, AAEDeviceType.ALARM_PIR_OUTDOOR -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsMotionSensorSettings())
            }
            AAEDeviceType.BREAK_IN_SENSOR -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsBreakInSensorSettings())
            }
            AAEDeviceType.BUTTON -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsButtonSettings())
            }
            AAEDeviceType.INTERNAL_SIREN, AAEDeviceType.EXTERNAL_SIREN -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(
                    AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsSirenSettings()
                )
            }
            AAEDeviceType.INDOOR_CONTACT, AAEDeviceType.OUTDOOR_CONTACT -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsDoorContactSettings())
            }
            AAEDeviceType.SMOKE_SENSOR -> {
                viewModel.getAlarmDeviceDetails(device.alarmId, device.id)
                findNavController().navigate(
                    AlarmSystemSettingsFragmentDirections.actionAlarmSystemSettingsToSmokeSensorSettings()
                )
            }
            else -> {
                // Any type without a branch stays on this screen and shows a short toast naming
                // the type.
                Toast.makeText(requireContext(), getString(R.string.settings_for_device_type_not_implemented_message, device.deviceType.toString()), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Finish the activity to close the settings screen
     */
    private fun closeScreen() {
        // Ends the whole activity instead of popping the back stack, so the top bar's back arrow
        // leaves the settings flow entirely.
        requireActivity().finish()
    }
}

/**
 * A screen used to display Alarm devices grouped by the area which they are assigned to. The
 * unassigned devices are displayed in their own group.
 */
@Composable
fun AlarmSystemSettingsScreen(
    screenTitle: String,
    listOfDevicesAndHub: List<AlarmDevice>,
    listOfAreas: List<SecurityArea>,
    onAlarmDeviceClicked: (device: AlarmDevice) -> Unit,
    onNavigateBack: () -> Unit,
    viewModel: AlarmDeviceSettingsViewModel,
    bannerColor: Int
) {
    // The hub, buttons and smoke sensors are kept here even when they carry area ids, so they
    // never appear under an area. Example: a hub, a motion sensor with areaIds [B], a contact with
    // no areas and a button with areaIds [A] give unassigned = hub, contact, button.
    val unassignedDevices = listOfDevicesAndHub.filter {
        // Filter out devices that are assigned to an Area, deliberately keeping Alarm Hubs,
        // Buttons and Smoke Sensors in the unassigned section.
        it.areaIds.isNullOrEmpty() || it is AlarmHub || it is Button || it is SmokeSensor
    }
    // Removal is by equality, so this list holds the remaining devices: those that are not a hub,
    // button or smoke sensor and have at least one area id. In the example it is the motion sensor
    // alone.
    val assignedDevices = listOfDevicesAndHub.minus(unassignedDevices.toSet())

    // Holds one list per area, in the order of listOfAreas, so the drawing loop can look up each
    // area by its index.
    val devicesAssignedToAnAreaMap = mutableListOf<List<AlarmDevice>>()

    // If either list is empty nothing is added here, and no area sections are drawn.
    if (listOfAreas.isNotEmpty() && assignedDevices.isNotEmpty()) {
        // Only a device's first area id is compared. A device listed in several areas appears
        // under the first one only, and a device whose first id matches no area appears in no
        // section. With areas [A, B] the example gives [[], [motion sensor]], so area A gets a
        // header with no rows.
        listOfAreas.forEach { area ->
            devicesAssignedToAnAreaMap.add(assignedDevices.filter { area.areaId == it.areaIds?.first() })
        }
    }

    // Drives the deletion banner. It is remembered so it survives recomposition, and it is cleared
    // through the banner's onDismiss.
    var hasDeletedDeviceSuccessfully by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // collectLatest keeps listening while the screen is composed. A true result shows the
        // banner, and a false one is only logged.
        viewModel.deletedDeviceSuccessfully.collectLatest {
            if (it) {
                hasDeletedDeviceSuccessfully = true
            } else {
                Log.d("AlarmSystemSettings", "Failed to disconnect device")
            }
        }
    }


    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(
                contentAlignment = Alignment.TopStart
            ) {
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = screenTitle,
                            startIcon = Icons.ARROW_LEFT.resId,
                            onStartIconClicked = onNavigateBack
                        )
                    },
                    content = { padding ->
                        if (listOfDevicesAndHub.isEmpty()) {
                            // The spinner replaces the whole list while there are no items to
                            // show.
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                PelneTroProgressSpinner(contentDescription = "")
                            }
                        } else {
                            PelneTroVerticalSpacer28()
                            LazyColumn(
                                modifier = Modifier
                                    .padding(padding)
                                    .fillMaxSize()
                            ) {
                                item {
                                    InformationalDropdown()
                                }
                                item {
                                    AlarmDevicesSection(
                                        unassignedDevices,
                                        onAlarmDeviceClicked
                                    )
                                }
                                if (listOfAreas.isNotEmpty()) {
                                    devicesAssignedToAnAreaMap.forEachIndexed { index, list ->
                                        item {
                                            // getOrNull returns null instead of throwing if the
                                            // index has no matching area.
                                            val area = listOfAreas.getOrNull(index)

                                            // With fewer than two areas, the header uses the fixed
                                            // title and subtitle and does not name the area. With
                                            // two or more, the title is prefixed with the area's
                                            // name. The subtitle is formatted with the part of
                                            // hubFirmwareAreaId's name after its last underscore,
                                            // so a name such as X_Y gives Y, and a missing id
                                            // gives an empty string.
                                            PelneTroSectionHeader(
                                                title = if (listOfAreas.size < 2) stringResource(id = R.string.alarmSystemDevicesScreenAreaSectionTitleMultipleSuffix)
                                                else (area?.name
                                                    .plus(" ")
                                                        + stringResource(id = R.string.alarmSystemDevicesScreenAreaSectionTitleMultipleSuffix)),
                                                subtitle = if (listOfAreas.size < 2) stringResource(id = R.string.alarmSystemDevicesScreenAreaSectionSubtitle)
                                                else stringResource(
                                                    id = R.string.alarmSystemDevicesScreenAreaSectionSubtitleMultipleAreas,
                                                    area?.hubFirmwareAreaId?.name?.split("_")?.last()
                                                        ?: ""
                                                )
                                            )
                                            AlarmDevicesSection(list, onAlarmDeviceClicked)
                                        }
                                    }
                                    item {
                                        // Extra space after the last area section, added only when
                                        // areas exist.
                                        PelneTroVerticalSpacer28()
                                    }
                                }
                            }
                        }
                    }
                )
                // Drawn in the Box after the Scaffold, so it overlays the list. onDismiss writes
                // back the value the banner passes, and false hides it.
                PelneTroPositiveBanner(
                    message = stringResource(id = R.string.alarmDeviceSettingsDeviceDeletedSnackbarMessage),
                    showBanner = hasDeletedDeviceSuccessfully,
                    bannerColor = Color(bannerColor),
                    isDismissible = true,
                    onDismiss = { onDetailDismissed -> hasDeletedDeviceSuccessfully = onDetailDismissed })
            }
        }
    }
}

@Composable
fun InformationalDropdown() {
    // Held per composition, so the box starts collapsed each time this item is composed anew.
    var isExpanded by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // Tapping anywhere in the box toggles it, with no ripple because indication is null.
    // animateContentSize animates the height change between the short and the long text.
    Box(
        Modifier
            .padding(horizontal = MainTheme.dimens.spacing16)
            .fillMaxWidth()
            .animateContentSize()
            .clip(RoundedCornerShape(MainTheme.dimens.spacing8))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { isExpanded = !isExpanded }
            )
    ) {
        Row(
            modifier = Modifier
                .background(MainTheme.colors.backgroundDisabled)
                .fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With weights of 8 to 1 and fill false, the text takes at most eight ninths of the
            // row, which leaves room for the chevron.
            PelneTroParagraphSmallText(
                text = if (isExpanded) stringResource(id = R.string.alarmSettingsNotificationExpandedDescription)
                else stringResource(id = R.string.alarmSettingsNotificationCollapsedDescription),
                modifier = Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing16,
                        end = 0.dp,
                        bottom = MainTheme.dimens.spacing16
                    )
                    .weight(weight = 8f, fill = false)
            )

            PelneTroIcon(
                modifier = Modifier
                    .padding(
                        top = MainTheme.dimens.spacing8,
                        end = MainTheme.dimens.spacing16
                    )
                    .size(MainTheme.dimens.spacing48)
                    .weight(weight = 1f, fill = false),
                icon = if (isExpanded) Icons.CHEVRON_UP else Icons.CHEVRON_DOWN,
                tint = MainTheme.colors.contentPrimary
            )
        }
    }
}

@Composable
fun AlarmDevicesSection(
    devices: List<AlarmDevice>,
    onDeviceClick: (AlarmDevice) -> Unit
) {
    // Each device gets one row. An empty location is shown as the generic loading error string,
    // and a hub is titled with a fixed hub string instead of its own name.
    devices.forEach { item ->
        val locationString = item.location.ifEmpty { stringResource(id = R.string.genericLoadingErrorTitle) }
        val title = if (item is AlarmHub) stringResource(id = R.string.alarmHubDeviceName) else item.name

        PelneTroLargeIconListItem(
            title = title,
            subtitle = locationString,
            icon = item.icon,
            onClick = { onDeviceClick(item) }
        )
    }

    // Added after every section, including an empty one, so an area with no devices still takes up
    // space.
    PelneTroVerticalSpacer28()
}
