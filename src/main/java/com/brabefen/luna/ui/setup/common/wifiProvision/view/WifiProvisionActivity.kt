/*
 * Runs Wi-Fi provisioning for a connected device in one activity that hosts a navigation graph of
 * fragments. The view model emits WifiSetupStep values through viewState, and handleStep stores
 * each one in currentWifiSetupStep and then either navigates to that step's fragment, shows a
 * confirmation dialog or finishes. The fragments report back through the listener interfaces, and
 * each callback submits a step to the view model, which closes the loop. The toolbar close button
 * and back press map the current destination to a cancel, signal-test cancel or factory-reset
 * request. The activity ends through completeSetup with RESULT_OK, through cleanUp with
 * RESULT_CANCELED, or through awaitDeviceToProvisionSetupStep with a custom result code.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view

import com.brabefen.luna.framework.BaseActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityWifiProvisionBinding
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.CheckPermissionAction
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.ErrorStateAction
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.WifiSetupStep
import com.brabefen.luna.ui.setup.common.wifiProvision.model.TestSignalStatus
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.WifiProvisionViewModel
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.WifiProvisionViewModelFactory
import com.brabefen.luna.ui.setup.setupWifi.StartWifiSetupActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.WorkFlowType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class WifiProvisionActivity : BaseActivity(),
    AwaitDeviceOnlineFragment.OnAwaitDeviceOnlineListener,
    HandleErrorFragment.OnErrorHandleListener,
    TestSignalFragment.OnSignalTestFinished,
    LocationPermissionDialogFragment.PermissionDecisionListener,
    GetWifiCredentialFragment.OnWifiCredentialListener,
    SendWifiCredentialFragment.OnWifiCredentialsPushedListener {

    /**
     * The confirmation dialog on screen, if any. It is kept so that onDestroy, completeSetup and
     * cleanUp can dismiss it, and it is set back to null when the user picks No.
     */
    private var dialog: MaterialDialog? = null

    /**
     * Built in initDestinationListener, added in onResume and removed in onPause, so the toolbar
     * is only rebound while the activity is in the foreground.
     */
    private lateinit var destinationChangedListener: NavController.OnDestinationChangedListener

    /**
     * Assigned in onCreate only when both required extras are present.
     */
    lateinit var wifiProvisionViewModel: WifiProvisionViewModel

    private lateinit var binding: ActivityWifiProvisionBinding

    /**
     * The last step that handleStep received, or the step wrapped by a cancel or reset request.
     * Fragment callbacks copy it with new data, and their type checks drop results that arrive
     * after the step has moved on.
     */
    private lateinit var currentWifiSetupStep: WifiSetupStep

    private lateinit var navController: NavController

    private lateinit var connectedDevice: ConnectedDevice

    /**
     * Read from the intent and copied into every AwaitDeviceOnline step before it is sent to its
     * fragment.
     */
    private var retrySetupWifiVenusBridge = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = intent.extras

        // Both the device and the work flow extras are required. If either is missing, the
        // activity finishes before the view model, binding or navigation controller are set up.
        if (bundle?.get(DEVICE_TO_PROVISION) == null || bundle.get(WORK_FLOW_TO_PROVISION) == null) {
            finish()
        } else {
            // getBoolean returns false when the key is absent, so callers that omit the flag get
            // no retry.
            retrySetupWifiVenusBridge = bundle.getBoolean(RETRY_SETUP_WIFI_VENUS_BRIDGE)
            connectedDevice = bundle.get(DEVICE_TO_PROVISION) as ConnectedDevice
            val flow = bundle.get(WORK_FLOW_TO_PROVISION) as WorkFlowType

            // Passes the device and work flow to the assisted view model factory
            val extrasProducer = {
                defaultViewModelCreationExtras.withCreationCallback<WifiProvisionViewModelFactory> { factory ->
                    factory.create(connectedDevice, flow)
                }
            }

            // The viewModels delegate is lazy, so reading value here creates the view model right
            // away and runs the factory callback with connectedDevice and flow.
            wifiProvisionViewModel =
                viewModels<WifiProvisionViewModel>(extrasProducer = extrasProducer).value

            binding = ActivityWifiProvisionBinding.inflate(layoutInflater)
            setContentView(binding.root)

            // Until the view model emits, the current step is CheckPermissions with the embedded
            // flag set to true, which matches the start arguments given to the navigation graph.
            currentWifiSetupStep =
                WifiSetupStep.CheckPermissions(
                    connectedDevice,
                    null,
                    true
                )

            // initNavGraph must run first, because initDestinationListener reads
            // navController.currentDestination.
            initNavGraph()
            initDestinationListener()

            currentWifiSetupStep =
                WifiSetupStep.CheckPermissions(
                    connectedDevice,
                    null,
                    true
                )

            // Only Success results drive navigation. Processing and Failure results change nothing
            // on screen.
            wifiProvisionViewModel.viewState.observe(this) { result ->
                when (result) {
                    is ViewModelResult.Success -> {
                        handleStep(result.value)
                    }
                    is ViewModelResult.Processing -> {
                    }
                    is ViewModelResult.Failure -> {
                    }
                }
            }
        }
    }

    private fun initDestinationListener() {
        setSupportActionBar(binding.headerActionBar.headerToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.headerActionBar.headerToolbar.setNavigationIcon(R.drawable.ic_close)
        // This default handler is replaced by a destination-specific one each time the
        // destination-changed listener fires.
        binding.headerActionBar.headerToolbar.setNavigationOnClickListener {
            onPerformBackPress()
        }

        destinationChangedListener = NavController.OnDestinationChangedListener { controller, destination, _ ->

            binding.headerActionBar.headerToolbar.title = controller.currentDestination?.label

            // Uses the same mapping as onPerformBackPress, but it is keyed on the destination
            // passed to the listener rather than on navController.currentDestination.
            binding.headerActionBar.headerToolbar.setNavigationOnClickListener {
                when (destination.id) {
                    R.id.testSignalStrengthFragment ->
                        wifiProvisionViewModel.submitStepResult(
                            currentWifiSetupStep.testSignalCancel()
                        )
                    R.id.awaitDeviceOnlineFragment,
                    R.id.handleErrorFragment,
                    R.id.sendWifiCredentialFragment ->
                        wifiProvisionViewModel.submitStepResult(
                            currentWifiSetupStep.factoryResetBridge()
                        )
                    else ->
                        wifiProvisionViewModel.submitStepResult(currentWifiSetupStep.cancel())
                }
            }
        }

        // Sets the title for the start destination straight away, since the listener is only added
        // in onResume.
        navController.currentDestination?.let { currentDestination ->
            binding.headerActionBar.headerToolbar.title = currentDestination.label
        }
    }

    private fun initNavGraph() {
        // The nav host fragment has to be in the inflated layout already, which is why this runs
        // after setContentView.
        navController = Navigation.findNavController(this, R.id.wifiProvisionNavHostFragment)
        // The start destination gets the device and embedded set to true, the same values as the
        // initial CheckPermissions step.
        navController.setGraph(R.navigation.wifi_provision_navigation,
            LocationPermissionDialogFragmentArgs.Builder(connectedDevice, true).build().toBundle())
    }

    /**
     * Handles each step type in its own branch. Every fragment branch except CheckPermissions pops
     * the current destination before navigating, so that provisioning screen is replaced rather
     * than stacked.
     */
    fun handleStep(wifiSetupStep: WifiSetupStep) {

        // Update current step
        currentWifiSetupStep = wifiSetupStep

        // CheckPermissions pushes the permission dialog without popping, so it opens above
        // whatever is already on the back stack.
        if (wifiSetupStep is WifiSetupStep.CheckPermissions) {

            navController.navigate(R.id.locationPermissionDialogFragment,
                LocationPermissionDialogFragmentArgs
                    .Builder(connectedDevice, wifiSetupStep.isEmbedded)
                    .build().toBundle())
        }
         else if (wifiSetupStep is WifiSetupStep.GetCredentials) {

            navController.popBackStack()

            navController.navigate(R.id.getWifiCredentialFragment,
                GetWifiCredentialFragmentArgs
                    .Builder(connectedDevice)
                    .build().toBundle())
        }
         else if (wifiSetupStep is WifiSetupStep.SendCredential) {
            navController.popBackStack()
             navController.navigate(R.id.sendWifiCredentialFragment,
                 SendWifiCredentialFragmentArgs
                     .Builder(connectedDevice, wifiSetupStep.networkSSID, wifiSetupStep.password)
                     .build().toBundle())
        }
         else if (wifiSetupStep is WifiSetupStep.AwaitDeviceOnline) {

            navController.popBackStack()

             // The step is copied with the retry flag from the intent, because the value emitted
             // by the view model does not carry it.
             navController.navigate(R.id.awaitDeviceOnlineFragment,
                AwaitDeviceOnlineFragmentArgs
                    .Builder(wifiSetupStep.copy(isRetrySetupWifiVenusBridge = retrySetupWifiVenusBridge))
                    .build().toBundle())
        }
         else if (wifiSetupStep is WifiSetupStep.ErrorState) {

            navController.popBackStack()

            navController.navigate(R.id.handleErrorFragment,
                HandleErrorFragmentArgs
                    .Builder(wifiSetupStep.ssid, wifiSetupStep.connectedDevice, wifiSetupStep.error)
                    .build().toBundle())

        }
         else if (wifiSetupStep is WifiSetupStep.TestSignalStrength) {

            navController.popBackStack()

            navController.navigate(R.id.testSignalStrengthFragment,
                TestSignalFragmentArgs
                    .Builder(wifiSetupStep.connectedDevice)
                    .build().toBundle())
        }
         else if (wifiSetupStep is WifiSetupStep.CancellationRequested) {
            // The request wraps the step being left. Restoring it means that if the user answers
            // No, later back presses and fragment callbacks still act on that step.
            currentWifiSetupStep = wifiSetupStep.step

            // Picks the dialog text. For example, if isTestSignalStrength is true and the status
            // is neither fetching nor good, the hub signal-test message is shown. If
            // isTestSignalStrength is false, the device-setup message is shown whatever the status
            // is.
            val testSignalStatusFetchingOrGood = if (wifiSetupStep.isTestSignalStrength &&
                TestSignalStatus.fetchingOrGoodSignals(wifiSetupStep.testSignalStatus).not())
                    R.string.bridge_setup_hub_signal_test_confirmation_message
                else R.string.bridge_setup_device_setup

            // The dialog is not cancelable, so only Yes or No closes it. Yes ends the activity
            // with RESULT_CANCELED, and No leaves the user on the current screen.
            dialog =
                MaterialDialog.Builder(this)
                    .title(R.string.general_warning)
                    .content(testSignalStatusFetchingOrGood)
                    .cancelable(false)
                    .positiveText(R.string.general_yes)
                    .negativeText(R.string.general_no)
                    .onPositive { _, _ ->
                        cleanUp()
                    }
                    .onNegative { mDialog, _ ->
                        mDialog.cancel()
                        dialog = null
                    }
                    .show()
        }
         else if (wifiSetupStep is WifiSetupStep.FactoryResetRequested) {

            // Restores the wrapped step, as the cancellation branch does, so that answering No
            // leaves the flow where it was.
            currentWifiSetupStep = wifiSetupStep.step

            // Yes submits FactoryReseted to the view model instead of finishing here, and whatever
            // comes next arrives back through viewState.
            dialog =
                MaterialDialog.Builder(this)
                    .title(R.string.general_warning)
                    .content(R.string.bridge_setup_device_setup)
                    .cancelable(false)
                    .positiveText(R.string.general_yes)
                    .negativeText(R.string.general_no)
                    .onPositive { _, _ ->
                        wifiProvisionViewModel.submitStepResult(WifiSetupStep.FactoryReseted)
                    }
                    .onNegative { mDialog, _ ->
                        mDialog.cancel()
                        dialog = null
                    }
                    .show()
        }

        else if (wifiSetupStep is WifiSetupStep.Canceled) {
            // A confirmed cancellation ends the activity with RESULT_CANCELED.
            cleanUp()
        }

        else if (wifiSetupStep is WifiSetupStep.SetResultFinished) {
           // Setup is finished, so the activity returns RESULT_OK with the lock id.
           completeSetup()
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before the window goes away, so it does not outlive the
        // activity.
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Removing the listener here pairs with adding it in onResume, so it is not registered
        // twice after a pause and resume.
        navController.removeOnDestinationChangedListener(destinationChangedListener)
    }

    /**
     * The signal-test screen asks to cancel the test. The await-online, error and send-credential
     * screens ask to factory reset the bridge. Any other screen asks for a plain cancel, and the
     * view model decides the resulting step.
     */
    override fun onPerformBackPress() {
        when (navController.currentDestination?.id) {

            R.id.testSignalStrengthFragment ->
                wifiProvisionViewModel.submitStepResult(
                    currentWifiSetupStep.testSignalCancel()
                )

            R.id.awaitDeviceOnlineFragment,
            R.id.handleErrorFragment,
            R.id.sendWifiCredentialFragment ->
                wifiProvisionViewModel.submitStepResult(
                    currentWifiSetupStep.factoryResetBridge()
                )

            else -> {
                wifiProvisionViewModel.submitStepResult(
                    currentWifiSetupStep.cancel()
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        navController.addOnDestinationChangedListener(destinationChangedListener)
    }

    fun completeSetup() {
        logger.debug("complete..")
        dialog?.dismiss()
        dialog = null
        val cDevice = connectedDevice
        // The caller reads the associated lock id from this extra key.
        setResult(Activity.RESULT_OK, Intent().putExtra("com.brabefen.lock_extras_key", cDevice.associatedLockId))
        finish()
    }

    private fun cleanUp() {
        logger.debug("Clean up spot..")
        dialog?.dismiss()
        dialog = null
        // A cancelled run returns no data intent.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun awaitDeviceOnlineResult(step: WifiSetupStep.AwaitDeviceOnline) {
        // Forwards the fragment's step to the view model unchanged.
        wifiProvisionViewModel.submitStepResult(step)
    }

    override fun awaitDeviceToProvisionSetupStep() {
        // A custom result code, START_FROM_PROVISION, separates this exit from RESULT_OK (-1) and RESULT_CANCELED
        // (0). The caller gets the lock id and serial number.
        setResult(StartWifiSetupActivity.START_FROM_PROVISION, Intent()
            .putExtra("lock_id", connectedDevice.associatedLockId)
            .putExtra("serial_number", connectedDevice.serialNumber))
        // Finishing here returns control to the caller with the custom result code set above.
        finish()
    }

    override fun onErrorHandle(connectedDevice: ConnectedDevice, action: ErrorStateAction) {

        // Ignores the callback unless the flow is still in ErrorState. The copy keeps the step's
        // ssid and error and replaces only the device and the chosen action.
        if (currentWifiSetupStep is WifiSetupStep.ErrorState) {
            wifiProvisionViewModel.submitStepResult(
                (currentWifiSetupStep as WifiSetupStep.ErrorState).copy(
                    connectedDevice = connectedDevice,
                    action = action)
            )
        }
    }

    override fun onSignalTestResult(connectedDevice: ConnectedDevice, error: Int?) {
        // Builds a new TestSignalStrength step from the fragment's device and error code rather
        // than copying the current step.
        wifiProvisionViewModel.submitStepResult(WifiSetupStep.TestSignalStrength(connectedDevice, error))
    }

    override fun onWifiCredentialsReceived(connectedDevice: ConnectedDevice, ssid: String, password: String) {

        // Runs only while GetCredentials is current. The entered SSID and password are copied into
        // the step for the view model to act on.
        if (currentWifiSetupStep is WifiSetupStep.GetCredentials) {
            wifiProvisionViewModel.submitStepResult(
                (currentWifiSetupStep as WifiSetupStep.GetCredentials).copy(
                    networkSSID = ssid,
                    password = password)
            )
        }
    }

    override fun onWifiCredentialsPushed(connectedDevice: ConnectedDevice, ssid: String, password: String, error: Int?) {
        // Runs only while SendCredential is current. Just the error code from the push is copied
        // into the step.
        if (currentWifiSetupStep is WifiSetupStep.SendCredential) {
            wifiProvisionViewModel.submitStepResult(
                (currentWifiSetupStep as WifiSetupStep.SendCredential).copy(
                    error = error
                )
            )
        }
    }

    override fun permissionAction(permissionAction: CheckPermissionAction) {
        // Runs only while CheckPermissions is current. The step is resubmitted with the user's
        // decision as its action.
        if (currentWifiSetupStep is WifiSetupStep.CheckPermissions) {
            wifiProvisionViewModel.submitStepResult(
                (currentWifiSetupStep as WifiSetupStep.CheckPermissions).copy(
                    action = permissionAction
                )
            )
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(WifiProvisionActivity::class.java.simpleName)

        /**
         * The three keys below are written by newIntent and read back in onCreate.
         */
        const val DEVICE_TO_PROVISION = "DeviceToProvision"
        const val WORK_FLOW_TO_PROVISION = "workFlowType"
        const val RETRY_SETUP_WIFI_VENUS_BRIDGE = "retrySetupWifiVenusBridge"

        enum class DeviceToProvision { VENUS, DOORBELL, LOCK }

        /**
         * Every other factory goes through this one, and it sets all three extras that onCreate
         * reads. The retry flag defaults to false.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            connectedDevice: ConnectedDevice,
            workFlowType: WorkFlowType,
            isRetrySetupWifiVenusBridge: Boolean = false
        ): Intent =
            Intent(context, WifiProvisionActivity::class.java)
                .putExtra(DEVICE_TO_PROVISION, connectedDevice)
                .putExtra(WORK_FLOW_TO_PROVISION, workFlowType)
                .putExtra(RETRY_SETUP_WIFI_VENUS_BRIDGE, isRetrySetupWifiVenusBridge)

        /**
         * Builds a BleLocalWifiRemote device, passing lockId in two argument positions, and always
         * uses the TITAN_CONNECT flow without a retry flag.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            serialNumber: String,
            lockId: String?,
            bridgeId: String?,
            device: ConnectedDeviceType
        ) =
            newIntent(
                context,
                ConnectedDevice.BleLocalWifiRemote(
                    serialNumber,
                    lockId,
                    bridgeId,
                    lockId,
                    device
                ),
                WorkFlowType.TITAN_CONNECT)

        /**
         * Builds a WifiLocalWifiRemote device with the given ssid and bssid, always uses the
         * BRIDGE_SET_UP flow, and forwards the retry flag.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            serialNumber: String,
            deviceId: String?,
            device: ConnectedDeviceType,
            ssid: String,
            bssid: String,
            bridgeId: String?,
            associatedLockId: String,
            isRetrySetupWifiVenusBridge: Boolean = false
        ) =
            newIntent(
                context,
                ConnectedDevice.WifiLocalWifiRemote(
                    serialNumber,
                    deviceId,
                    bridgeId,
                    associatedLockId,
                    device,
                    ssid,
                    bssid
                ),
                WorkFlowType.BRIDGE_SET_UP,
                isRetrySetupWifiVenusBridge)
    }
}
