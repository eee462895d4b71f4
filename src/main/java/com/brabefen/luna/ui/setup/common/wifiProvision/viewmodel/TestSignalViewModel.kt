/*
 * Drives a signal-strength test for a connected device of type VENUS or LOCK along one of two
 * paths, chosen once in init. The event path posts one-shot results to viewState: it collects
 * readings, keeps them in signalStrengths and uses currentSignalType to step through BLE and WIFI
 * as the user continues. The state path keeps a TestSignalsUiState flow, loads product images and
 * lets the UI call prepareAnalyzing, analyzeCurrentSignal and analyzeNextSignal in turn. Both
 * paths get readings from a collector built on the shared deviceInfo and run that collection in
 * viewModelScope on the injected IO dispatcher.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.setupWifi.TestSignalMessage
import com.brabefen.luna.ui.setup.setupWifi.TestSignalResult
import com.brabefen.luna.ui.setup.setupWifi.TestSignalsUiState
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.NetworkConnectionListener
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.wifi.setup.ConnectedDeviceSetupFactory
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.status.signal.ConnectionType
import com.brabefen.luna.wifi.setup.status.signal.IConnectionSignalStrength
import com.brabefen.luna.wifi.setup.status.signal.SignalQuality

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The three assisted values are passed in by TestSignalViewModelFactory when the model is created,
 * and optimizedFlow picks the path that init starts.
 */
@HiltViewModel(assistedFactory = TestSignalViewModelFactory::class)
class TestSignalViewModel @AssistedInject constructor(
    @Assisted val connectedDevice: ConnectedDevice,
    @Assisted val optimizedFlow: Boolean,
    @Assisted val signalTypes: List<SignalType>,
    @IODispatcher val dispatcher: CoroutineDispatcher,
    private val setupFactory: ConnectedDeviceSetupFactory,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val lockRepository: LockRepository,
    private val networkConnectionListener: NetworkConnectionListener,
) : ViewModel() {

    /**
     * signalTypes holds these values, and analyzeNextSignal checks it to decide whether a WIFI
     * step follows the BLE step.
     */
    enum class SignalType{WIFI, BLE}
    /**
     * Starts from the device and the requested signal types, and every change on the state path
     * goes through update with copy.
     */
    private val mutableUiState: MutableStateFlow<TestSignalsUiState> = MutableStateFlow(TestSignalsUiState.initState(connectedDevice = connectedDevice, signalTypes = signalTypes))
    val uiState: StateFlow<TestSignalsUiState> = mutableUiState.asStateFlow()

   /**
    * Built once at construction, so every collector, including those made on a retest, reads the
    * same device and associated lock id.
    */
   private val deviceInfo: DeviceInfo = setupFactory.newDeviceInfo(connectedDevice, connectedDevice.associatedLockId)

    /**
     * Tells advanceSignalTest which reading the event path last showed; while it is still null, a
     * continue finishes the test the same way WIFI does.
     */
    private var currentSignalType: SignalType? = null
    /**
     * Holds the last collected readings keyed by connection type, and is null before the first
     * result arrives or after a retest clears it.
     */
    private var signalStrengths: Map<ConnectionType, IConnectionSignalStrength>? = null
    /**
     * Written with postValue because most writes come from coroutines on the IO dispatcher, and
     * each value is wrapped with forEvent.
     */
    private val viewStateLiveData = MutableLiveData<ViewModelResult<TestSignalViewState>>()
    val viewState: LiveData<ViewModelResult<TestSignalViewState>>
        get() = viewStateLiveData

    /**
     * A VENUS run normally shows Fetching, then BLE and WIFI SignalReceived, then
     * TestSignalCompleted, while a LOCK run shows only the WIFI reading before completion.
     */
    sealed class TestSignalViewState {
        data class Fetching(val signalBetween: SignalBetween) : TestSignalViewState()
        data class SignalReceived(
            val type: SignalType,
            val deviceType: ConnectedDeviceType,
            val quality: SignalQuality,
            val signalStrength: Int,
        ) : TestSignalViewState()

        data class TestSignalCompleted(val connectedDevice: ConnectedDevice) : TestSignalViewState()
    }


    /**
     * Only one path starts: the state path loads images and then waits for UI calls, and the event
     * path starts collecting right away.
     */
    init {
        if(optimizedFlow){
            loadDeviceResources()
        } else {
            startSignalTest()
        }
    }

    fun handleQuitConfirmation(isShow: Boolean){
        mutableUiState.update { it.copy(showQuitConfirmation = isShow) }
    }
    /**
     * The fetching event is posted before collection is launched, so the screen shows its loading
     * state first; collection is launched even when the device type gives a failure event.
     */
    private fun startSignalTest(){
        postFetchingState()
        configureSignalTest()
    }

    private fun postFetchingState(){
        // VENUS maps to CONNECT_LOCK and LOCK to LOCK_ROUTER; any other type posts a failure and
        // returns before the Fetching event.
        val signalBetween = when(connectedDevice.type){
            ConnectedDeviceType.VENUS -> SignalBetween.CONNECT_LOCK
            ConnectedDeviceType.LOCK -> SignalBetween.LOCK_ROUTER
            else -> {
                viewStateLiveData.postValue(ViewModelResult.Failure.forEvent("We do not support other device Signal Strength at this time."))
                return
            }
        }
        viewStateLiveData.postValue(ViewModelResult.Success.forEvent(TestSignalViewState.Fetching(signalBetween)))
    }

    private fun configureSignalTest(){
        val collector = setupFactory.newSignalStrengthCollector(deviceInfo)
        // A failure with code 1 is posted only when both errorCode and error are set, and data is
        // still handled if present, so one run can post both a failure and a reading. Device types
        // other than VENUS and LOCK store the data but post nothing.
        viewModelScope.launch(dispatcher) {
            val result = collector.collect()
            val status = result.errorCode
            val error = result.error
            if(status != null && error != null){
                viewStateLiveData.postValue(ViewModelResult.Failure.forEvent("Failure To Fetch At the Moment.", 1))
            }
            result.data?.let {
                signalStrengths = it
                when(connectedDevice.type){
                    ConnectedDeviceType.VENUS -> {
                        checkSignalQuality()
                    }
                    ConnectedDeviceType.LOCK -> {
                        currentSignalType = SignalType.WIFI
                        postWifiSignal()
                    }
                }
            }
        }
    }

    /**
     * LOCK completes on the first continue, while VENUS may need two, one after the BLE reading
     * and one after the WIFI reading.
     */
    fun continueInvoked(){
        when(connectedDevice.type){
            ConnectedDeviceType.VENUS -> {
                advanceSignalTest()
            }
            ConnectedDeviceType.LOCK -> {
                viewStateLiveData.postValue(ViewModelResult.Success.forEvent(TestSignalViewState.TestSignalCompleted(connectedDevice)))
            }
        }
    }

    /**
     * After checkSignalQuality sets BLE, the first call posts Fetching(CONNECT_ROUTER) and the
     * WIFI reading, which sets WIFI, and the second call posts TestSignalCompleted.
     */
    private fun advanceSignalTest(){
        when(currentSignalType){
            SignalType.BLE -> {
                viewStateLiveData.postValue(ViewModelResult.Success.forEvent(TestSignalViewState.Fetching(SignalBetween.CONNECT_ROUTER)))
                postWifiSignal()
            }
            SignalType.WIFI, null -> {
                viewStateLiveData.postValue(ViewModelResult.Success.forEvent(TestSignalViewState.TestSignalCompleted(connectedDevice)))
            }
        }

    }

    /**
     * The old readings are dropped before a new collection starts, so until new data arrives the
     * post methods find nothing and post no stale values.
     */
    fun retestInvoked(){
        if(signalStrengths != null){
            signalStrengths = null
        }

        startSignalTest()
    }

    /**
     * BLE is set as the current type before the check, so even after a failure a continue moves on
     * to the WIFI step. Both qualities must be GOOD or OKAY: for example, WIFI GOOD with BLE POOR,
     * or a missing entry that gives null, posts the failure with code 1.
     */
    private fun checkSignalQuality(){
        currentSignalType = SignalType.BLE
        val wifiSignalQuality = signalStrengths?.get(ConnectionType.WIFI)?.signalQuality
        val bleSignalQuality = signalStrengths?.get(ConnectionType.BLE)?.signalQuality

        if((wifiSignalQuality == SignalQuality.GOOD || wifiSignalQuality == SignalQuality.OKAY)
            &&
            (bleSignalQuality == SignalQuality.GOOD || bleSignalQuality == SignalQuality.OKAY)){
            postBleSignal()
        } else {
            viewStateLiveData.postValue(ViewModelResult.Failure.forEvent("Signal Not Good at the moment.", 1))
        }
    }
    /**
     * The type is set before the lookup, so the non-null assertion below holds. If there is no
     * WIFI entry, the type still changes but nothing is posted.
     */
    private fun postWifiSignal(){
        currentSignalType = SignalType.WIFI
        signalStrengths?.get(ConnectionType.WIFI)?.let {
            viewStateLiveData.postValue(ViewModelResult.Success.forEvent(TestSignalViewState.SignalReceived(currentSignalType!!,
                connectedDevice.type, it.signalQuality, it.signalStrength)))
        }

    }
    /**
     * Works like postWifiSignal but reads the BLE entry, and it is reached only from
     * checkSignalQuality once both qualities pass.
     */
    private fun postBleSignal(){
        currentSignalType = SignalType.BLE
        signalStrengths?.get(ConnectionType.BLE)?.let {
            viewStateLiveData.postValue(ViewModelResult.Success.forEvent(TestSignalViewState.SignalReceived(currentSignalType!!,
                connectedDevice.type, it.signalQuality, it.signalStrength)))
        }
    }

    /**
     * Names the pair of endpoints being measured, and the state path reads it to choose between a
     * BLE test and a WIFI test.
     */
    enum class SignalBetween{LOCK_ROUTER, CONNECT_ROUTER, CONNECT_LOCK}

    /**
     * CONNECT_LOCK is measured over BLE, while both router pairs are measured over WIFI.
     */
    fun analyzeCurrentSignal() {
        when(mutableUiState.value.signalBetween){
            SignalBetween.CONNECT_LOCK -> testBleSignal()
            SignalBetween.CONNECT_ROUTER -> testWifiSignal()
            SignalBetween.LOCK_ROUTER -> testWifiSignal()
        }
    }

    /**
     * Only sets the analyzing message for the current pair and starts no collection;
     * analyzeCurrentSignal sets the same message again when it runs.
     */
    fun prepareAnalyzing() {
        when(mutableUiState.value.signalBetween){
            SignalBetween.CONNECT_LOCK -> mutableUiState.update { it.copy(result = TestSignalMessage.ANALYZING_BLE) }
            SignalBetween.CONNECT_ROUTER -> mutableUiState.update { it.copy(result = TestSignalMessage.ANALYZING_WIFI) }
            SignalBetween.LOCK_ROUTER -> mutableUiState.update { it.copy(result = TestSignalMessage.ANALYZING_WIFI) }
        }
    }

    /**
     * The previous result type and error dialog are cleared before launching, so an old verdict is
     * not shown while collecting. On an error the result is FAILED, and the error dialog appears
     * only when the network listener reports no connection. GOOD and OKAY map to the good message
     * and result, and POOR, VERY_POOR and UNKNOWN map to poor. With no BLE entry, the analyzing
     * message stays as it is.
     */
    private fun testBleSignal() {
        mutableUiState.update { it.copy(signalType = SignalType.BLE  , result = TestSignalMessage.ANALYZING_BLE, resultType = null, showErrorDialog = false) }
        val collector = setupFactory.newSignalStrengthCollector(deviceInfo)
        viewModelScope.launch(dispatcher) {
            val result = collector.collect()
            val status = result.errorCode
            val error = result.error
            if(status != null && error != null){
                mutableUiState.update { it.copy(result = TestSignalMessage.RESULT_FAILED, resultType = TestSignalResult.FAILED, showErrorDialog = !networkConnectionListener.isCurrentlyConnected()) }
            }
            result.data?.let {
                val signalStrength = it[ConnectionType.BLE]
                signalStrength?.let {
                    val message = when(it.signalQuality){

                        SignalQuality.GOOD,SignalQuality.OKAY ->TestSignalMessage.RESULT_BLE_GOOD

                        SignalQuality.POOR, SignalQuality.VERY_POOR, SignalQuality.UNKNOWN -> TestSignalMessage.RESULT_BLE_POOR
                    }
                    val resultType = when(it.signalQuality){
                        SignalQuality.GOOD,SignalQuality.OKAY ->TestSignalResult.GOOD

                        SignalQuality.POOR, SignalQuality.VERY_POOR, SignalQuality.UNKNOWN -> TestSignalResult.POOR
                    }
                    mutableUiState.update {
                        it.copy(result = message, resultType = resultType )
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps and quality mapping as testBleSignal but reads the WIFI entry and
     * sets the WIFI messages.
     */
    private fun testWifiSignal() {
        mutableUiState.update { it.copy(signalType = SignalType.WIFI  , result = TestSignalMessage.ANALYZING_WIFI, resultType = null, showErrorDialog = false) }
        val collector = setupFactory.newSignalStrengthCollector(deviceInfo)
        viewModelScope.launch(dispatcher) {
            val result = collector.collect()
            val status = result.errorCode
            val error = result.error
            if(status != null && error != null){
                mutableUiState.update { it.copy(result = TestSignalMessage.RESULT_FAILED, resultType = TestSignalResult.FAILED, showErrorDialog = !networkConnectionListener.isCurrentlyConnected()) }
            }
            result.data?.let {
                val signalStrength = it[ConnectionType.WIFI]
                signalStrength?.let {
                    val message = when(it.signalQuality){

                        SignalQuality.GOOD,SignalQuality.OKAY ->TestSignalMessage.RESULT_WIFI_GOOD

                        SignalQuality.POOR, SignalQuality.VERY_POOR, SignalQuality.UNKNOWN -> TestSignalMessage.RESULT_WIFI_POOR
                    }
                    val resultType = when(it.signalQuality){
                        SignalQuality.GOOD,SignalQuality.OKAY ->TestSignalResult.GOOD

                        SignalQuality.POOR, SignalQuality.VERY_POOR, SignalQuality.UNKNOWN -> TestSignalResult.POOR
                    }
                    mutableUiState.update {
                        it.copy(result = message, resultType = resultType )
                    }
                }
            }
        }
    }

    /**
     * With signalTypes [BLE, WIFI] and pair CONNECT_LOCK, the pair changes to CONNECT_ROUTER and
     * the WIFI test runs. With [BLE] alone, or when the pair is already a router pair, the result
     * dialog is shown.
     */
    fun analyzeNextSignal() {
        val signalBetween = mutableUiState.value.signalBetween
        when(signalBetween){
            SignalBetween.CONNECT_LOCK -> {
                if(signalTypes.contains(SignalType.WIFI)){
                    mutableUiState.update { it.copy(
                        signalBetween = SignalBetween.CONNECT_ROUTER
                    )
                    }
                    analyzeCurrentSignal()
                }  else  {
                    mutableUiState.update { it.copy(
                        showResultDialog = true
                    )
                    }
                }
            }
            SignalBetween.CONNECT_ROUTER ->  {
                mutableUiState.update { it.copy(
                    showResultDialog = true
                )
                }
            }
            SignalBetween.LOCK_ROUTER ->  {
                mutableUiState.update { it.copy(
                    showResultDialog = true
                )
                }
            }
        }
    }

    /**
     * Runs in order on the IO dispatcher: first the connected device's product image, then the
     * image of the associated lock looked up in the database. A failed fetch leaves that image
     * unchanged, and a missing lock id or lock record ends the coroutine after the first image.
     */
    private fun loadDeviceResources() {
        viewModelScope.launch(dispatcher) {
            val ventResult = deviceResourceRepository.getDeviceResourcesCoroutine(null, connectedDevice.serialNumber, null)
            when(ventResult){
                is AuResult.Success -> {
                   mutableUiState.update {
                       val mainObject = ventResult.value.mainImageUrls
                       val mainImage = mainObject?.productImage
                       it.copy(ventImageModel = mainImage)
                   }
                }
                is AuResult.Failure -> {}
            }
            val lockId = connectedDevice.associatedLockId
                ?:
                    return@launch
            val lockDevice  = lockRepository.lockFromDB(lockId)
                ?:
                    return@launch
           val lockResult =  deviceResourceRepository.getDeviceResourcesCoroutine(null, lockDevice.serial, null)
            when(lockResult){
                is AuResult.Success -> {
                    mutableUiState.update {
                        val mainObject = lockResult.value.mainImageUrls
                        val mainImage = mainObject?.productImage
                        it.copy(lockImageModel = mainImage)
                    }
                }
                is AuResult.Failure -> {}
            }
        }
    }

}
