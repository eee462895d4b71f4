package com.brabefen.luna.windowactuators.dashboard.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.main.house.HouseViewModel
import com.brabefen.luna.ui.main.house.HouseViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.brabefen.luna.windowactuators.group.EditWindowGroupActivity
import com.brabefen.luna.windowactuators.group.RemoteGroupManagementActivity
import com.brabefen.luna.windowactuators.model.dashboard.WADashboardException
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardDataStatus
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.navroute.WaOtaUpdateRoute
import com.brabefen.luna.windowactuators.ota.WaOtaUpdateActivity
import com.brabefen.luna.windowactuators.settings.WADeviceSettingsActivity
import com.pelnetro.design.composables.card.WindowControlState
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@AndroidEntryPoint
class WindowActuatorFragment : Fragment() {

    private val systemId: String by lazy {
        // A missing argument yields an empty string rather than null.
        arguments?.getString("systemId", null) ?: ""
    }

    private val houseId: String by lazy {
        arguments?.getString("houseId", null) ?: ""
    }

    /**
     * Shared with the host activity. The creation callback runs only when the view model does not
     * exist yet in the activity's store. If another fragment created it first, that fragment's
     * houseId is the one used.
     */
    private val houseViewModel: HouseViewModel by activityViewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<HouseViewModelFactory> {
                // Reading houseId here resolves the lazy value, so arguments must already be set;
                // newInstance sets them before the fragment is attached.
                it.create(houseId)
            }
        },
    )

    /**
     * Scoped to this fragment, unlike houseViewModel.
     */
    private val dashboardViewModel: WindowActuatorDashboardViewModel by viewModels()

    /**
     * Serializes the snackbars so that only one is shown at a time.
     */
    private val snackbarMutex = Mutex()

    companion object {
        // Extra name that launched activities put in their result to report a completed reset.
        const val RESET_COMPLETE_KEY = "RESET_COMPLETE_KEY"

        /**
         * Method to return a new instance of this fragment.
         */
        @JvmStatic
        fun newInstance(systemId: String, houseId: String) =
            WindowActuatorFragment().apply {
                arguments = Bundle().apply {
                    putString("systemId", systemId)
                    putString("houseId", houseId)
                }
            }
    }

    private val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.data?.getBooleanExtra(RESET_COMPLETE_KEY, false) == true) {
                dashboardViewModel.hidePelneTroWindowControlModal()
            }
        }

    /**
     * Compose view to display the wa dashboard viewState
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun WindowActuatorView(
        viewModel: WindowActuatorDashboardViewModel,
    ) {
        val coroutineScope = rememberCoroutineScope()
        var dataStatus by remember {
            mutableStateOf(WindowActuatorDashBoardDataStatus.SUCCESS)
        }
        var dashboardList by remember {
            // neverEqualPolicy makes every assignment trigger recomposition, even when the new
            // list equals the old one or is the same instance.
            mutableStateOf(WindowActuatorDashBoardListData(), neverEqualPolicy())
        }
        var isOwner by remember {
            mutableStateOf(false)
        }
        val isOfflineSnackbarHostState = remember { SnackbarHostState() }
        val isObstructedSnackbarHostState = remember { SnackbarHostState() }
        val isFirstSnackbarHostState = remember { SnackbarHostState() }
        val isOtaFailureSnackbarHostState = remember { SnackbarHostState() }
        var offlineMessage by remember {
            mutableStateOf("")
        }
        var obstructedMessage by remember {
            mutableStateOf("")
        }
        var isOfflineSnackbarShown by remember {
            mutableStateOf(false)
        }
        var isObstructedSnackbarShown by remember {
            mutableStateOf(false)
        }
        var isFirstSnackbarShown by remember {
            mutableStateOf(false)
        }
        var isOtaFailureSnackbarShown by remember {
            mutableStateOf(false)
        }
        var otaFailedDevices by remember {
            mutableStateOf<Array<String>>(arrayOf())
        }
        val singleMessageObstructed =
            stringResource(R.string.window_obstructed_mode_prompt_singular)
        val multiMessageObstructed =
            stringResource(R.string.window_obstructed_mode_prompt_plural)
        val singleOfflineMessage =
            stringResource(R.string.single_device_offline_message)
        val multiOfflineMessage =
            stringResource(R.string.multi_devices_offline_message)
        val otaSuccessMessage =
            stringResource(R.string.ota_update_success_message)
        val messageGotItOfflineMessage =
            stringResource(R.string.got_it)
        val messageGotItObstructedMessage =
            stringResource(R.string.obstruction_message_got_it)
        val obstructionActionText =
            stringResource(R.string.obstruction_message_action)
        // The operation panel and the settings sheet have separate states, so opening one does not
        // change the other.
        val modalBottomSheetStateWA = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)
        val modalBottomSheetStateSettings =
            rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)
        var actuatorDetailRequested by remember {
            mutableStateOf(false)
        }
        var windowControlState by remember {
            mutableStateOf<WindowControlState>(WindowControlState.Initialization)
        }

        /**
         * The operation panel title differs for a window actuator and a group.
         */
        val singleWaNameFormat =
            stringResource(com.brabefen.luna.pelnetro.R.string.device_name_format)
        val groupNameFormat =
            stringResource(R.string.group_name_format)
        var operationPanelTitle by remember {
            mutableStateOf("")
        }
        val obstructedIcon = stringResource(id = R.string.obstruction_message_drawable_resource)
        val offlineDeviceErrorMessage = stringResource(id = R.string.device_offline)
        val noConnectionRetry = stringResource(id = R.string.retry)
        var noAccessTime by remember {
            mutableStateOf("")
        }

        /**
         * storing the ViewState result to be processed in the [LaunchedEffect] below
         */
        val viewStateResult by viewModel.viewState.collectAsState()
        var hasOtaUpdate by remember { mutableStateOf(false) }
        var isOmniSupported by remember { mutableStateOf(false) }
        var emptyScreenType by remember {
            mutableStateOf(WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR)
        }

        /**
         * A helper function that helps in resetting the state of view.
         * This is usually called when the view goes into [Lifecycle.Event.ON_PAUSE]
         * Since when the view is not visible, a snackbar shall show only when
         * the view is back to [Lifecycle.Event.ON_RESUME] state.
         */
        fun resetStates() {
            // These are cleared on pause so that no snackbar effect stays in composition while the
            // view is hidden. The list request on resume sets them again from fresh data.
            isObstructedSnackbarShown = false
            isOfflineSnackbarShown = false
            isFirstSnackbarShown = false
            isOtaFailureSnackbarShown = false
            // hasOtaUpdate is also cleared and comes back only when the next list or empty result
            // arrives.
            hasOtaUpdate = false
        }

        fun closeOperationPanel() {
            // The view model is reset before the list is refreshed, so the refresh does not run
            // against the panel's state.
            viewModel.reset()
            actuatorDetailRequested = false
            viewModel.getWindowActuatorDashboardList(systemId, false)
        }

        fun showModalBottomSheet(dashboardListSheetState: ModalBottomSheetState) {
            // Non-owners never get the settings sheet; the request is silently ignored.
            if (isOwner) {
                coroutineScope.launch {
                    dashboardListSheetState.show()
                }
            }
        }

        fun onViewProcessing(
            processing: ViewModelResult.Processing<WindowActuatorDashboardViewModel.ViewState>,
        ) {
            // The tag selects the effect. A plain list load shows the loading page, a refresh
            // without progress leaves the current screen, and a detail load puts the panel into
            // its loading state.
            when (processing.tag) {
                "get_wa_dashboard_list" -> {
                    dataStatus = WindowActuatorDashBoardDataStatus.LOADING
                }
                "get_wa_dashboard_list_no_show_process" -> {
                    logger.debug("Refresh data, no need to display loading page")
                }
                "get_window_actuator_detail" -> {
                    windowControlState = WindowControlState.Loading(
                        obstructedIcon,
                    )
                }
                else -> {
                    logger.debug("In-progress types that do not need to be processed")
                }
            }
        }

        fun onViewSuccess(
            success: ViewModelResult.Success<WindowActuatorDashboardViewModel.ViewState>,
        ) {
            // it shadows nothing outside; every branch reads fields from this success value.
            when (val it = success.value) {
                is WindowActuatorDashboardViewModel.ViewState.AccessChanged -> {
                    houseViewModel.noticeAccessChanged()
                }
                is WindowActuatorDashboardViewModel.ViewState.CloseOperationPanel -> {
                    closeOperationPanel()
                }
                is WindowActuatorDashboardViewModel.ViewState.OpenOperationPanel -> {
                    when (it.type) {
                        /**
                         * A null type means the panel is opened for a group.
                         */
                        null -> {
                            operationPanelTitle = groupNameFormat
                            // The group panel passes a null type together with the index.
                            viewModel.getActuatorDetail(null, it.index)
                            actuatorDetailRequested = true
                        }
                        AAEDeviceType.WINDOW_ACTUATOR_WA -> {
                            operationPanelTitle = singleWaNameFormat
                            (viewModel.getActuatorDetail(it.type, it.index))
                            actuatorDetailRequested = true
                        }
                        AAEDeviceType.WINDOW_ACTUATOR_REMOTE -> {
                            requireActivity().startActivity(
                                RemoteGroupManagementActivity.createIntent(
                                    context,
                                    systemId,
                                    it.list.remoteList[it.index].remoteId,
                                    houseId,
                                ),
                            )
                        }
                        else -> {}
                    }
                }
                is WindowActuatorDashboardViewModel.ViewState.WindowGroupAndGroupIdData -> {
                    /**
                     * passing groupId to be edited in the [EditWindowGroupActivity]
                     */
                    resultLauncher.launch(
                        EditWindowGroupActivity.createIntent(
                            requireContext(),
                            systemId,
                            it.groupId,
                        ),
                    )
                }
                is WindowActuatorDashboardViewModel.ViewState.WindowActuatorAndDeviceIdData -> {
                    /**
                     * passing the device id to be edited in the
                     * [WADeviceSettingsActivity]
                     */
                    resultLauncher.launch(
                        WADeviceSettingsActivity.createIntent(
                            requireContext(),
                            systemId,
                            houseId,
                            it.deviceId,
                            WADeviceSettingsRoute.WA_SETTINGS,
                        ),
                    )
                }
                is WindowActuatorDashboardViewModel.ViewState.WindowControlStateData -> {
                    windowControlState = it.state
                }
                is WindowActuatorDashboardViewModel.ViewState.DashBoardListAndOfflineAndObstructedData -> {
                    isOwner = it.isOwner
                    dashboardList = it.list
                    dataStatus = WindowActuatorDashBoardDataStatus.SUCCESS
                    hasOtaUpdate = it.hasOtaUpdate
                    // A null value means no obstructed device and leaves the message and flag
                    // untouched. True uses the plural text. False prefixes the single device name,
                    // so a device named "Kitchen" gives "Kitchen " followed by the singular
                    // prompt.
                    it.isMultipleDevicesObstructed?.let { multiply ->
                        obstructedMessage =
                            if (multiply) {
                                multiMessageObstructed
                            } else {
                                "${it.singleObstructedName} $singleMessageObstructed"
                            }
                        isObstructedSnackbarShown = true
                    }
                    // Same three-way rule as the obstruction message: null skips, true is plural,
                    // and false prefixes the single offline device name.
                    it.isMultipleDevicesOffline?.let { multiply ->
                        offlineMessage =
                            if (multiply) {
                                multiOfflineMessage
                            } else {
                                "${it.singleOfflineName} $singleOfflineMessage"
                            }
                        isOfflineSnackbarShown = true
                    }
                    // These two flags are overwritten on every list result, not only set. A result
                    // without OTA success or failure sets them false, which removes a pending or
                    // showing OTA snackbar.
                    isFirstSnackbarShown = it.hasOtaSuccess
                    isOtaFailureSnackbarShown = it.hasOtaFailure
                    // The device names are kept for the failure list screen opened from the OTA
                    // failure snackbar.
                    otaFailedDevices =
                        it.failedList.map { detail -> detail.deviceName }.toTypedArray()
                }
                is WindowActuatorDashboardViewModel.ViewState.OtaFailureState -> {
                    otaFailedDevices =
                        it.failedList.map { detail -> detail.deviceName }.toTypedArray()
                    isOtaFailureSnackbarShown = true
                }
                is WindowActuatorDashboardViewModel.ViewState.OtaSuccessState -> {
                    isFirstSnackbarShown = true
                }
                is WindowActuatorDashboardViewModel.ViewState.DashBoardOffline -> {
                    dataStatus = WindowActuatorDashBoardDataStatus.OFFLINE
                    isOmniSupported = it.supportOmni
                }
                is WindowActuatorDashboardViewModel.ViewState.DashBoardEmpty -> {
                    isOwner = it.isOwner
                    dataStatus = WindowActuatorDashBoardDataStatus.EMPTY
                    hasOtaUpdate = it.hasOtaUpdate
                    emptyScreenType = it.emptyScreenType
                }
                is WindowActuatorDashboardViewModel.ViewState.HidePelneTroWindowControlModal -> {
                    actuatorDetailRequested = false
                }
                else -> {
                    logger.debug("Types of success that do not need to be handled")
                }
            }
        }

        fun onViewFailure(failure: ViewModelException) {
            /**
             * In case of failure, we are either showing an error screen
             * (whenever fetching [WindowActuatorDashBoardListData] fails)
             * or updating the window control state.
             */
            val exception = failure.cause
            when (exception) {
                is WADashboardException.LoadWAErrorException -> {
                    dataStatus = WindowActuatorDashBoardDataStatus.ERROR
                }
                is WADashboardException.WindowControlNoConnectionException -> {
                    /**
                     * Getting the device detail failed, a no connection state is shown.
                     */
                    windowControlState = WindowControlState.NoConnection(
                        Icons.WIFI_SLASH,
                        offlineDeviceErrorMessage,
                        noConnectionRetry,
                    )
                }
                is WADashboardException.NoAccessException -> {
                    dataStatus = WindowActuatorDashBoardDataStatus.NO_ACCESS
                    // exception is smart-cast here, so time is read from NoAccessException.
                    noAccessTime = exception.time
                }
                else -> {
                    logger.debug("Types of failures that do not need to be handled")
                }
            }
        }

        /**
         * Reload the data on resume and reset the snackbar flags on pause
         */
        DisposableEffectWithLifecycle(
            onResume = {
                if (actuatorDetailRequested) {
                    viewModel.getActuatorDetail()
                }
                viewModel.getWindowActuatorDashboardList(systemId)
            },
            onPause = {
                resetStates()
            },
        )

        // Runs when the composition is disposed with the view. It is paired with the listener
        // clearing in onPause, so the listener is removed even if the view goes away without a
        // pause.
        DisposableEffect(Unit) {
            onDispose {
                viewModel.clearOtaEventListener()
            }
        }

        /**
         * Snackbars are shown one after another, serialized by [snackbarMutex].
         */

        if (isFirstSnackbarShown) {
            // The key never changes, so this effect starts only when the flag turns true and this
            // branch enters composition. Setting the flag true again while it is already true does
            // not show a second snackbar. When the flag turns false, the effect leaves composition
            // and its coroutine is cancelled. withLock then releases snackbarMutex.
            LaunchedEffect(key1 = isFirstSnackbarHostState) {
                // The lock is held for the whole time the snackbar is shown. The other snackbar
                // effects suspend here until it is released.
                snackbarMutex.withLock {
                    isFirstSnackbarHostState.showSnackbar(
                        otaSuccessMessage,
                        duration = SnackbarDuration.Long,
                    )
                    // The flag is cleared only after showSnackbar returns, so the effect stays in
                    // composition until the snackbar is dismissed or times out.
                    isFirstSnackbarShown = false
                }
            }
        }

        if (isOtaFailureSnackbarShown) {
            LaunchedEffect(key1 = isOtaFailureSnackbarHostState) {
                snackbarMutex.withLock {
                    val result = isOtaFailureSnackbarHostState.showSnackbar(
                        messageGotItObstructedMessage,
                        obstructionActionText,
                        duration = SnackbarDuration.Indefinite,
                    )
                    // The flag is cleared before the activity starts. No suspension point follows,
                    // so the launch still runs in this coroutine.
                    isOtaFailureSnackbarShown = false
                    // Only the action button opens the failure list; a plain dismiss does nothing
                    // more.
                    if (result == SnackbarResult.ActionPerformed) {
                        startActivity(
                            WaOtaUpdateActivity.createIntent(
                                requireContext(),
                                systemId,
                                WaOtaUpdateRoute.UPDATE_FAIL_LIST_DASHBOARD,
                                otaFailedDevices,
                                false,
                            ),
                        )
                    }
                }
            }
        }
        if (isOfflineSnackbarShown) {
            LaunchedEffect(key1 = isOfflineSnackbarHostState) {
                snackbarMutex.withLock {
                    isOfflineSnackbarHostState.showSnackbar(
                        offlineMessage,
                        messageGotItOfflineMessage,
                        duration = SnackbarDuration.Indefinite,
                    )
                    isOfflineSnackbarShown = false
                }
            }
        }

        if (isObstructedSnackbarShown) {
            LaunchedEffect(key1 = isObstructedSnackbarHostState) {
                snackbarMutex.withLock {
                    isObstructedSnackbarHostState.showSnackbar(
                        obstructedMessage,
                        messageGotItOfflineMessage,
                        duration = SnackbarDuration.Indefinite,
                    )
                    isObstructedSnackbarShown = false
                }
            }
        }

        // Keyed on the collected result, so each new value is handled once. collectAsState without
        // an initial value reads a StateFlow, which drops a value equal to the current one. An
        // identical ViewState emitted twice is therefore handled only once.
        LaunchedEffect(key1 = viewStateResult) {
            when (val result = viewStateResult) {
                is ViewModelResult.Processing -> onViewProcessing(result)
                is ViewModelResult.Success -> onViewSuccess(result)
                is ViewModelResult.Failure -> onViewFailure(result.exception)
                else -> {}
            }
        }

        MainTheme {
            WindowActuatorDashboardScreen(
                viewModel = viewModel,
                systemId = systemId,
                dataStatus = dataStatus,
                dashboardList = dashboardList,
                isOwner = isOwner,
                hasOtaUpdate = hasOtaUpdate,
                isOmniSupported = isOmniSupported,
                emptyScreenType = emptyScreenType,
                noAccessTime = noAccessTime,
                operationPanelTitle = operationPanelTitle,
                windowControlState = windowControlState,
                operationPanelSheetState = modalBottomSheetStateWA,
                settingsSheetState = modalBottomSheetStateSettings,
                offlineSnackbarHostState = isOfflineSnackbarHostState,
                obstructedSnackbarHostState = isObstructedSnackbarHostState,
                otaSuccessSnackbarHostState = isFirstSnackbarHostState,
                otaFailureSnackbarHostState = isOtaFailureSnackbarHostState,
                onShowSettings = { showModalBottomSheet(modalBottomSheetStateSettings) },
                onCloseOperationPanel = { closeOperationPanel() },
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The base call is kept for its side effects; the view it returns is replaced by the
        // ComposeView.
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                WindowActuatorView(dashboardViewModel)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // OTA events are listened for only between resume and pause. This must stay paired with
        // listenForOtaEvents in onResume.
        dashboardViewModel.clearOtaEventListener()
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume; onPause clears it, so registrations do not pile up.
        dashboardViewModel.listenForOtaEvents(systemId)
    }
}
