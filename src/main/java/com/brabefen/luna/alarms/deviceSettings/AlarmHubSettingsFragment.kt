/*
 * Hosts the alarm hub settings UI as a Compose view inside a fragment. An inner Compose NavHost
 * switches between the main settings screen, schedules, mode settings and an error screen. Hub,
 * loading, security area, user and firmware-update state come from activity-scoped view models,
 * are collected as Compose state and handed down to the screens. Clicks that leave this inner flow
 * go back through the fragment's own methods, which use the fragment's NavController or start
 * separate activities. The NavController.navigate extension lets helper classes reach destinations
 * from a graph that may not yet be merged into the current one.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.fragment.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.NavigationRes
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.navigation.AnimBuilder
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmDataStore
import com.brabefen.luna.alarms.AlarmDataStoreViewModel
import com.brabefen.luna.alarms.VolumeOption
import com.brabefen.luna.alarms.deviceSettings.alarmGeoFence.AlarmGeoFenceActivity
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.ota.AlarmFirmwareUpdateActivity
import com.brabefen.luna.alarms.security_areas.SecurityAreasViewModel
import com.brabefen.luna.sharedUseCases.integrations.IntegrationsEventBus
import com.brabefen.luna.ui.animation.defaultPopOnlyTransitionComposable
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import dagger.hilt.android.AndroidEntryPoint
import java.time.LocalTime
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AlarmHubSettingsFragment: Fragment() {

    /**
     * Scoped to the host activity, so this state is shared with other fragments of the same
     * activity and outlives this fragment's view.
     */
    private val deviceSettingsViewModel: AlarmDeviceSettingsViewModel by activityViewModels()
    private val alarmDataStoreViewModel: AlarmDataStoreViewModel by activityViewModels()
    /**
     * Left non-private because ModeSettingsContent reads it through the fragment to load and
     * collect security areas.
     */
    val securityAreasViewModel: SecurityAreasViewModel by activityViewModels()

    /**
     * Builds the options used by the navigate extension below; only transition animations are set,
     * so pop-up behaviour and launch mode stay at their defaults.
     */
    private fun configureNavOptions(builder: NavOptionsBuilder) {
        builder.anim { configureAnimations(this) }
    }

    /**
     * Fills the four transition slots with fixed resource ids: enter and exit apply on forward
     * navigation, popEnter and popExit when the destination is popped.
     */
    private fun configureAnimations(anim: AnimBuilder) {
        anim.enter = 2130772022
        anim.exit = 2130772025
        anim.popEnter = 2130772021
        anim.popExit = 2130772026
    }

    /**
     * Pops the fragment's back stack, not the inner Compose NavHost, so it leaves the whole hub
     * settings flow.
     */
    private fun onBackClicked() {
        findNavController().popBackStack()
    }

    /**
     * Each constant's name is the route string of the inner NavHost, so renaming a constant
     * changes its route wherever the route is built from the name.
     */
    enum class Routes { HubSettingsMain, AlarmSchedules, ModeSettings, Error }

    fun navigateToSecurityAreas(alarmId: String) {
        findNavController().navigate(AlarmSystemSettingsFragmentDirections.actionGlobalNavSecurityAreas(alarmId))
    }

    /**
     * Opens the system notification settings page for this app; the package extra tells that page
     * which app to show.
     */
    fun openNotificationSettings() {
        val context = requireContext()
        val settingsIntent = Intent(
            Settings.ACTION_APP_NOTIFICATION_SETTINGS
        ).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }

        startActivity(settingsIntent)
    }

    /**
     * Navigates with the given directions; when the current graph lacks the action,
     * the graph [navControllerRes] is inflated and merged in first.
     */
    fun NavController.navigate(
        directions: NavDirections,
        @NavigationRes navControllerRes: Int
    ): Boolean {
        val navGraph = graph
        var action = navGraph.getAction(directions.actionId)

        if (action == null) {

            // Runs every time the action is missing from the current graph: the given graph is
            // inflated and its destinations are merged in, so the target can be reached from here.
            val graph = navInflater.inflate(navControllerRes)
            navGraph.addAll(graph)
            // The action is read from the inflated graph itself, which has no parent, so it must
            // be declared at that graph's top level.
            action = graph.getAction(directions.actionId)
        }

        // Null when the action exists in neither graph.
        val destId = action?.destinationId

        if (destId != null) {

            // Navigates by destination id with the fragment's animation options, so navOptions and
            // default arguments declared on the action are not applied; only directions.arguments
            // are passed.
            navigate(
                destId,
                directions.arguments,
                navOptions { configureNavOptions(this) }
            )
            return true
        }

        // False means no navigation took place.
        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The returned store is not kept; the call only makes sure the store is obtained before
        // the view is created.
        AlarmDataStore.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Read before the Compose content is set, so the main screen gets the window's status bar
        // colour as it was when this view was created.
        val defaultStatusBarColor = requireActivity().window.statusBarColor

        return ComposeView(requireActivity()).apply {
            setContent {
                // Kept as a State object as well as a delegated value, because ModeSettingsContent
                // needs the State to read the latest hub when its effect runs.
                val currentHubState = deviceSettingsViewModel.currentHub.collectAsState()
                val currentHub by currentHubState
                // False until the flow emits its first value.
                val firmwareUpdateAvailable by alarmDataStoreViewModel.firmwareUpdateAvailableFlow.collectAsState(false)
                val isLoading by deviceSettingsViewModel.loading.collectAsState()
                val securityAreas by deviceSettingsViewModel.securityAreas.collectAsState()
                val users by deviceSettingsViewModel.usersViewState.collectAsState()

                val integrationEvents by IntegrationsEventBus.events.collectAsState()
                // Remembered with the event value as key: each new integration event rebuilds this
                // state from the bus, and between events the screen may change it locally.
                val isAlarmConnectedToCam =
                    remember(integrationEvents) { mutableStateOf(IntegrationsEventBus.isAlarmConnectedToCamera()) }
                val isEventHappeningRecordCameraEnabled =
                    remember(integrationEvents) { mutableStateOf(IntegrationsEventBus.hasDeviceTamperedAndCameraRecordingIntegration()) }

                val onDisconnectedIntegration = IntegrationsEventBus.disconnectedIntegration
                val onChangeSavedSuccess = deviceSettingsViewModel.changeSavedSuccessfully

                // Runs once when the content first enters composition; if the hub is still null at
                // that moment, this effect starts no load.
                LaunchedEffect(Unit) {
                    currentHub?.let { deviceSettingsViewModel.loadHubSettings(it) }
                }

                // The spinner is composed before the NavHost, alongside whichever screen is
                // showing.
                if (isLoading) {

                    ProgressSpinnerModalDefaultText()
                }

                // Inner controller, separate from findNavController(); it only knows the four
                // Routes below.
                val controller = rememberNavController()

                NavHost(
                    navController = controller,
                    startDestination = Routes.HubSettingsMain.name
                ) {
                    // Start destination: callbacks that leave the hub flow are bound to fragment
                    // methods, while controller lets the screen move between inner routes.
                    defaultPopOnlyTransitionComposable(Routes.HubSettingsMain.name) {
                        AlarmHubSettingsScreen(
                            hub = currentHub,
                            securityAreas = securityAreas,
                            users = users,
                            firmwareUpdateAvailable = firmwareUpdateAvailable,
                            defaultStatusBarColor = defaultStatusBarColor,
                            isAlarmConnectedToCam = isAlarmConnectedToCam,
                            isEventHappeningRecordCameraEnabled = isEventHappeningRecordCameraEnabled,
                            onDisconnectedIntegration = onDisconnectedIntegration,
                            onChangeSavedSuccess = onChangeSavedSuccess,
                            controller = controller,
                            onBackClicked = ::onBackClicked,
                            onFirmwareClicked = ::onFirmwareClicked,
                            onFactoryResetClicked = ::onFactoryResetClicked,
                            goToVolumeSettings = ::goToVolumeSettings,
                            navigateToNetworkSettings = ::navigateToNetworkSettings,
                            navigateToEditAlarmHubLocation = ::navigateToEditAlarmHubLocation,
                            onGeoFenceClicked = ::onGeoFenceClicked,
                            openNotificationSettings = ::openNotificationSettings
                        )
                    }

                    defaultTransitionComposable(Routes.AlarmSchedules.name) {
                        // The scope is tied to this destination, so a picker coroutine that is
                        // still waiting is cancelled when the destination leaves composition.
                        val scope = rememberCoroutineScope()
                        // Starts at midnight and is remembered only for this destination entry;
                        // TimePickerCoroutine writes the picked time into it, which recomposes the
                        // schedules screen.
                        val selectedTime = remember { mutableStateOf(LocalTime.of(0, 0)) }

                        AlarmSchedulesScreen(
                            hub = currentHub,
                            securityAreas = securityAreas,
                            selectedTime = selectedTime.value,
                            onBackClicked = controller::popBackStack,
                            onTimeClicked = { time ->
                                scope.launch {
                                    // this@apply is the ComposeView, whose context the picker
                                    // uses.
                                    TimePickerCoroutine(
                                        view = this@apply,
                                        fragment = this@AlarmHubSettingsFragment,
                                        initialTime = time,
                                        selectedTime = selectedTime
                                    ).run()
                                }
                            }
                        )
                    }

                    defaultTransitionComposable(Routes.Error.name) {

                        ErrorScreenContent(controller = controller).Content()
                    }

                    defaultTransitionComposable(Routes.ModeSettings.name) {

                        // Gets the State rather than its value, so the content reads the current
                        // hub at the moment it loads security areas.
                        ModeSettingsContent(
                            fragment = this@AlarmHubSettingsFragment,
                            hub = currentHubState,
                            controller = controller,
                        ).Content()
                    }
                }
            }
        }
    }

    /**
     * Goes through the fragment's navigation graph and leaves the inner NavHost; the chosen volume
     * type becomes the action's argument.
     */
    fun goToVolumeSettings(volumeType: VolumeOption) {
        findNavController().navigate(
            AlarmHubSettingsFragmentDirections.actionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume(
                volumeType
            )
        )
    }

    fun navigateToEditAlarmHubLocation() {
        findNavController().navigate(AlarmHubSettingsFragmentDirections.actionGlobalDeviceSettingsEditDeviceLocation())
    }

    /**
     * Navigates by raw id with a hand-built bundle, so the key must match the argument name the
     * destination reads.
     */
    fun navigateToSerialNumberSettings(deviceSerialNumber: String) {
        findNavController().navigate(
            R.id.navigateToSettingsPage, bundleOf(
                "deviceSerialNumber" to deviceSerialNumber
            )
        )
    }

    fun navigateToNetworkSettings() {
        findNavController().navigate(
            AlarmHubSettingsFragmentDirections.actionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsNetworkSettings()
        )
    }

    fun onFactoryResetClicked() {
        findNavController().navigate(AlarmHubSettingsFragmentDirections.actionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsFactoryResetInit())
    }

    /**
     * Starts the update screen as a separate activity, outside both this fragment's graph and the
     * inner NavHost.
     */
    fun onFirmwareClicked(alarm: AlarmHub) {
        requireActivity().startActivity(
            AlarmFirmwareUpdateActivity.createIntent(
                requireContext(),
                alarm,
                false
            )
        )
    }

    /**
     * Clicks are ignored while the hub reports a firmware update in progress; otherwise the
     * geofence activity receives the hub and the security areas passed in.
     */
    fun onGeoFenceClicked(alarm: AlarmHub, securityAreas: List<SecurityArea>) {

        if (!alarm.status.firmwareUpdateInProgress) {
            val context = requireActivity()
            context.startActivity(
                AlarmGeoFenceActivity.createIntent(
                    context,
                    alarm,
                    securityAreas
                )
            )
        }
    }


}
