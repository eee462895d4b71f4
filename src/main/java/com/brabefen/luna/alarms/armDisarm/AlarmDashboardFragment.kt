package com.brabefen.luna.alarms.armDisarm

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.AlarmDataStore
import com.brabefen.luna.alarms.AlarmDataStoreViewModel
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsActivity
import com.brabefen.luna.alarms.ota.AlarmFirmwareUpdateActivity
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AlarmDashboardFragment : Fragment() {

    companion object {
        const val ALARM_DASHBOARD_REQUESTS_KEY = "BYPASS_SENSORS_REQUEST_KEY"
        const val INHIBITING_DEVICE_IDS_KEY = "INHIBITING_DEVICES_KEY"
        const val SHOULD_DISARM_ALARM_KEY = "SHOULD_DISARM_ALARM_KEY"

        private const val ALARM_KEY = "ALARM_KEY"
        private const val HOUSE_KEY = "HOUSE_KEY"
        private const val PUB_SUB_KEY = "PUB_SUB_KEY"
        private const val NUMBER_OF_AREAS_KEY = "NUMBER_OF_AREAS_KEY"

        fun newInstance(
            alarmId: String,
            houseId: String,
            pubSubChannel: String,
            currentNumberOfAreas: Int
        ): AlarmDashboardFragment =
            AlarmDashboardFragment().apply {
                arguments = Bundle().apply {
                    putString(ALARM_KEY, alarmId)
                    putString(HOUSE_KEY, houseId)
                    putString(PUB_SUB_KEY, pubSubChannel)
                    putInt(NUMBER_OF_AREAS_KEY, currentNumberOfAreas)
                }
            }
    }

    /**
     * Empty when the fragment was built without newInstance. The lazy read happens on first use,
     * after the arguments have been attached.
     */
    private val alarmId: String by lazy {
        arguments?.getString(ALARM_KEY).orEmpty()
    }

    private val houseId: String by lazy {
        arguments?.getString(HOUSE_KEY).orEmpty()
    }

    private val pubSubChannel: String by lazy {
        arguments?.getString(PUB_SUB_KEY).orEmpty()
    }

    val numberOfAreas: Int by lazy {
        // Bundle.getInt returns 0 for a missing key, so the fallback of 1 applies only when there
        // is no arguments bundle at all.
        arguments?.getInt(NUMBER_OF_AREAS_KEY) ?: 1
    }

    /**
     * The assisted factory gets alarmId and numberOfAreas from the arguments the first time
     * viewModel is read.
     */
    val viewModel: AlarmDashboardViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<AlarmDashboardViewModelFactory> { factory ->
                factory.create(
                    alarmId = alarmId,
                    currentNumberOfAreas = numberOfAreas,
                )
            }
        },
    )

    private val dataStoreViewModel: AlarmDataStoreViewModel by activityViewModels()

    /**
     * Handles the bypass sensors result in three ways. A disarm request wins over everything else.
     * A device list means the latest arming request is retried with those devices bypassed. No
     * list means nothing is armed. Without a disarm, the area modal is reopened unless the request
     * covered every area.
     */
    private fun handleBypassSensorsResult(requestKey: String, result: Bundle) {
        // Parse data
        val shouldDisarm = result.getBoolean(SHOULD_DISARM_ALARM_KEY)
        val inhibitingDevices: ArrayList<String>? = result.getStringArrayList(INHIBITING_DEVICE_IDS_KEY)
        // Holds the area id and the arm state of the last arming attempt, which the retry reuses
        // unchanged.
        val latestAreaId = viewModel.latestArmingRequest.first
        val latestArmState = viewModel.latestArmingRequest.second

        if (shouldDisarm) {
            viewModel.disarmTriggeredAreas(alarmId, viewModel.getTriggeredAreasIds())
        } else if (inhibitingDevices != null) {
            // "ALL_AREAS" marks a request for the whole alarm, which has no single area modal to
            // return to.
            if (latestAreaId != "ALL_AREAS") {
                viewModel.reopenAreaModal()
            }

            viewModel.armAlarm(
                alarmId = alarmId, areaId = latestAreaId, armState = latestArmState, inhibitDevices = inhibitingDevices.toList()
            )
        } else {
            if (latestAreaId != "ALL_AREAS") {
                viewModel.reopenAreaModal()
            }
        }
    }

    // region - Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called only for its effect; the returned instance is discarded.
        AlarmDataStore.getInstance(requireContext())
        viewModel.createAlarmDashboard()

        val requestKey = ALARM_DASHBOARD_REQUESTS_KEY
        // Registered on the activity's fragment manager, where the bypass sensors screen is added,
        // so its result reaches this fragment. Passing this fragment as owner means results are
        // delivered only while it is at least STARTED, and the listener is removed when it is
        // destroyed.
        requireActivity().supportFragmentManager.setFragmentResultListener(requestKey, this) { fragRequestKey, result ->
            handleBypassSensorsResult(fragRequestKey, result)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Each listener runs only while the view is STARTED and restarts when it returns. It is
        // tied to the view lifecycle, so a recreated view gets fresh collectors.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.listenForArmingEvents(pubSubChannel)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.listenForGeneralEvents(pubSubChannel)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.listenForFirmwareEvents(
                    pubSubChannel = pubSubChannel,
                    checkForUpdates = dataStoreViewModel::checkForFirmwareUpdates,
                )
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest cancels handling of an older event when a newer one arrives.
                viewModel.bypassSensorsFlow.collectLatest { event ->
                    navigateToBypassSensors(event)
                }
            }
        }

        return ComposeView(requireContext()).apply {
            setContent {
                val viewState by viewModel.viewState.collectAsStateWithLifecycle()
                val dynamicBannerViewState by viewModel.dynamicBannerViewState.collectAsStateWithLifecycle()
                val scope = rememberCoroutineScope()
                val snackbarHostState = remember { SnackbarHostState() }

                val firmwareUpdateAvailable by dataStoreViewModel.firmwareUpdateAvailableFlow.collectAsStateWithLifecycle(false)
                var subscriptionFeature: SubscriptionFeature? by remember { mutableStateOf(null) }

                // Keyed on Unit, so this runs once each time the composition is created, not on
                // every recomposition.
                LaunchedEffect(Unit) {
                    dataStoreViewModel.checkForFirmwareUpdates(alarmId)
                }

                if (viewState.dialogState == AlarmDashboardDialogState.DISABLING_TEST_MODE) {
                    PelneTroProgressSpinnerModal(stringResource(R.string.disabling_test_mode))
                }

                if (viewState.dialogState == AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK) {
                    AlarmDashboardErrorSnackbar(
                        snackbarHostState,
                        viewModel.areas,
                        viewModel.latestArmingRequest.first,
                        viewModel.latestArmingRequest.second
                    )
                }

                MainTheme {
                    Surface {
                        Scaffold(
                            topBar = {
                                topBarContent(
                                    alarmDashboardFragment = this@AlarmDashboardFragment,
                                    viewState = viewState,
                                    subscriptionFeature = subscriptionFeature
                                )
                            },
                            bottomBar = {
                                bottomBarContent(
                                    alarmDashboardFragment = this@AlarmDashboardFragment,
                                    viewState = viewState,
                                    firmwareUpdateAvailable = firmwareUpdateAvailable
                                )
                            },
                            snackbarHost = {
                                snackbarContent(
                                    snackbarHostState = snackbarHostState,
                                    viewState = viewState
                                )
                            },
                            content = {
                                bodyContent(
                                    alarmDashboardFragment = this@AlarmDashboardFragment,
                                    snackbarHostState = snackbarHostState,
                                    viewState = viewState,
                                    subscriptionFeature = subscriptionFeature,
                                    dynamicBannerViewState = dynamicBannerViewState,
                                )
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs on every return to the foreground, not only the first.
     */
    override fun onResume() {
        super.onResume()

        viewModel.resumeAlarmDashboard()
    }
    // endregion

    // region - Support functions
    fun launchAreaHelpContent() {
        AlarmCmsLauncher.launchCmsContent(requireContext(), UniversalDeviceId.ALARM.value, CmsType.TROUBLESHOOT)
    }

    fun launchTestModeHelpContent() {
        AlarmCmsLauncher.launchCmsContent(requireContext(), UniversalDeviceId.ALARM.value, CmsType.MAINTENANCE_MODE)
    }

    fun navigateToAlarmTriggered() {
        // Does nothing until both the alarm and its credentials are loaded.
        val alarm = viewModel.alarm ?: return
        val credentials = viewModel.credentials ?: return
        val triggeredAlarmsFragment = AlarmTriggeredFragment.newInstance(alarm, credentials)
        with(requireActivity().supportFragmentManager) {
            commit {
                // The fragment is added rather than replaced, so the dashboard stays below it and
                // comes back on back press.
                add(R.id.alarm_fragment_holder, triggeredAlarmsFragment)
                setReorderingAllowed(true)
                addToBackStack("ALARM_TRIGGERED_FRAGMENT")
            }
        }

    }

    fun navigateToBypassSensors(event: BypassSensorsEvent) {
        val alarm = viewModel.alarm ?: return
        val bypassSensorsFragment = BypassSensorsFragment.newInstance(alarm, event.deviceAndError, event.areaNamesAndIds)
        with(requireActivity().supportFragmentManager) {
            commit {
                add(R.id.alarm_fragment_holder, bypassSensorsFragment)
                setReorderingAllowed(true)
                addToBackStack("BYPASS_SENSORS_FRAGMENT")
            }
        }
    }

    fun navigateToOtaUpdate() {
        val alarm = viewModel.alarm ?: return
        val activity = requireActivity()
        activity.startActivity(AlarmFirmwareUpdateActivity.createIntent(requireContext(), alarm, true))
        // The host activity is finished, so back does not return to this dashboard after the
        // update screen opens.
        activity.finish()
    }

    fun openAreaSettings(areaId: String) {
        val alarm = viewModel.alarm ?: return
        // Null when no area matches; the settings intent is still built, just without an area.
        val area = viewModel.areas.firstOrNull { it.areaId == areaId }
        requireActivity()
            .startActivity(AlarmDeviceSettingsActivity.createIntent(requireContext(), alarm, area))
    }

    fun openSettings() {
        val alarm = viewModel.alarm ?: return
        requireActivity()
            .startActivity(AlarmDeviceSettingsActivity.createIntent(requireContext(), alarm))
    }

    fun startDeviceSetupActivity() {
        val intent = Intent(requireContext(), AddDeviceActivityReskinned::class.java)
        requireActivity().run {
            startActivity(intent)
            // The alarm screen is closed, so device setup replaces it instead of stacking on top.
            finish()
        }
    }
    // endregion
}
