/*
 * Runs the Titan lock's wifi provisioning screen on top of AbstractWifiProvisionFragment. It
 * filters scan results to the supported bands, shows progress while the SSID is sent, maps
 * firmware errors to setup errors and waits for the lock's bridge to come online.
 * onBeginWifiConfig inflates the binding, stores activeSSID, starts the device image load and
 * records the start time. Every metrics report later uses that start time for its elapsed
 * duration. awaitDeviceOnline first refreshes the lock through the repository, then waits for its
 * bridge and reports success or error. The binding is only usable between onBeginWifiConfig and
 * onDestroyView.
 */
package com.brabefen.luna.ui.setup.lock.titan

import com.brabefen.luna.ui.setup.common.AbstractWifiProvisionFragment
import android.net.wifi.ScanResult
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.CreationExtras
import com.brabefen.luna.Injector
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupMetrics.WifiSetupMetricsV1
import com.brabefen.luna.databinding.ViewGenericWifiSetupBinding
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.setup.lock.titan.TitanWiFiSetupActivity.TitanBridgeSetupError
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.wifi.WifiUtil
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class TitanWifiProvisionFragment : AbstractWifiProvisionFragment() {

    companion object {
        private val logger = LoggerFactory.getLogger(TitanWifiProvisionFragment::class.java.simpleName)
    }

    /**
     * Set only by recordStartTime; while null, elapsedSetupTime returns null and reports carry no
     * duration.
     */
    private var startElapsedTime: Long? = null
    private var lastStatus: String? = null
    private lateinit var activeSSID: String

    private var _binding: ViewGenericWifiSetupBinding? = null
    /**
     * Throws NullPointerException outside the onBeginWifiConfig to onDestroyView window, so any
     * callback touching views must fall inside it.
     */
    private val binding get() = _binding!!

    // Vars to load and show lock image.
    private lateinit var deviceResourceViewModel: DeviceResourceViewModel
    /**
     * Holds the last successful resource response, written in onResourceResult.
     */
    private lateinit var resourcesResponse: DeviceResourcesResponse
    /**
     * Chooses the wait by lock series: 400-series locks use waitForBridgeOnlineFor400Lock, all
     * others use waitForBridgeOnline. Each call creates a fresh helper for the lock.
     */
    private fun waitForLockOnline(lock: Lock): Single<Boolean> {
        val onlineHelper = when(lock.is400SeriesLock()) {
            true -> Injector.getAppEntryPoint().deviceOnlineHelperFactory().create(lock)
                .waitForBridgeOnlineFor400Lock(lock.bridge)
            false -> Injector.getAppEntryPoint().deviceOnlineHelperFactory().create(lock)
                .waitForBridgeOnline(lock.bridge)
        }
        return onlineHelper
    }

    private fun createViewModelExtras(): CreationExtras {
        // The Hilt creation callback tells the view model's injected factory how to build it;
        // create() takes no arguments.
        val viewModel = defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> {
            it.create()
        }
        return viewModel
    }

    override fun awaitDeviceOnline(lock: Lock?, device: AAEDevice?): Single<Boolean> {
        // subscribeOn(io) sits below awaitLockOnline, so the repository update, the wait and its
        // doOnSubscribe run on an io thread, and the result is delivered on the main thread.
        val onlineHandler = awaitLockOnline()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                logger.debug(" lock has come online: {}", it)
            }
        return onlineHandler
    }

    override fun filterScanResults(results: List<ScanResult>?): Single<List<ScanResult>>? {
        // A null input yields null rather than a Single of an empty list.
        results?.let { items ->
            val filteredList = mutableListOf<ScanResult>()
            items.forEach { result ->
                if (AppFeaturesModel.isIntegratedWifiSupport5GHz()) {
                    if ((WifiUtil.FREQUENCY_RANGE_2DOT4_GHZ.first <= result.frequency && result.frequency <= WifiUtil.FREQUENCY_RANGE_2DOT4_GHZ.last)
                        || (WifiUtil.FREQUENCY_RANGE_5_GHZ.first <= result.frequency && result.frequency <= WifiUtil.FREQUENCY_RANGE_5_GHZ.last)) {
                        filteredList.add(result)
                    }
                } else {
                    if (WifiUtil.FREQUENCY_RANGE_2DOT4_GHZ.first <= result.frequency && result.frequency <= WifiUtil.FREQUENCY_RANGE_2DOT4_GHZ.last) {
                        filteredList.add(result)
                    }
                }
            }

            // De-duplication runs after filtering, so it only sees in-band results.
            return Single.just(WifiUtil.removeDuplicateResults(filteredList).toMutableList())
        }
        return null
    }

    override fun onBeginWifiConfig(inflater: LayoutInflater, container: ViewGroup?, ssid: String) {
        // Passing true attaches the inflated layout straight to container.
        _binding = ViewGenericWifiSetupBinding.inflate(inflater, container, true)
        val view = binding.root

        // activeSSID must be set here before any error path reads it.
        activeSSID = ssid
        binding.genericWifiSetupHero.visibility = View.INVISIBLE

        // Reading .value on the lazy viewModels delegate creates or reuses the fragment-scoped
        // view model right away, with extras carrying the creation callback.
        deviceResourceViewModel = viewModels<DeviceResourceViewModel>(extrasProducer = { createViewModelExtras() }).value
        applyTopPadding(view)

        // Clears any earlier background before the async image load fills it.
        binding.backgroundImage.setImageResource(0)
        // Observed with this fragment as lifecycle owner; each emission goes to onResourceResult.
        deviceResourceViewModel.getResourceBySerial(lock.serial).observe(this, ::onResourceResult)

        // Hides the buttons and shows the progress area while the SSID is being sent.
        binding.genericWifiSetupButtonContainer.visibility = View.GONE
        binding.genericWifiSetupProgressContainer.visibility = View.VISIBLE

        setFormattedText(binding.genericWifiSetupProgressText, getString(R.string.wifi_setup_sending_ssid, ssid))
        logger.debug("Firmware wifi configuration started")
        // Starts the clock that elapsedSetupTime measures for every metrics report.
        recordStartTime()
    }

    private fun onResourceResult(result: ViewModelResult<DeviceResourcesResponse>) {
        when (result) {
            is ViewModelResult.Success -> {
                resourcesResponse = result.value
                loadDeviceImages(result.value)
            }
            is ViewModelResult.Failure -> logger.error("Error Fetching Image due to ${result.error}")
            is ViewModelResult.Processing -> {}
        }
    }

    private fun loadDeviceImages(resourcesResponse: DeviceResourcesResponse) {
        Glide.with(binding.backgroundImage)
            .asBitmap()
            .load(resourcesResponse.backgroundImage)
            .into(binding.backgroundImage)

        Glide.with(binding.deviceImage)
            .asBitmap()
            .load(resourcesResponse.mainImageUrls?.productImage)
            .into(binding.deviceImage)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding with the view; any later read of binding throws.
        _binding = null
    }

    override fun onWifiConfigComplete(ssid: String) {
        logger.debug("WifiConfig complete!")
        binding.genericWifiSetupProgressText.setText(R.string.ble_connection_bridge_connecting)
    }

    private fun onWaitingForLock(disposable: Disposable){
        logger.debug("TitanWifiSetup - Waiting for lock to come online")
        // doOnSubscribe fires on the io thread chosen in awaitDeviceOnline, so the view update is
        // posted to the UI thread.
        BrabeFenUtils.runOnUiThread(activity) {
            showOnlineProgress()
        }
    }

    private fun showOnlineProgress() {
        binding.genericWifiSetupProgressText.setText(R.string.wifi_setup_waiting_for_device_to_come_online)
        binding.genericWifiSetupContent.setText(getString(R.string.wifi_setup_waiting_for_device_to_come_online_description))
    }

    private fun onBridgeOnline(isOnline: Boolean){
        // A false result from the wait is reported as an error and a true result as a success.
        if (isOnline) {
            logger.debug("bridge has come online: {}", isOnline)
            reportSetupResult("WifiSetupCompletedWithSuccess", lastStatus)
        } else{
            reportSetupResult("WifiSetupCompletedWithError", lastStatus)
            logger.debug("Bridge has come online: {}", isOnline)
        }
    }

    private fun onBridgeError(cause: Throwable){
        // This is the error branch of awaitLockOnline; after it reports, the error still reaches
        // the subscriber.
        logger.debug("Firmware wifi configuration completed for titan with error from lock $cause")

        reportSetupResult("WifiSetupCompletedWithError", lastStatus)
        logger.debug("bridge has come online: {}", false)
    }

    private fun awaitLockOnline(): Single<Boolean> {
        // Requires lock to be non-null. The refreshed lock from updateLockInfo, including its
        // bridge, is what the wait uses.
        return lockRepository.updateLockInfo(lock!!)
            .flatMap { waitForLockOnline(it) }
            .doOnSubscribe { onWaitingForLock(it) }
            .doOnSuccess { onBridgeOnline(it) }
            .doOnError { onBridgeError(it) }
    }

    override fun onWifiConfigStatusUpdate(ssid: String, status: Int) {
        // Fragment.getString throws IllegalStateException when the fragment is detached; the catch
        // logs that instead of failing the status stream.
        try {
            logger.debug("status update: {}", status)
            when (status) {
                // Only status 0 changes the UI; every other status is only logged.
                0 -> {
                    setFormattedText(binding.genericWifiSetupProgressText, getString(R.string.wifi_setup_sending_ssid, ssid))
                }
                else -> {
                    // no op
                }
            }
        } catch (e: IllegalStateException) {
            logger.error(e.message)
        }
    }

    override fun onWifiConfigError(cause: Throwable?): Single<Boolean> {
        // The cause's message is mapped to a setup error, e.g. "WRONG_KEY" becomes WRONG_PASSWORD.
        // failWithSetupError always throws, so Single.just(false) is reached only when cause is
        // null.
        cause?.let {
            when (cause.message) {
                "WRONG_KEY" -> failWithSetupError(TitanBridgeSetupError.TitanSetupError.WRONG_PASSWORD)
                "NOT_FOUND" -> failWithSetupError(TitanBridgeSetupError.TitanSetupError.SSID_NOT_FOUND)
                else -> failWithSetupError(TitanBridgeSetupError.TitanSetupError.UNKNOWN_ERROR)
            }
        }
        return Single.just(false)
    }

    private fun recordStartTime() {
        startElapsedTime = SystemClock.elapsedRealtime()
    }

    private fun elapsedSetupTime(): Long? {
        // Uses the monotonic elapsedRealtime, so wall-clock changes do not skew it; e.g. a start
        // of 10000 and a current reading of 42500 give 32500 ms.
        return startElapsedTime?.let { SystemClock.elapsedRealtime() - it }
    }

    private fun failWithSetupError(error: TitanBridgeSetupError.TitanSetupError) {
        logger.debug("Firmware wifi configuration completed for titan with error from lock $error")
        // Reports before throwing and puts the error's name in place of the lock status.
        reportSetupResult("WifiSetupCompletedWithError", error.toString())
        // The exception carries activeSSID, which onBeginWifiConfig must already have set.
        throw TitanBridgeSetupError(activeSSID, error)
    }

    private fun reportSetupResult(result: String, statusFromLock: String?) {
        WifiSetupMetricsV1.wifiSetupCompleted(lock, result, statusFromLock, elapsedSetupTime())
    }

    private fun applyTopPadding(view: View) {
        val paddingTop = resources.getDimensionPixelOffset(R.dimen.space_400)
        // Only top padding is applied; left, right and bottom padding are reset to 0.
        view.setPadding(0, paddingTop, 0, 0)
    }
}
