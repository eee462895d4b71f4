/*
 * Runs a Wi-Fi provisioning flow as a step machine. The UI hands each finished WifiSetupStep to
 * submitStepResult, which reads the step's action or error and publishes the next step through
 * publishStep. publishStep sends the step as an event on viewState and also stores it in the
 * SavedStateHandle, so init can restore the last step when the view model is recreated. Integer
 * provisioning error codes are mapped through ConnectionProvisioningErrorCode to ErrorState steps.
 * Quitting from an error, or after a factory reset, first tries to disconnect the lock's bridge on
 * the IO dispatcher and then publishes Canceled.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.analytics.setupMetrics.WifiSetupMetricsV2
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.AwaitDeviceOnlineAction
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.CheckPermissionAction
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.ErrorStateAction
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.WifiConfigurationError
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.WifiSetupStep
import com.brabefen.luna.ui.setup.common.wifiProvision.metrics.WifiMetricsDelegate
import com.brabefen.luna.ui.setup.common.wifiProvision.model.TestSignalStatus
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.viewmodel.ViewModelUtil
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.WorkFlowType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.push.error.ConnectionProvisioningErrorCode

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Built through WifiProvisionViewModelFactory: the device and workflow type are passed in per
 * instance, and everything else is injected; dispatcher is the IO dispatcher used for repository
 * work and metrics.
 */
@HiltViewModel(assistedFactory = WifiProvisionViewModelFactory::class )
class WifiProvisionViewModel @AssistedInject constructor(
    val savedStatehandle: SavedStateHandle,
    @Assisted val connectedDevice :ConnectedDevice,
    @Assisted val workFlowType: WorkFlowType,
    val deviceResourceRepository: DeviceResourceRepository,
    @IODispatcher val dispatcher: CoroutineDispatcher,
    val lockRepository: LockRepository,
    val bridgeRepository: BridgeRepository,
    val doorbellRepository: DoorbellRepository
) :ViewModel(){

    /**
     * Assigned only inside the coroutine started by initMetricsDelegate, so reading it before that
     * coroutine has run throws UninitializedPropertyAccessException.
     */
    @VisibleForTesting
    lateinit var wifiMetricsDelegate: WifiMetricsDelegate
    /**
     * Null until updateTestSignalStatus is called; it is read for TestSignalCancel and
     * FactoryResetBridge and is not kept in the SavedStateHandle.
     */
    private var testSignalStatus: TestSignalStatus? = null


    /**
     * Starts as an initialization Processing result with progress 0f; init replaces it only when a
     * saved step exists.
     */
    private var _viewState = MutableLiveData<ViewModelResult<WifiSetupStep>>(
        ViewModelResult.Processing.forInitialization(0f)
    )
    val viewState: LiveData<ViewModelResult<WifiSetupStep>>
        get() = _viewState

    /**
     * The metrics delegate is started before the saved step is restored; restoring does not go
     * through publishStep, so the stored step is not written again.
     */
    init {
        initMetricsDelegate()
        // A missing or null entry leaves the view state at Processing, which is the case on a
        // fresh start.
        val viewModelState = savedStatehandle.get<WifiSetupStep?>(WIFI_SETUP_STEP_STATE_KEY)
        viewModelState?.let {
            _viewState.value =  ViewModelResult.Success.forEvent(it)
        }
    }

    /**
     * Every outcome ends in Canceled: disconnect success, disconnect failure (only logged), a lock
     * without a bridge, and no lock found for associatedLockId. So quitting always ends the flow,
     * whatever the bridge result.
     */
    private suspend fun disconnectBridge(){
        LOG.info("User click exit button, check bridge registered or not")

        lockRepository.lockFromDB(connectedDevice.associatedLockId)?.let { lock ->
            when {
                lock.hasBridge() -> {
                    LOG.info("lock has bridge, delete start")
                    val bridgeId = lock.bridge.getID()
                    val result = bridgeRepository.disconnectBridgeAndUpdate(lock, bridgeId)
                    when (result) {
                        is AuResult.Success -> {
                            LOG.info("delete success")
                            publishStep(WifiSetupStep.Canceled)
                        }
                        is AuResult.Failure -> {
                            LOG.error("delete fail ${result.error}")
                            publishStep(WifiSetupStep.Canceled)
                        }
                    }
                }
                else -> publishStep(WifiSetupStep.Canceled)
            }
        } ?: run {
            LOG.error("Not found lock")
            publishStep(WifiSetupStep.Canceled)
        }
    }


    /**
     * Builds the delegate from the repositories and the device's type and id, then calls
     * initializeComponents, both on the IO dispatcher.
     */
    private fun initMetricsDelegate(){
        viewModelScope.launch(dispatcher) {
            wifiMetricsDelegate = WifiMetricsDelegate(
                lockRepository = lockRepository,
                bridgeRepository = bridgeRepository,
                doorbellRepository =doorbellRepository,
                deviceType = connectedDevice.type,
                id = connectedDevice.id
            )
            wifiMetricsDelegate.initializeComponents()
        }
    }

    /**
     * Restarts the flow at the permission check with no action chosen yet.
     */
    private fun checkPermissions(connectedDevice: ConnectedDevice) {
        publishStep(WifiSetupStep.CheckPermissions(connectedDevice, null, true))
    }

    /**
     * Takes the step the UI just completed and publishes the step that follows it. Step kinds not
     * handled below are ignored, and so are handled steps whose action leads nowhere. In those
     * cases the view state keeps its last value.
     */
    fun submitStepResult(currentStep: WifiSetupStep){
        when (currentStep) {
            is WifiSetupStep.CheckPermissions -> {
                handleCheckPermissions(currentStep)
            }
            is WifiSetupStep.GetCredentials -> {
                // A credentials step that carries an error publishes nothing, and neither does one
                // with a null SSID.
                val errorCode = currentStep.error
                if (errorCode != null) {

                } else {
                    val networkSSID = currentStep.networkSSID
                    if (networkSSID != null) {
                        publishStep(
                            WifiSetupStep.SendCredential(
                                currentStep.connectedDevice,
                                currentStep.networkSSID,
                                currentStep.password
                            )
                        )
                    }

                }
            }

            is WifiSetupStep.SendCredential -> {
                // A send error is turned into an ErrorState and returns early, so
                // AwaitDeviceOnline is published only after a clean send.
                currentStep.error?.let {
                    handleProvisionError(
                        it,
                        currentStep.connectedDevice,
                        currentStep.networkSSID
                    )
                    return
                }
                publishStep(
                    WifiSetupStep.AwaitDeviceOnline(
                        currentStep.connectedDevice,
                        null
                    )
                )
            }
            is WifiSetupStep.Cancel ->{
                // A cancel first asks for confirmation by publishing an unconfirmed
                // CancellationRequested that holds the step being left.
                publishStep(WifiSetupStep.CancellationRequested(currentStep.step,false))
            }
            is WifiSetupStep.TestSignalCancel->{
                // Same as Cancel, but it marks the request as coming from the signal test and
                // attaches the last reported test signal status.
                publishStep(WifiSetupStep.CancellationRequested(currentStep.step,false,true,testSignalStatus))
            }
            is WifiSetupStep.CancellationRequested -> {
                // Only a confirmed request ends the flow; an unconfirmed one is ignored.
                if (currentStep.confirmed) {
                    publishStep(WifiSetupStep.Canceled)
                }
            }
            is WifiSetupStep.AwaitDeviceOnline -> {
                handleActionFromAwaitOnline(currentStep)
            }
            is WifiSetupStep.TestSignalStrength -> {
                // The success metric is sent for each TestSignalStrength submitted here.
                sendKibanaLog(WifiSetupMetricsV2.WifiSetupLog.Success,connectedDevice.type)
                currentStep.error?.let {
                    handleProvisionError(
                        it,
                        currentStep.connectedDevice,
                        null
                    )
                    return
                }
                // Both workflow types currently finish the same way.
                when(workFlowType){
                    WorkFlowType.BRIDGE_SET_UP -> {
                        publishStep(
                            WifiSetupStep.SetResultFinished
                        )
                    }
                    WorkFlowType.TITAN_CONNECT ->{
                        publishStep(
                            WifiSetupStep.SetResultFinished
                        )
                    }
                }
            }
            is WifiSetupStep.ErrorState -> {
                handleErrorState(
                    currentStep
                )
            }

            is WifiSetupStep.SetResultFinished -> {
                // Republishes the finished step so observers see it again as a new event.
                publishStep(
                    WifiSetupStep.SetResultFinished
                )
            }
            is WifiSetupStep.FactoryResetBridge -> {
                // When the last signal test found no network, the user gets the signal-test
                // cancellation prompt instead of a factory reset request.
                if(testSignalStatus != null && testSignalStatus == TestSignalStatus.NoNetwork){
                    publishStep(
                        WifiSetupStep.CancellationRequested(
                            step=currentStep.step,
                            confirmed = false,
                            isTestSignalStrength = true,
                            testSignalStatus = testSignalStatus
                        )
                    )
                }else{
                    publishStep(
                        WifiSetupStep.FactoryResetRequested(currentStep.step,false)
                    )
                }
            }
            is WifiSetupStep.FactoryReseted->{
                // Runs on the IO dispatcher because disconnectBridge does database and bridge
                // repository calls.
                viewModelScope.launch(dispatcher) {
                    disconnectBridge()
                }
            }
            else -> {}
        }
    }

    /**
     * Called by the UI with the result of a signal test, so a later cancel or factory reset can
     * react to it.
     */
    fun updateTestSignalStatus(testSignalStatus: TestSignalStatus){
        this.testSignalStatus = testSignalStatus
    }


    /**
     * APPROVED moves to credential entry with SSID, password and error all unset; QUIT asks for
     * cancel confirmation; any other action publishes nothing.
     */
    private fun handleCheckPermissions(
        checkPermissions: WifiSetupStep.CheckPermissions
    ){
        when(checkPermissions.action){
            CheckPermissionAction.APPROVED -> {
                publishStep(
                    WifiSetupStep.GetCredentials(
                        checkPermissions.connectedDevice,
                        null,
                        null,
                        null
                    )
                )
            }
            CheckPermissionAction.QUIT -> {
                publishStep(
                    WifiSetupStep.CancellationRequested(
                        step = checkPermissions,
                        confirmed = false
                    )
                )
            }
            else -> {}
        }
    }


    /**
     * QUIT here publishes Canceled at once, without the confirmation prompt or the bridge
     * disconnect used on the ErrorState path. SKIP records success and finishes without a signal
     * test. RESTART_PROVISION goes back to the permission check. A null action does nothing.
     */
    fun handleActionFromAwaitOnline(step: WifiSetupStep.AwaitDeviceOnline){
        when(step.action){
            AwaitDeviceOnlineAction.TEST_SIGNAL -> {
                publishStep(
                    WifiSetupStep.TestSignalStrength(
                        step.connectedDevice
                    )
                )
            }
            AwaitDeviceOnlineAction.QUIT -> {
                publishStep(WifiSetupStep.Canceled)

            }
            AwaitDeviceOnlineAction.SKIP -> {
                sendKibanaLog(WifiSetupMetricsV2.WifiSetupLog.Success,connectedDevice.type)
                publishStep(
                    WifiSetupStep.SetResultFinished
                )
            }
            AwaitDeviceOnlineAction.RESTART_PROVISION -> {
                checkPermissions(step.connectedDevice)
            }
            null -> {

            }
        }
    }

    /**
     * A null action does nothing. RETRY restarts at the permission check, RETRY_TEST_SIGNAL runs
     * the signal test again, and QUIT disconnects the bridge before canceling.
     */
    private fun handleErrorState(errorState: WifiSetupStep.ErrorState){
        errorState.action?.let { action ->
            when(action){
                ErrorStateAction.RETRY -> checkPermissions(errorState.connectedDevice)
                ErrorStateAction.QUIT -> {
                    viewModelScope.launch(dispatcher) {
                        disconnectBridge()
                    }
                }
                ErrorStateAction.RETRY_TEST_SIGNAL -> {
                    publishStep(
                        WifiSetupStep.TestSignalStrength(
                            errorState.connectedDevice
                        )
                    )
                }
            }
        }
    }

    /**
     * Each published step is wrapped as a Success event and saved under WIFI_SETUP_STEP_STATE_KEY.
     */
    private fun publishStep(step: WifiSetupStep){
        ViewModelUtil.setValue(
            _viewState,
            ViewModelResult.Success.forEvent(step)
        )
        // The save is done on Dispatchers.Main, which keeps the SavedStateHandle write on the main
        // thread even when publishStep is called from the IO coroutine in disconnectBridge.
        viewModelScope.launch(Dispatchers.Main){
            savedStatehandle[WIFI_SETUP_STEP_STATE_KEY] = step
        }
    }

    /**
     * Runs on the IO dispatcher and needs wifiMetricsDelegate to be assigned already.
     */
    fun sendKibanaLog(wifiSetupLog: WifiSetupMetricsV2.WifiSetupLog,deviceType: ConnectedDeviceType){
        viewModelScope.launch(dispatcher) {
            wifiMetricsDelegate.submitWifiMetrics(
                wifiSetupLog = wifiSetupLog,
                connectedDeviceType = deviceType
            )
        }
    }

    /**
     * error is used as an ordinal into ConnectionProvisioningErrorCode.values(), so a negative or
     * too-large code throws ArrayIndexOutOfBoundsException. Each code becomes an ErrorState with
     * the given SSID and no action; the SSID is null when the error comes from the signal test.
     */
    private fun handleProvisionError(error: Int,connectedDevice: ConnectedDevice,ssid:String?){
        val errorCode = ConnectionProvisioningErrorCode.values()[error]
        when(errorCode){
            ConnectionProvisioningErrorCode.INCORRECT_CREDENTIALS -> {
                publishStep(
                    WifiSetupStep.ErrorState(
                        connectedDevice,
                        WifiConfigurationError.FAILED_WRONG_WIFI_PASSWORD,
                        ssid,
                        null
                    )
                )
            }

            // These discovery, state and communication failures all show the same generic
            // unknown-error screen.
            ConnectionProvisioningErrorCode.DISCOVERY_FAILED,
            ConnectionProvisioningErrorCode.STATE_SAVE_FAILED,
            ConnectionProvisioningErrorCode.UNKNOWN_FAILURE,
            ConnectionProvisioningErrorCode.COMMUNICATION_CONNECTION_FAILED,
            ConnectionProvisioningErrorCode.COMMUNICATION_CONNECTION_UNAVAILABLE,
            ConnectionProvisioningErrorCode.COMMUNICATIONS_BROKE_DOWN,
            ConnectionProvisioningErrorCode.COMMUNICATION_DISCONNECTION_FAILED,
            ConnectionProvisioningErrorCode.STATE_RESTORATION_FAILED -> {
                publishStep(
                    WifiSetupStep.ErrorState(
                        connectedDevice,
                        WifiConfigurationError.FAILED_UNKNOWN_ERROR,
                        ssid,
                        null
                    )
                )
            }

            ConnectionProvisioningErrorCode.BRIDGE_OVERRIDE_SETUP->{
                publishStep(
                    WifiSetupStep.ErrorState(
                        connectedDevice,
                        WifiConfigurationError.FAILED_BRIDGE_OVERRIDE_SETUP,
                        ssid,
                        null
                    )
                )
            }

            ConnectionProvisioningErrorCode.BRIDGE_ALREADY_SETUP ->{
                publishStep(
                    WifiSetupStep.ErrorState(
                        connectedDevice,
                        WifiConfigurationError.FAILED_BRIDGE_ALREADY_SETUP,
                        ssid,
                        null
                    )
                )
            }

            ConnectionProvisioningErrorCode.TEST_SIGNAL_NO_NETWORK ->{
                publishStep(
                    WifiSetupStep.ErrorState(
                        connectedDevice,
                        WifiConfigurationError.TEST_SIGNAL_NO_NETWORK,
                        ssid,
                        null
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Bundle key under which publishStep saves, and init restores, the current step.
         */
        const val WIFI_SETUP_STEP_STATE_KEY = "wifi_setup_step_state_key"
        val LOG: Logger = LoggerFactory.getLogger(WifiProvisionViewModel::class.java)
    }
}
