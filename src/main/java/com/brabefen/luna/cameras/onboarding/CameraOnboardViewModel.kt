/*
 * Drives a camera's onboarding from the UI. Setters collect the house, name, location and camera
 * access-point details into one data flow, the camera's setup info and backend public key are
 * fetched, Wi-Fi credentials are provisioned onto the camera, the camera is registered in a house,
 * and then the code waits for it to report online. Screens watch two read-only StateFlows: the
 * provisioning state and the clean-up state. setupCamera needs the camera SSID, BSSID and public
 * key already stored, or it fails at once. After provisioning, waitForNewOnboarding runs a signal
 * timeout, a backend poll and the camera's OTA signal side by side, and whichever finds the camera
 * online marks success and clears the persisted in-progress markers.
 */
package com.brabefen.luna.cameras.onboarding

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.cameras.analytics.Analytics
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingEvent
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingStage
import com.brabefen.luna.cameras.onboarding.analytics.OnboardingState
import com.brabefen.luna.cameras.wifiprovisioning.EagleWifiScanResult
import com.brabefen.luna.cameras.wifiprovisioning.EagleWifiSetupManager
import com.brabefen.luna.cameras.wifiprovisioning.EagleWifiSetupManager.CameraAP
import com.brabefen.luna.cameras.wifiprovisioning.EagleWifiSetupManager.CameraSetupInfo
import com.brabefen.luna.constants.DeviceCode
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.orchestra.util.mapBoth
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.get
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Hilt builds this view model. The SavedStateHandle arguments are read once into the properties
 * below, and the factory produces the single DeviceOnlineHelper kept for the view model's
 * lifetime.
 */
@HiltViewModel
class CameraOnboardViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    internal val doorbellRepository: DoorbellRepository,
    private val coroutineDispatcher: CoroutineDispatcher,
    private val brabefenApiClient: BrabeFenAPIClientWrapper,
    internal val eagleWifiSetupManager: EagleWifiSetupManager,
    internal val analytics: Analytics,
    deviceOnlineHelperFactory: DeviceOnlineHelper.Factory,
) : ViewModel() {

    /**
     * The one state that the provisioning screens render. Every transition writes
     * mutableWifiProvisioningState, and updates that only refine AwaitingCameraOnlineAndOTA leave
     * any other state untouched.
     */
    sealed interface WifiProvisioningState {
        data object Init : WifiProvisioningState
        data object Processing : WifiProvisioningState
        data object RequestingCameraSetupInfo : WifiProvisioningState
        data object CameraSetupInfoResponse : WifiProvisioningState
        data object AwaitCameraRescan : WifiProvisioningState

        /**
         * waitingTime is the elapsed fraction of SIGNAL_TIMEOUT; for example, 20 s of 40 s gives
         * 0.5. ensureFullProgress forces it to 1. otaProgress is set only from a Progress status.
         * supportsOnboardingSignalling becomes true once any OTA status arrives in
         * waitForNewOnboarding.
         */
        data class AwaitingCameraOnlineAndOTA(
            val supportsOnboardingSignalling: Boolean = false,
            val extendedTime: java.time.Duration = java.time.Duration.ZERO,
            val otaProgress: Int? = null,
            val waitingTime: Float = .0001f,
            val connected: Boolean = false,
        ) : WifiProvisioningState

        /**
         * Set by reportFailure, by init when arguments are missing, and by triggerCameraRescan; it
         * replaces whatever state came before.
         */
        data class Failure(val error: Throwable) : WifiProvisioningState
        data object Success : WifiProvisioningState
        data object Rebooting : WifiProvisioningState
    }

    /**
     * Only cleanUp drives this state, moving it from Idle to Processing to Done.
     */
    sealed interface OnboardingCleanUpState {
        data object Idle : OnboardingCleanUpState
        data object Processing : OnboardingCleanUpState
        data object Done : OnboardingCleanUpState
    }

    /**
     * Holds the user's answers and the camera's details as they build up. Every setter replaces
     * the whole value with a copy, so collectors see one consistent snapshot.
     */
    data class CameraOnboardingData(
        val serialNumber: String,
        val houseId: String,
        val houseName: String,
        val cameraName: String,
        val location: UniversalDeviceLocation?,
        val deviceSignature: String? = null,
        val cameraSSID: String? = null,
        val cameraBSSID: String? = null,
        val publicKey: String? = null,
        val supportsWifiScan: Boolean = false,
        val wifiScanResult : EagleWifiScanResult? = null,
    ) {
        /**
         * This is evaluated again for each copy. It is true only when all four strings are empty
         * and location is null; an initial value built with a non-null serial is therefore never
         * empty.
         */
        val isEmpty = serialNumber.isEmpty()
                && houseId.isEmpty()
                && houseName.isEmpty()
                && cameraName.isEmpty()
                && location == null
    }

    /**
     * A missing key means a fresh onboarding, and a missing serial or setupResources is turned
     * into a Failure by init.
     */
    val reonboarding: Boolean = savedStateHandle["eagle_camera_reonboard"] ?: false
    val serial: String? = savedStateHandle["eagle_doorbell_cam_capabilities"]
    val setupResources: SetupResourcesResponse? = savedStateHandle["eagle_doorbell_cam_setup_resources"]

    internal val deviceOnlineHelper = deviceOnlineHelperFactory.create()

    internal val mutableWifiProvisioningState = MutableStateFlow<WifiProvisioningState>(WifiProvisioningState.Init)
    val wifiProvisioningState = mutableWifiProvisioningState.asStateFlow()

    /**
     * Only cleanUp updates it; screens observe onBoardingCleanUpState.
     */
    private var mutableCleanUpState = MutableStateFlow<OnboardingCleanUpState>(OnboardingCleanUpState.Idle)
    val onBoardingCleanUpState = mutableCleanUpState.asStateFlow()

    /**
     * Property initialisers run in source order, so this block can use serial, setupResources and
     * the provisioning flow declared above, but not mutableOnBoardingData, which is created after
     * it.
     */
    init {
        // if serialnumber or cam setupresources==null, what should be done or shown
        if (serial == null || setupResources == null) {
            // The flow starts in Failure so the screen shows the error at once. Later calls such
            // as resetWifiProvisionState or getCameraFwCapabilities can still overwrite it.
            mutableWifiProvisioningState.value =
                WifiProvisioningState.Failure(IllegalArgumentException("missing serial number ($serial) or setupResources ($setupResources) argument"))
        }
        logger.debug("init, {}, {}, {}", reonboarding, serial, setupResources)
    }

    /**
     * The serial falls back to an empty string. The SSID and BSSID start as empty strings rather
     * than null, while publicKey starts as null, so setupCamera rejects the data until
     * getCameraPubKey has stored a key.
     */
    internal val mutableOnBoardingData =
        MutableStateFlow(
            CameraOnboardingData(
                serialNumber = serial ?: "",
                houseId = "",
                houseName = "",
                cameraName = "",
                location = null,
                deviceSignature = null,
                cameraSSID = "",
                cameraBSSID = "",
            )
        )
    val onBoardingDataStateFlow = mutableOnBoardingData.asStateFlow()
    /**
     * Written by loadCameraSetupInfo, and null when that fetch failed.
     */
    internal var cameraSetupInfo: CameraSetupInfo? = null
    /**
     * Read by analytics events and required by waitForNewOnboarding, whose backend poll job fails
     * through checkNotNull when it is null. addCameraToHouse returns its id instead of assigning
     * it here.
     */
    internal var doorbellId: String? = null

    /**
     * Registers the collected serial, name, house and location with the backend, stamped with the
     * device's default time zone id. Returns the new id, or null when the response is an error or
     * empty.
     */
    suspend fun addCameraToHouse(signature: String?): String? {
        val timeZoneId = TimeZone.getDefault().id
        logger.info("Onboarding from TimeZone: $timeZoneId")
        // A missing signature is only logged and tracked as Processing; the request still goes out
        // with it.
        if (signature.isNullOrEmpty()) {
            logger.warn("Onboarding without signature")
            analytics.trackEvent(
                OnboardingEvent(
                    stage = OnboardingStage.AddCameraToHouse,
                    state = OnboardingState.Processing,
                    detail = "Camera signature is null or empty",
                    cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                    onboardingType = reonboarding,
                    deviceId = null,
                )
            )
        }
        val addDoorbellResponse = doorbellRepository.addDoorbellToHouse(
            doorbellSerialNo = onBoardingDataStateFlow.value.serialNumber,
            doorbellName = onBoardingDataStateFlow.value.cameraName,
            houseId = onBoardingDataStateFlow.value.houseId,
            locationId = onBoardingDataStateFlow.value.location?.locationId,
            signature = signature,
            timeZone = timeZoneId
        )
        // Any non-success response, including ApiEmptyResponse, takes the else branch; in that
        // case error is null and the analytics detail is empty.
        return if (addDoorbellResponse is ApiSuccessResponse<BrabeFenAPIClientWrapper.AddDoorbellToHouseResponse>) {
            // This local hides the doorbellId field, which is not updated here.
            val doorbellId = addDoorbellResponse.body.doorbellId
            // Only a first onboarding records the id in Prefs; clearOnboardingData removes it
            // again once onboarding succeeds.
            if (!reonboarding) {
                Prefs.setCameraBeingOnboarded(doorbellId)
            }
            logger.info("Camera: ${onBoardingDataStateFlow.value.cameraName}, successfully added to house: ${onBoardingDataStateFlow.value.houseName}")
            analytics.trackEvent(
                OnboardingEvent(
                    stage = OnboardingStage.AddCameraToHouse,
                    state = OnboardingState.Success,
                    cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                    onboardingType = reonboarding,
                    deviceId = doorbellId,
                )
            )
            doorbellId
        } else {
            val error = (addDoorbellResponse as? ApiErrorResponse)?.error
            logger.error("Error adding camera to house", error)
            // deviceId here reads the doorbellId field, because this branch has no local id.
            analytics.trackEvent(
                OnboardingEvent(
                    stage = OnboardingStage.AddCameraToHouse,
                    state = OnboardingState.Failure,
                    detail = error?.message,
                    cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                    onboardingType = reonboarding,
                    deviceId = doorbellId,
                )
            )
            null
        }
    }

    /**
     * Sets Processing, disconnects Wi-Fi and asks the repository to undo the aborted onboarding,
     * while delayCoroutine runs alongside. Done is published only after both have finished.
     */
    fun cleanUp(context: Context) = viewModelScope.launch(coroutineDispatcher) {
        mutableCleanUpState.update { OnboardingCleanUpState.Processing }
        logger.debug("Cleaning up")
        val paranoia = launch { delayCoroutine() }
        disconnectWifi()
        doorbellRepository.cleanUpAbortedOnboarding(context)
        // Waiting on the parallel job means Processing lasts at least as long as delayCoroutine,
        // even when the clean-up itself returns sooner.
        paranoia.join()
        logger.debug("Clean up done")
        mutableCleanUpState.update { OnboardingCleanUpState.Done }
    }

    /**
     * Fetches the doorbell from the repository and writes it to the local database. On
     * AuResult.Failure it returns null without writing anything.
     */
    suspend fun fetchDoorbell(id: String): Doorbell? {
        val result = doorbellRepository.getDoorbell(id)
        if (result is AuResult.Failure) {
            logger.info("Error creating local database entry for camera:")
            return null
        }
        val doorbell = (result as AuResult.Success).value
        doorbellRepository.writeToDB(doorbell)
        logger.info("Local database entry for camera: ${doorbell.name} created")
        return doorbell
    }

    /**
     * The default exception is built from the message argument at call time, with reason
     * WIFI_OTHER_ERROR. Whatever the current state, including Success, is replaced by Failure.
     */
    fun reportFailure(
        message: String? = null,
        exception: Throwable = CameraWifiProvisioningError(
            reason = WifiFailureType.WIFI_OTHER_ERROR,
            message = message
        ),
    ) {
        logger.error(message, exception)
        mutableWifiProvisioningState.update {
            WifiProvisioningState.Failure(
                error = exception
            )
        }
    }

    /**
     * Sets Processing; the log line is written only when a message is given.
     */
    fun startProcessing(message: String? = null) {
        message?.let { logger.info(message) }
        mutableWifiProvisioningState.update { WifiProvisioningState.Processing }
    }

    /**
     * Always ends in CameraSetupInfoResponse, even when the fetch failed, because
     * loadCameraSetupInfo swallows failures. Callers must check cameraSetupInfo or
     * supportsWifiScan to tell the outcomes apart.
     */
    fun getCameraFwCapabilities() = viewModelScope.launch(coroutineDispatcher) {
        logger.info("Requesting camera setupinfo and wifi scan result")
        mutableWifiProvisioningState.value = WifiProvisioningState.RequestingCameraSetupInfo
        loadCameraSetupInfo()
        mutableWifiProvisioningState.value = WifiProvisioningState.CameraSetupInfoResponse
        logger.info("Got camera setupinfo")
    }

    /**
     * Asks the backend for the camera's key by serial number and turns each response kind into
     * Ok(key) or Err(reason).
     */
    fun getCameraPubKey() = viewModelScope.launch(coroutineDispatcher) {
        logger.info("Attempting to retrieve device public key")
        // A success response whose key is null is treated like an empty response.
        val result = when (
            val pubKey = brabefenApiClient.getBridgePublicKey(
                serialNumber = onBoardingDataStateFlow.value.serialNumber
            )
        ) {
            is ApiSuccessResponse ->
                pubKey.body.key?.let {
                    Ok(it)
                } ?: Err("empty response")

            is ApiEmptyResponse -> Err("empty response")
            is ApiErrorResponse -> Err(pubKey.error.toString())
        }

        // A failure is reported and tracked here, but execution continues to the update below.
        if (result is Err) {
            reportFailure(
                "Error getting camera pubkey from backend! Provisioning missing?"
            )
            val event = OnboardingEvent(
                stage = OnboardingStage.WifiProvisioning,
                state = OnboardingState.Failure,
                detail = "Failed to get pubkey from backend, /devices/{sn}/wifikey",
                cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                deviceId = doorbellId
            )
            analytics.trackEvent(event)
        }

        // The result library's get returns null for Err, so a failed lookup resets publicKey to
        // null, and setupCamera will then refuse to run.
        val unwrappedPublicKey = result.get()
        mutableOnBoardingData.update {
            it.copy(publicKey = unwrappedPublicKey)
        }
    }

    /**
     * Can be reached more than once from the concurrent paths in waitForNewOnboarding. Each call
     * sets Success again and clears the Prefs markers again.
     */
    fun markOnboardingSuccess() {
        mutableWifiProvisioningState.update { WifiProvisioningState.Success }
        clearOnboardingData()
    }

    fun disconnectWifi() {
        eagleWifiSetupManager.disconnect()
    }

    /**
     * Fills the progress bar and marks the state connected, but only while the state is
     * AwaitingCameraOnlineAndOTA. isConnected decides only whether to pause 1500 ms so the full
     * bar stays visible.
     */
    private suspend fun ensureFullProgress(isConnected: Boolean = true) {
        mutableWifiProvisioningState.update { state ->
            when (state) {
                is WifiProvisioningState.AwaitingCameraOnlineAndOTA -> state.copy(waitingTime = 1f, connected = true)
                else -> state
            }
        }
        if (isConnected) {
            delay(1500)
        }
    }

    /**
     * Builds the camera access point from the stored SSID (null becomes "") and BSSID, runs on the
     * injected dispatcher, and turns any Exception into AuResult.Failure.
     */
    private suspend fun getCameraSetupInfo(): AuResult<CameraSetupInfo> {
        return withContext(context = coroutineDispatcher) {
            logger.info("Getting camera's setup info")
            try {
                val cameraAP = CameraAP(
                    ssid = onBoardingDataStateFlow.value.cameraSSID ?: "",
                    bssid = onBoardingDataStateFlow.value.cameraBSSID
                )
                eagleWifiSetupManager.getCameraSetupInfo(cameraAP)
            } catch (e: Exception) {
                logger.error("Error getting camera setupinfo", e)
                AuResult.Failure(e)
            }
        }
    }

    suspend fun loadCameraSetupInfo() {
        // valueOrNull turns a failure into null, so the two fields below fall back to false and
        // null.
        val setupInfo = getCameraSetupInfo().valueOrNull()
        cameraSetupInfo = setupInfo
        // supportsWifiScan is true only when the device info explicitly reports wifiScan as true;
        // a null anywhere in the chain gives false.
        mutableOnBoardingData.update {
            it.copy(
                supportsWifiScan = setupInfo?.deviceInfo?.wifiScan == true,
                wifiScanResult = setupInfo?.wifiScanResult
            )
        }
    }

    /**
     * Waits for camera to come online,
     * if waiting fails with an exception - checks if camera reports online via backend
     */
    private suspend fun isCameraOnline(camera: Doorbell, deviceOnlineHelper: DeviceOnlineHelper, timeout: Duration): Boolean {
        logger.info("Waiting $timeout for camera to come online!")
        // NOTE: if waitForCameraOnline throws exception, lets assume we didn't get the status message / notification
        try {
            // The helper's own answer is returned as is, even false. Only a thrown exception falls
            // through to the backend check below.
            return deviceOnlineHelper.waitForCameraOnline(timeout)
        } catch (ex: Exception) {
            // fall back to asking the backend
        }
        logger.warn("Didn't get camera alive message in time. Polling server to check just in case.")
        val id = camera.ID ?: return false
        val result = doorbellRepository.getDoorbell(id)
        // A failed backend lookup counts as offline. A successful one is online when the doorbell
        // reports online or standby.
        return result.mapBoth(
            onSuccess = { success -> success.value.isOnlineOrStandby() },
            onFailure = { failure -> false }
        )
    }

    /**
     * Removes both Prefs markers: the camera id recorded by addCameraToHouse and the house id
     * recorded by setHouseInfo.
     */
    private fun clearOnboardingData() {
        logger.debug("Onboarding success - remove camera/house cleanup data")
        Prefs.clearCameraBeingOnboarded()
        Prefs.clearCameraHouseBeingOnboarded()
    }

    fun resetWifiProvisionState() {
        mutableWifiProvisioningState.value = WifiProvisioningState.Init
    }

    // not used right now
    internal suspend fun waitForCameraOnline(
        camera: Doorbell,
        deviceOnlineHelper: DeviceOnlineHelper,
    ): Boolean {
        // Loops rounds of isCameraOnline, each lasting up to ONLINE_CHECK_TIMEOUT plus a backend
        // call, until the camera answers or CAMERA_ONLINE_TIMEOUT has passed since the start. That
        // allows roughly ten 30 s rounds within 5 minutes, and the last round can overshoot the
        // limit.
        logger.info("Waiting for camera to come online on provisioned wifi")
        val timeStarted = Instant.now()
        while (true) {
            if (isCameraOnline(camera, deviceOnlineHelper, ONLINE_CHECK_TIMEOUT)) {
                analytics.trackEvent(
                    OnboardingEvent(
                        stage = OnboardingStage.WifiProvisioning,
                        state = OnboardingState.Success,
                        detail = "Camera came online after: ${timeStarted.elapsed()}",
                        cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                        deviceId = doorbellId
                    )
                )
                logger.debug("Camera is alive!")
                markOnboardingSuccess()
                return true
            } else {
                logger.debug("Camera not yet responded after {}", timeStarted.elapsed())
                // Each unanswered round replaces the state with a fresh
                // AwaitingCameraOnlineAndOTA, which resets otaProgress, waitingTime and connected
                // to their defaults.
                mutableWifiProvisioningState.update {
                    WifiProvisioningState.AwaitingCameraOnlineAndOTA(
                        extendedTime = timeStarted.elapsed()
                    )
                }
                if (timeStarted.elapsed() >= CAMERA_ONLINE_TIMEOUT.toJavaDuration()) {
                    reportFailure("Camera refused to come online after $CAMERA_ONLINE_TIMEOUT")
                    return false
                }
            }
        }
    }

    /**
     * Waits for the provisioned camera to report in, falling back to the backend
     * when no signal arrives in time, while collecting OTA progress from the camera.
     */
    suspend fun waitForNewOnboarding(deviceOnlineHelper: DeviceOnlineHelper) {
        // Suspends in the OTA collect at the end until that flow completes. The two launched jobs
        // belong to viewModelScope, not to the caller. This handler logs their uncaught
        // exceptions, such as the checkNotNull failure below, so they do not crash the app.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            logger.error(throwable.message, throwable)
        }

        // Timeout path: updates the progress fraction about every 16 ms until SIGNAL_TIMEOUT, then
        // makes a single backend check and reports success or failure from it.
        val jobWaitForOnline = viewModelScope.launch(coroutineDispatcher + exceptionHandler) {
            val startTime = Instant.now()
            // With 40 s this is 40000f, so at 10 s elapsed waitingTime becomes 10000 / 40000 =
            // 0.25.
            val signalTimeoutInMillies = SIGNAL_TIMEOUT.toJavaDuration().toMillis().toFloat()
            var duration = java.time.Duration.ZERO
            var doorbellRefreshResult: AuResult<Doorbell>? = null
            delay(16)
            while (true) {
                // When the OTA collector cancels this job, the check here or the cancellable delay
                // ends the loop before any failure is reported.
                if (!isActive) {
                    return@launch
                }
                duration = startTime.elapsed()
                mutableWifiProvisioningState.update { state ->
                    when (state) {
                        is WifiProvisioningState.AwaitingCameraOnlineAndOTA -> state.copy(waitingTime = duration.toMillis() / signalTimeoutInMillies)
                        else -> state
                    }
                }

                if (duration >= SIGNAL_TIMEOUT.toJavaDuration()) {
                    analytics.trackEvent(
                        OnboardingEvent(
                            stage = OnboardingStage.WifiProvisioning,
                            state = OnboardingState.Processing,
                            detail = "Got no signal from camera, check rest-api",
                            cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                            deviceId = doorbellId
                        )
                    )
                    // With no doorbellId there is no backend call, and the null result is treated
                    // as offline below.
                    doorbellRefreshResult = doorbellId?.let { id -> doorbellRepository.getDoorbell(id) }
                    break
                }

                delay(16)
            }

            // A null result, a failed fetch and an offline doorbell all give false.
            val cameraIsOnlineResult = doorbellRefreshResult?.map { refreshed ->
                refreshed.value.isOnlineOrStandby()
            }
                ?.valueOrNull() ?: false
            logger.info("Camera online check via REST api result: $cameraIsOnlineResult")
            if (!cameraIsOnlineResult) {
                analytics.trackEvent(
                    OnboardingEvent(
                        stage = OnboardingStage.WifiProvisioning,
                        state = OnboardingState.Failure,
                        detail = "Camera is not online (rest-api)",
                        cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                        deviceId = doorbellId
                    )
                )
                reportFailure(
                    message = "Timeout waiting for first camera status message",
                    exception = CameraWifiProvisioningError(reason = WifiFailureType.DEVICE_FAILED_TO_CONNECT),
                )
            } else {
                analytics.trackEvent(
                    OnboardingEvent(
                        stage = OnboardingStage.WifiProvisioning,
                        state = OnboardingState.Success,
                        detail = "Camera is online but we must have missed the status updates",
                        cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                        deviceId = doorbellId
                    )
                )
                // Waits one second before publishing success.
                delay(1000)
                markOnboardingSuccess()
            }
        }

        // ===================================== CAMERA ALIVE POLLING HERE ===================================================
        val jobCameraOnlineRestTask = viewModelScope.launch(coroutineDispatcher + exceptionHandler) {
            // Backend poll path: loads the doorbell (also writing it to the database) and then
            // waits up to CAMERA_ONLINE_TIMEOUT. A null doorbellId or a failed fetch throws, and
            // the handler above logs it.
            val isOnline = isCameraOnline(
                camera = fetchDoorbell(checkNotNull(doorbellId)) ?: error("Doorbell $doorbellId not present"),
                deviceOnlineHelper = deviceOnlineHelper,
                timeout = CAMERA_ONLINE_TIMEOUT
            )
            // A false result leaves the state as it is; the timeout path decides on failure.
            if (isOnline) {
                markOnboardingSuccess()
            }
        }

        // ===================================== MONITOR FOR OTA_PROGRESS SIGNAL FROM CAMERA ===================================================
        deviceOnlineHelper.listenForCameraOtaProgressV2().collect {
            // Statuses are ignored once the timeout path has finished, so a late signal cannot
            // overturn its outcome.
            if (!jobWaitForOnline.isCompleted) {
                // An OTA signal other than a failure cancels both the timeout job and the backend
                // poll, so neither can report a failure or a second success afterwards.
                if (isOnlineOrInProgress(it)) {
                    jobWaitForOnline.cancel()
                    jobCameraOnlineRestTask.cancel()
                }
                // Runs for every status that gets this far, including Failed.
                deviceOnlineHelper.markCameraOtaCompleted()
                logger.info("OTA progress found! $it")
                // Any status other than Progress clears otaProgress to null.
                mutableWifiProvisioningState.update { state ->
                    when (state) {
                        is WifiProvisioningState.AwaitingCameraOnlineAndOTA -> state.copy(
                            supportsOnboardingSignalling = true,
                            otaProgress = (it as? DeviceOnlineHelper.OtaStatus.Progress)?.progress
                        )

                        else -> state
                    }
                }
                // A Failed status does not report failure here; the timeout job keeps running and
                // decides.
                if (isOnlineOrInProgress(it)) {
                    markOnboardingSuccess()
                }
            }
        }
    }

    fun setCameraSerial(serialNumber: String) {
        mutableOnBoardingData.update {
            it.copy(serialNumber = serialNumber)
        }
    }

    /**
     * Stores the camera access point that getCameraSetupInfo and setupCamera connect to, and
     * records a successful WifiScanning stage.
     */
    fun setCameraNetworkDetails(ssid: String, bssid: String) {
        logger.debug("setCameraNetworkDetails $ssid")
        mutableOnBoardingData.update {
            it.copy(
                cameraSSID = ssid,
                cameraBSSID = bssid,
            )
        }
        analytics.trackEvent(
            OnboardingEvent(
                stage = OnboardingStage.WifiScanning,
                state = OnboardingState.Success,
                cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
            )
        )
    }

    fun setCameraName(name: String) {
        mutableOnBoardingData.update {
            it.copy(
                cameraName = name
            )
        }
    }

    /**
     * The house id is read back after the update so that the just-set id is stored. Only a newly
     * created house is recorded in Prefs, and clearOnboardingData removes it on success.
     */
    fun setHouseInfo(
        houseName: String,
        houseId: String,
        newlyCreated: Boolean = false,
    ) {
        mutableOnBoardingData.update {
            it.copy(
                houseName = houseName,
                houseId = houseId
            )
        }
        if (newlyCreated) {
            Prefs.setCameraHouseBeingOnboarded(onBoardingDataStateFlow.value.houseId)
        }
    }

    fun setCameraLocation(location: UniversalDeviceLocation?) {
        mutableOnBoardingData.update { it.copy(location = location) }
    }

    /**
     * The handler turns any throwable that escapes the coroutine into a Failure state.
     */
    fun setupCamera(
        wifiSSID: String,
        wifiPassword: String,
    ) = viewModelScope.launch(coroutineDispatcher + CoroutineExceptionHandler { _, throwable ->
        reportFailure(throwable.message, throwable)
    }) {
        val cameraSsid = onBoardingDataStateFlow.value.cameraSSID
        val cameraBssid = onBoardingDataStateFlow.value.cameraBSSID
        val publicKey = onBoardingDataStateFlow.value.publicKey
        // All three values must be present, checked before any connection is attempted; the public
        // key is passed on as wifiMask.
        if (cameraSsid == null || cameraBssid == null || publicKey == null) {
            val msg = "Invalid device data: " +
                    "ssid: $cameraSsid, bssid: $cameraBssid, " +
                    " pubkey null?: ${publicKey == null}"
            reportFailure(msg, IllegalStateException(msg))
            val event = OnboardingEvent(
                stage = OnboardingStage.WifiProvisioning,
                state = OnboardingState.Failure,
                detail = msg,
                cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                onboardingType = reonboarding,
                deviceId = doorbellId
            )
            analytics.trackEvent(event)
            return@launch
        }
        try {
            withContext(context = coroutineDispatcher) {
                wifiProvisioningCoroutine(
                    apSsid = cameraSsid,
                    apBssid = cameraBssid,
                    wifiSsid = wifiSSID,
                    wifiPassword = wifiPassword,
                    wifiMask = publicKey,
                )
            }
        } catch (throwable: Throwable) {
            // Disconnects after every throwable, including cancellation, so the phone does not
            // stay joined to the camera's access point.
            eagleWifiSetupManager.disconnect()
            logger.error(throwable.message, throwable)
            // A cancellation only disconnects and logs; it does not set a Failure state.
            if (throwable is CancellationException) {
                // Do not report on job cancellation
            } else {
                reportFailure("Error during camera setup", throwable)
                val event = OnboardingEvent(
                    stage = OnboardingStage.WifiProvisioning,
                    state = OnboardingState.Failure,
                    detail = "Unhandled error: $throwable",
                    cameraSerialNumber = onBoardingDataStateFlow.value.serialNumber,
                    deviceId = doorbellId
                )
                analytics.trackEvent(event)
            }
        }
    }

    /**
     * Shows AwaitCameraRescan. If the setup manager reports the rescan could not start, the state
     * becomes Failure; otherwise the code waits 6 s and starts a new capabilities fetch.
     */
    fun triggerCameraRescan() = viewModelScope.launch(coroutineDispatcher) {
        mutableWifiProvisioningState.value = WifiProvisioningState.AwaitCameraRescan
        if (!eagleWifiSetupManager.triggerCameraRescan()) {
            mutableWifiProvisioningState.value =
                WifiProvisioningState.Failure(Throwable("Failed to trigger camera rescan"))
        } else {
            delay(6.seconds)
            // This launches a separate job, which is not awaited, so this coroutine ends right
            // away.
            getCameraFwCapabilities()
        }
    }

    /** The camera reported itself online, or an update under way. */
    private fun isOnlineOrInProgress(status: DeviceOnlineHelper.OtaStatus): Boolean =
        status !is DeviceOnlineHelper.OtaStatus.Failed

    /**
     * Measured from wall-clock Instants, so changes to the system clock shift the result.
     */
    private fun Instant.elapsed(): java.time.Duration = java.time.Duration.between(this, Instant.now())

    companion object {
        // 40 seconds of waiting for a camera signal before the backend is asked, as used by
        // waitForNewOnboarding.
        private val SIGNAL_TIMEOUT = 40.seconds
        private val CAMERA_ONLINE_TIMEOUT = 5.minutes
        private val ONLINE_CHECK_TIMEOUT = 30.seconds

        // Matches the first two characters of the serial against each DeviceCode value, returning
        // the first match or null. A serial shorter than two characters is compared as it is.
        fun getDeviceCode(serialNumber: String): DeviceCode? {
            return try {
                DeviceCode.entries.firstOrNull {
                    it.value == serialNumber.take(2)
                }
            } catch (e: Exception) {
                null
            }
        }

        internal val logger = LoggerFactory.getLogger(CameraOnboardViewModel::class.java)
    }

}
