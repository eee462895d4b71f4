/*
 * Drives the alarm hub dashboard screen: it loads the user's credentials, then fetches devices,
 * areas, hub details and banner messages together, and turns the results into icon, card, dialog,
 * banner and progress state. Each piece lives in its own private flow, and two collectors started
 * in init merge them into the public view state and banner view state, so callers change a private
 * flow and the UI follows. Arm and disarm calls show a processing icon first, restore the previous
 * icon on failure, and refetch the hub on success. Live channel events and the firmware, arming
 * and general listeners trigger lighter reloads through loadAlarmData, which reuses the
 * credentials and devices from the full load.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.annotation.VisibleForTesting
import java.time.Instant
import java.time.Duration
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmDataStreamChannel
import com.brabefen.luna.alarms.common.DateTimeStringFormattingUtils
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.ArmStateErrorResponse
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.data.dto.DynamicBannerMessages
import com.brabefen.luna.alarms.data.dto.UpdateAlarmStateRequest
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.AlarmHub.AreaAlarmState
import com.brabefen.luna.alarms.model.AlarmHub.AreaArmState
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms.model.armStateToArmStateRequest
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.SensorDevice
import com.brabefen.luna.alarms_cameras_common.data.FeatureEnablement
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.common.UiText
import com.brabefen.luna.ui.common.UiText.DynamicString
import com.brabefen.luna.ui.common.UiText.StringResource
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.combine10
import com.brabefen.luna.utils.isAllSuccessful
import com.brabefen.luna.utils.isSuccessFul
import com.brabefen.luna.utils.valueOr
import com.brabefen.luna.utils.valueOrNull
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The assisted alarmId picks the hub for every repository call. currentNumberOfAreas is the area
 * count the caller already knew, compared after loading to decide whether the area tool tip is
 * shown.
 */
@HiltViewModel(assistedFactory = AlarmDashboardViewModelFactory::class)
class AlarmDashboardViewModel @AssistedInject constructor(
    private val repository: AlarmRepository,
    @IODispatcher val dispatcher: CoroutineDispatcher,
    deviceOnlineHelperFactory: DeviceOnlineHelper.Factory,
    @Assisted internal val alarmId: String,
    @Assisted private val currentNumberOfAreas: Int
) : ViewModel() {

    internal companion object {
        /**
         * Named by the simple class name, so log lines carry only "AlarmDashboardViewModel".
         */
        internal val LOGGER: Logger = LoggerFactory.getLogger(AlarmDashboardViewModel::class.java.simpleName)
        /**
         * Parses the start time of a guest schedule rule, which must come as text in this exact
         * UTC-style shape with milliseconds; other shapes throw inside getGuestAccessScheduleText
         * and fall into its catch.
         */
        private val DATE_TIME_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    /**
     * Last hub details fetched; null until a load succeeds, and reset to null when a later fetch
     * fails, since the fetches store valueOrNull.
     */
    var alarm: AlarmHub? = null
    /**
     * Set once the credentials call succeeds; passed to every later hub and area fetch so results
     * stay limited to what this user may see.
     */
    var credentials: CredentialsResponse? = null
    /**
     * Areas the user can access, as last fetched; ALL_AREAS operations expand to exactly these
     * ids.
     */
    var areas: List<SecurityArea> = emptyList()
    /**
     * Area and arm state of the last arm attempt that failed or was sent to the add-sensors
     * dialog; before either happens it holds the UNINITIALISED default.
     */
    var latestArmingRequest: Pair<String, ArmState> = Pair("", ArmState.UNINITIALISED)
    /**
     * Filled only by the full load; loadAlarmData and parseInhibitErrors reuse this list without
     * refetching it.
     */
    private var devices: List<AlarmDevice> = emptyList()
    private val deviceOnlineHelper = deviceOnlineHelperFactory.create()

    /**
     * Stays active for the exit delay of the current arming; disarmArea checks it to tell whether
     * a countdown is still running.
     */
    private var armingProgressJob: Job? = null
    /**
     * At most one countdown runs, because every start cancels the one held here first.
     */
    private var countdownJob: Job? = null

    private val dashboardState = MutableStateFlow<DashboardState>(DashboardState.Loading)
    private val areaModalState = MutableStateFlow<AreaModalState>(AreaModalState.HIDDEN)

    /**
     * Icon for the whole system; areaIconSetState below is used only for the area modal of
     * selectedAreaId.
     */
    private val iconSetState = MutableStateFlow<IconSetState>(IconSetState.NEUTRAL)
    private val areaIconSetState = MutableStateFlow<IconSetState>(IconSetState.NEUTRAL)

    /**
     * Fraction of the exit delay still left, from 1 at the start of arming down to 0 at the exit
     * time.
     */
    private val armingProgress: MutableStateFlow<Float> = MutableStateFlow(0.0F)
    private val dialogState = MutableStateFlow<AlarmDashboardDialogState>(AlarmDashboardDialogState.NONE)
    private val accessState = MutableStateFlow(AccessState.NO_ACCESS)
    private val areaCards = MutableStateFlow<List<AreaCardData>>(emptyList())
    private val hasSensors = MutableStateFlow(false)
    /**
     * Area whose modal is open or loading; loadAlarmData uses it to recompute the modal's icon.
     */
    private val selectedAreaId: MutableStateFlow<String?> = MutableStateFlow(null)
    private val bannerMessages = MutableStateFlow(DynamicBannerMessages())
    private val bannerCountdownContent = MutableStateFlow(DynamicBannerCountdownContent())
    /**
     * Chooses whether the banner shows messages or the arming countdown; startCountdown switches
     * to countdown, and a disarm during arming switches back.
     */
    private val dynamicBannerState =
        MutableStateFlow<DynamicBannerState>(DynamicBannerState.DisplayMessages)
    /**
     * No replay buffer, so an event emitted while nothing collects bypassSensorsFlow is dropped.
     */
    private val bypassSensorsEvents = MutableSharedFlow<BypassSensorsEvent>()
    val bypassSensorsFlow: SharedFlow<BypassSensorsEvent> = bypassSensorsEvents.asSharedFlow()
    private val _viewState = MutableStateFlow(AlarmDashboardViewState())
    val viewState: StateFlow<AlarmDashboardViewState> = _viewState.asStateFlow()

    private val _dynamicBannerViewState = MutableStateFlow(DynamicBannerViewState())
    val dynamicBannerViewState: StateFlow<DynamicBannerViewState> =
        _dynamicBannerViewState.asStateFlow()

    private val _subscriptionFeatures =
        MutableStateFlow<List<SubscriptionFeature>>(emptyList())
    val subscriptionFeatures: StateFlow<List<SubscriptionFeature>> =
        _subscriptionFeatures.asStateFlow()

    init {
        // Rebuilds the banner view state whenever the banner mode, its messages or its countdown
        // changes.
        viewModelScope.launch(dispatcher) {
            // combine waits for one value from each flow, and these are state flows, so the first
            // merged state appears at once from the defaults.
            combine(
                dynamicBannerState,
                bannerMessages,
                bannerCountdownContent
            ) { dynamicBannerState, dynamicBannerMessages, dynamicBannerCountdownContent ->
                DynamicBannerViewState(
                    dynamicBannerState = dynamicBannerState,
                    dynamicBannerMessages = dynamicBannerMessages,
                    dynamicBannerCountdown = dynamicBannerCountdownContent
                )
            }.collect {
                // Written on the IO dispatcher; a StateFlow value may be set from any thread.
                _dynamicBannerViewState.value = it
            }
        }
        // Keeps the screen's view state equal to the merge of the ten private flows and the
        // subscription features.
        viewModelScope.launch(dispatcher) {
            // combine10 is given ten flows and a ten-argument builder, and the subscription
            // features are merged in a second combine. The builder uses an empty feature list as a
            // placeholder that the outer copy replaces.
            combine(
                combine10(
                    dashboardState,
                    areaModalState,
                    iconSetState,
                    areaIconSetState,
                    armingProgress,
                    dialogState,
                    accessState,
                    areaCards,
                    hasSensors,
                    selectedAreaId
                ) { dashboardState, areaModalState, systemIconSetState, areaIconSetState, armingProgress, dialogState, accessState, areaCardViewState, hasSensorsSetup, selectedArea ->
                    AlarmDashboardViewState(
                        dashboardState = dashboardState,
                        areaModalState = areaModalState,
                        systemIconSetState = systemIconSetState,
                        areaIconSetState = areaIconSetState,
                        armingProgress = armingProgress,
                        dialogState = dialogState,
                        accessState = accessState,
                        areaCardViewState = areaCardViewState,
                        hasSensorsSetup = hasSensorsSetup,
                        selectedArea = selectedArea,
                        subscriptionFeatures = emptyList()
                    )
                },
                _subscriptionFeatures
            ) { state, features ->
                state.copy(subscriptionFeatures = features)
            }.collect {
                // Because StateFlow drops equal values, a rebuilt data class equal to the current
                // state causes no new emission.
                _viewState.value = it
            }
        }
    }

    /**
     * Sets the progress once and then only waits for totalTime milliseconds. Its value is its
     * liveness: while it is active an arming is treated as in progress.
     */
    private fun startArmingProgressJob(
        totalTime: Long,
        progress: Float
    ) = viewModelScope.launch(dispatcher) {
        armingProgress.value = progress
        delay(totalTime)
    }

    private fun startCountdown(): Job {
        // Counts secondsRemaining down once per second and writes each value, including 0. For
        // example, 3 shows 3, 2, 1, 0 and the job ends about four seconds later. A start value
        // below 0 is still written once because the loop is do-while.
        return viewModelScope.launch(dispatcher) {
            dynamicBannerState.value = DynamicBannerState.DisplayCountdown
            // Read before the loop, so updateCountdownContent must have set the seconds before a
            // countdown starts.
            var currentCount = bannerCountdownContent.value.secondsRemaining
            do {
                bannerCountdownContent.update {
                    it.copy(
                        secondsRemaining = currentCount
                    )
                }
                delay(1_000)
                currentCount--
            } while (currentCount >= 0)
        }
    }

    /**
     * Owners see every banner message; other users see only area status messages for areas in the
     * given list.
     */
    private fun updateBannerMessages(
        areas: List<String>,
        dynamicBannerMessages: DynamicBannerMessages,
        isOwner: Boolean
    ) {
        if (isOwner) {
            bannerMessages.value = dynamicBannerMessages
        } else {
            bannerMessages.value = filterGuestMessages(dynamicBannerMessages, areas)
        }
    }

    /**
     * Fills the countdown banner from the hub: seconds until the latest exit time, a text matching
     * the kind of arming, and the names of the arming areas.
     */
    private fun updateCountdownContent(iconSetState: IconSetState, alarm: AlarmHub) {
        // Takes the largest exit time over all areas, with a missing time counting as 0; if every
        // time is missing the result is 0.
        val latestExitTime = alarm.status.areaArmState.maxByOrNull { it.exitTime ?: 0L }?.exitTime ?: 0L
        // An area counts as arming when it has a target arm state, whatever its exit time.
        val areasArming = alarm.status.areaArmState.filter { it.targetArmState != null }
        val partArmArmingAreaCount = areasArming.map { it.areaId }
        // When as many areas are arming as the hub has, the text reads as all areas. Otherwise it
        // joins the names of the accessible areas that are arming, for example "Garage, Shed".
        val areaNamesString: UiText = if (partArmArmingAreaCount.size == alarm.areas.size) {
            StringResource(R.string.all_areas)
        } else {
            areas.filter { partArmArmingAreaCount.contains(it.areaId) }
                .joinToString { it.name }.let { DynamicString(it) }
        }
        // Integer division drops the part second, so an exit 25,900 ms ahead shows 25. A past exit
        // gives a negative number.
        val secondsToSubtract = ((latestExitTime - System.currentTimeMillis()) / 1000).toInt()
        // Any other icon state gives resource id 0, which is still wrapped as a StringResource.
        val descriptionText = when (iconSetState) {
            IconSetState.AWAY_ARMING,
            IconSetState.SYSTEM_AREA_AWAY_ARMING,
            -> R.string.arming_modal_banner_description
            IconSetState.HOME_ARMING,
            IconSetState.SYSTEM_AREA_HOME_ARMING,
            -> R.string.home_arming_system
            IconSetState.SYSTEM_AREA_HOME_AWAY_ARMING -> R.string.mixed_arming_area
            else -> 0
        }
        bannerCountdownContent.value =
            DynamicBannerCountdownContent(secondsToSubtract, StringResource(descriptionText), areaNamesString)
    }

    @VisibleForTesting
    internal fun filterGuestMessages(
        dynamicBannerMessages: DynamicBannerMessages,
        areas: List<String>
    ): DynamicBannerMessages {
        // filter by AREA_STATUS events, then filter accessible areas
        val filteredMessages =
            dynamicBannerMessages.messages.filter {
                it.event == "AREA_STATUS" && areas.contains(it.resourceId)
            }
        return DynamicBannerMessages(filteredMessages)
    }

    fun refreshBanner() {
        // A failed fetch falls back to an empty message list, which clears the banner messages
        // instead of keeping the old ones.
        viewModelScope.launch(dispatcher) {
            val messagesRequest = fetchBannerMessages(alarmId)
            val areaIds = areas.map { it.areaId }
            updateBannerMessages(
                areas = areaIds,
                dynamicBannerMessages = messagesRequest.valueOr(DynamicBannerMessages()),
                isOwner = accessState.value == AccessState.FULL_ACCESS
            )
        }
    }

    /**
     * Cancels the running progress job first, so a manual value also ends the "arming in progress"
     * window that disarmArea checks.
     */
    fun setArmingProgress(value: Float) {
        armingProgressJob?.cancel()
        armingProgress.value = value
    }

    fun closeAreaDialog() {
        areaModalState.value = AreaModalState.HIDDEN
    }

    /**
     * Shows the loading state before the full reload, which ends in a loaded dashboard or
     * ErrorLoading.
     */
    fun createAlarmDashboard() {
        dashboardState.value = DashboardState.Loading
        getAllRequiredProperties()
    }

    /**
     * Arms one area, or every accessible area when areaId is ALL_AREAS. inhibitDevices lists
     * devices to bypass, or is null when none are bypassed.
     */
    fun armAlarm(
        alarmId: String,
        areaId: String,
        armState: ArmState,
        inhibitDevices: List<String>? = null
    ) {
        hideDialogs()

        val isSystem = areaId == ALL_AREAS
        // States with no request mapping end the call quietly; the dialogs are already hidden at
        // this point.
        val request = armState.armStateToArmStateRequest() ?: return
        // Only full and partial arm are sent from here; any other request, such as disarm, returns
        // without a call.
        val processingState = when (request) {
            ArmStateRequest.FULL_ARM -> IconSetState.AWAY_PROCESSING
            ArmStateRequest.PARTIAL_ARM -> IconSetState.HOME_PROCESSING
            else -> return
        }

        val areasToUpdate = if (isSystem) {
            areas.map { it.areaId }
        } else {
            listOf(areaId)
        }

        val updateAlarmArmStateRequest = UpdateAlarmStateRequest(areasToUpdate, inhibitDevices)

        // A system-wide request drives the system icon; a single-area request drives the area
        // modal icon.
        val iconStateFlow = if (isSystem) iconSetState else areaIconSetState
        // Captured before the coroutine starts, so a failure restores the icon as it was when the
        // button was pressed, not the processing icon.
        val previousState = iconStateFlow.value
        viewModelScope.launch(dispatcher) {
            iconStateFlow.value = processingState
            val result = repository.updateAlarmArmState(
                alarmId = alarmId,
                armState = request,
                updateAlarmArmStateRequest = updateAlarmArmStateRequest
            )
            // On failure, latestArmingRequest keeps this attempt so the sensors flow can refer to
            // it.
            if (result is AuResult.Failure) {
                iconStateFlow.value = previousState
                latestArmingRequest = Pair(areaId, armState)
                val error = ViewModelException(
                    OperationType.EVENT,
                    result.error,
                    DefaultSupplementalErrorCodeMapper(result.error),
                    null
                )
                // A refusal (409) names the sensors that keep the area from arming; any other failure
                // shows the failed-to-arm snack.
                if (error.message?.contains("409") == true) {
                    handleArmFailure(areaId, error)
                } else {
                    dialogState.value = AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK
                    LOGGER.error("Error arming alarm: $alarmId in area $areaId, ${error.message}")
                }
            }
            // Only success refetches the hub; refreshAreaState then sets the arming icons and
            // starts the countdown from the hub's own exit times.
            if (result.isSuccessFul()) {
                refreshAreaState(areaId)
            }
        }
    }

    @VisibleForTesting
    internal fun getAccessState(credentials: CredentialsResponse?): AccessState {
        return if (credentials != null && credentials.canAccessSecurityAreasNow()) {
            when {
                (!credentials.hasAccessToAllSecurityAreas()) && credentials.isGuest() -> AccessState.GUEST_ACCESS_SINGLE_AREA
                credentials.hasAccessToAllSecurityAreas() && credentials.isGuest() -> AccessState.GUEST_ACCESS_ALL_AREAS
                else -> AccessState.FULL_ACCESS
            }
        } else {
            AccessState.NO_ACCESS
        }
    }

    /**
     * Runs on the view model scope's default dispatcher, not the IO dispatcher. The disabling
     * dialog is cleared afterwards even when the call fails, and on success the whole dashboard
     * reloads.
     */
    fun disableTestMode(alarmId: String): Job = viewModelScope.launch {
        dialogState.value = AlarmDashboardDialogState.DISABLING_TEST_MODE
        val result = repository.setAlarmHubTestMode(alarmId, false)
        if (result.isSuccessFul()) {
            createAlarmDashboard()
        }
        dialogState.value = AlarmDashboardDialogState.NONE
    }

    /**
     * If any card is in alarm, only those triggered areas are disarmed, and areaId is ignored.
     */
    fun disarmAlarm(alarmId: String, areaId: String) {
        hideDialogs()

        if (getTriggeredAreasIds().isNotEmpty()) {
            disarmTriggeredAreas(alarmId, getTriggeredAreasIds())
            return
        }

        disarmArea(alarmId, areaId)
    }

    /**
     * Same flow as armAlarm with a disarm request and no bypassed devices.
     */
    private fun disarmArea(alarmId: String, areaId: String) {
        val isSystem = areaId == ALL_AREAS
        val areasToUpdate = if (isSystem) {
            areas.map { it.areaId }
        } else {
            listOf(areaId)
        }
        val updateAlarmArmStateRequest = UpdateAlarmStateRequest(areasToUpdate, null)

        val iconStateFlow = if (isSystem) iconSetState else areaIconSetState
        val previousState = iconStateFlow.value
        viewModelScope.launch(dispatcher) {
            iconStateFlow.value = IconSetState.DISARMED_PROCESSING
            val result = repository.updateAlarmArmState(
                alarmId = alarmId,
                armState = ArmStateRequest.DISARM,
                updateAlarmArmStateRequest = updateAlarmArmStateRequest
            )

            // A failed disarm reuses the failed-to-arm snack.
            if (result is AuResult.Failure) {
                dialogState.value = AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK
                iconStateFlow.value = previousState
                LOGGER.error("Error disarming alarm: $alarmId for area $areaId, ${result.error.message}")
            }
            if (result.isSuccessFul()) {
                // While an arming job is still running, its countdown stops and the banner shows its
                // messages again.
                if (armingProgressJob?.isActive == true) {
                    countdownJob?.cancel()
                    dynamicBannerState.value = DynamicBannerState.DisplayMessages
                }
                refreshAreaState(areaId)
            }
        }
    }

    /**
     * Lighter reload: it refetches areas and hub details in parallel with the saved credentials,
     * but keeps the saved devices and access state. It then refreshes the dashboard state, cards,
     * system icon and the open area modal.
     */
    private fun loadAlarmData(): Job = viewModelScope.launch(dispatcher) {
        val areasFuture = async(dispatcher) { fetchAreas(alarmId, credentials) }
        val alarmFuture = async(dispatcher) { fetchAlarmDetails(alarmId, credentials) }
        areas = areasFuture.await().valueOr(emptyList())
        alarm = alarmFuture.await().valueOrNull()

        val dashboardState = getDashboardState(alarm)
        val areaCards = buildAreaCards(alarm, areas, devices)
        val systemArmingState = getSystemIconSetState(alarm, accessState.value)
        // Called before the system icon is published, so the countdown banner and arming progress
        // are set up from the new hub data first.
        handleArmingState(systemArmingState, alarm)
        this@AlarmDashboardViewModel.dashboardState.value = dashboardState
        this@AlarmDashboardViewModel.areaCards.value = areaCards
        iconSetState.value = systemArmingState

        // Only a modal that is loading or open is updated; a hidden modal stays hidden.
        if (areaModalState.value == AreaModalState.SHOW_LOADING ||
            areaModalState.value == AreaModalState.SHOW_AREA_MODAL
        ) {
            // A failed hub fetch turns the open modal into its error state; otherwise the modal
            // shows the selected area's icon.
            if (alarm == null) {
                areaModalState.value = AreaModalState.SHOW_ERROR
            } else {
                areaIconSetState.value = getAreaIconState(alarm, selectedAreaId.value)
                areaModalState.value = AreaModalState.SHOW_AREA_MODAL
            }
        }
    }

    @VisibleForTesting
    fun getAllRequiredProperties(): Job {
        return viewModelScope.launch(dispatcher) {
            val userId = User.currentUser().userID ?: ""

            // get user credentials
            val userCredentialsFuture = getAlarmUserCredentials(userId, alarmId)

            if (userCredentialsFuture.isSuccessFul()) {
                credentials = userCredentialsFuture.valueOrNull()
                // If user credentials are fine then try fetch all properties
                val devicesFuture = async { fetchAlarmDevices(alarmId) }
                val areasFuture = async { fetchAreas(alarmId, credentials) }
                val alarmFuture = async { fetchAlarmDetails(alarmId, credentials) }
                val messagesFuture = async { fetchBannerMessages(alarmId) }

                val devicesResult = devicesFuture.await()
                val areasResult = areasFuture.await()
                val alarmResult = alarmFuture.await()
                val messagesResult = messagesFuture.await()

                val itemFuturesResults = listOf(
                    userCredentialsFuture,
                    devicesResult,
                    areasResult,
                    alarmResult,
                    messagesResult
                )

                // All five results must succeed; one failure, even of banner messages, sets
                // ErrorLoading and keeps none of the new values.
                if (itemFuturesResults.isAllSuccessful()) {
                    // If everything is successful then initialise the dashboard
                    alarm = alarmResult.valueOrNull()
                    credentials = userCredentialsFuture.valueOrNull()
                    devices = devicesResult.valueOr(emptyList())
                    areas = areasResult.valueOr(emptyList())
                    val messages = messagesResult.valueOr(DynamicBannerMessages())

                    val dashboardState = getDashboardState(alarm)
                    val dashboardAccessState = getAccessState(credentials)
                    val areaCards = buildAreaCards(alarm, areas, devices)
                    val hasSensorsSetup = systemHasSensorsSetup(devices)
                    val systemArmingState = getSystemIconSetState(alarm, dashboardAccessState)
                    // Runs before the icon is published, so a hub that is already arming shows its
                    // countdown and progress as soon as the state appears.
                    handleArmingState(systemArmingState, alarm)
                    // update banner messages
                    updateBannerMessages(
                        areas = areas.map { it.areaId },
                        dynamicBannerMessages = messages,
                        isOwner = dashboardAccessState == AccessState.FULL_ACCESS
                    )
                    // update properties content
                    this@AlarmDashboardViewModel.dashboardState.value = dashboardState
                    this@AlarmDashboardViewModel.accessState.value = dashboardAccessState
                    this@AlarmDashboardViewModel.areaCards.value = areaCards
                    this@AlarmDashboardViewModel.hasSensors.value = hasSensorsSetup
                    this@AlarmDashboardViewModel.iconSetState.value = systemArmingState

                    // check to see if we have become multi area  now
                    if (becomesMultiArea(
                            currentNumberOfAreas = currentNumberOfAreas,
                            newNumberOfAreas = areas.size
                        )
                    ) {
                        dialogState.value = AlarmDashboardDialogState.SHOW_AREA_TOOL_TIP
                    }

                    // From now on resumeAlarmDashboard reloads; before the first complete load it
                    // does nothing.
                    isLoaded = true
                    // Monitoring and cellular backup become enabled features, and any other
                    // enablement is dropped. A hub with no enablement list gives an empty list.
                    _subscriptionFeatures.value = alarm?.featureEnablements?.mapNotNull {
                        when (it) {
                            FeatureEnablement.Monitoring -> SubscriptionFeature.Monitoring(SubscriptionFeature.Status.ENABLED)
                            FeatureEnablement.CellularBackup -> SubscriptionFeature.Cellular(SubscriptionFeature.Status.ENABLED)
                            else -> null
                        }
                    } ?: emptyList()
                } else {
                    LOGGER.error("Error setting up Alarm Dashboard, required properties missing: $itemFuturesResults")
                    dashboardState.value = DashboardState.ErrorLoading
                }
            } else {
                LOGGER.error("Error setting up Alarm Dashboard, failed to fetch credentials")
                dashboardState.value = DashboardState.ErrorLoading
            }
        }
    }

    suspend fun getAlarmUserCredentials(
        userId: String,
        alarmId: String
    ): AuResult<CredentialsResponse> {
        return repository.getAlarmUserCredentials(alarmId, userId)
    }

    suspend fun fetchAlarmDevices(alarmId: String): AuResult<List<AlarmDevice>> {
        return repository.getAllAlarmDevices(alarmId)
    }

    internal suspend fun fetchAlarmDetails(
        alarmId: String,
        credentials: CredentialsResponse?
    ): AuResult<AlarmHub> {
        return repository.getAccessLimitedAlarmDetails(alarmId, credentials)
    }

    suspend fun fetchAreas(
        alarmId: String,
        credentials: CredentialsResponse?
    ): AuResult<List<SecurityArea>> {
        return repository.getAreasUserHasAccessTo(alarmId, credentials)
    }

    /**
     * Builds a banner view state for one area from messages whose resourceId is the area or the
     * hub. If none match, the first AREA_STATUS message of any resource is used instead, and with
     * none of those the list stays empty.
     */
    fun getAreaFilteredMessages(areaId: String, alarmId: String): DynamicBannerViewState {
        var filteredMessages = _dynamicBannerViewState.value.dynamicBannerMessages.messages.filter {
            it.resourceId == areaId || it.resourceId == alarmId
        }
        if (filteredMessages.isEmpty()) {
            // fall back to the first area status message when nothing targets this area or alarm
            val areaStatusMessage = _dynamicBannerViewState.value.dynamicBannerMessages.messages
                .firstOrNull { it.event == "AREA_STATUS" }
            if (areaStatusMessage != null) {
                filteredMessages = filteredMessages + areaStatusMessage
            }
        }
        return _dynamicBannerViewState.value.copy(
            dynamicBannerMessages = DynamicBannerMessages(filteredMessages)
        )
    }

    @VisibleForTesting
    internal fun getDashboardState(alarm: AlarmHub?): DashboardState {
        return when {
            alarm == null -> DashboardState.ErrorLoading
            alarm.status.connected != true -> DashboardState.AlarmIsOffline
            alarm.status.firmwareUpdateInProgress -> DashboardState.FirmwareUpdateInProgress
            alarm.status.testModeEnabled -> DashboardState.TestModeEnabled
            alarm.status.areaAlarmState.any { it.inAlarm } -> {
                alarmStateFor(alarm.status.areaAlarmState)
            }
            else -> DashboardState.EverythingIsFine
        }
    }

    // display alarm type based on area alarm reason
    fun alarmStateFor(areaAlarmState: List<AreaAlarmState>): DashboardState {
        // FIRE anywhere beats the panic group; for example, one area with PANIC and another with
        // FIRE gives a fire alarm. Any other reason, including null, gives a plain alarm.
        return when {
            areaAlarmState.any { it.reason == "FIRE" } -> DashboardState.Alarm(AlarmType.FIRE_ALARM)
            areaAlarmState.any {
                it.reason == "PANIC" || it.reason == "REMOTE" || it.reason == "SILENT_PANIC"
            } -> {
                DashboardState.Alarm(AlarmType.PANIC_ALARM)
            }
            else -> DashboardState.Alarm(AlarmType.ALARM)
        }
    }

    /**
     * Adds the hub's GSM info to each cellular feature. A failed request sets that info to null,
     * and a list without a cellular entry is unchanged.
     */
    fun getAlarmNetworkInfo() = viewModelScope.launch(dispatcher) {
        LOGGER.info("getAlarmNetworkInfo")

        val alarmNetworkInformationRequest =
            repository.getAlarmNetworkInformation(alarmId).valueOrNull()
        val cellInfo = alarmNetworkInformationRequest?.gsmInfo

        _subscriptionFeatures.update { features ->
            features.map { feature ->
                when (feature) {
                    is SubscriptionFeature.Cellular -> feature.copy(cellInfo = cellInfo)
                    else -> feature
                }
            }
        }
    }

    @VisibleForTesting
    internal fun getArmingProgress(
        startTime: Long,
        exitTime: Long,
        currentTime: Long
    ): Float {
        val totalTime = exitTime - startTime
        if (totalTime == 0L) return DEFAULT_ARM_STATE_PROGRESS
        val remainingTime = currentTime - startTime
        val progress = (1 - remainingTime.toFloat() / totalTime).coerceIn(
            minimumValue = MINIMUM_ARM_STATE_PROGRESS,
            maximumValue = DEFAULT_ARM_STATE_PROGRESS
        )
        return progress
    }

    /**
     * Uses the widest window over all areas: the latest exit time and the earliest start time. A
     * missing start counts as now, and if no area has an exit time the exit is 0.
     */
    fun updateArmingTimes(alarm: AlarmHub) {
        val areaExitTime =
            alarm.status.areaArmState.maxByOrNull { it.exitTime ?: 0L }?.exitTime ?: 0L
        val areaStartTime =
            alarm.status.areaArmState.minByOrNull { it.startTime ?: System.currentTimeMillis() }?.startTime
                ?: System.currentTimeMillis()
        val currentTime = System.currentTimeMillis()
        startArmingAnimation(areaStartTime, areaExitTime, currentTime)
    }

    /**
     * Disarms exactly the given area ids and drives only the system icon. A failure, or an
     * exception from the result handling, restores the icon from before the call and logs it.
     */
    fun disarmTriggeredAreas(
        alarmId: String,
        areas: List<String>
    ) {
        val currentIconState = iconSetState.value
        val updateAlarmArmStateRequest = UpdateAlarmStateRequest(areas, null)
        viewModelScope.launch(dispatcher) {
            iconSetState.value = IconSetState.DISARMED_PROCESSING
            val result = repository.updateAlarmArmState(
                alarmId = alarmId,
                armState = ArmStateRequest.DISARM,
                updateAlarmArmStateRequest = updateAlarmArmStateRequest
            )

            try {
                when (result) {
                    is AuResult.Success -> {
                        ViewModelResult.Success(OperationType.EVENT, Unit, null)
                    }
                    is AuResult.Failure -> {
                        val exception = ViewModelException(
                            OperationType.EVENT,
                            result.error,
                            DefaultSupplementalErrorCodeMapper.invoke(
                                result.error
                            ),
                            null
                        )
                        iconSetState.value = currentIconState
                        LOGGER.error("Error disarming alarm: $alarmId in areas $areas, ${exception.message}")
                        ViewModelResult.Failure(exception)
                    }
                }
            } catch (e: Exception) {
                val exception = ViewModelException(
                    OperationType.EVENT,
                    e,
                    DefaultSupplementalErrorCodeMapper(e),
                    null
                )
                iconSetState.value = currentIconState
                LOGGER.error("Error disarming alarm: $alarmId in areas $areas, ${exception.message}")
                ViewModelResult.Failure(exception)
            }
        }
    }

    /**
     * Builds one card per accessible area, in area order, from the first matching alarm and arm
     * state entries. A missing alarm entry means not in alarm and no trigger reason, and a missing
     * arm entry gives UNINITIALISED. No hub or no areas gives no cards.
     */
    fun buildAreaCards(
        alarm: AlarmHub?,
        areas: List<SecurityArea>,
        devices: List<AlarmDevice>
    ): List<AreaCardData> =
        if (alarm != null && areas.isNotEmpty()) {
            areas.map { area ->
                val id = area.areaId
                val name = area.name
                val inAlarm = alarm.status.areaAlarmState.firstOrNull { it.areaId == id }?.inAlarm == true
                val triggerSource = alarm.status.areaAlarmState.firstOrNull { it.areaId == id }?.reason
                val armState = alarm.status.areaArmState.firstOrNull { it.areaId == id }?.state ?: ArmState.UNINITIALISED
                val hasSensors = hasSensorsInArea(area.areaId, devices)
                // True only for the area whose hub firmware id is AREA_1.
                val areaIsOwned = area.hubFirmwareAreaId == AreaId.AREA_1
                AreaCardData(
                    areaId = id,
                    name = name,
                    inAlarm = inAlarm,
                    triggerSource = triggerSource,
                    state = armState,
                    hasSensors = hasSensors,
                    areaIsOwnedBySystem = areaIsOwned
                )
            }
        } else {
            listOf()
        }

    @VisibleForTesting
    internal fun systemHasSensorsSetup(devices: List<AlarmDevice>): Boolean {
        return devices.any { it is SensorDevice }
    }

    /**
     * The modal shows loading until loadAlarmData finishes and sets it to the area modal or to an
     * error.
     */
    fun openAreaModal(areaId: String) {
        selectedAreaId.value = areaId
        areaModalState.value = AreaModalState.SHOW_LOADING
        loadAlarmData()
    }

    @VisibleForTesting
    internal fun getAreaIconState(
        alarm: AlarmHub?,
        areaId: String?
    ): IconSetState {
        if (alarm == null) return IconSetState.NEUTRAL
        if (areaId == null) return IconSetState.NEUTRAL

        val areaArmState = alarm.status.areaArmState.firstOrNull { it.areaId == areaId }
            ?: return IconSetState.NEUTRAL
        val areaExitTime = areaArmState.exitTime ?: 0L
        val hasExitTimePassed = areaExitTime < System.currentTimeMillis()
        return when {
            areaArmState.targetArmState == ArmStateRequest.FULL_ARM && !hasExitTimePassed -> {
                updateArmingTimes(alarm)
                IconSetState.AWAY_ARMING
            }
            areaArmState.targetArmState == ArmStateRequest.PARTIAL_ARM && !hasExitTimePassed -> {
                updateArmingTimes(alarm)
                IconSetState.HOME_ARMING
            }
            else -> {
                when (areaArmState.state) {
                    ArmState.ARM_STATE_ARMED -> IconSetState.AWAY
                    ArmState.ARM_STATE_PART_ARM -> IconSetState.HOME
                    ArmState.ARM_STATE_UNSET -> IconSetState.DISARMED
                    else -> IconSetState.NEUTRAL
                }
            }
        }
    }

    @VisibleForTesting
    internal fun getSystemIconSetState(
        alarm: AlarmHub?,
        accessState: AccessState
    ): IconSetState {
        if (accessState == AccessState.NO_ACCESS) return IconSetState.DISABLED
        if (alarm == null) return IconSetState.NEUTRAL
        val areaArmStates = alarm.status.areaArmState
        // The exit time counts as passed only when every area's time is behind now, with a missing
        // time counting as passed, so one future exit keeps the arming states possible.
        val hasExitTimePassed = areaArmStates.all { (it.exitTime ?: 0L) < System.currentTimeMillis() }
        val isArmingAway =
            areaArmStates.all { it.targetArmState == ArmStateRequest.FULL_ARM } && !hasExitTimePassed
        val isAnyAreaArmingAway =
            areaArmStates.any { it.targetArmState == ArmStateRequest.FULL_ARM } && !hasExitTimePassed
        val isArmingHome =
            areaArmStates.all { it.targetArmState == ArmStateRequest.PARTIAL_ARM } && !hasExitTimePassed
        val isAnyAreaArmingHome =
            areaArmStates.any { it.targetArmState == ArmStateRequest.PARTIAL_ARM } && !hasExitTimePassed
        // For example, one area targeting full arm and another partial arm with a future exit: the
        // all-area checks fail and this is true, giving the mixed arming icon.
        val isArmingHomeAndAway = isAnyAreaArmingHome && isAnyAreaArmingAway

        if (alarm.status.areaAlarmState.any { it.inAlarm }) return IconSetState.ALARM

        return when {
            isArmingAway -> IconSetState.AWAY_ARMING
            isArmingHome -> IconSetState.HOME_ARMING
            isArmingHomeAndAway -> IconSetState.SYSTEM_AREA_HOME_AWAY_ARMING
            isAnyAreaArmingHome -> IconSetState.SYSTEM_AREA_HOME_ARMING
            isAnyAreaArmingAway -> IconSetState.SYSTEM_AREA_AWAY_ARMING
            // An empty area list falls through the arming checks and is reported as disarmed,
            // because all() on an empty list is true.
            alarm.status.areaArmState.all { it.state == ArmState.ARM_STATE_UNSET } -> IconSetState.DISARMED
            alarm.status.areaArmState.all { it.state == ArmState.ARM_STATE_ARMED } -> IconSetState.AWAY
            alarm.status.areaArmState.all { it.state == ArmState.ARM_STATE_PART_ARM } -> IconSetState.HOME
            else -> IconSetState.NEUTRAL
        }
    }

    /**
     * For the three states that arm the whole system, both the progress animation and the
     * countdown are restarted. For the two states where only some areas arm, only the countdown is
     * restarted, so the progress bar keeps its value.
     */
    fun handleArmingState(iconSetState: IconSetState, alarm: AlarmHub?) {
        if (alarm == null) return
        when (iconSetState) {
            IconSetState.AWAY_ARMING -> {
                updateCountdownContent(IconSetState.AWAY_ARMING, alarm)
                updateArmingTimes(alarm)
            }
            IconSetState.HOME_ARMING -> {
                updateCountdownContent(IconSetState.HOME_ARMING, alarm)
                updateArmingTimes(alarm)
            }
            IconSetState.SYSTEM_AREA_HOME_AWAY_ARMING -> {
                updateCountdownContent(IconSetState.SYSTEM_AREA_HOME_AWAY_ARMING, alarm)
                updateArmingTimes(alarm)
            }
            IconSetState.SYSTEM_AREA_HOME_ARMING -> {
                updateCountdownContent(IconSetState.SYSTEM_AREA_HOME_ARMING, alarm)
                restartCountdown()
            }
            IconSetState.SYSTEM_AREA_AWAY_ARMING -> {
                updateCountdownContent(IconSetState.SYSTEM_AREA_AWAY_ARMING, alarm)
                restartCountdown()
            }
            else -> {
                // no-op
            }
        }
    }

    /**
     * Refetches the hub with the saved credentials and recomputes the system icon and countdown.
     * For one area it also recomputes the modal icon. A failed fetch stores a null hub, which
     * turns the system icon neutral.
     */
    suspend fun refreshAreaState(areaId: String) {
        val isSystem = areaId == ALL_AREAS
        alarm = fetchAlarmDetails(alarmId, credentials = credentials).valueOrNull()
        val updatedIconSetState = getSystemIconSetState(
            alarm = alarm,
            accessState = accessState.value
        )
        handleArmingState(updatedIconSetState, alarm)
        iconSetState.value = updatedIconSetState

        if (!isSystem) {
            val updatedAreaIconSetState = getAreaIconState(alarm, areaId)
            areaIconSetState.value = updatedAreaIconSetState
        }
    }

    /**
     * Returns an empty text when there are no credentials or no schedule rule, or when anything
     * throws, such as a start time in another format.
     */
    fun getGuestAccessScheduleText(is24HourFormat: Boolean): UiText {
        return try {
            val credentialsResponse = credentials
            val areaList = areas

            val rule = credentialsResponse?.alarmScheduleRule()
            if (credentialsResponse == null || rule == null) {
                DynamicString("")
            } else {
                val updatedRule = DateTimeStringFormattingUtils.getUpdatedRuleIfNeeded(rule)
                val startDate = LocalDateTime.parse(updatedRule.startTime.toString(), DATE_TIME_FORMATTER)

                val textIfAccessInLessThan30Minutes =
                    DateTimeStringFormattingUtils.getTextIfAccessInLessThan30Minutes(
                        startLocalDateTime = startDate,
                        hasAccessToAllSecurityAreas = credentialsResponse.hasAccessToAllSecurityAreas(),
                        securityAreaName = areaList.firstOrNull()?.name ?: ""
                    )

                // A message for access starting within 30 minutes takes priority over the
                // temporary and recurring texts.
                if (textIfAccessInLessThan30Minutes.isNotEmpty) {
                    textIfAccessInLessThan30Minutes
                } else {
                    when {
                        credentialsResponse.hasTemporaryAccess() -> {
                            DateTimeStringFormattingUtils.getFormattedDateTimeForTemporaryAccessType(
                                updatedRule,
                                is24HourFormat
                            )
                        }

                        credentialsResponse.hasRecurringAccess() -> {
                            DynamicString(
                                DateTimeStringFormattingUtils.getFormattedDateTimeForRecurringAccessType(
                                    updatedRule,
                                    is24HourFormat
                                )
                            )
                        }

                        else -> DynamicString("")
                    }
                }
            }
        } catch (e: Exception) {
            LOGGER.error("Error attempting to get guest access schedule text, exception: $e")
            DynamicString("")
        }
    }

    @Suppress("LongMethod")
    suspend fun listenForArmingEvents(pubSubChannel: String) {
        val channel = AlarmDataStreamChannel(pubSubChannel)
        val msgNames = listOf(
            "ARM_STATE_UNSET",
            "ARM_STATE_ARMED",
            "ARM_STATE_PART_ARM"
        )

        // debounce keeps only the last event of a burst, so several area changes at once cause one
        // reload.
        deviceOnlineHelper.listenForAlarmEvents(channel, msgNames).debounce(500)
            .collect {
                handleAlarmEvent(it)
            }
    }

    /**
     * When the hub reports a finished or aborted update, it waits, turns test mode off, calls the
     * given refresh and then reloads.
     */
    suspend fun listenForFirmwareEvents(
        pubSubChannel: String,
        checkForUpdates: suspend (String) -> Unit
    ) {
        val channel = AlarmDataStreamChannel(pubSubChannel)
        val msgNames = listOf(
            "UPDATE_PROCESS_COMPLETED",
            "UPDATE_ABORTED_BY_HUB"
        )

        deviceOnlineHelper.listenForAlarmEvents(channel, msgNames).collect {
            handleFirmwareEvent(checkForUpdates)
        }
    }

    /**
     * These events are not debounced, so each one starts its own reload.
     */
    suspend fun listenForGeneralEvents(pubSubChannel: String) {
        val channel = AlarmDataStreamChannel(pubSubChannel)
        val msgNames = listOf(
            "ALARM",
            "FAILED_TO_ARM",
            "STATUS_MESSAGES",
            "ALARM_HUB_TAMPER",
            "HUB_ONLINE",
            "HUB_OFFLINE"
        )

        deviceOnlineHelper.listenForAlarmEvents(channel, msgNames)
            .collect {
                handleAlarmEvent(it)
            }
    }

    /**
     * The event body is not read. The reload and the banner refresh are launched as separate jobs,
     * are not awaited, and may finish in either order.
     */
    private fun handleAlarmEvent(event: JsonObject): Job =
        viewModelScope.launch(dispatcher) {
            loadAlarmData()
            refreshBanner()
        }

    private fun handleFirmwareEvent(refreshAlarmHubCallback: suspend (String) -> Unit) =
        viewModelScope.launch(dispatcher) {
            // A fixed 10 s wait after the event, before test mode is turned off and the hub is
            // read again.
            val updateFinishingTimerMs = 10_000L
            delay(updateFinishingTimerMs)
            // The test mode result is ignored; the callback and the reload run either way.
            repository.setAlarmHubTestMode(alarmId, false)
            refreshAlarmHubCallback(alarmId)
            loadAlarmData()
        }

    /**
     * Sets the alarm state directly from the event's reason, without a fetch, using the same
     * mapping as alarmStateFor. A null or unknown reason gives a plain alarm.
     */
    fun onAlarmTriggered(reason: String?) {
        val alarmState = when (reason) {
            "FIRE" -> DashboardState.Alarm(AlarmType.FIRE_ALARM)
            "REMOTE", "PANIC", "SILENT_PANIC" -> DashboardState.Alarm(AlarmType.PANIC_ALARM)
            else -> DashboardState.Alarm(AlarmType.ALARM)
        }
        dashboardState.value = alarmState
        iconSetState.value = IconSetState.ALARM
    }

    /**
     * Any area not unset counts as armed, including UNINITIALISED and areas still arming.
     */
    fun getIsAlarmArmed(armState: List<AreaArmState>): Boolean {
        return armState.any { it.state != ArmState.ARM_STATE_UNSET }
    }

    fun resumeAlarmDashboard() {
        if (isLoaded) {
            getAllRequiredProperties()
        }
    }

    private var isLoaded = false

    /**
     * Reads the current cards, so it reflects the last load and not a new fetch.
     */
    fun getTriggeredAreasIds(): List<String> {
        return areaCards.value.filter {
            it.inAlarm
        }.map { it.areaId }
    }

    /**
     * Handles a refused arm. If the error body names devices, it emits a bypass event with those
     * devices and the areas involved; otherwise it shows the failed-to-arm snack. A null message
     * does nothing.
     */
    suspend fun handleArmFailure(
        areaId: String,
        exception: ViewModelException
    ) {
        // ALL_AREAS lists every accessible area as name and id pairs; otherwise only the matching
        // area, or nothing if the id is not accessible.
        val areasTriggered =
            if (areaId == ALL_AREAS) {
                areas.map { Pair(it.name, it.areaId) }
            } else {
                areas.filter { it.areaId == areaId }.map { Pair(it.name, it.areaId) }
            }
        // The area modal is closed first, so the bypass flow or snack is not shown behind it.
        if (areaModalState.value != AreaModalState.HIDDEN) {
            areaModalState.value = AreaModalState.HIDDEN
        }
        exception.message?.let {
            val inhibitErrorsMap = parseInhibitErrors(it, alarm, devices) as HashMap<AlarmDevice, String>
            if (inhibitErrorsMap.isNotEmpty()) {
                bypassSensorsEvents.emit(
                    BypassSensorsEvent(
                        deviceAndError = inhibitErrorsMap,
                        areaNamesAndIds = areasTriggered
                    )
                )
            } else {
                dialogState.value = AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK
            }
        }
    }

    private fun parseInhibitErrors(
        message: String,
        alarm: AlarmHub?,
        devices: List<AlarmDevice>
    ): Map<AlarmDevice, String> {
        // Without a loaded alarm, or without an error body in the message, no inhibit errors are
        // reported, so the failure falls back to the snackbar.
        if (alarm == null || !message.contains("{")) return hashMapOf()
        // Parses from the first brace to the end of the message as the JSON error body; JsonParser
        // throws if that text is not a JSON object.
        val errorMsg = message.substring(message.indexOf("{") - 1)
        val jsonObj = JsonParser.parseString(errorMsg).asJsonObject
        val errorResponse = GsonSingleton.get().fromJson(jsonObj, ArmStateErrorResponse::class.java)
        val inhibitErrors = errorResponse.inhibitErrors
        val errorMap = mutableMapOf<AlarmDevice, String>()

        inhibitErrors.forEach {
            // An id equal to the hub's maps to the hub itself; other ids map to known devices, and
            // ids that match no device are dropped.
            if (it.id == alarm.id) {
                errorMap.put(alarm, it.code)
            } else {
                val inhibitingDevice = devices.find { device ->
                    device.id == it.id
                }

                inhibitingDevice?.let { device ->
                    errorMap.put(device, it.code)
                }
            }
        }
        return errorMap
    }

    fun showDisarmAlarmDialog() {
        dialogState.value = AlarmDashboardDialogState.SHOW_DISARM_ALARM_DIALOG
    }

    fun hideDialogs() {
        dialogState.value = AlarmDashboardDialogState.NONE
    }

    /**
     * Sets the starting progress from the hub's times, restarts the progress job for the full
     * start-to-exit span, and restarts the countdown. setArmingProgress runs before the new job is
     * stored, so the old job is cancelled first.
     */
    @Suppress("MagicNumber")
    private fun startArmingAnimation(
        areaStartTime: Long,
        areaExitTime: Long,
        currentTime: Long
    ) {
        val initialProgress = getArmingProgress(
            startTime = areaStartTime,
            exitTime = areaExitTime,
            currentTime = currentTime
        )
        setArmingProgress(initialProgress)
        armingProgressJob = startArmingProgressJob(
            areaExitTime - areaStartTime,
            initialProgress
        )
        countdownJob?.cancel()
        countdownJob = startCountdown()
    }

    internal suspend fun fetchBannerMessages(alarmId: String): AuResult<DynamicBannerMessages> {
        return repository.getDynamicBannerMessages(alarmId)
    }

    fun hasSensorsInArea(areaId: String, devices: List<AlarmDevice>): Boolean {
        // Only devices whose area list contains the id count; devices with no area list never do.
        // At least one of them must be a sensor.
        devices.filter { it.areaIds?.contains(areaId) == true }.let { areaDevices ->
            if (areaDevices.isEmpty()) return false
            return areaDevices.any { it is SensorDevice }
        }
    }

    fun showAddSensorsDialog(areaId: String, armState: ArmState) {
        latestArmingRequest = Pair(areaId, armState)
        dialogState.value = AlarmDashboardDialogState.SHOW_ADD_SENSORS_DIALOG
    }

    /**
     * For example, 1 to 2 gives true; 2 to 3 and 1 to 1 give false.
     */
    fun becomesMultiArea(currentNumberOfAreas: Int, newNumberOfAreas: Int): Boolean {
        return currentNumberOfAreas == 1 && newNumberOfAreas > 1
    }

    fun reopenAreaModal() {
        areaModalState.value = AreaModalState.SHOW_AREA_MODAL
    }

    /**
     * Cancels before starting, so two countdowns never write the banner at once.
     */
    private fun restartCountdown() {
        countdownJob?.cancel()
        countdownJob = startCountdown()
    }

    private inner class ArmingCountdown(
        private val totalToArmMillis: Long,
        private val initialProgressFraction: Float,
        private val alarmDashboardViewModel: AlarmDashboardViewModel
    ) {

        suspend fun run() {
            var remainingTimeMillis = totalToArmMillis * initialProgressFraction

            while (remainingTimeMillis > 0) {
                val startTime = Instant.now()
                alarmDashboardViewModel.armingProgress.value = remainingTimeMillis / totalToArmMillis
                delay(10L)
                val endTime = Instant.now()

                remainingTimeMillis -= Duration.between(startTime, endTime).toMillis().toFloat()
            }
        }
    }

    private inner class StatusHandler(
        private val message: JsonObject,
        private val viewModel: AlarmDashboardViewModel
    ){
        fun handle() {
            val statusReasons: List<String> = listOf(
                "PANIC", "REMOTE", "SILENT_PANIC", "FIRE"
            )
            when (message["status"]?.asString) {
                "FAILED_TO_ARM" -> {
                    viewModel.dialogState.value =
                        AlarmDashboardDialogState.SHOW_FAILED_TO_ARM_SNACK

                    viewModel.setArmingProgress(0f)
                    viewModel.countdownJob?.cancel()
                    viewModel.refreshBanner()
                    viewModel.loadAlarmData()
                    viewModel.dynamicBannerState.value = DynamicBannerState.DisplayMessages
                }
                "ALARM" -> {
                    viewModel.areaModalState.value = AreaModalState.HIDDEN
                    val reason = message["reason"]?.asString

                    if (reason in statusReasons) {
                        viewModel.onAlarmTriggered(reason)
                    } else {
                        viewModel.loadAlarmData()
                    }
                }
                "STATUS_MESSAGES" -> {
                    viewModel.refreshBanner()
                }
                else -> {
                    viewModel.countdownJob?.cancel()
                    viewModel.refreshBanner()
                    viewModel.loadAlarmData()
                    viewModel.dynamicBannerState.value = DynamicBannerState.DisplayMessages
                }
            }
        }
    }
}

// region Dashboard Constants
const val DEFAULT_ARM_STATE_PROGRESS = 1F
/**
 * Progress is clamped between this and DEFAULT_ARM_STATE_PROGRESS; the default also covers a
 * zero-length exit delay.
 */
const val MINIMUM_ARM_STATE_PROGRESS = 0F

/** Makes the dashboard view model of one alarm hub, given the hub id and its number of areas. */
@AssistedFactory
interface AlarmDashboardViewModelFactory {
    fun create(alarmId: String, currentNumberOfAreas: Int): AlarmDashboardViewModel
}

/**
 * Area id that stands for every area the user can access; arm, disarm and refresh expand it to the
 * full area list.
 */
const val ALL_AREAS = "ALL_AREAS"
// endregion
