/*
 * Collects a serial number through one of two Compose navigation graphs, barcode-first or
 * manual-entry-first, chosen by the manualEntry flag, which is saved across recreation. Events
 * from either graph arrive in onBarcodeEvent or onManualEntryEvent. A detected or entered serial
 * goes through validate, which may reject it by device type before asking SetupResourcesViewModel.
 * The answer comes back to onValidated, which finishes with the serial and resources or routes the
 * current graph to an error screen through navController. serialNumber links the two steps: it is
 * set before the request and cleared on failure.
 */
package com.brabefen.luna.ui.setup.reskin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.setup.issNewDeviceSetup.SetupResourcesResponseValidator
import com.brabefen.luna.ui.setup.issNewDeviceSetup.SetupResourcesViewModel
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorNavigation.BarcodeScreenEvent
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorNavigation.ManualEntryScreenEvent
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorNavigation.QRCodeScanNavigationRoutes
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil.isMatchDeviceTypes
import com.brabefen.luna.utils.isNetworkConnected
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * Collects a device's serial number: scanned from its QR code, or typed in by hand, then checked with
 * the cloud's setup resources. A device free to set up goes back to the caller with its resources
 * ([SerialNumberCollectorUtil.returnSerialAndSetupResourcesAndFinish]); one already registered, of the
 * wrong kind for this setup, or that could not be checked gets its error screen. Leaving, or asking to
 * pick the device from the list instead, ends with the matching [SerialNumberCollectorUtil.ResultCode].
 */
@OptIn(ExperimentalPermissionsApi::class)
@AndroidEntryPoint
class BarcodeScannerActivity : ComponentActivity() {

    /**
     * Injected by Hilt during super.onCreate, so it must not be read before then.
     */
    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    private val resourcesViewModel: SetupResourcesViewModel by viewModels()

    /**
     * Read lazily from the launching intent; a missing extra falls back to AddNewDevice, which
     * skips the device-type check in validate.
     */
    private val setupMode: SetupMode by lazy {
        intent.getParcelableExtra(EXTRA_SETUP_MODE) ?: SetupMode.AddNewDevice()
    }

    /**
     * Backed by Compose state, so changing it in an event handler recomposes setContent and swaps
     * the graph.
     */
    private var manualEntry by mutableStateOf(false)
    /**
     * Held so that validate and onValidated can navigate from outside composition; it is null
     * until the first composition.
     */
    private var navController: NavHostController? = null
    /**
     * Uppercased serial awaiting the view model's answer; null means no check is pending, so
     * onValidated ignores any result.
     */
    private var serialNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores which graph was showing; a fresh start begins with the barcode scanner.
        manualEntry = savedInstanceState?.getBoolean(STATE_MANUAL_ENTRY) ?: false
        // LiveData hands its last value to a new observer, for instance after recreation; since
        // serialNumber is then null, onValidated drops that value.
        resourcesViewModel.getSetupResourceResult().observe(this, ::onValidated)
        setContent {
            // Each of the two flows has its own graph, so each gets its own controller.
            val controller = key(manualEntry) { rememberNavController() }.also { navController = it }
            if (manualEntry) {
                SerialNumberCollectorNavigation.NavigateStartingFromManualEntry(
                    controller = controller,
                    onManualEntryScreenEvent = ::onManualEntryEvent,
                    onQuit = ::onQuit,
                    setupMode = setupMode
                )
            } else {
                SerialNumberCollectorNavigation.NavigateStartingFromBarcode(
                    controller = controller,
                    onBarcodeScreenEvent = ::onBarcodeEvent,
                    notifyOnCloseFromError = false,
                    onQuit = ::onQuit,
                    setupMode = setupMode
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the flag is saved; a pending serialNumber is lost on recreation, so a result
        // arriving afterwards is ignored.
        outState.putBoolean(STATE_MANUAL_ENTRY, manualEntry)
    }

    /**
     * Maps each barcode-graph event to a check, help, a change of graph, or finishing with a
     * result.
     */
    private fun onBarcodeEvent(event: BarcodeScreenEvent) {
        when (event) {
            is BarcodeScreenEvent.SerialnumberDetected -> validate(event.serialNumber)
            is BarcodeScreenEvent.HelpFindQrCode, BarcodeScreenEvent.RequestGetHelp -> openHelp()
            // Switching to manual entry keys a fresh controller, dropping the barcode graph's back
            // stack.
            BarcodeScreenEvent.RequestManualEntry -> manualEntry = true
            BarcodeScreenEvent.RequestDeviceSelector -> SerialNumberCollectorUtil.returnDeviceNotSelectedAndFinish(this)
            BarcodeScreenEvent.RequestToExit, BarcodeScreenEvent.RequestToExitFromError ->
                SerialNumberCollectorUtil.returnSerialNumberCollectionCanceledAndFinish(this)
            // Back from the scanner leaves the activity, while back from manual entry returns to
            // the scanner instead.
            BarcodeScreenEvent.RequestToReturnToPreviousScreen ->
                SerialNumberCollectorUtil.returnSerialNumberNotCollectedAndFinish(this)
            BarcodeScreenEvent.RequestToViewDeviceAlreadyRegisteredToSelf -> LunaIntents.clearStackAndStartKeychainActivity(this)
            // Going on past a device owned by someone else ends collection as canceled, just like
            // exiting.
            BarcodeScreenEvent.RequestToContinueOnDeviceAlreadyRegisteredToAnother ->
                SerialNumberCollectorUtil.returnSerialNumberCollectionCanceledAndFinish(this)
        }
    }

    /**
     * Mirrors onBarcodeEvent for the manual-entry graph; the one difference is going back, which
     * sets manualEntry to false instead of finishing.
     */
    private fun onManualEntryEvent(event: ManualEntryScreenEvent) {
        when (event) {
            is ManualEntryScreenEvent.SerialnumberEntered -> validate(event.serialNumber)
            ManualEntryScreenEvent.RequestGetHelp, ManualEntryScreenEvent.HelpFindSerialNumber -> openHelp()
            ManualEntryScreenEvent.RequestDeviceSelector -> SerialNumberCollectorUtil.returnDeviceNotSelectedAndFinish(this)
            ManualEntryScreenEvent.RequestToExit, ManualEntryScreenEvent.RequestToExitFromError ->
                SerialNumberCollectorUtil.returnSerialNumberCollectionCanceledAndFinish(this)
            ManualEntryScreenEvent.RequestToReturnToPreviousScreen -> manualEntry = false
            ManualEntryScreenEvent.RequestToViewDeviceAlreadyRegisteredToSelf -> LunaIntents.clearStackAndStartKeychainActivity(this)
            ManualEntryScreenEvent.RequestToContinueOnDeviceAlreadyRegisteredToAnother ->
                SerialNumberCollectorUtil.returnSerialNumberCollectionCanceledAndFinish(this)
        }
    }

    /** A setup started from a lock's settings takes only the kinds of device it was opened for. */
    private fun validate(serial: String) {
        // Null for every mode but AddDeviceFromLockSetting, so only that mode limits the kinds of
        // device.
        val wanted = (setupMode as? SetupMode.AddDeviceFromLockSetting)?.deviceTypes
        // Matching uses the uppercased serial; a mismatch shows the wrong-type error with no
        // request and leaves serialNumber as it was.
        if (wanted != null && !serial.uppercase().isMatchDeviceTypes(wanted)) {
            navigate(QRCodeScanNavigationRoutes.ERROR_VALIDATING_SERIAL_NUMBER_WRONG_DEVICE_TYPE.name)
            return
        }
        // Set before the request so that onValidated has a serial when the answer arrives.
        serialNumber = serial.uppercase()
        resourcesViewModel.validateSerialNumber(serial)
    }

    private fun onValidated(result: ViewModelResult<SetupResourcesResponse>?) {
        // With no pending serial the result is not acted on, for instance a value delivered again
        // to a new observer.
        val serial = serialNumber ?: return
        when (result) {
            is ViewModelResult.Success -> SerialNumberCollectorUtil.returnSerialAndSetupResourcesAndFinish(this, serial, result.value)
            is ViewModelResult.Failure -> {
                // The pending serial is dropped so that a later delivery of this failure is
                // ignored; resetResult is then called on the view model before routing.
                serialNumber = null
                resourcesViewModel.resetResult()
                // The failure's tag, when it is a SetupResourcesResponse, supplies the image for
                // the already-registered screens; otherwise the image argument is empty.
                val device = result.tag as? SetupResourcesResponse
                // The two registration codes are checked first; only the other failures are told
                // apart by whether a network connection exists.
                when {
                    result.suplErrCode == SetupResourcesResponseValidator.REGISTERED_TO_CURRENT_USER ->
                        navigate(registeredRoute(QRCodeScanNavigationRoutes.ERROR_VALIDATING_SERIAL_NUMBER_REGISTERED_TO_CURRENT_USER, device, serial))
                    result.suplErrCode == SetupResourcesResponseValidator.REGISTERED_TO_ANOTHER_USER ->
                        navigate(registeredRoute(QRCodeScanNavigationRoutes.ERROR_VALIDATING_SERIAL_NUMBER_REGISTERED_TO_OTHER_USER, device, serial))
                    !isNetworkConnected(this) -> navigate(QRCodeScanNavigationRoutes.ERROR_NETWORK.name)
                    else -> navigate(QRCodeScanNavigationRoutes.ERROR_VALIDATING_SERIAL_NUMBER_GENERIC.name)
                }
            }
            else -> Unit
        }
    }

    /**
     * Puts the image URL and the serial into the route; Uri.encode keeps characters such as /
     * inside the URL argument, and a null URL becomes an empty string.
     */
    private fun registeredRoute(route: QRCodeScanNavigationRoutes, device: SetupResourcesResponse?, serial: String): String =
        "${route.name}?${SerialNumberCollectorNavigation.DEVICE_IMAGE_URL}=${Uri.encode(device?.deviceBrandedImageURL.orEmpty())}" +
            "?${SerialNumberCollectorNavigation.DEVICE_SERIAL_NUMBER}=$serial"

    private fun navigate(route: String) {
        // An event can arrive before setContent has composed; with no controller yet, the route is
        // only logged.
        navController?.navigate(route) ?: logger.warn("No screen to show $route on")
    }

    private fun openHelp() {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.SUPPORT))
    }

    private fun onQuit(quitType: QuitType) {
        when (quitType) {
            // Keychain quits to the keychain screen; a Lock quit builds a task stack for that lock
            // id and starts it.
            QuitType.Keychain -> LunaIntents.clearStackAndStartKeychainActivity(this)
            is QuitType.Lock -> LunaIntents.clearActivityStackToHouseLockTaskBuilder(this, quitType.lockId).startActivities()
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BarcodeScannerActivity::class.java)
        private const val EXTRA_SETUP_MODE = "setupMode"
        private const val EXTRA_FROM_ONBOARDING = "isFromOnboarding"
        private const val STATE_MANUAL_ENTRY = "manualEntry"

        /**
         * JvmOverloads also gives Java callers a form without setupMode, which then uses
         * AddNewDevice.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, isFromOnboarding: Boolean, setupMode: SetupMode = SetupMode.AddNewDevice()): Intent =
            Intent(context, BarcodeScannerActivity::class.java)
                .putExtra(EXTRA_FROM_ONBOARDING, isFromOnboarding)
                .putExtra(EXTRA_SETUP_MODE, setupMode)
    }
}
