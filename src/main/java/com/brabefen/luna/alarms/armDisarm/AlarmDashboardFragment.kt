/*
 * Shows an alarm hub's dashboard as a fragment whose whole view is Compose content, and routes the
 * user's actions to view models, other fragments and activities. newInstance packs the alarm,
 * house, channel and area count into the arguments; the lazy fields read them back, and the
 * dashboard view model is built from two of them. While the view is started, coroutines keep the
 * view model listening on the pub/sub channel and turn bypass-sensor events into a fragment on the
 * activity's back stack, whose result comes back through handleBypassSensorsResult. The
 * composables below the class pick the screen from the view state's dashboard and access states
 * and show the subscription feature dialogs.
 */
package com.brabefen.luna.alarms.armDisarm

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.AlarmDataStore
import com.brabefen.luna.alarms.AlarmDataStoreViewModel
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsActivity
import com.brabefen.luna.alarms.hub_setup.SubscriptionsEventBus
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.ota.AlarmFirmwareUpdateActivity
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.ui.common.UiText
import com.brabefen.luna.ui.premium.PremiumWebviewActivity
import com.brabefen.luna.ui.premium.SubscriptionViewModel
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.Title
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.listItem.TrailingTitles
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Hilt has to attach to this fragment so that the assisted view model factory and the other
 * injected view models below can be resolved.
 */
@AndroidEntryPoint
class AlarmDashboardFragment : Fragment() {

    companion object {
        /**
         * Request key under which onCreate registers the result listener on the activity's
         * fragment manager; a result sent under it carries the two keys below.
         */
        const val ALARM_DASHBOARD_REQUESTS_KEY = "BYPASS_SENSORS_REQUEST_KEY"
        const val INHIBITING_DEVICE_IDS_KEY = "INHIBITING_DEVICES_KEY"
        const val SHOULD_DISARM_ALARM_KEY = "SHOULD_DISARM_ALARM_KEY"

        /**
         * Argument keys shared only by newInstance and the lazy fields, which read each value back
         * under the same key.
         */
        private const val ALARM_KEY = "ALARM_KEY"
        private const val HOUSE_KEY = "HOUSE_KEY"
        private const val PUB_SUB_KEY = "PUB_SUB_KEY"
        private const val NUMBER_OF_AREAS_KEY = "NUMBER_OF_AREAS_KEY"

        /**
         * The values go into the arguments bundle rather than fields, so they survive recreation:
         * the platform restores the arguments and the lazy fields read them again in the new
         * instance.
         */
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

    private val alarmId: String by lazy {
        // A missing bundle or a missing key both give an empty string here, never null.
        arguments?.getString(ALARM_KEY).orEmpty()
    }

    private val houseId: String by lazy {
        arguments?.getString(HOUSE_KEY).orEmpty()
    }

    private val pubSubChannel: String by lazy {
        arguments?.getString(PUB_SUB_KEY).orEmpty()
    }

    val numberOfAreas: Int by lazy {
        // Bundle.getInt returns 0 for a missing key, so the fallback of 1 applies only when the
        // fragment has no arguments bundle at all.
        arguments?.getInt(NUMBER_OF_AREAS_KEY) ?: 1
    }

    /**
     * The factory callback runs only when no view model exists yet for this fragment; a view model
     * kept across a configuration change keeps the alarm id and area count it was first built
     * with.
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

    /**
     * Scoped to the activity, so it is shared with every other fragment in that activity that asks
     * for the same type.
     */
    private val dataStoreViewModel: AlarmDataStoreViewModel by activityViewModels()
    private val subscriptionViewModel: SubscriptionViewModel by viewModels()

    /**
     * Chooses among three branches. If shouldDisarm is set, it disarms the triggered areas and
     * ignores the device list; a missing boolean reads as false. Otherwise it replays the latest
     * arming request, taking the area from first and the state from second, with the inhibited
     * devices when a list was sent. If there is no list, it only reopens the area modal. For
     * example, shouldDisarm false, a list ["a","b"] and a latest request ("area1", S) reopen the
     * modal, then call armAlarm(alarmId, "area1", S, ["a","b"]).
     */
    private fun handleBypassSensorsResult(requestKey: String, result: Bundle) {
        // Parse data
        val shouldDisarm = result.getBoolean(SHOULD_DISARM_ALARM_KEY)
        val inhibitingDevices: ArrayList<String>? = result.getStringArrayList(INHIBITING_DEVICE_IDS_KEY)
        val latestAreaId = viewModel.latestArmingRequest.first
        val latestArmState = viewModel.latestArmingRequest.second

        if (shouldDisarm) {
            viewModel.disarmTriggeredAreas(alarmId, viewModel.getTriggeredAreasIds())
        } else if (inhibitingDevices != null) {
            // A request for "ALL_AREAS" did not come from a single area's modal, so no modal is
            // reopened for it.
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

        // Called for its side effect before the view model sets up the dashboard; the returned
        // instance is not kept.
        AlarmDataStore.getInstance(requireContext())
        // Runs in onCreate, so it runs once per fragment instance, including each recreation, and
        // before onResume's resumeAlarmDashboard.
        viewModel.createAlarmDashboard()

        val requestKey = ALARM_DASHBOARD_REQUESTS_KEY
        // The listener sits on the activity's manager because navigateToBypassSensors adds the
        // bypass fragment there. Passing this as the lifecycle owner means results arrive only
        // while this fragment is started, and the listener is removed when it is destroyed.
        requireActivity().supportFragmentManager.setFragmentResultListener(requestKey, this) { fragRequestKey, result ->
            handleBypassSensorsResult(fragRequestKey, result)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Each listener gets its own launch so that all of them run at once; inside a single
        // block, a call that suspends would hold back the calls after it. repeatOnLifecycle
        // cancels each block when the view stops and starts it again on the next start.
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
                // The view model gets the data store's checkForFirmwareUpdates as a callback, so
                // firmware events can trigger a new check.
                viewModel.listenForFirmwareEvents(
                    pubSubChannel = pubSubChannel,
                    checkForUpdates = dataStoreViewModel::checkForFirmwareUpdates,
                )
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest cancels the handling of an earlier event when a newer one arrives.
                viewModel.bypassSensorsFlow.collectLatest { event ->
                    navigateToBypassSensors(event)
                }
            }
        }

        return ComposeView(requireContext()).apply {
            setContent {
                val viewState by viewModel.viewState.collectAsStateWithLifecycle()
                // The hub's subscription page, asked for once the hub is loaded and handed on to the pages that offer it.
                val hubSerial = viewModel.alarm?.serial
                // Keyed on the serial, so the fetch runs again only when the serial changes; while
                // the alarm is not loaded, the serial is null and nothing is fetched.
                LaunchedEffect(hubSerial) { hubSerial?.let { SubscriptionsEventBus.fetchSubscriptionsUrl(subscriptionViewModel, it) } }
                val dynamicBannerViewState by viewModel.dynamicBannerViewState.collectAsStateWithLifecycle()
                val scope = rememberCoroutineScope()
                val snackbarHostState = remember { SnackbarHostState() }

                // Starts as false, so the update banner stays hidden until the flow emits.
                val firmwareUpdateAvailable by dataStoreViewModel.firmwareUpdateAvailableFlow.collectAsStateWithLifecycle(false)
                var subscriptionFeature: SubscriptionFeature? by remember { mutableStateOf(null) }

                // Keyed on Unit, so the check runs once each time this content enters composition,
                // for example when the view is created again, not on every recomposition.
                LaunchedEffect(Unit) {
                    dataStoreViewModel.checkForFirmwareUpdates(alarmId)
                }

                // The spinner shows only while the dialog state stays DISABLING_TEST_MODE and goes
                // away on the first recomposition with another state.
                if (viewState.dialogState == AlarmDashboardDialogState.DISABLING_TEST_MODE) {
                    PelneTroProgressSpinnerModal(stringResource(R.string.disabling_test_mode))
                }

                // The snackbar gets the same host state as the Scaffold's snackbar slot below,
                // together with the areas and the latest request's area and arm state, so it can
                // name what failed.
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
                        // Each slot calls a private composable of this fragment, which receives
                        // the fragment itself so it can use the fragment's navigation functions
                        // and view model.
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

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the first one right after onCreate, so a first display
        // triggers both createAlarmDashboard and resumeAlarmDashboard.
        viewModel.resumeAlarmDashboard()
    }
    // endregion

    // region - Dashboard parts the fragment's Scaffold is built from
    /** The top bar: the subscription feature icons and the settings cog; a tapped feature opens its dialog. */
    @Composable
    private fun topBarContent(
        alarmDashboardFragment: AlarmDashboardFragment,
        viewState: AlarmDashboardViewState,
        subscriptionFeature: SubscriptionFeature?,
    ) {
        // remember is keyed on the parameter, so a new subscriptionFeature from the caller
        // replaces whatever feature was shown; a tapped icon sets it locally, and every dialog
        // action sets it back to null.
        var shownFeature: SubscriptionFeature? by remember(subscriptionFeature) { mutableStateOf(subscriptionFeature) }
        AlarmDashboardTopIcons(
            viewState = viewState,
            openSettings = alarmDashboardFragment::openSettings,
            onSubscriptionsFeatureClick = { shownFeature = it },
        )
        // The URL is read from fullSubscriptionsUrl.value at the moment of the tap, so the page
        // opened is the one held then, not the one held when the dialog first composed.
        shownFeature?.let { feature ->
            SubscriptionDialog(
                feature = feature,
                onPrimaryAction = {
                    shownFeature = null
                    alarmDashboardFragment.requireContext().startActivity(
                        PremiumWebviewActivity.createIntent(
                            alarmDashboardFragment.requireContext(), SubscriptionsEventBus.fullSubscriptionsUrl.value, false
                        )
                    )
                },
                onSecondaryAction = { shownFeature = null },
                onDismiss = { shownFeature = null },
            )
        }
    }

    /** The bottom bar: alarm banners, or the firmware update banner while an update is waiting. */
    @Composable
    private fun bottomBarContent(
        alarmDashboardFragment: AlarmDashboardFragment,
        viewState: AlarmDashboardViewState,
        firmwareUpdateAvailable: Boolean,
    ) {
        // The fragment's navigation functions are passed by reference, so the bar can open the
        // triggered-alarm fragment or the firmware update activity.
        AlarmDashboardBottomBar(
            viewState = viewState,
            navigateToAlarmTriggered = alarmDashboardFragment::navigateToAlarmTriggered,
            navigateToOtaUpdate = alarmDashboardFragment::navigateToOtaUpdate,
            showBanner = firmwareUpdateAvailable,
        )
    }

    @Composable
    private fun snackbarContent(snackbarHostState: SnackbarHostState, viewState: AlarmDashboardViewState) {
        // The failed-to-arm snackbar is the only one the dashboard raises; it has no access to hide.
        if (viewState.accessState != AccessState.NO_ACCESS) {
            // The host shows whatever the shared SnackbarHostState displays; while access is
            // NO_ACCESS the slot is empty and such snackbars are not drawn.
            SnackbarHost(snackbarHostState)
        }
    }

    /**
     * The body: the loading or error screen, else [AlarmDashboard] with the view model's and the
     * fragment's actions in the places its screens take them.
     */
    @Composable
    private fun bodyContent(
        alarmDashboardFragment: AlarmDashboardFragment,
        snackbarHostState: SnackbarHostState,
        viewState: AlarmDashboardViewState,
        subscriptionFeature: SubscriptionFeature?,
        dynamicBannerViewState: DynamicBannerViewState,
    ) {
        val viewModel = alarmDashboardFragment.viewModel
        val alarmId = alarmDashboardFragment.alarmId
        // Loading and ErrorLoading get their own screens; every other dashboard state goes to
        // AlarmDashboard. The lambdas close over the fragment's alarmId so the view model calls
        // act on this alarm. onSettingsClick destructures latestArmingRequest into area and arm
        // state and replays it. In canArm, a missing alarm or status is turned into an empty value
        // by orEmpty instead of null.
        when (viewState.dashboardState) {
            DashboardState.Loading -> AlarmDashboardLoadingScreen()
            DashboardState.ErrorLoading -> FailedToLoadAlarmScreen()
            else -> AlarmDashboard(
                state = viewState,
                bannerState = dynamicBannerViewState,
                onAreaSelected = viewModel::openAreaModal,
                onArmAction = viewModel::showAddSensorsDialog,
                onDisarmAction = { areaId, armState -> viewModel.armAlarm(alarmId, areaId, armState) },
                onAreaTap = { areaId -> viewModel.disarmAlarm(alarmId, areaId) },
                canArm = { viewModel.getIsAlarmArmed(viewModel.alarm?.status?.areaArmState.orEmpty()) },
                onDisarmClick = viewModel::showDisarmAlarmDialog,
                onPanicClick = alarmDashboardFragment::startDeviceSetupActivity,
                onSubscribeClick = viewModel::hideDialogs,
                onSettingsClick = {
                    val (areaId, armState) = viewModel.latestArmingRequest
                    viewModel.armAlarm(alarmId, areaId, armState)
                },
                onArm = viewModel::closeAreaDialog,
                onEnterCode = alarmDashboardFragment::openAreaSettings,
                noAccessText = viewModel::getGuestAccessScheduleText,
                bannerForArea = { areaId -> viewModel.getAreaFilteredMessages(areaId, alarmId) },
                onAlarmAcknowledge = alarmDashboardFragment::launchAreaHelpContent,
                onDismissAlarm = alarmDashboardFragment::navigateToAlarmTriggered,
            )
        }
    }
    // endregion

    // region - Support functions
    fun launchAreaHelpContent() {
        // Opens the troubleshooting content for the alarm device id; it is passed to the dashboard
        // as onAlarmAcknowledge.
        AlarmCmsLauncher.launchCmsContent(requireContext(), UniversalDeviceId.ALARM.value, CmsType.TROUBLESHOOT)
    }

    fun launchTestModeHelpContent() {
        // Same launcher as above, with the maintenance mode content type.
        AlarmCmsLauncher.launchCmsContent(requireContext(), UniversalDeviceId.ALARM.value, CmsType.MAINTENANCE_MODE)
    }

    /**
     * Returns without navigating while the alarm or the credentials are not loaded yet.
     */
    fun navigateToAlarmTriggered() {
        val alarm = viewModel.alarm ?: return
        val credentials = viewModel.credentials ?: return
        val triggeredAlarmsFragment = AlarmTriggeredFragment.newInstance(alarm, credentials)
        with(requireActivity().supportFragmentManager) {
            commit {
                // add, not replace, keeps the dashboard under the new fragment, and the back stack
                // entry lets back pop it off again.
                add(R.id.alarm_fragment_holder, triggeredAlarmsFragment)
                setReorderingAllowed(true)
                addToBackStack("ALARM_TRIGGERED_FRAGMENT")
            }
        }

    }

    fun navigateToBypassSensors(event: BypassSensorsEvent) {
        // Does nothing when the alarm is not loaded yet, so any bypass event that arrives before
        // then is dropped.
        val alarm = viewModel.alarm ?: return
        // The event's device errors and area names and ids are passed on to the new fragment,
        // which answers through the request key that this fragment listens on.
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
        // The host activity is finished right after the update activity starts, so back from the
        // update does not return to this dashboard.
        activity.startActivity(AlarmFirmwareUpdateActivity.createIntent(requireContext(), alarm, true))
        activity.finish()
    }

    fun openAreaSettings(areaId: String) {
        val alarm = viewModel.alarm ?: return
        // When no area has this id, area is null and the settings activity still opens, with no
        // area given.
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
        // The activity is finished once device setup starts, so the dashboard is not left behind
        // it on the task.
        val intent = Intent(requireContext(), AddDeviceActivityReskinned::class.java)
        requireActivity().run {
            startActivity(intent)
            finish()
        }
    }
    // endregion
}

/**
 * Chooses one screen, in this order: NO_ACCESS first, then an ALARM alarm, then a panic or fire
 * alarm split by access, then the default state. Because NO_ACCESS is checked first, accessState
 * NO_ACCESS with a FIRE_ALARM still shows the no-access screen, and a fire alarm with FULL_ACCESS
 * shows the owner screen.
 */
@Composable
fun AlarmDashboard(
    state: AlarmDashboardViewState,
    bannerState: DynamicBannerViewState,
    onAreaSelected: (String) -> Unit,
    onArm: () -> Unit,
    onDismissAlarm: () -> Unit,
    canArm: () -> Boolean,
    onDisarmClick: () -> Unit,
    onArmAction: (String, ArmState) -> Unit,
    onPanicClick: () -> Unit,
    onDisarmAction: (String, ArmState) -> Unit,
    onAreaTap: (String) -> Unit,
    onEnterCode: (String) -> Unit,
    noAccessText: (Boolean) -> UiText,
    bannerForArea: (String) -> DynamicBannerViewState,
    onSubscribeClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onAlarmAcknowledge: () -> Unit,
) {
    // Panic and fire alarms get a separate screen depending on the user's access level
    val isPanicOrFireAlarm = state.dashboardState == DashboardState.Alarm(AlarmType.PANIC_ALARM) ||
            state.dashboardState == DashboardState.Alarm(AlarmType.FIRE_ALARM)
    if (state.accessState == AccessState.NO_ACCESS) {
        AlarmDashboardNoAccess(state, noAccessText)
    } else if (state.dashboardState == DashboardState.Alarm(AlarmType.ALARM)) {
        AlarmDashboardAlarmTriggered(state, onAreaTap, onDismissAlarm)
    } else if (isPanicOrFireAlarm && state.accessState == AccessState.FULL_ACCESS) {
        AlarmDashboardPanicOrFireAlarmTriggeredForOwner(state, onAreaTap)
    } else if (isPanicOrFireAlarm && state.accessState != AccessState.FULL_ACCESS) {
        // The guest screen gets true for a panic alarm and false for a fire alarm.
        AlarmDashboardPanicOrFireAlarmTriggeredForGuest(
            state.dashboardState == DashboardState.Alarm(AlarmType.PANIC_ALARM)
        )
    } else {
        AlarmDashboardDefaultState(
            state,
            onAreaSelected,
            onArmAction,
            onDisarmAction,
            onAreaTap,
            bannerState,
            canArm,
            onDisarmClick,
            onPanicClick,
            onSubscribeClick,
            onSettingsClick,
            onArm,
            onEnterCode,
            bannerForArea,
            onAlarmAcknowledge,
        )
        // The tooltip is drawn after the default state, so it appears above it, and it shows only
        // in the default branch.
        if (state.dialogState == AlarmDashboardDialogState.SHOW_AREA_TOOL_TIP) {
            AreasTooltip()
        }
    }
}

@Composable
fun SubscriptionDialog(
    feature: SubscriptionFeature,
    onPrimaryAction: () -> Unit = {},
    onSecondaryAction: () -> Unit = {},
    onDismiss: () -> Unit
) {
    // NOT_SHOWN draws nothing, so callers can pass any feature without checking its status first.
    when (feature.status) {
        SubscriptionFeature.Status.NOT_SHOWN -> {}
        SubscriptionFeature.Status.NOT_ENABLED -> {
            // The primary action goes to onPrimaryAction, and the secondary action and any outside
            // dismissal go to their own callbacks.
            PelneTroAlert(
                actionText = stringResource(2132084809),
                text = feature.title?.let { stringResource(it) },
                secondaryText = feature.body?.let { stringResource(it) },
                leadingIcon = feature.icon,
                isLoading = false,
                secondaryActionText = stringResource(2132082938),
                onClickAction = onPrimaryAction,
                onSecondaryClickAction = onSecondaryAction,
                onDismissAction = onDismiss
            )
        }

        SubscriptionFeature.Status.ENABLED -> when (feature) {
            is SubscriptionFeature.Cellular -> {
                // An enabled cellular feature shows the cell info as table rows; with no cell
                // info, each row gets a null value and shows only its title. The only button is
                // wired to onSecondaryAction.
                PelneTroAlert(
                    text = feature.title?.let { stringResource(it) },
                    contents = {
                        val info = feature.cellInfo
                        PelneTroVerticalSpacer16()
                        TableRow(
                            title = stringResource(2132087089) ,
                            value = info?.signalLevel?.stringResId?.let { stringResource(it) },
                            iconRes = info?.signalLevel?.iconResId
                        )
                        TableRow(stringResource(2132083667), info?.operator)
                        TableRow(stringResource(2132083666), info?.imei)
                        PelneTroVerticalSpacer16()
                    },
                    leadingIcon = feature.icon,
                    isLoading = false,
                    actionText = stringResource(2132082938),
                    onClickAction = onSecondaryAction,
                    onDismissAction = onDismiss
                )
            }
            is SubscriptionFeature.Monitoring -> {
                // For an enabled monitoring feature, both the secondary action and dismissal call
                // onDismiss.
                PelneTroAlert(
                    actionText = stringResource(2132087560),
                    text = feature.title?.let { stringResource(it) },
                    secondaryText = feature.body?.let { stringResource(it) },
                    leadingIcon = feature.icon,
                    isLoading = false,
                    secondaryActionText = stringResource(2132082938),
                    onSecondaryClickAction = { onDismiss() },
                    onDismissAction = { onDismiss() }
                )
            }
        }
    }
}

/**
 * Lays out a title on the left and an optional value with an optional icon on the right.
 */
@Composable
fun TableRow(title: String, value: String? = null, @DrawableRes iconRes: Int? = null) {
    // The padding takes the horizontal spacing first and then the vertical spacing, and
    // SpaceBetween pushes the title and the value group to opposite edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                MainTheme.dimens.spacing8, MainTheme.dimens.spacing12
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Title(title = title)
        // With no value, the row shows only the title; the icon is inside this block, so an
        // iconRes without a value is never drawn.
        value?.let {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing8),
                modifier = Modifier
            ) {
                TrailingTitles(
                    text = it,
                    textColor = MainTheme.colors.contentSecondary
                )
                // The icon has a null content description, so accessibility services treat it as
                // decoration and read only the text next to it.
                iconRes?.let {
                    Icon(
                        painterResource(id = it), null,
                        modifier = Modifier,
                        tint = MainTheme.colors.contentSecondary
                    )
                }
            }
        }
    }
}
