/*
 * Hosts the Compose dashboard for the window actuators of one system inside a fragment. It turns
 * view-model results into screen state, snackbars, bottom sheets and activity launches.
 * WindowActuatorView collects the view model's viewState and routes each Processing, Success or
 * Failure to a local handler. Each handler writes remembered state, which is then passed as plain
 * values to WindowActuatorDashboardScreen. That screen picks a full page from the data status and
 * shows the operation panel whenever the window control state leaves Initialization. The
 * fragment's onResume and onPause start and stop OTA event listening, while the composable's
 * lifecycle hooks reload data and clear the snackbar flags.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHost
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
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
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.navroute.WaOtaUpdateRoute
import com.brabefen.luna.windowactuators.ota.WaOtaUpdateActivity
import com.brabefen.luna.windowactuators.settings.WADeviceSettingsActivity
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.card.PelneTroWindowControlModal
import com.pelnetro.design.composables.card.WindowControlState
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class WindowActuatorFragment : Fragment() {

    /**
     * Read once, on first use, from the fragment arguments. A missing bundle or key yields an
     * empty string rather than null, so the list reload, the OTA listener and the activity intents
     * always receive a String. The key must match the one newInstance writes.
     */
    internal val systemId: String by lazy {
        arguments?.getString("systemId", null) ?: ""
    }

    /**
     * Same fallback to an empty string as systemId. It is used to create the house view model and
     * is passed to the remote-group and device-settings intents.
     */
    internal val houseId: String by lazy {
        arguments?.getString("houseId", null) ?: ""
    }

    /**
     * Scoped to the hosting activity, so every fragment of that activity shares one instance. The
     * creation callback runs only when no instance exists yet, so the first fragment to touch it
     * fixes the houseId it is created with. Later fragments with another houseId still receive
     * that existing instance.
     */
    private val houseViewModel: HouseViewModel by activityViewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<HouseViewModelFactory> {
                it.create(houseId)
            }
        },
    )

    /**
     * Scoped to this fragment. It is handed to WindowActuatorView as the single source of view
     * states, and the fragment's own lifecycle methods use it for OTA listening.
     */
    private val dashboardViewModel: WindowActuatorDashboardViewModel by viewModels()

    /**
     * Serializes the snackbars so that only one is shown at a time.
     */
    private val snackbarMutex = Mutex()

    companion object {
        // The result extra that a launched group-edit or settings activity can set to true;
        // resultLauncher reads it to hide the window control modal.
        const val RESET_COMPLETE_KEY = "RESET_COMPLETE_KEY"

        /**
         * Method to return a new instance of this fragment.
         */
        @JvmStatic
        fun newInstance(systemId: String, houseId: String) =
            WindowActuatorFragment().apply {
                // These keys must match the ones the lazy systemId and houseId read, or both
                // properties fall back to empty strings.
                arguments = Bundle().apply {
                    putString("systemId", systemId)
                    putString("houseId", houseId)
                }
            }

        /** The dashboard list the screen holds. */
        internal fun getDashboardList(state: MutableState<WindowActuatorDashBoardListData>) = state.value

        /** The state the operation panel shows. */
        internal fun getWindowControlState(state: MutableState<WindowControlState>) = state.value

        /** Opens the settings sheet, for an owner only (as the screen's showModalBottomSheet does). */
        @OptIn(ExperimentalMaterialApi::class)
        internal fun showSheetForOwner(scope: CoroutineScope, isOwner: MutableState<Boolean>, sheetState: ModalBottomSheetState) {
            if (isOwner.value) {
                scope.launch { sheetState.show() }
            }
        }

        /** Closes the operation panel and refreshes the list without the loading page (as closeOperationPanel does). */
        internal fun closeOperationDialog(model: WindowActuatorDashboardViewModel, fragment: WindowActuatorFragment, detailRequested: MutableState<Boolean>) {
            model.reset()
            detailRequested.value = false
            model.getWindowActuatorDashboardList(fragment.systemId, false)
        }
    }

    /**
     * Registered in a property initializer, so it exists before the fragment is created, as the
     * Activity Result API requires. Only the boolean extra decides what happens: a result with no
     * intent, or without the extra, leaves the modal as it is, whatever the result code.
     */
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
        // Tied to this composition. showModalBottomSheet uses it because show() suspends while the
        // settings sheet animates open.
        val coroutineScope = rememberCoroutineScope()
        // Chooses which full page the dashboard screen draws. It starts at SUCCESS, so the
        // default-constructed list is drawn until the first Processing or Success result replaces
        // it.
        var dataStatus by remember {
            mutableStateOf(WindowActuatorDashBoardDataStatus.SUCCESS)
        }
        var dashboardList by remember {
            // neverEqualPolicy makes every assignment recompose the readers, even when a refresh
            // delivers a list equal to the one already held.
            mutableStateOf(WindowActuatorDashBoardListData(), neverEqualPolicy())
        }
        // Taken from the latest list or empty result. It gates the more icons, the add-device
        // button and whether the settings sheet may open at all.
        var isOwner by remember {
            mutableStateOf(false)
        }
        // One host per snackbar kind. Each host is also the fixed key of its LaunchedEffect below,
        // so an effect restarts only when its if-block leaves the composition and then enters it
        // again.
        val isOfflineSnackbarHostState = remember { SnackbarHostState() }
        val isObstructedSnackbarHostState = remember { SnackbarHostState() }
        val isFirstSnackbarHostState = remember { SnackbarHostState() }
        val isOtaFailureSnackbarHostState = remember { SnackbarHostState() }
        // Built in onViewSuccess from the offline fields of the list result, and shown as the text
        // of the offline snackbar.
        var offlineMessage by remember {
            mutableStateOf("")
        }
        var obstructedMessage by remember {
            mutableStateOf("")
        }
        // While one of these flags is true, its snackbar effect is in the composition. The effect
        // sets the flag back to false once the snackbar ends, and resetStates clears all of them.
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
        // Names of the devices whose OTA update failed. They are forwarded to WaOtaUpdateActivity
        // when the failure snackbar's action is taken. Every list result or OtaFailureState
        // replaces the array; nothing is merged.
        var otaFailedDevices by remember {
            mutableStateOf<Array<String>>(arrayOf())
        }
        // Resolved during composition because stringResource is composable. The plain handler
        // functions below only read these captured values.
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
        // The operation panel and the settings panel each have their own sheet state, and both
        // start hidden.
        val modalBottomSheetStateWA = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)
        val modalBottomSheetStateSettings =
            rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)
        // True once a group or actuator detail has been requested for the panel. On resume it
        // makes the detail reload too. It is cleared by closeOperationPanel and by a
        // HidePelneTroWindowControlModal state.
        var actuatorDetailRequested by remember {
            mutableStateOf(false)
        }
        // Drives the operation panel: any value other than Initialization makes the dashboard
        // screen bring the panel sheet up.
        var windowControlState by remember {
            mutableStateOf<WindowControlState>(WindowControlState.Initialization)
        }

        /**
         * The operation panel title differs for a window actuator and a group.
         */
        val singleWaNameFormat =
            stringResource(com.brabefen.luna.pelnetro.R.string.device_name_format)
        // The format string itself, not a formatted name, becomes the panel title when a group
        // panel opens.
        val groupNameFormat =
            stringResource(R.string.group_name_format)
        // Set to the group or single-actuator format when a panel opens, and kept until another
        // panel opens.
        var operationPanelTitle by remember {
            mutableStateOf("")
        }
        val obstructedIcon = stringResource(id = R.string.obstruction_message_drawable_resource)
        // Message and retry label used to build the panel's NoConnection state in onViewFailure.
        val offlineDeviceErrorMessage = stringResource(id = R.string.device_offline)
        val noConnectionRetry = stringResource(id = R.string.retry)
        // Filled from NoAccessException.nextRuleText. It is passed as the format argument of the
        // no-access message.
        var noAccessTime by remember {
            mutableStateOf("")
        }

        /**
         * storing the ViewState result to be processed in the [LaunchedEffect] below
         */
        val viewStateResult by viewModel.viewState.collectAsState()
        // Set by list and empty results and cleared by resetStates on pause.
        var hasOtaUpdate by remember { mutableStateOf(false) }
        // Set from DashBoardOffline. It picks which pair of unreachable texts OfflineScreen shows.
        var isOmniSupported by remember { mutableStateOf(false) }
        // Chooses the icon, text and button label of the empty page. It keeps its last value until
        // another DashBoardEmpty arrives.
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
            isObstructedSnackbarShown = false
            isOfflineSnackbarShown = false
            isFirstSnackbarShown = false
            isOtaFailureSnackbarShown = false
            // hasOtaUpdate is cleared together with the snackbar flags, so it returns only with
            // the next list or empty result.
            hasOtaUpdate = false
        }

        // Clears the view model's panel state and forgets the requested detail, so a later resume
        // does not reload it. It then refreshes the list with false, unlike the resume reload,
        // which passes no such argument.
        fun closeOperationPanel() {
            viewModel.reset()
            actuatorDetailRequested = false
            viewModel.getWindowActuatorDashboardList(systemId, false)
        }

        // Does nothing for a non-owner, so the more icon and the add-device button that call it
        // are inert for those users.
        fun showModalBottomSheet(dashboardListSheetState: ModalBottomSheetState) {
            if (isOwner) {
                coroutineScope.launch {
                    dashboardListSheetState.show()
                }
            }
        }

        fun onViewProcessing(
            processing: ViewModelResult.Processing<WindowActuatorDashboardViewModel.ViewState>,
        ) {
            // Dispatches on the request tag. Only the full list load switches to the loading page,
            // and only a detail load puts the panel into Loading. The silent list refresh and any
            // other tag only log.
            when (processing.tag) {
                "get_wa_dashboard_list" -> {
                    dataStatus = WindowActuatorDashBoardDataStatus.LOADING
                }
                "get_wa_dashboard_list_no_show_process" -> {
                    logger.debug("Refresh data, no need to display loading page")
                }
                "get_window_actuator_detail" -> {
                    windowControlState = WindowControlState.Loading
                }
                else -> {
                    logger.debug("In-progress types that do not need to be processed")
                }
            }
        }

        fun onViewSuccess(
            success: ViewModelResult.Success<WindowActuatorDashboardViewModel.ViewState>,
        ) {
            // Each success state maps to one UI reaction. States not listed fall through to the
            // else branch and only log.
            when (val it = success.value) {
                is WindowActuatorDashboardViewModel.ViewState.AccessChanged -> {
                    // Forwarded to the activity-scoped house view model, so the access change
                    // reaches beyond this fragment.
                    houseViewModel.noticeAccessChanged()
                }
                is WindowActuatorDashboardViewModel.ViewState.CloseOperationPanel -> {
                    closeOperationPanel()
                }
                is WindowActuatorDashboardViewModel.ViewState.OpenOperationPanel -> {
                    // The device type decides what opening means. A null type (a group) or a
                    // single window actuator loads a detail into the panel. A remote opens its own
                    // activity, and any other type does nothing.
                    when (it.type) {
                        /**
                         * A null type means the panel is opened for a group.
                         */
                        null -> {
                            operationPanelTitle = groupNameFormat
                            viewModel.getActuatorDetail(null, it.index)
                            // Marking the request makes the resume handler call getActuatorDetail
                            // again while this panel is in use.
                            actuatorDetailRequested = true
                        }
                        AAEDeviceType.WINDOW_ACTUATOR_WA -> {
                            operationPanelTitle = singleWaNameFormat
                            (viewModel.getActuatorDetail(it.type, it.index))
                            actuatorDetailRequested = true
                        }
                        AAEDeviceType.WINDOW_ACTUATOR_REMOTE -> {
                            // it.index must be a valid position in it.list.remoteList, or the
                            // lookup throws. The remote activity is started directly rather than
                            // through resultLauncher, so its result is never read.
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
                    // The view model supplies the panel state directly. Any value other than
                    // Initialization brings the panel sheet up.
                    windowControlState = it.state
                }
                is WindowActuatorDashboardViewModel.ViewState.DashBoardListAndOfflineAndObstructedData -> {
                    // A list result carries the whole dashboard at once: ownership, the list, OTA
                    // flags, and the optional offline and obstructed summaries.
                    isOwner = it.isOwner
                    dashboardList = it.list
                    dataStatus = WindowActuatorDashBoardDataStatus.SUCCESS
                    hasOtaUpdate = it.hasOtaUpdate
                    // A null flag means nothing new is obstructed and leaves any earlier message
                    // and flag as they were. True uses the plural text. False prefixes the single
                    // device's name: for a name Kitchen, the message is "Kitchen " followed by the
                    // singular prompt.
                    it.isMultipleDevicesObstructed?.let { multiply ->
                        obstructedMessage =
                            if (multiply) {
                                multiMessageObstructed
                            } else {
                                "${it.singleObstructedName} $singleMessageObstructed"
                            }
                        isObstructedSnackbarShown = true
                    }
                    // Offline devices follow the same rule: null shows nothing new, true gives the
                    // plural message, and false gives the name plus the single-device text.
                    it.isMultipleDevicesOffline?.let { multiply ->
                        offlineMessage =
                            if (multiply) {
                                multiOfflineMessage
                            } else {
                                "${it.singleOfflineName} $singleOfflineMessage"
                            }
                        isOfflineSnackbarShown = true
                    }
                    // These two flags are assigned outright. A result without OTA success or
                    // failure therefore also removes a pending snackbar of that kind, because its
                    // effect leaves the composition.
                    isFirstSnackbarShown = it.hasOtaSuccess
                    isOtaFailureSnackbarShown = it.hasOtaFailure
                    otaFailedDevices =
                        it.failedList.map { detail -> detail.deviceName }.toTypedArray()
                }
                is WindowActuatorDashboardViewModel.ViewState.OtaFailureState -> {
                    // Unlike the list result, this state only raises the failure snackbar and
                    // replaces the device names that the snackbar hands on.
                    otaFailedDevices =
                        it.failedList.map { detail -> detail.deviceName }.toTypedArray()
                    isOtaFailureSnackbarShown = true
                }
                is WindowActuatorDashboardViewModel.ViewState.OtaSuccessState -> {
                    isFirstSnackbarShown = true
                }
                is WindowActuatorDashboardViewModel.ViewState.DashBoardOffline -> {
                    // Only the page and the Omni flag change. The last list stays held but is not
                    // drawn while the status is OFFLINE.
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
                    // Clearing the marker stops the next resume from reloading the panel detail.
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
            // The cause, not the wrapper, decides the reaction. A list load error gives the error
            // page, and a detail connection error puts the panel into NoConnection with the
            // offline and retry texts. No access gives the no-access page, and anything else only
            // logs.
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
                    // The list and other state are left as they were; only the page and its
                    // message argument change.
                    noAccessTime = exception.nextRuleText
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
                    // Runs before the list reload, and only while a panel detail is marked as
                    // requested, so an open panel refreshes its detail as well.
                    viewModel.getActuatorDetail()
                }
                viewModel.getWindowActuatorDashboardList(systemId)
            },
            onPause = {
                resetStates()
            },
        )

        // Stops OTA event listening when this composition is disposed. This adds to the fragment's
        // onPause, which calls the same clearOtaEventListener.
        DisposableEffect(Unit) {
            onDispose {
                viewModel.clearOtaEventListener()
            }
        }

        /**
         * Snackbars are shown one after another, serialized by [snackbarMutex].
         */

        if (isFirstSnackbarShown) {
            // Keyed on a host state that never changes, so this coroutine starts when the flag
            // turns true and is cancelled when it turns false. Cancelling showSnackbar also
            // dismisses a snackbar that is still on screen, which is what resetStates causes on
            // pause.
            LaunchedEffect(key1 = isFirstSnackbarHostState) {
                snackbarMutex.withLock {
                    isFirstSnackbarHostState.showSnackbar(
                        otaSuccessMessage,
                        duration = SnackbarDuration.Long,
                    )
                    // Clearing the flag inside the lock removes this effect. The lock is freed as
                    // the coroutine ends, which lets the next waiting snackbar through.
                    isFirstSnackbarShown = false
                }
            }
        }

        if (isOtaFailureSnackbarShown) {
            LaunchedEffect(key1 = isOtaFailureSnackbarHostState) {
                snackbarMutex.withLock {
                    // Indefinite, so the snackbar stays until the user dismisses it or takes the
                    // action. The returned result tells which of the two happened.
                    val result = isOtaFailureSnackbarHostState.showSnackbar(
                        messageGotItObstructedMessage,
                        obstructionActionText,
                        duration = SnackbarDuration.Indefinite,
                    )
                    isOtaFailureSnackbarShown = false
                    // Only the action opens the OTA failure list, with the device names from the
                    // latest failure data. A dismissal just clears the flag.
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
                    // Indefinite, with a got-it action. Either ending frees the lock for the next
                    // snackbar.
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
                    // Reuses the offline snackbar's got-it label as its action text, and ends the
                    // same way.
                    isObstructedSnackbarHostState.showSnackbar(
                        obstructedMessage,
                        messageGotItOfflineMessage,
                        duration = SnackbarDuration.Indefinite,
                    )
                    isObstructedSnackbarShown = false
                }
            }
        }

        // viewState is collected as a StateFlow, so an equal result is not emitted again. Each new
        // result restarts this effect and is handled once by exactly one of the three handlers;
        // any other result type is ignored.
        LaunchedEffect(key1 = viewStateResult) {
            when (val result = viewStateResult) {
                is ViewModelResult.Processing -> onViewProcessing(result)
                is ViewModelResult.Success -> onViewSuccess(result)
                is ViewModelResult.Failure -> onViewFailure(result.error)
                else -> {}
            }
        }

        // The fragment itself is passed down for the settings sheet content. Every other input is
        // a plain value, a sheet or snackbar state, or a callback over this composable's state.
        MainTheme {
            WindowActuatorDashboardScreen(
                fragment = this@WindowActuatorFragment,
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
        // The base implementation's result is ignored. The view returned is always a fresh
        // ComposeView that hosts the dashboard.
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {
            setContent {
                WindowActuatorView(dashboardViewModel)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with listenForOtaEvents in onResume, so OTA events are listened to only while the
        // fragment is resumed.
        dashboardViewModel.clearOtaEventListener()
    }

    override fun onResume() {
        super.onResume()
        // Restarted on every resume with the current systemId. An empty id from missing arguments
        // is passed on unchanged.
        dashboardViewModel.listenForOtaEvents(systemId)
    }
}

/**
 * A lost connection wins over any status: a disconnected device always reads as offline, whatever
 * its type. A connected device maps each status to its label. A null type, caught by the else
 * branch, reads as unknown, the same as UNKNOWN.
 */
@Composable
fun GetActuatorStatus(
    type: WindowActuatorStatusType? = WindowActuatorStatusType.UNKNOWN,
    connected: Boolean
) =
    if (!connected) {
        stringResource(R.string.window_actuator_dashboard_offline)
    } else {
        when (type) {
            WindowActuatorStatusType.OPEN -> stringResource(R.string.window_actuator_dashboard_open)
            WindowActuatorStatusType.CLOSE -> stringResource(R.string.window_actuator_dashboard_closed)
            WindowActuatorStatusType.HALF -> stringResource(R.string.window_actuator_dashboard_half)
            WindowActuatorStatusType.VENT -> stringResource(R.string.window_actuator_dashboard_vent)
            WindowActuatorStatusType.OBSTRUCTED -> stringResource(R.string.window_actuator_dashboard_obstructed)
            WindowActuatorStatusType.UNKNOWN -> stringResource(R.string.window_actuator_dashboard_status_unknown)
            WindowActuatorStatusType.MIXED -> stringResource(R.string.window_actuator_dashboard_mixed)
            else -> stringResource(R.string.window_actuator_dashboard_status_unknown)
        }
    }

@Composable
fun LoadScreen() {
    // Centres a spinner on the whole available area, with a loading content description for
    // accessibility.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        PelneTroProgressSpinner(
            contentDescription = stringResource(id = R.string.general_loading_regular),
        )
    }
}

@Composable
fun ControlModalTopBar(
    moreOptionVisible: Boolean,
    onMoreIconClicked: () -> Unit
) {
    // The weighted spacer pushes the optional more icon to the end of the row. With the icon
    // hidden, the row holds only the spacer and its top padding.
    Row(
        modifier = Modifier
            .padding(top = MainTheme.dimens.spacing12),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Spacer(modifier = Modifier.weight(1f))
        if (moreOptionVisible) {
            // The icon can be tapped only while it is visible. The tap is reported to the caller,
            // which decides whether anything opens.
            PelneTroIcon(modifier = Modifier
                .padding(horizontal = MainTheme.dimens.spacing20)
                .clickable { onMoreIconClicked() },
                icon = Icons.THREE_DOTS_SLASH, tint = MainTheme.colors.contentSecondary)
        }
    }
}

@Composable
fun ColumnScope.EmptyScreen(
    showMore: Boolean,
    emptyScreenType: WindowActuatorDashboardViewModel.EmptyScreenType,
    showTopBar: Boolean,
    onMoreIconClicked: () -> Unit,
    onAddDeviceClicked: () -> Unit
) {
    // All three empty types are matched, so this when expression is exhaustive without an else. A
    // new type will not compile until the icon and text cover it.
    val icon = when (emptyScreenType) {
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_LOCK_CONNECTED -> Icons.DEVICE_WA_HUB
        WindowActuatorDashboardViewModel.EmptyScreenType.NO_DEVICE_CONNECTED -> Icons.INFO_CIRCLE
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR -> Icons.DEVICE_WA_GROUP
    }
    // Only the lock-connected case gets the configuration label; the other two types share the
    // add-devices label.
    val buttonText = when (emptyScreenType) {
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_LOCK_CONNECTED -> R.string.window_actuator_dashboard_window_actuator_configuration
        else -> R.string.general_menu_item_add_devices
    }
    val text = when (emptyScreenType) {
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_LOCK_CONNECTED ->
            R.string.window_actuator_dashboard_window_actuator_configuration_instruction
        WindowActuatorDashboardViewModel.EmptyScreenType.NO_DEVICE_CONNECTED ->
            R.string.window_actuator_dashboard_active_device_instruction
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR ->
            R.string.window_actuator_dashboard_window_actuator_config_instruction
    }
    // The top bar is optional here, although the dashboard always requests it.
    if (showTopBar) {
        ControlModalTopBar(showMore, onMoreIconClicked)
    }
    PelneTroIcon(modifier = Modifier
        .align(Alignment.CenterHorizontally)
        .padding(top = emptyScreenTopPadding)
        .height(MainTheme.dimens.spacing64)
        .width(MainTheme.dimens.spacing64),
        icon = icon)
    PelneTroLabelSmallText(text = stringResource(id = text),
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = MainTheme.dimens.spacing32),
        color = MainTheme.colors.contentSecondary)
    // The weighted spacer fills the column between the text and the button, which keeps the button
    // towards the bottom.
    Spacer(modifier = Modifier.weight(1f))
    // The button appears only when showMore is true, which the dashboard sets from isOwner. Its
    // tap goes to the same callback as the more icon.
    if (showMore) {
        PelneTroSecondaryButton(modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .fillMaxWidth()
            .padding(start = MainTheme.dimens.spacing16, end = MainTheme.dimens.spacing16, bottom = emptyScreenButtonPadding),
            text = stringResource(buttonText),
            onClick = onAddDeviceClicked)
    }
}

@Composable
fun ColumnScope.OfflineScreen(showMore: Boolean) {
    PelneTroIcon(modifier = Modifier
        .align(Alignment.CenterHorizontally)
        .padding(top = offlineScreenTopPadding)
        .height(MainTheme.dimens.spacing64)
        .width(MainTheme.dimens.spacing64),
        icon = Icons.WIFI_SLASH)
    // Here showMore carries the Omni flag. True picks the device-unreachable texts and false picks
    // the for_more variants, for both the title and the paragraph.
    PelneTroLabelLargeText(
        text = stringResource(
            if (showMore) {
                R.string.window_actuator_dashboard_device_unreachable_error
            } else {
                R.string.window_actuator_dashboard_unreachable_error_for_more
            }
        ),
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = MainTheme.dimens.spacing24)
    )
    PelneTroParagraphMediumText(
        text = stringResource(
            if (showMore) {
                R.string.window_actuator_dashboard_device_unreachable_error_message
            } else {
                R.string.window_actuator_dashboard_unreachable_error_message_for_more
            }
        ),
        modifier = Modifier
            .padding(
                start = MainTheme.dimens.spacing16,
                top = MainTheme.dimens.spacing16,
                end = MainTheme.dimens.spacing16
            ),
        textAlign = TextAlign.Center
    )
}

@Composable
fun NoAccessScreen(userType: String) {
    // The userType argument fills the placeholder of the no-access string; the dashboard passes
    // the next rule text into it.
    val dimens = MainTheme.dimens

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PelneTroIcon(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .height(dimens.spacing64)
                .width(dimens.spacing64),
            icon = Icons.EXCLAMATION_CIRCLE
        )

        PelneTroLabelLargeText(
            text = stringResource(R.string.accesscontrol_access_control_dashboard_no_access, userType),
            modifier = Modifier.padding(
                top = dimens.spacing24,
                start = dimens.spacing64,
                end = dimens.spacing64
            ),
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun ErrorScreen() {
    // A single constraint reference centres the icon and message column in the parent.
    ConstraintLayout(modifier = Modifier.fillMaxSize()) {
        val content = createRef()

        Column(
            modifier = Modifier.constrainAs(content) {
                centerTo(parent)
            }
        ) {
            PelneTroIcon(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .height(MainTheme.dimens.spacing64)
                    .width(MainTheme.dimens.spacing64),
                icon = Icons.EXCLAMATION_CIRCLE
            )

            PelneTroLabelLargeText(
                text = stringResource(R.string.window_actuator_dashboard_general_error),
                modifier = Modifier.padding(
                    top = MainTheme.dimens.spacing24,
                    start = MainTheme.dimens.spacing64,
                    end = MainTheme.dimens.spacing64
                ),
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun SuccessScreen(
    moreIconVisible: Boolean,
    dashboardListData: WindowActuatorDashBoardListData,
    onMoreIconClicked: () -> Unit,
    onDeviceClicked: (deviceType: AAEDeviceType?, index: Int) -> Unit
) {
    // The top bar sits above the grid. Its more icon appears only for owners, as the dashboard
    // passes that flag.
    ControlModalTopBar(moreIconVisible, onMoreIconClicked)
    // Two fixed columns. Groups come first, then actuators, then remotes. Each itemsIndexed call
    // counts from zero within its own list, so the index handed on is a position in that item's
    // list.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().padding(
            start = MainTheme.dimens.spacing16,
            end = MainTheme.dimens.spacing16,
            top = MainTheme.dimens.spacing20
        ),
        verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16),
        horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16)
    ) {
        // Items are keyed by their device ids
        itemsIndexed(dashboardListData.groupList, key = { _, item -> item.groupId }) { index, _ ->
            GroupItemContent(dashboardListData.groupList, onDeviceClicked)(this, index)
        }
        // All three lists share one grid, so no group, actuator and remote id may coincide,
        // because lazy grids reject duplicate keys.
        itemsIndexed(dashboardListData.actuatorList, key = { _, item -> item.actuatorId }) { index, _ ->
            ActuatorItemContent(dashboardListData.actuatorList, onDeviceClicked)(this, index)
        }
        itemsIndexed(dashboardListData.remoteList, key = { _, item -> item.remoteId }) { index, _ ->
            SuccessScreenItemsIndexedItem(dashboardListData.remoteList, onDeviceClicked)(this, index)
        }
    }
}

/**
 * Top offset of the offline icon. It is a fixed value rather than a theme spacing.
 */
private val offlineScreenTopPadding = 230.dp

private val largeTopPadding = 240.dp

/**
 * Top offset of the empty-page icon.
 */
private val emptyScreenTopPadding = 140.dp

/**
 * Bottom padding under the empty-page button.
 */
private val emptyScreenButtonPadding = 120.dp

/**
 * Logs under the fragment's simple class name. The handlers above use it for results they do not
 * act on.
 */
private val logger = LoggerFactory.getLogger(WindowActuatorFragment::class.java.simpleName)

/**
 * The window actuator dashboard of one system: the page for its data status (loading, error,
 * offline, empty, no access, or its groups, actuators and remotes), the snackbars, the operation
 * panel of the group or actuator tapped, and the owner's settings sheet.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun WindowActuatorDashboardScreen(
    fragment: WindowActuatorFragment,
    viewModel: WindowActuatorDashboardViewModel,
    systemId: String,
    dataStatus: WindowActuatorDashBoardDataStatus,
    dashboardList: WindowActuatorDashBoardListData,
    isOwner: Boolean,
    hasOtaUpdate: Boolean,
    isOmniSupported: Boolean,
    emptyScreenType: WindowActuatorDashboardViewModel.EmptyScreenType,
    noAccessTime: String,
    operationPanelTitle: String,
    windowControlState: WindowControlState,
    operationPanelSheetState: ModalBottomSheetState,
    settingsSheetState: ModalBottomSheetState,
    offlineSnackbarHostState: SnackbarHostState,
    obstructedSnackbarHostState: SnackbarHostState,
    otaSuccessSnackbarHostState: SnackbarHostState,
    otaFailureSnackbarHostState: SnackbarHostState,
    onShowSettings: () -> Unit,
    onCloseOperationPanel: () -> Unit,
) {
    // Used by the panel's close callback, since hide() suspends while the sheet animates.
    val scope = rememberCoroutineScope()

    // The panel opens once a group or actuator was tapped and its state is being loaded or shown.
    LaunchedEffect(windowControlState) {
        // Re-runs on every change of state. Loading, NoConnection and data states all bring the
        // sheet up or keep it up, while Initialization leaves it as it is.
        if (windowControlState != WindowControlState.Initialization) operationPanelSheetState.show()
    }
    LaunchedEffect(operationPanelSheetState.isVisible) {
        // Also runs on first composition, when the sheet is hidden; the Initialization check keeps
        // that from counting as a close. After that, any hide with a non-initial state, whether
        // from the close button or a swipe, refreshes through onCloseOperationPanel.
        if (!operationPanelSheetState.isVisible && windowControlState != WindowControlState.Initialization) {
            onCloseOperationPanel()
        }
    }

    // The settings sheet wraps the panel's layout, so when both are open the settings sheet is
    // drawn above the operation panel.
    ModalBottomSheetLayout(
        sheetState = settingsSheetState,
        sheetContent = { with(AddGroupOrActuatorSheetContent(fragment, scope, settingsSheetState)) { composeContent() } }
    ) {
        // The panel's onStateChange ignores the new state object. It sends the view model the
        // position selected before the change, from selectedIndexOf, together with the chosen
        // index.
        ModalBottomSheetLayout(
            sheetState = operationPanelSheetState,
            sheetContent = {
                ControlModalTopBar(moreOptionVisible = isOwner, onMoreIconClicked = GoSettingsAction(viewModel))
                PelneTroWindowControlModal(
                    title = operationPanelTitle,
                    state = windowControlState,
                    onStateChange = { _, index -> viewModel.operateWindowControl(selectedIndexOf(windowControlState), index) },
                    onClose = { scope.launch { operationPanelSheetState.hide() } },
                )
            }
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Exactly one page is drawn per status. A tap on the SUCCESS page goes through
                    // checkUserAccess with the current list instead of opening the panel directly.
                    when (dataStatus) {
                        WindowActuatorDashBoardDataStatus.LOADING -> LoadScreen()
                        WindowActuatorDashBoardDataStatus.ERROR -> ErrorScreen()
                        WindowActuatorDashBoardDataStatus.OFFLINE -> OfflineScreen(isOmniSupported)
                        WindowActuatorDashBoardDataStatus.NO_ACCESS -> NoAccessScreen(noAccessTime)
                        WindowActuatorDashBoardDataStatus.EMPTY -> EmptyScreen(
                            showMore = isOwner,
                            emptyScreenType = emptyScreenType,
                            showTopBar = true,
                            onMoreIconClicked = onShowSettings,
                            onAddDeviceClicked = onShowSettings,
                        )
                        WindowActuatorDashBoardDataStatus.SUCCESS -> SuccessScreen(
                            moreIconVisible = isOwner,
                            dashboardListData = dashboardList,
                            onMoreIconClicked = onShowSettings,
                            onDeviceClicked = { type, index -> viewModel.checkUserAccess(type, index, dashboardList) },
                        )
                    }
                }
                // The four hosts are stacked at the bottom above the page. The shared mutex in
                // WindowActuatorView keeps at most one of them showing at a time.
                Column(modifier = Modifier.align(Alignment.BottomCenter)) {
                    SnackbarHost(hostState = offlineSnackbarHostState)
                    SnackbarHost(hostState = obstructedSnackbarHostState)
                    SnackbarHost(hostState = otaSuccessSnackbarHostState)
                    SnackbarHost(hostState = otaFailureSnackbarHostState)
                }
            }
        }
    }
}

/** The position the control shows before an operation: the selected one, or none. */
private fun selectedIndexOf(state: WindowControlState): Int = when (state) {
    is WindowControlState.Default -> state.selectedIndex
    is WindowControlState.Information -> state.selectedIndex
    else -> WindowActuatorDashboardViewModel.WaSpecialPosition.WINDOW_CONTROL_STATE_DEFAULT_POSITION.index
}
