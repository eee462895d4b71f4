/*
 * Scans nearby Wi-Fi networks for bridge access points and turns the result into one-shot view
 * states for the bridge setup screen. Scan results pass through buildVenusSingle, which keeps
 * SSIDs that match the connect pattern, yield a serial number and match any expected serial.
 * postScanResult then maps the match count to a found, not-found or multiple state. Scan failures
 * are posted separately through handleScanError and handleWifiError. The running subscription is
 * held in scanDisposable, so a new scan replaces the old one and onCleared ends it.
 */
package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import android.app.Application
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.analytics.LunaEvent
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.utils.RxWifiManager
import com.brabefen.luna.utils.rx.RetryWithDelay
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

@HiltViewModel(assistedFactory = BridgeSetupScanDevicesViewModelHiltFactory::class)
class BridgeSetupScanDevicesViewModel @AssistedInject constructor(
    val application: Application,
    @Assisted val bridgeSetupType: BridgeSetupType,
    val dispatcher: CoroutineDispatcher
) :
    ViewModel() {
    /**
     * Every state is posted wrapped in ViewModelResult.Success.forEvent; the two info states carry
     * the parsed serial, the SSID and the BSSID of the only match.
     */
    sealed class ViewState {
        data class ScanVenusInfo(
            val serialNumber: String,
            val ssid: String,
            val bssid: String
        ) : ViewState()

        data class ScanMultiDeviceBridgeInfo(
            val serialNumber: String,
            val ssid: String,
            val bssid: String
        ) : ViewState()

        object WifiDisabled : ViewState()
        object WifiScanFailed : ViewState()
        object WifiOtherFailed : ViewState()
        object ScanNotFoundBridge : ViewState()
        object ScanNotFoundMultiDeviceBridge : ViewState()
        object ScanMultipleBridge : ViewState()
        object ScanOtherFailed : ViewState()
    }

    /**
     * Raised only by buildVenusSingle, and only on the first scan, because only init passes
     * throwIfNotFound = true.
     */
    sealed class BridgeError : Throwable() {
        object NotFound : BridgeError()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BridgeSetupScanDevicesViewModel::class.java.simpleName)
    }

    /**
     * Starts in a processing state, so observers see progress until the first scan posts a result.
     */
    private val viewStateLiveData =
        MutableLiveData<ViewModelResult<ViewState>>(ViewModelResult.Processing.forInitialization(0.0f))
    val viewState: LiveData<ViewModelResult<ViewState>>
        get() = viewStateLiveData

    /**
     * Written inside a coroutine on the injected dispatcher and read in onCleared, so the field is
     * volatile to keep the latest subscription visible to both.
     */
    @Volatile
    private var scanDisposable: Disposable? = null

    /**
     * The first scan starts as soon as the ViewModel is built, with an empty scan treated as an
     * error rather than as an empty list.
     */
    init {
        scanDevices(throwIfNotFound = true)
    }

    // The serial number is the second "-"-separated token of the bridge SSID.
    private fun extractSerialNumber(ssid: String): String? {
        logger.debug("Attempting to extract serial number from the bridge ssid is $ssid")
        val textCandidateSplit = ssid.split("-")
        // Trimming drops spaces around the token: "X- 12 -Y" splits into three parts and gives
        // "12". An SSID with no dash gives one part, which logs an analytics event and returns
        // null.
        return if (textCandidateSplit.size >= 2) {
            textCandidateSplit[1].trim()

        } else {
            LunaEvent("ssid-tokenization-failed").putCustomAttribute(
                "ssid",
                ssid
            ).logThis()
            null
        }
    }

    /**
     * Wi-Fi manager errors get the specific Wi-Fi states; any other throwable gets the generic
     * scan failure.
     */
    private fun handleScanError(throwable: Throwable) {
        if (throwable is RxWifiManager.RxWifiManagerError) {
            handleWifiError(throwable)
        } else {
            viewStateLiveData.postValue(ViewModelResult.Success.forEvent(ViewState.ScanOtherFailed))
        }
    }

    fun scanDevices(throwIfNotFound: Boolean = false) {
        viewModelScope.launch(dispatcher) {
            // Drops any earlier scan, so at most one subscription posts results at a time.
            scanDisposable?.dispose()
            scanDisposable = RxWifiManager.scanNetworks(application.applicationContext)
                .doOnError { error ->
                    logger.error("scan wifi error $error")
                    // Sits upstream of flatMap, so BridgeError.NotFound never reaches this
                    // handler; only errors from scanNetworks itself are posted here.
                    handleScanError(error)
                }.flatMap { results ->
                    buildVenusSingle(throwIfNotFound, results)
                }
                .retryWhen(RetryWithDelay(1, 5, TimeUnit.SECONDS))
                .map { postScanResult(it) }
                .subscribe({}, {
                    // Errors other than NotFound are not handled here; scan errors were already
                    // posted by doOnError.
                    if (it is BridgeError.NotFound) {
                        handleNotFound()
                    }
                })
        }
    }

    override fun onCleared() {
        scanDisposable?.dispose()
        super.onCleared()
    }

    /**
     * Builds a list of SSID and BSSID pairs from the scan results, or a NotFound error when asked
     * to and nothing matched.
     */
    private fun buildVenusSingle(
        throwIfNotFound: Boolean,
        results: List<ScanResult>
    ): Single<List<Pair<String, String>>> {
        val filteredResultsMacs = mutableListOf<Pair<String, String>>()
        val newResults = mutableListOf<ScanResult>()
        // An SSID is kept only if a serial can be extracted, which is what lets postScanResult use
        // !! on the extraction later.
        results.forEach {  result ->
            if (result.SSID.contains("August Connect") ||
                result.SSID.contains("Connect")
            ) {
                if (extractSerialNumber(result.SSID) != null) {
                    newResults.add(result)
                }
            }
        }

        // With no expected serial in bridgeSetupType every candidate is kept; with one, e.g. "12",
        // only SSIDs whose serial is exactly "12" are kept.
        newResults.forEach { result ->
            bridgeSetupType.serialNumber?.let { serialNumber ->
                if (serialNumber != extractSerialNumber(result.SSID)) {
                    return@forEach
                }
            }
            filteredResultsMacs.add(result.SSID to result.BSSID)
        }

        // On later calls throwIfNotFound is false, so an empty list passes through and
        // postScanResult reports not found instead.
        return if (throwIfNotFound && filteredResultsMacs.isEmpty()) {
            logger.debug("No venuses found during the wifi scan during mapping")
            return Single.error(BridgeError.NotFound)
        } else {
            Single.just(filteredResultsMacs)
        }
    }

    private fun postScanResult(filteredResults: List<Pair<String, String>>) {
        // Exactly one match gives an info state, built as the multi-device variant for Coronado or
        // Cancri bridges and as the single-bridge variant for other types; two or more give
        // ScanMultipleBridge.
        when (filteredResults.size) {
            0 -> {
                handleNotFound()
            }
            1 -> {
                filteredResults[0].let { ssid ->
                    val bridgeCancriOrCoronado = bridgeSetupType.getBridgeType()
                    if(BridgeType.isCoronado(bridgeCancriOrCoronado) || BridgeType.isCancri(bridgeCancriOrCoronado)) {
                        viewStateLiveData.postValue(
                            ViewModelResult.Success.forEvent(
                                ViewState.ScanMultiDeviceBridgeInfo(
                                    extractSerialNumber(ssid.first)!!, ssid.first,
                                    ssid.second
                                )
                            )
                        )
                    } else {
                        viewStateLiveData.postValue(
                            ViewModelResult.Success.forEvent(
                                ViewState.ScanVenusInfo(
                                    extractSerialNumber(ssid.first)!!, ssid.first,
                                    ssid.second
                                )
                            )
                        )
                    }
                }
            }
            else -> {
                viewStateLiveData.postValue(ViewModelResult.Success.forEvent(ViewState.ScanMultipleBridge))
            }
        }
    }

    /**
     * Turns Wi-Fi on through the system WifiManager and then rescans, without the not-found error
     * path.
     */
    fun getPhoneWifiService() {
        viewModelScope.launch(dispatcher) {
            val wifiManager =
                application.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled = true
            scanDevices()
        }
    }

    /**
     * Picks the not-found state that matches the bridge type, using the same Coronado or Cancri
     * test as postScanResult.
     */
    fun handleNotFound() {
        val bridgeCancriOrCoronado = bridgeSetupType.getBridgeType()
        if (BridgeType.isCoronado(bridgeCancriOrCoronado) || BridgeType.isCancri(
                bridgeCancriOrCoronado
            )
        ) {
            viewStateLiveData.postValue(
                ViewModelResult.Success.forEvent(
                    ViewState.ScanNotFoundMultiDeviceBridge
                )
            )
        } else {
            viewStateLiveData.postValue(ViewModelResult.Success.forEvent(ViewState.ScanNotFoundBridge))
        }
    }

    /**
     * Error code 0 posts WifiDisabled and 1 posts WifiScanFailed; any other code falls through to
     * WifiOtherFailed.
     */
    fun handleWifiError(error: RxWifiManager.RxWifiManagerError) {
        when (error.errorCode) {
            0 -> {
                viewStateLiveData.postValue(
                    ViewModelResult.Success.forEvent(
                        ViewState.WifiDisabled
                    )
                )
            }
            1 -> {
                viewStateLiveData.postValue(ViewModelResult.Success.forEvent(ViewState.WifiScanFailed))
            }
            else -> {
                viewStateLiveData.postValue(
                    ViewModelResult.Success.forEvent(
                        ViewState.WifiOtherFailed
                    )
                )
            }
        }
    }
}
