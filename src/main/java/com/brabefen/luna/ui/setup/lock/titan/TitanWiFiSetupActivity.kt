/*
 * Runs a lock's Wi-Fi connect, switch-network or disconnect flow, chosen by a command string
 * passed in the launching Intent. onCreate reads the extras and loads the lock. For a 400-series
 * lock with no module serial number, it first waits for TitanWifiSetupViewModel to supply one,
 * then initWifiSetup dispatches on the command. Connect and switch run one Rx chain: wait for a
 * button click, ask for location permission, create a bridge when the lock lacks remote connect,
 * then show a provisioning fragment and wait for its signal. Disconnect runs a second chain:
 * click, reset the lock's Wi-Fi, disconnect the bridge and clear it locally. Both chains share the
 * single subscription field, and the bridgeCreated flag decides cleanup on cancel.
 */
package com.brabefen.luna.ui.setup.lock.titan

import com.brabefen.luna.framework.BaseActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.brabefen.luna.R
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.databinding.ActivityTitanWifiSetupBinding
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.ui.firstRun.permissions.LocationPermissionPromptDialogFragment
import com.brabefen.luna.ui.settings.bridge.SetupFlowWifiTestActivity
import com.brabefen.luna.ui.settings.matter.extension.isMatterCommissioned
import com.brabefen.luna.ui.settings.matter.extension.isMatterOverWiFi
import com.brabefen.luna.ui.setup.common.AbstractWifiProvisionFragment
import com.brabefen.luna.ui.setup.common.ViewAssignmentHelper
import com.brabefen.luna.ui.setup.lock.titan.TitanWiFiSetupActivity.TitanBridgeSetupError.TitanSetupError.API_ERROR
import com.brabefen.luna.ui.setup.lock.titan.TitanWiFiSetupActivity.TitanBridgeSetupError.TitanSetupError.NO_PERMISSION
import com.brabefen.luna.ui.setup.lock.titan.TitanWiFiSetupActivity.TitanBridgeSetupError.TitanSetupError.SSID_NOT_FOUND
import com.brabefen.luna.ui.setup.lock.titan.TitanWiFiSetupActivity.TitanBridgeSetupError.TitanSetupError.UNKNOWN_ERROR
import com.brabefen.luna.ui.setup.lock.titan.TitanWiFiSetupActivity.TitanBridgeSetupError.TitanSetupError.WRONG_PASSWORD
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.rx.Rx
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * Screen that hosts every step of the Titan Wi-Fi flow in one layout, swapping views, a fragment
 * frame and dialogs instead of starting new activities. It reports to its caller with RESULT_OK,
 * RESULT_TRY_AGAIN or RESULT_DISMISSED.
 */
@AndroidEntryPoint
class TitanWiFiSetupActivity : BaseActivity() {

    companion object {
        private val LOG = LoggerFactory.getLogger(TitanWiFiSetupActivity::class.java)
        /**
         * Command values for the command extra; onCreate sets the title from them and
         * initWifiSetup starts the matching flow. Any other value makes initWifiSetup finish the
         * activity.
         */
        const val CONNECT_COMMAND = "CONNECT_COMMAND"
        const val SWITCH_NETWORK = "SWITCH_NETWORK"
        const val DISCONNECT_COMMAND = "DISCONNECT_COMMAND"
        /**
         * Index into CompositeException.exceptions used by handleWifiSetupError to pick the
         * throwable raised while resetting Wi-Fi after a failure.
         */
        const val SECOND_INDEX = 1
        /**
         * Result codes returned to the caller: 3004 when the module-error screen's try-again is
         * chosen, 3005 when the flow is dismissed or cancelled.
         */
        const val RESULT_TRY_AGAIN = 3004
        const val RESULT_DISMISSED = 3005
        const val SETUP_COMPLETED_WITH_ERROR = "WifiSetupCompletedWithError"
        const val SETUP_COMPLETED_WITH_SUCESS = "WifiSetupCompletedWithSuccess"

        /**
         * Creates the Intent for Wifi Setup
         * @param activity Calling activity
         * @param lockId Id of the lock
         * @param fromSetup Whether the screen is opened from the setup flow
         * @param command Command to execute [CONNECT_COMMAND], [DISCONNECT_COMMAND], or [SWITCH_NETWORK]
         * @return The [Intent] to start [TitanWiFiSetupActivity]
         */
        @JvmStatic
        fun createIntent(activity: Activity, lockId: String, fromSetup: Boolean, command: String): Intent {
            // These extra keys must match the keys onCreate reads; renaming one side silently
            // turns the value into null (or false for FROM_SETUP).
            return Intent(activity, TitanWiFiSetupActivity::class.java).apply {
                // The lock id is resolved again from the local database in onCreate, so the lock
                // must already be stored there.
                putExtra("com.brabefen.lock_extras_key", lockId)
                putExtra("FROM_SETUP", fromSetup)
                putExtra("com.brabefen.lock.extras_command_key", command)
            }
        }

        /**
         * Creates the Intent for Wifi Setup with device identifiers
         * @param activity Calling activity
         * @param lockId Id of the lock
         * @param fromSetup Whether the screen is opened from the setup flow
         * @param universalDeviceId Universal device id used to fetch device resources
         * @param command Command to execute [CONNECT_COMMAND], [DISCONNECT_COMMAND], or [SWITCH_NETWORK]
         * @param serialID Serial id used to fetch device resources
         * @return The [Intent] to start [TitanWiFiSetupActivity]
         */
        @JvmStatic
        fun createIntent(activity: Activity, lockId: String, fromSetup: Boolean, universalDeviceId: String?, command: String, serialID: String?): Intent {
            // Adds the universal device id and serial id that fetchDeviceResource uses to look up
            // product images.
            return Intent(activity, TitanWiFiSetupActivity::class.java).apply {
                putExtra("com.brabefen.lock_extras_key", lockId)
                putExtra("FROM_SETUP", fromSetup)
                putExtra("luna:universalDeviceID", universalDeviceId)
                putExtra("com.brabefen.lock.extras_command_key", command)
                putExtra("luna:SerialID", serialID)
            }
        }

        /**
         * Creates the Intent for Wifi Setup with device identifiers and the module serial number
         * @param activity Calling activity
         * @param lockId Id of the lock
         * @param fromSetup Whether the screen is opened from the setup flow
         * @param universalDeviceId Universal device id used to fetch device resources
         * @param command Command to execute [CONNECT_COMMAND], [DISCONNECT_COMMAND], or [SWITCH_NETWORK]
         * @param serialID Serial id used to fetch device resources
         * @param moduleSerialNumber Serial number of the Wi-Fi module
         * @return The [Intent] to start [TitanWiFiSetupActivity]
         */
        @JvmStatic
        fun createIntent(activity: Activity, lockId: String, fromSetup: Boolean, universalDeviceId: String?, command: String, serialID: String?, moduleSerialNumber: String?): Intent {
            // Also passes the module serial number; onCreate keeps it only for 400-series locks,
            // and supplying it skips the view-model lookup.
            return Intent(activity, TitanWiFiSetupActivity::class.java).apply {
                putExtra("com.brabefen.lock_extras_key", lockId)
                putExtra("FROM_SETUP", fromSetup)
                putExtra("luna:universalDeviceID", universalDeviceId)
                putExtra("com.brabefen.lock.extras_command_key", command)
                putExtra("luna:SerialID", serialID)
                putExtra("luna:moduleSerialNumber", moduleSerialNumber)
            }
        }
    }

    private lateinit var binding: ActivityTitanWifiSetupBinding
    /**
     * Holds the one active Rx chain; each flow disposes the previous chain before assigning a new
     * one, and onDestroy disposes whatever is left.
     */
    private var subscription: Disposable? = null
    private lateinit var lock: Lock
    private var setupComplete = false
    /**
     * Set by switchNetwork; while true, back finishes without a confirmation, and the Done button
     * finishes without opening the Wi-Fi test screen.
     */
    private var switchingNetwork = false
    /**
     * Cached by bindDeviceImages after a successful resource fetch; it is null until then, so hero
     * images built earlier receive a null URL.
     */
    private var deviceResourcesResponse: DeviceResourcesResponse? = null
    private var universalDeviceId: String? = null
    private var serialId: String? = null
    /**
     * Read from FROM_SETUP; Bundle.getBoolean yields false when extras exist but lack the key, and
     * the safe call yields null when there are no extras.
     */
    private var fromSetup: Boolean? = null
    private lateinit var deviceResourceViewModel: DeviceResourceViewModel
    /**
     * For 400-series locks, this serial replaces lock.serial when creating the bridge, and
     * fetchDeviceResource prefers it over serialId.
     */
    private var moduleSerialNumber: String? = null

    /**
     * Non-cancelable progress dialog shown while cancelling; finishWithCancel dismisses it.
     */
    var dialog: MaterialDialog? = null

    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    @Inject
    lateinit var bridgeRepository: BridgeRepository

    @Inject
    lateinit var lockRepository: LockRepository

    /**
     * Becomes true only after the API returns a non-empty bridge id in this session;
     * showProgressAndReconnect reads it to decide whether to disconnect the bridge before leaving.
     */
    private val bridgeCreated = AtomicBoolean(false)
    /**
     * Lazy delegate whose factory captures lock, so it must not be touched before lock is assigned
     * in onCreate; the first access is the observe call for the module serial.
     */
    private val viewModel: TitanWifiSetupViewModel by viewModels { TitanWifiSetupViewModelFactory(lock) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTitanWifiSetupBinding.inflate(layoutInflater)
        binding.apply {
            setContentView(root)

            // With 5 GHz support, the info text is made invisible, which keeps its layout space
            // rather than collapsing it.
            if (AppFeaturesModel.isIntegratedWifiSupport5GHz()) {
                binding.wifiSetupInfoText.isInvisible = true
            } else {
                binding.wifiSetupInfoText.isVisible = true
            }

            val extras = intent.extras
            universalDeviceId = extras?.getString("luna:universalDeviceID")
            serialId = extras?.getString("luna:SerialID")
            // Stays null only when the Intent carries no extras at all.
            fromSetup = extras?.getBoolean("FROM_SETUP")
            val command = extras?.getString("com.brabefen.lock.extras_command_key")
            // lock is assigned only when the repository finds the id, and every later step reads
            // it.
            lockRepository.lockFromDB(extras?.getString("com.brabefen.lock_extras_key"))?.let { lock = it }

            // The module serial extra is used only for 400-series locks; for other locks,
            // moduleSerialNumber stays null and requiresModuleSerialNumber is false.
            if (lock.is400SeriesLock) {
                if (extras?.getString("luna:moduleSerialNumber") != null) {
                    moduleSerialNumber = extras?.getString("luna:moduleSerialNumber")
                }
            }

            // Sets the header title per command; an unknown command keeps the default title, and
            // initWifiSetup then finishes.
            when (command) {
                DISCONNECT_COMMAND -> {
                    venusSetupHeader.headerActionBarTitle.text = getString(R.string.disconnect_wifi)
                }
                SWITCH_NETWORK -> {
                    venusSetupHeader.headerActionBarTitle.text = getString(R.string.switch_wifi)
                }
                CONNECT_COMMAND -> {
                    venusSetupHeader.headerActionBarTitle.text = getString(R.string.welcomeIntoTheBecoming)
                }
            }

            // Only a 400-series lock lacking a module serial waits here; all other locks start the
            // flow at once without a loading state.
            if (requiresModuleSerialNumber()) {
                showLoadingState()
                // The observer is tied to this activity's lifecycle; initWifiSetup runs only after
                // a serial arrives, so the DeviceResourceViewModel does not exist before then.
                viewModel.viewState.observe(this@TitanWiFiSetupActivity) { viewState ->
                    when (viewState) {
                        is TitanWifiSetupViewModel.TitanWifiSetupViewState.ModuleSerialNumberSuccess -> {
                            // Copies the serial into both fields, so resource lookups and bridge
                            // creation use the module serial from here on.
                            moduleSerialNumber = viewState.moduleSerialNumber
                            serialId = viewState.moduleSerialNumber
                            initWifiSetup(command)
                        }
                        is TitanWifiSetupViewModel.TitanWifiSetupViewState.ModuleSerialNumberFailed -> {
                            LOG.error("Module Serial Number is null for 400 Series Lock due to ${viewState.throwable.localizedMessage}")
                            // Keeps the activity open and shows the module error fragment; its
                            // buttons are expected to arrive back as the try-again or cancel
                            // states below.
                            showModuleErrorFragment()
                        }
                        is TitanWifiSetupViewModel.TitanWifiSetupViewState.LockObjectNull -> {
                            LOG.error("Lock Object is Null for Wifi Setup  ViewModel ")
                            setResult(RESULT_DISMISSED)
                            finish()
                        }
                        is TitanWifiSetupViewModel.TitanWifiSetupViewState.WifiSetupErrorTryAgainClicked -> {
                            LOG.error("Wifi Setup No module Found Try Again Button Clicked ")
                            // Lets the caller restart the flow, unlike the cancel branch, which
                            // reports RESULT_DISMISSED.
                            setResult(RESULT_TRY_AGAIN)
                            finish()
                        }
                        is TitanWifiSetupViewModel.TitanWifiSetupViewState.WifiSetupErrorCancelClicked -> {
                            LOG.error("Wifi Setup No module Found Cancel Button Clicked ")
                            setResult(RESULT_DISMISSED)
                            finish()
                        }
                    }
                }
            } else {
                initWifiSetup(command)
            }
            // The header back button goes through the same path as the system back press,
            // including the confirmation dialog.
            venusSetupHeader.headerActionBarButton.setOnClickListener { backPressed() }
        }
    }

    /**
     * Example: a 400-series lock launched with a module serial extra gives false and skips the
     * lookup; the same lock launched without the extra gives true.
     */
    private fun requiresModuleSerialNumber() = lock.is400SeriesLock && moduleSerialNumber == null

    /**
     * Uses add rather than replace, so the fragment sits on top of anything already in the setup
     * frame.
     */
    private fun showModuleErrorFragment() {
        binding.progressBar.isVisible = false
        binding.titanSetupFrame.isVisible = true
        val fragment = TitanWifiModuleErrorFragment.getInstance(lock.ID)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(binding.titanSetupFrame.id, fragment)
        transaction.commit()
    }

    /**
     * Hides the setup content behind the progress bar while the module serial is fetched.
     */
    private fun showLoadingState() {
        binding.progressBar.isVisible = true
        binding.titanWifiSetupContent.isVisible = false
        binding.backgroundImage.isVisible = false
        binding.deviceImage.isVisible = false
        binding.titanWifiSetupButtonPositive.isVisible = false
        binding.wifiSetupInfoText.isVisible = false
    }

    /**
     * Called only from the module-serial branch of fetchDeviceResource, once images load, to undo
     * showLoadingState.
     */
    private fun showLoadingCompleteState() {
        binding.progressBar.isVisible = false
        binding.titanWifiSetupContent.isVisible = true
        binding.backgroundImage.isVisible = true
        binding.deviceImage.isVisible = true
        binding.titanWifiSetupButtonPositive.isVisible = true
        binding.wifiSetupInfoText.isVisible =
            true
    }

    /**
     * The DeviceResourceViewModel is created here through the Hilt creation callback; it is
     * lateinit, so loadDeviceResources must not run before this method.
     */
    private fun initWifiSetup(command: String?) {
        deviceResourceViewModel = viewModels<DeviceResourceViewModel>(
            extrasProducer = {
                defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> { it.create() }
            }
        ).value
        // Keeps the screen on for the rest of the activity's life, since provisioning waits on the
        // lock and network.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        when (command) {
            CONNECT_COMMAND -> {
                startWifiProvisioning()
            }
            SWITCH_NETWORK -> {
                switchNetwork()
            }
            DISCONNECT_COMMAND -> {
                binding.apply {
                    disconnectWifiInformationContainer.isVisible = true
                    // The extra lines are shown only when the lock supports scheduled auto-unlock,
                    // or when it is Matter-commissioned over Wi-Fi.
                    if (lock.capabilities?.supportsAutoUnlockScheduled == true) {
                        disconnectWifiInformationText4.isVisible = true
                    } else {
                        disconnectWifiInformationText4.isVisible = false
                    }
                    if (lock.isMatterCommissioned() && lock.isMatterOverWiFi) {
                        disconnectWifiInformationText5.isVisible = true
                    } else {
                        disconnectWifiInformationText5.isVisible = false
                    }
                    startDisconnectFlow()
                }
            }
            else -> {
                // A missing or unknown command ends the activity without setting a result.
                LOG.debug("Error on command", "Command is not accepted")
                finish()
            }
        }
    }

    /**
     * Switching reuses the connect flow and needs an existing bridge; a lock without one finishes
     * immediately.
     */
    private fun switchNetwork() {
        switchingNetwork = true
        if (lock.bridge == null) {
            LOG.debug("Error:- Switching network for unregistered bridge")
            finish()
        } else {
            startWifiProvisioning()
        }
    }

    /**
     * Order of steps: wait for the click, reset Wi-Fi on the lock, then disconnect the bridge on
     * the server and clear it locally. The first failure ends at onDisconnectFailed.
     */
    private fun startDisconnectFlow() {
        binding.wifiSetupInfoText.isVisible = false
        binding.titanWifiSetupButtonNeutral.isVisible = false
        subscription?.dispose()
        // Disposes any running chain first, so a second tap never runs two disconnect chains.
        subscription = configureProvisionHero(
            headerRes = R.string.disconnectingFromWiFi,
            buttonRes = R.string.disconnecting
        )
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { resetWifiAndShowProgress() }
            .flatMap { disconnectAndUpdateBridge(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onDisconnectSucceeded(it) },
                { onDisconnectFailed(it) }
            )
    }

    /**
     * Uses the universalDeviceId and serialId fields; fetchDeviceResource itself prefers
     * moduleSerialNumber when one is set.
     */
    private fun loadDeviceResources() {
        fetchDeviceResource(universalDeviceId, serialId)
    }

    /**
     * Generic error screen, reached from bridge-creation failures and any setup error without a
     * more specific code.
     */
    private fun showGenericError() {
        hideBridgeError()

        binding.titanWifiSetupContent.isVisible = false
        binding.venusSetupHeader.headerActionBarTitle.text = getString(R.string.connect_error_title)

        binding.backgroundImage.isVisible = true
        binding.deviceImage.isVisible = false
        binding.titanWifiSetupHero.isVisible = false
        hideSetupFrame()

        binding.titanWifiSetupButtonPositive.isVisible = true
        binding.titanWifiSetupButtonNeutral.isVisible = true
        binding.wifiSetupInfoText.isVisible = false
        binding.titanSetupProgressText.isVisible = false
        binding.titanSetupProgressContainer.isVisible = false

        // The hero below reads whatever deviceResourcesResponse is cached now; the fetch started
        // here updates the images through bindDeviceImages when it delivers.
        loadDeviceResources()
        ViewAssignmentHelper(
            binding.titanWifiSetupHero,
            binding.titanWifiSetupContent,
            binding.titanWifiSetupButtonPositive,
            binding.titanWifiSetupButtonNeutral
        ).hero(deviceResourcesResponse?.mainImageUrls?.productImage)
            .content(getString(R.string.connect_error_general))
            .posButton(getString(R.string.retry))
            .neutralButton(getString(R.string.support))
            .assign()
        // Retry restarts the whole connect chain, including the button click and permission
        // prompt, and hides Support while it runs.
        binding.titanWifiSetupButtonPositive.setOnClickListener {
            startWifiProvisioning()
            binding.titanWifiSetupButtonNeutral.isVisible = false
        }
        // Support opens the branded Wi-Fi error help page.
        binding.titanWifiSetupButtonNeutral.setOnClickListener {
            startActivity(brandedUrlCreator.getBrandedIntent(Urls.SMART_LOCK_WIFI_ERROR))
        }
    }

    /**
     * Shown when the reset-time error carries UNKNOWN_ERROR.
     */
    private fun showUnknownError() {
        binding.venusSetupHeader.headerActionBarTitle.text = getString(R.string.connect_wifi_unknown_error_title)
        loadDeviceResources()
        showErrorState(
            getString(R.string.connect_wifi_unknown_error_content),
            deviceResourcesResponse?.mainImageUrls?.productImage
        )
    }

    /**
     * Builds the bridge registration step: create the bridge, fetch its info, save it against the
     * lock. It completes once saving finishes, whether saving succeeds or not.
     */
    private fun buildBridgeCreateCompletable(): Completable {
        // Example: a 400-series lock registers with moduleSerialNumber; any other lock registers
        // with lock.serial.
        val SerialIDToCreateBridge: String? =
            if (lock.is400SeriesLock) moduleSerialNumber else lock.serial

        return BrabeFenAPIClient.createBridge(SerialIDToCreateBridge, lock.ID, "august-lock")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { createBridgeResponse ->
                LOG.debug("Created bridge")
                // A non-empty id counts as created and sets bridgeCreated; an empty or null id
                // fails with API_ERROR before any bridge info is requested.
                if (createBridgeResponse.bridgeID.isNullOrEmpty().not()) {
                    bridgeCreated.set(true)
                    Single.just(createBridgeResponse.bridgeID)
                } else {
                    Single.error(TitanBridgeSetupError("Bridge Id not found", API_ERROR))
                }
            }
            .observeOn(Schedulers.io())
            .flatMap { bridgeId ->
                BrabeFenAPIClient.getBridgeInfo(bridgeId)
            }
            .flatMapCompletable { bridge ->
                return@flatMapCompletable when (val result =
                    bridgeRepository.updateRx(lock, bridge).blockingGet() as AuResult
                ) {
                    is AuResult.Success -> {
                        // A local save failure is only logged; the chain still completes, and
                        // provisioning continues to createProvisionFragment.
                        LOG.info("update bridge success")
                        Completable.complete()
                    }
                    is AuResult.Failure -> {
                        LOG.error("update bridge fail ${result.error}")
                        Completable.complete()
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // Runs on the main thread to switch screens; the error still propagates to the
                // outer chain in startWifiProvisioning.
                when {
                    // HTTP 462 or 463 during registration selects the "bridge already registered"
                    // screen; any other failure selects the generic error.
                    it is HttpException && (it.response()?.code() == 462 || it.response()?.code() == 463) -> {
                        LOG.error("Error during bridge registration. Override Bridge Setup Error")
                        showBridgeOverrideError()
                    }
                    else -> {
                        showGenericError()
                    }
                }
            }
    }

    /**
     * Terminal error screen: the header action bar is replaced by errorHeader, and the only
     * button, OK, finishes the activity without setting a result.
     */
    private fun showBridgeOverrideError() {
        binding.apply {

            titanWifiSetupButtonPositive.isVisible = true
            standaloneErrorText.isVisible = false

            standaloneErrorText.text = getString(R.string.bridge_already_registered_description)
            titanWifiSetupContent.isVisible = true
            venusSetupHeader.headerActionBarTitle.text = getString(R.string.unavailable_heading)

            backgroundImage.isVisible = false
            deviceImage.isVisible = true
            titanWifiSetupHero.isVisible = false
            hideSetupFrame()

            titanWifiSetupButtonNeutral.isVisible = false
            wifiSetupInfoText.isVisible = false
            titanSetupProgressText.isVisible = false
            titanSetupProgressContainer.isVisible = false

            venusSetupHeader.headerActionBar.isVisible = false
            errorHeader.isVisible = true
        }
        ViewAssignmentHelper(
            binding.titanWifiSetupHero,
            binding.titanWifiSetupContent,
            binding.titanWifiSetupButtonPositive
        ).hero(R.drawable.bridge_error)
            .content(getString(R.string.bridge_already_registered_description))
            .posButton(getString(R.string.ok))
            .assign()
        // Loads the bridge error drawable into deviceImage as well as into the hero set above.
        Glide.with(binding.deviceImage)
            .asBitmap()
            .load(R.drawable.bridge_error)
            .into(binding.deviceImage)
        binding.titanWifiSetupButtonPositive.setOnClickListener {
            finish()
        }
    }

    /**
     * Shared layout for the retry or support error screens; the caller sets the title and message
     * before this runs.
     */
    private fun showErrorState(content: String, heroImageUrl: String?) {
        hideSetupFrame()
        binding.titanWifiSetupButtonPositive.isVisible = true
        binding.titanWifiSetupButtonNeutral.isVisible = true
        binding.wifiSetupInfoText.isVisible = false
        binding.titanSetupProgressText.isVisible = false
        binding.titanSetupProgressContainer.isVisible = false

        ViewAssignmentHelper(
            binding.titanWifiSetupHero,
            binding.titanWifiSetupContent,
            binding.titanWifiSetupButtonPositive,
            binding.titanWifiSetupButtonNeutral
        ).hero(heroImageUrl)
            .content(content)
            .posButton(getString(R.string.retry))
            .neutralButton(getString(R.string.support))
            .assign()

        // Retry here does not hide the Support button, unlike the generic error screen.
        binding.titanWifiSetupButtonPositive.setOnClickListener {
            startWifiProvisioning()
        }
        binding.titanWifiSetupButtonNeutral.setOnClickListener {
            startActivity(brandedUrlCreator.getBrandedIntent(Urls.SMART_LOCK_WIFI_ERROR))
        }
    }

    /**
     * ssid receives the error message from handleWifiSetupError and is formatted into the string
     * resource.
     */
    private fun showWrongPasswordError(ssid: String?) {
        binding.venusSetupHeader.headerActionBarTitle.text = getString(R.string.wrong_password)
        loadDeviceResources()
        showErrorState(
            getString(R.string.venus_wifi_wrong_password_error_content, ssid),
            deviceResourcesResponse?.mainImageUrls?.productImage
        )
    }

    /**
     * Same as the wrong-password screen, but with the not-found title and message.
     */
    private fun showSsidNotFound(ssid: String?) {
        binding.venusSetupHeader.headerActionBarTitle.text = getString(R.string.ssid_not_found)
        loadDeviceResources()
        showErrorState(
            getString(R.string.venus_wifi_ssid_not_found_error_content, ssid),
            deviceResourcesResponse?.mainImageUrls?.productImage
        )
    }

    /**
     * While switching networks, back leaves at once; otherwise the user must confirm, and
     * confirming may disconnect a newly created bridge.
     */
    override fun onPerformBackPress() {
        if (switchingNetwork) {
            finish()
        } else {
            showBackConfirmation()
        }
    }

    internal fun backPressed() {
        onPerformBackPress()
    }

    /**
     * Disposes the active chain before the activity is torn down, so no callback touches the
     * destroyed views.
     */
    override fun onDestroy() {
        subscription?.dispose()
        super.onDestroy()
    }

    // Private Functions
    private fun disconnectAndUpdateBridge(it: Boolean) =
        disconnectBridgeRx()
            .doOnSuccess {
                // This it is the Boolean from disconnectBridgeRx, the house-sync result, which
                // shadows the ignored parameter. Only true clears the lock's bridge locally
                // through a blocking updateRx, and a failure there is only logged.
                if (it) {
                    Log.d("Unregister", "subscribe")
                    when (
                        val updateBridgeResult =
                            bridgeRepository.updateRx(lock, null).blockingGet() as AuResult
                    ) {
                        is AuResult.Success -> {
                            LOG.info("update bridge success")
                        }
                        is AuResult.Failure -> {
                            LOG.error("update bridge fail ${updateBridgeResult.error}")
                        }
                    }
                }
            }
            .doOnError { Log.d("UnregisterFailure ", it.toString()) }

    /**
     * Returns the house-sync result after the server disconnect; a lock with no bridge fails at
     * once with IllegalStateException.
     */
    private fun disconnectBridgeRx(): Single<Boolean> {
        val bridgeId = lock.bridge?.ID
        return if (bridgeId != null) {
            BrabeFenAPIClient.disconnectBridge(bridgeId).flatMap {
                DatabaseSyncProxy.performHouseSync(this, lock.houseID)
            }
        } else {
            Single.error(IllegalStateException("Bridge or Lock is null"))
        }
    }

    /**
     * Positive starts cancellation through showProgressAndReconnect; negative only closes the
     * dialog and the flow stays where it was.
     */
    private fun showBackConfirmation() {
        LOG.debug("User clicked BACK")
        MaterialDialog.Builder(this)
            .title(R.string.back)
            .content(R.string.wifi_cancel_message)
            .positiveText(R.string.Ok)
            .negativeText(R.string.cancel)
            .onPositive { _, _ ->
                showProgressAndReconnect()
            }
            .show()
    }

    /**
     * The fragment's signal completing is the only path to the success screen; an error from it
     * goes to resetWifiOnFailure and handleWifiSetupError.
     */
    private fun observeProvisioningSignal(frag: AbstractWifiProvisionFragment): Completable {
        LOG.debug("displaying WifiSetupFragment")
        return frag.signal()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { onProvisioningComplete() }
    }

    /**
     * Shows a toast and closes without setting a result, so the caller sees RESULT_CANCELED.
     */
    private fun onDisconnectFailed(e: Throwable?) {
        subscription?.dispose()
        Toast.makeText(this, "Unable to disconnect", Toast.LENGTH_LONG).show()
        finish()
    }

    private fun hideBridgeError() {
        binding.standaloneErrorText.isVisible = false
    }

    /**
     * Starts a LiveData lookup of product images, observed for this activity's lifecycle.
     */
    private fun fetchDeviceResource(universalDeviceID: String?, serialID: String?) {
        // Hides the hero while keeping its layout space.
        binding.titanWifiSetupHero.isInvisible = true

        // A non-empty moduleSerialNumber wins over the serialID argument. Only this branch also
        // ends the loading state when images arrive.
        if (!moduleSerialNumber.isNullOrEmpty()) {
            deviceResourceViewModel.getResourceByUDIDorSerialNumber(universalDeviceID, moduleSerialNumber).observe(this) {
                when (it) {
                    is ViewModelResult.Success -> {
                        showLoadingCompleteState()
                        bindDeviceImages(it.value)
                    }
                    is ViewModelResult.Processing -> {
                    }
                    is ViewModelResult.Failure -> {
                        LOG.error("Error Fetching device Images due to ${it.error}")
                    }
                }
            }
        } else {
            deviceResourceViewModel.getResourceByUDIDorSerialNumber(universalDeviceID, serialID).observe(this) {
                when (it) {
                    is ViewModelResult.Success -> {
                        bindDeviceImages(it.value)
                    }
                    is ViewModelResult.Processing -> {
                    }
                    is ViewModelResult.Failure -> {
                        LOG.error("Error Fetching device Images due to ${it.error}")
                    }
                }
            }
        }
    }

    /**
     * A null response is ignored, so any earlier cached response and images stay in place.
     */
    private fun bindDeviceImages(response: DeviceResourcesResponse?) {
        response?.let {
            deviceResourcesResponse = response

            Glide.with(binding.backgroundImage)
                .asBitmap()
                .load(response.backgroundImage)
                .into(binding.backgroundImage)

            Glide.with(binding.deviceImage)
                .asBitmap()
                .load(response.mainImageUrls?.productImage)
                .into(binding.deviceImage)
        }
    }

    /**
     * Maps a failure of the connect chain to an error screen; the title and message come from the
     * error type and code.
     */
    private fun handleWifiSetupError(e: Throwable?) {
        LOG.error("Error during wifi setup:- $e")
        when (e) {
            is CompositeException -> {
                // The second exception carries the setup error to report.
                val error = e.exceptions[SECOND_INDEX]
                // In RxJava, when a doOnError callback throws, the original and new throwables are
                // combined in that order. Here index 1 is what resetWifiOnFailure threw. Example:
                // WRONG_PASSWORD shows the wrong-password screen with the exception message as the
                // SSID. API_ERROR and NO_PERMISSION fall to the generic screen.
                when (error) {
                    is TitanBridgeSetupError -> {
                        when (error.errorCode) {
                            UNKNOWN_ERROR -> {
                                showUnknownError()
                            }
                            WRONG_PASSWORD -> {
                                showWrongPasswordError(error.message)
                            }
                            SSID_NOT_FOUND -> {
                                showSsidNotFound(error.message)
                            }
                            else -> {
                                showGenericError()
                            }
                        }
                    }
                    else -> {
                        showGenericError()
                    }
                }
            }
            is HttpException -> {
                // Same 462/463 rule as in bridge creation, for HTTP errors that reach this handler
                // directly.
                if (e.response()?.code() == 462 || e.response()?.code() == 463) {
                    LOG.error("Error during bridge registration. Override Bridge Setup Error")
                    showBridgeOverrideError()
                } else {
                    showGenericError()
                }
            }
            else -> {
                showGenericError()
            }
        }
    }

    /**
     * Shows the location permission prompt and completes when it reports a grant. A denial, or a
     * signal that ends without a value through defaultIfEmpty, fails with NO_PERMISSION.
     */
    private fun requestLocationPermission(): Completable {
        LOG.debug("checking permissions...")

        val dialogFragment = LocationPermissionPromptDialogFragment
            .newInstance(
                false,
                getString(R.string.locationRationaleTitle),
                getString(R.string.locationRationaleDialogAndroid, getString(R.string.app_name), getString(R.string.globalOk), getString(R.string.globalOk)),
                getString(R.string.permissionRationaleConfirmAndroid, getString(R.string.app_name), getString(R.string.globalOk)),
                R.drawable.wifi_lock_icon,
                true
            )
        dialogFragment.show(supportFragmentManager, "permission")
        return dialogFragment.getSignal()
            .defaultIfEmpty(false)
            .flatMapCompletable {
                if (it) {
                    LOG.debug("Permission Granted! (or this phone isn't Marshmallow+)")
                    // Only a grant dismisses the dialog here; after a rejection, the prompt is
                    // left for finishWithCancel to clean up.
                    dialogFragment.dismissAllowingStateLoss()
                    Completable.complete()
                } else {
                    LOG.debug("Permission request rejected")
                    Completable.error(TitanBridgeSetupError(getString(R.string.ACCESS_FINE_LOCATION_detail), NO_PERMISSION))
                }
            }
    }

    /**
     * Reports RESULT_DISMISSED, closes the progress dialog if one is open, and ends the activity.
     */
    private fun finishWithCancel() {
        setResult(RESULT_DISMISSED)
        dialog?.dismiss()
        finish()
    }

    /**
     * Replaces the provisioning fragment area with the all-done hero; the Done button decides
     * where to go next.
     */
    private fun onProvisioningComplete() {
        setupComplete = true
        binding.titanSetupFrame.isVisible = false
        loadDeviceResources()
        ViewAssignmentHelper(
            binding.titanWifiSetupHero,
            binding.titanWifiSetupContent,
            binding.titanWifiSetupButtonPositive
        ).hero(deviceResourcesResponse?.mainImageUrls?.productImage)
            .content(R.string.all_done)
            .posButton(R.string.done)
            .assign()

        binding.titanWifiSetupButtonPositive.setOnClickListener {
            // From the setup flow, success is RESULT_OK to the caller. From settings, a first
            // connection opens the Wi-Fi signal test, and a network switch just finishes.
            if (fromSetup!!) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                if (!switchingNetwork) {
                    LOG.debug("Starting Test Wifi Signal From Lock Settings.")
                    startActivity(
                        SetupFlowWifiTestActivity.createIntent(
                            this,
                            lock.ID
                        )
                    )
                    finish()
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Order: wait for the click, get permission, register a bridge when needed, then show the
     * provisioning fragment and wait for its signal. Any failure resets Wi-Fi on io, then
     * handleWifiSetupError runs on the main thread.
     */
    private fun startWifiProvisioning() {
        binding.titanWifiSetupButtonNeutral.isVisible = false
        subscription?.dispose()
        // A permission denial also triggers finishWithCancel here, so the activity closes even
        // though the error continues to handleWifiSetupError.
        subscription = configureProvisionHero(
            headerRes = R.string.connect_wifi,
            buttonRes = R.string.next
        )
            .flatMap { requestLocationPermission().toSingle { it }.doOnError { finishWithCancel() } }
            .flatMap { resolveRemoteConnectStep(it) }
            .toFlowable()
            .observeOn(AndroidSchedulers.mainThread())
            .map { createProvisionFragment(it) }
            .flatMapCompletable { deferFragmentSignal(it) }
            .observeOn(Schedulers.io())
            .doOnError { resetWifiOnFailure(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { handleWifiSetupError(it) }
            )
    }

    /**
     * Defer delays subscribing to the fragment's signal until this step is reached, after the
     * fragment exists.
     */
    private fun deferFragmentSignal(fragment: TitanWifiProvisionFragment) =
        Completable.defer { startProvisioningSignal(fragment) }

    private fun startProvisioningSignal(fragment: TitanWifiProvisionFragment) =
        observeProvisioningSignal(fragment)

    /**
     * The Int from resolveRemoteConnectStep is ignored. The bridge is read from the local
     * repository, so the lock needs a stored bridge, from registration or from earlier.
     */
    private fun createProvisionFragment(it: Int): TitanWifiProvisionFragment {
        val bridge = bridgeRepository.getBridgeByLockID(lock.ID)

        val fragment: TitanWifiProvisionFragment =
            AbstractWifiProvisionFragment.getInstance(bridge!!, null, null, lock, null) as TitanWifiProvisionFragment
        binding.titanSetupFrame.apply { BrabeFenUtils.animateIn(this) }
        // The fragment transaction is posted to the UI thread, after the setup frame's animation
        // is started.
        BrabeFenUtils.runOnUiThread(this) { showFragment(fragment) }

        return fragment
    }

    private fun showFragment(fragment: TitanWifiProvisionFragment) {
        supportFragmentManager.beginTransaction()
            .replace(binding.titanSetupFrame.id, fragment)
            .commit()
    }

    /**
     * A lock without remote connect needs a bridge registered first; one that has it skips
     * straight on. Both branches emit 0.
     */
    private fun resolveRemoteConnectStep(it: Boolean): Single<Int> = when {
        !lock.hasRemoteConnect() -> buildBridgeCreateCompletable().toSingleDefault(0)
        else -> Completable.complete().toSingleDefault(0)
    }

    /**
     * Blocks on the io scheduler it is called on. If the reset throws, the error reaches
     * handleWifiSetupError wrapped in a CompositeException.
     */
    private fun resetWifiOnFailure(it: Throwable?) {
        lock.resetWifi().blockingGet()
    }

    /**
     * Shows a non-cancelable progress dialog. A bridge created in this session is disconnected
     * before leaving. Either way, the activity finishes with RESULT_DISMISSED, even if the
     * disconnect fails.
     */
    private fun showProgressAndReconnect() {
        dialog = MaterialDialog.Builder(this)
            .progress(true, 100)
            .content(R.string.loading)
            .cancelable(false)
            .show()

        if (bridgeCreated.get()) {
            subscription?.dispose()
            subscription = disconnectBridgeRx()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { finishWithCancel() },
                    {
                        LOG.error("Error disconnecting bridge on cancel:- $it")
                        finishWithCancel()
                    }
                )
        } else {
            finishWithCancel()
        }
    }

    private fun hideSetupFrame() {
        binding.titanSetupFrame.isVisible = false
    }

    /**
     * Shows the disconnecting state, then returns the lock's Wi-Fi reset; its Boolean flows into
     * disconnectAndUpdateBridge, which ignores it.
     */
    private fun resetWifiAndShowProgress(): Single<Boolean> {
        binding.titanWifiSetupButtonPositive.isVisible = false
        loadDeviceResources()
        ViewAssignmentHelper(binding.titanWifiSetupHero, binding.titanWifiSetupContent)
            .hero(deviceResourcesResponse?.mainImageUrls?.productImage)
            .content(getString(R.string.disconnecting_wifi_content))
            .assign()
        binding.titanSetupProgressContainer.isVisible = true
        binding.titanSetupProgressText.text = getString(R.string.disconnecting_wifi_progress)

        return lock.resetWifi()
    }

    /**
     * Shows the Wi-Fi hero with the given header and button text, and returns a Single that emits
     * on the positive button's click. Both flows start from this click.
     */
    private fun configureProvisionHero(headerRes: Int, buttonRes: Int): Single<Boolean> {
        binding.backgroundImage.isVisible = true
        binding.deviceImage.isVisible = true
        binding.titanWifiSetupContent.isVisible = true
        binding.standaloneErrorText.isVisible = false

        loadDeviceResources()
        ViewAssignmentHelper(
            binding.titanWifiSetupHero,
            binding.titanWifiSetupContent,
            binding.titanWifiSetupButtonPositive
        ).hero(R.drawable.wifi_setup_hero)
            .content(headerRes)
            .posButton(buttonRes)
            .assign()
        // Each call sets up the click source anew, so a later call replaces the button's earlier
        // click behaviour.
        return Rx.clickRxSingle(binding.titanWifiSetupButtonPositive).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Disconnect finished on the server, so the caller receives RESULT_OK.
     */
    private fun onDisconnectSucceeded(b: Boolean?) {
        subscription?.dispose()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /*
    * Error raised during the Wi-Fi setup flow, carrying a [TitanSetupError] code.
    */
    class TitanBridgeSetupError(message: String, val errorCode: TitanSetupError) : Exception(message) {
        /**
         * WRONG_PASSWORD, SSID_NOT_FOUND and UNKNOWN_ERROR have their own screens in
         * handleWifiSetupError. API_ERROR comes from an empty bridge id, and NO_PERMISSION from a
         * denied location prompt.
         */
        enum class TitanSetupError {
            WRONG_PASSWORD,
            SSID_NOT_FOUND,
            UNKNOWN_ERROR,
            API_ERROR,
            NO_PERMISSION
        }
    }
}
