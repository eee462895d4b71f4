/*
 * Backs a Wi-Fi network picker for a connected device during setup. On creation it loads device or
 * bridge capabilities on the injected IO dispatcher to decide whether 5 GHz networks are hidden.
 * Scan results and scan states come back from WifiScanManagerDelegate through this class's
 * listener callbacks. Results are filtered, deduplicated and turned into list rows, then posted as
 * CoreData to one MutableLiveData that serves viewState, the recycler observable and
 * viewStateWithScanResult alike. Callers call registerBroadCast before scanning and
 * unRegisterBroadCast when done.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel

import android.app.Application
import android.net.wifi.ScanResult
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.capability.WiFiFrequency
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment.ListContainer
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.UserActionObserver
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.ui.setup.common.wifiProvision.model.SIGNAL
import com.brabefen.luna.ui.setup.common.wifiProvision.model.WifiResultIdentifier
import com.brabefen.luna.ui.setup.common.wifiProvision.model.WifiScanResult
import com.brabefen.luna.ui.setup.common.wifiProvision.wifiUtil.WifiScanManagerDelegate
import com.brabefen.luna.ui.setup.common.wifiProvision.wifiUtil.WifiScanManagerDelegate.OnWifiScanResultReceived
import com.brabefen.luna.ui.setup.common.wifiProvision.wifiUtil.WifiScanManagerDelegate.WifiScanErrorType
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.wifi.WifiUtil
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel(assistedFactory = GetWifiCredentialViewModelFactory::class)
class GetWifiCredentialViewModel @AssistedInject constructor(
    application: Application,
    @Assisted private val connectedDevice: ConnectedDevice,
    val lockRepository: LockRepository,
    val bridgeCapabilitiesRepository: BridgeCapabilitiesRepository,
    @IODispatcher val dispatcher: CoroutineDispatcher,
) : AndroidViewModel(application), IRecyclerDataObservable<ListContainer<ListItemModel<WifiResultIdentifier, out WifiScanResult>>>, UserActionObserver, OnWifiScanResultReceived {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(GetWifiCredentialViewModel::class.java)
        /**
         * Used as the clickAction on every row and as the first element of the pair returned for a
         * click.
         */
        const val WIFI_SELECTED_ACTION = 1
        /**
         * Compared against ScanResult.level in dBm with a strict greater-than: -55 gives HIGH,
         * while -60 and -70 give LOW.
         */
        const val SIGNAL_STRENGTH_THRESHOLD = -60
        /**
         * ScanResult.frequency is in MHz, so with 5 GHz hidden a 2437 result is kept and a 5180
         * result is dropped.
         */
        const val TWO_DOT_FOUR_GHZ_END_VALUE = 2495
    }

    /**
     * Pairs the screen state with the rows so both change in a single post; error and processing
     * states always carry an empty list.
     */
    data class CoreData(
        val viewState: ViewModelResult<Unit>,
        override val list: List<ListItemModel<WifiResultIdentifier, WifiScanResult>>
    ) : ListContainer<ListItemModel<WifiResultIdentifier, out WifiScanResult>>

    /**
     * Starts false, so every band is shown until loadCapabilities sets it, and it stays false if
     * capabilities cannot be read.
     */
    private var hide5GHzResults = false

    /**
     * Starts in Processing, so startScan returns early until some other state has been posted.
     */
    private var viewStateLiveData = MutableLiveData(
        CoreData(
            viewState = ViewModelResult.Processing.forInitialization(),
            list = emptyList()
        )
    )

    /**
     * Receives this view model as its listener, which is how wifiScanResultReceived and
     * handleWifiScanState get called.
     */
    val wifiChecker = WifiScanManagerDelegate(
        application = application,
        listener = this
    )

    /**
     * Filled only on the Bluetooth lock path, from the lock's stored capabilities.
     */
    private var supportedFrequencies = mutableListOf<WiFiFrequency>()

    val viewState: LiveData<CoreData> get() = viewStateLiveData

    /**
     * Also true during the initial load state, not only while a scan runs.
     */
    private val isProcessing: Boolean get() = viewStateLiveData.value?.viewState is ViewModelResult.Processing

    init {
        viewModelScope.launch(dispatcher) {
            loadCapabilities()
        }
    }

    /**
     * Assigning replaces the backing object, so observers already attached through viewState or
     * the recycler observable stop getting later posts.
     */
    var viewStateWithScanResult: MutableLiveData<CoreData>
        get() = viewStateLiveData
        set(value) {
            viewStateLiveData = value
        }

    private suspend fun loadCapabilities() {
        when (connectedDevice) {
            is ConnectedDevice.BleLocalWifiRemote -> when (connectedDevice.type) {
                // A missing lock posts an initialization failure and leaves hide5GHzResults false.
                // Non-lock Bluetooth devices skip the capability lookup entirely.
                ConnectedDeviceType.LOCK -> lockRepository.lockFromDB(connectedDevice.id)
                    .also { if (it == null) viewStateLiveData.postValue(CoreData(ViewModelResult.Failure.forInitialization("Expection lock capabilities. Can not get it wihtout lock."), emptyList())) }
                    ?.let {
                        it.capabilities?.wifiFrequencies?.let(supportedFrequencies::addAll)
                        // Hides 5 GHz only when the app feature flag lacks integrated 5 GHz
                        // support and the lock does not list WLAN_5_0.
                        hide5GHzResults = (!AppFeaturesModel.isIntegratedWifiSupport5GHz() && !supportedFrequencies.contains(WiFiFrequency.WLAN_5_0))
                    }
                else -> Unit
            }
            is ConnectedDevice.WifiLocalWifiRemote -> when (val result = bridgeCapabilitiesRepository.getBridgeCapabilities(connectedDevice.serialNumber)) {
                is AuResult.Success -> result.value.support5GHZ()
                is AuResult.Failure -> false.also { LOG.warn("get bridge capabilities error ${result.error}") }
            }.let { support5GHZ ->
                hide5GHzResults = when (connectedDevice.type) {
                    // Locks on this Wi-Fi path never hide 5 GHz; a failed bridge lookup counts as
                    // no 5 GHz support, which hides it for VENUS.
                    ConnectedDeviceType.LOCK -> false
                    ConnectedDeviceType.VENUS -> !support5GHZ
                }
            }
        }
    }

    /**
     *  Hide result if
     *      1. >= 5 GHZ && ! support
     *      2. SSID == 0
     *      3. SSID belongs to one of our own devices
     */
    fun processScanResults(scanResult: List<ScanResult>) {
        val list = mutableListOf<ListItemModel<WifiResultIdentifier, WifiScanResult>>()
        val filteredResults = mutableListOf<ScanResult>()
        for (result in scanResult) {
            // True when nothing is hidden, or when the frequency falls in the 2.4 GHz range.
            val areResultsNotHidden = if (!hide5GHzResults) true else result.frequency <= TWO_DOT_FOUR_GHZ_END_VALUE
            // Also drops empty SSIDs and any SSID that the BrabeFenUtils device-name check flags.
            if (areResultsNotHidden && result.SSID.isNotEmpty() && !BrabeFenUtils.containsAugustDevice(result.SSID)) {
                filteredResults.add(result)
            }
        }

        // Deduplication runs only on results that passed the filter, and each entry it returns
        // becomes one row.
        val localList = WifiUtil.removeDuplicateResults(filteredResults)
        for (result in localList) {
            val signal = if (result.level > SIGNAL_STRENGTH_THRESHOLD) SIGNAL.HIGH else SIGNAL.LOW
            val identifier = WifiResultIdentifier.ID_WIFI_RESULT
            val wifiScanResult = WifiScanResult(
                ssID = result.SSID,
                signalStrength = signal,
                wifiScanResultSecurity = BrabeFenUtils.getScanResultSecurity(result),
                capabilities = result.capabilities
            )
            // Every row shares one identifier and click action; only the WifiScanResult model
            // differs between rows.
            list.add(
                ListItemModel(
                    clickAction = WIFI_SELECTED_ACTION,
                    identifier = identifier,
                    model = wifiScanResult
                )
            )
        }
        // Replaces the whole list. A scan with nothing left after filtering still posts Success
        // with an empty list.
        viewStateLiveData.postValue(CoreData(ViewModelResult.Success.forEvent(Unit), list))
    }

    /**
     * Maps each scan error type to a posted state. The two disabled cases always post a failure,
     * while a scan in progress posts Processing and clears the list.
     */
    fun handleScanError(errorType: WifiScanErrorType) {

        when (errorType) {
            WifiScanErrorType.LOCATION_DISABLED -> {
                viewStateLiveData.postValue(
                    CoreData(
                        ViewModelResult.Failure.forEvent(
                            "Location is disabled",
                            5,
                            WifiScanErrorType.LOCATION_DISABLED
                        ), emptyList()
                    )
                )
            }

            WifiScanErrorType.WIFI_DISABLED -> {
                viewStateLiveData.postValue(
                    CoreData(
                        ViewModelResult.Failure.forEvent(
                            "Wifi is disabled",
                            5,
                            WifiScanErrorType.WIFI_DISABLED
                        ), emptyList()
                    )
                )
            }

            WifiScanErrorType.WIFI_SCAN_FAILED -> {
                // While a scan or the initial load is still marked Processing, a failed-scan
                // report is dropped and the Processing state stays.
                if (!isProcessing) {
                    viewStateLiveData.postValue(
                        CoreData(
                            ViewModelResult.Failure.forEvent(
                                "Unable to scan",
                                5,
                                WifiScanErrorType.WIFI_SCAN_FAILED
                            ), emptyList()
                        )
                    )
                }

            }

            WifiScanErrorType.WIFI_SCAN_IN_PROCESS -> {
                viewStateLiveData.postValue(CoreData(ViewModelResult.Processing.forEvent(), emptyList()))
            }
        }

    }

    /**
     * @suppress
     */
    @Suppress("UNCHECKED_CAST")
    override fun getRecyclerDataObservable(): LiveData<ListContainer<ListItemModel<WifiResultIdentifier, out WifiScanResult>>> =
        viewStateLiveData as LiveData<ListContainer<ListItemModel<WifiResultIdentifier, out WifiScanResult>>>

    /**
     * @suppress
     */
    override fun onUserAction(
        item: ListItemModel<*, *>,
        userAction: UserAction
    ): LiveData<*> = when (userAction) {
        is UserAction.Click -> MutableLiveData(WIFI_SELECTED_ACTION to item.data)
        is UserAction.Modification -> throw IllegalStateException("User can not modify network name")
    }

    /**
     * @suppress
     */
    override fun wifiScanResultReceived(scanResult: List<ScanResult>) {
        // Runs on whatever thread the delegate calls back on; postValue hands the result to the
        // main thread.
        processScanResults(scanResult)
    }

    override fun handleWifiScanState(error: WifiScanErrorType) {
        // Scan state reports go through the same mapping as errors, including
        // WIFI_SCAN_IN_PROCESS.
        handleScanError(error)
    }

    /**
     * Starts a scan directly, without the Processing guard or post that startScan uses, so it also
     * works from the initial state.
     */
    fun registerBroadCast() {
        wifiChecker.registerBroadCast()
        wifiChecker.startWifiScan()
    }

    fun startScan() {
        if(viewStateLiveData.value?.viewState is ViewModelResult.Processing) {
            LOG.debug("wifi scanning now, so return")
            return
        }
        // Marking Processing first blocks repeat calls and stops mid-scan failure reports until
        // results or an error arrive.
        viewStateLiveData.postValue(CoreData(viewState = ViewModelResult.Processing.forEvent(), emptyList()))
        viewModelScope.launch(dispatcher) {
            wifiChecker.startWifiScan()
        }
    }

    /**
     * Pairs with registerBroadCast; after this, scan callbacks from the receiver should no longer
     * reach this view model.
     */
    fun unRegisterBroadCast() {
        wifiChecker.unRegisterBroadCast()
    }
}
