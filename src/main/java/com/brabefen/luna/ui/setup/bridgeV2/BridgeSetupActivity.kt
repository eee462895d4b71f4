/*
 * Runs a multi-step bridge setup wizard in one activity whose fragments live in a navigation host
 * and report back through the listener interfaces it implements. Each fragment callback checks
 * which step it was handed and passes the accepted steps to the view model. The view model's
 * viewState then sends back the next step, and navigateToStep turns that into a fragment change, a
 * web page, the exit dialog or a finished result. A separate imageResource stream decides whether
 * the toolbar follows the current destination and sets the exit dialog's text. The starting screen
 * and the setup type come from intent extras built by the companion factories.
 */
package com.brabefen.luna.ui.setup.bridgeV2

import com.brabefen.luna.framework.BaseActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.content.res.AppCompatResources
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.Navigation
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDeviceFlow.SetupDeviceFlowAnalytic
import com.brabefen.luna.analytics.setupDeviceFlow.model.SetupDeviceFlowEvent
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.databinding.ActivityBridgeSetUpBinding
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.ui.setup.bridgeV2.view.BluetoothTestSignalFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BluetoothTestSignalFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeHandleErrorFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeHandleErrorFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgePermissionFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgePermissionFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupChooseLockFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupChooseLockFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupGetHelpFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupGetHelpFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupInstallInstructionFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupInstallInstructionFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupIntroFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupIntroFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupProvisioningFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupProvisioningFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupRegisterFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupRegisterFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupScanDevicesFragment
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupScanDevicesFragmentArgs
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

/**
 * Hilt injects this activity, so the viewModels() delegate below gets its view model from Hilt's
 * factory. Each implemented interface pairs with one fragment in the setup graph; its callback is
 * how that fragment hands control back.
 */
@AndroidEntryPoint
class BridgeSetupActivity :
    BaseActivity(),
    BridgeSetupIntroFragment.OnBridgeSetupIntroListener,
    BridgePermissionFragment.PermissionDecisionListener,
    BridgeSetupInstallInstructionFragment.OnBridgeSetupInstallInstructionListener,
    BridgeSetupProvisioningFragment.OnBridgeSetupProvisioningListener,
    BridgeSetupScanDevicesFragment.OnBridgeSetupScanDevicesListener,
    BridgeHandleErrorFragment.OnBridgeErrorHandleListener,
    BridgeSetupChooseLockFragment.OnBridgeChooseLockListener,
    BridgeSetupRegisterFragment.OnBridgeSetupRegisterListener,
    BridgeSetupGetHelpFragment.OnBridgeSetupGetHelpListener,
    BluetoothTestSignalFragment.OnBridgeSetupFinishListener {

    /**
     * Set in onCreate only after the intent extras pass the check, so an activity that exits early
     * never touches it.
     */
    private lateinit var navController: NavController
    private lateinit var binding: ActivityBridgeSetUpBinding
    /**
     * Built at the end of onCreate. It is attached or detached only from showDeviceImage, which
     * runs from a LiveData observer. Such observers fire only once the activity is started, which
     * comes after onCreate has assigned this field.
     */
    private lateinit var destinationListener: NavController.OnDestinationChangedListener
    /**
     * Created lazily on first use. The Remote and Local image results change its text before it is
     * shown.
     */
    private val dialog: MaterialDialog by lazy { createDialog() }

    private val viewModel: BridgeSetupActivityViewModel by viewModels()

    companion object {
        private val logger = LoggerFactory.getLogger(BridgeSetupActivity::class.java.simpleName)
        // Key for the setup type returned in the result Intent when a new bridge finishes through
        // the Finish step.
        const val RESULT_BRIDGE_SETUP = "bridgeSetup:result"
        // Custom result code, separate from Activity.RESULT_OK (-1). Callers see 10001 with
        // RESULT_BRIDGE_SETUP when the Finish step completes a new bridge. They see plain
        // RESULT_OK with no data when the test-signal fragment reports completion.
        const val BRIDGE_SETUP_RESULT_OK = 10001

        @JvmStatic
        fun newIntent(
            context: Context,
            bridgeSetupType: BridgeSetupType,
            startFromProvisionStep: Boolean = false,
        ): Intent {
            // The extra keys "bridgeSetupType" and "startFromProvisioning" must match the ones
            // onCreate reads. A missing setup type makes the activity finish at once.
            return Intent(context, BridgeSetupActivity::class.java)
                .putExtra("bridgeSetupType", bridgeSetupType)
                .putExtra("startFromProvisioning", startFromProvisionStep)
        }

        @Deprecated("This is old UI version", ReplaceWith("LockSetupWifiExistingBridgeActivity"))
        @JvmStatic
        fun newIntentForExistBridge(
            context: Context,
            serialNumber: String?,
            lockID: String?,
            bridgeId: String?,
        ): Intent {
            // Wraps newIntent with startFromProvisionStep left at false, so an existing bridge
            // always opens on the permission screen.
            return newIntent(
                context = context,
                bridgeSetupType = BridgeSetupType.SetupExistBridge(serialNumber, lockID, bridgeId),
            )
        }

        @JvmStatic
        fun newIntentForNewBridge(
            context: Context,
            serialNumber: String?,
            lockID: String?,
            universalDeviceID: String?,
            startFromProvisionStep: Boolean = false,
        ): Intent {
            // Builds a SetupNewBridge with its third, fourth and fifth fields set to null. Only
            // the serial number, lock ID and universal device ID come from the caller.
            return newIntent(
                context = context,
                bridgeSetupType = BridgeSetupType.SetupNewBridge(
                    serialNumber,
                    lockID,
                    null,
                    null,
                    null,
                    universalDeviceID,
                ),
                startFromProvisionStep = startFromProvisionStep,
            )
        }
    }

    /**
     * Shared exit path for the dialog's Yes button and the Canceled step. It closes the dialog so
     * it cannot outlive the activity, then reports RESULT_CANCELED.
     */
    private fun cleanUpAndFinish() {
        logger.debug("Clean up spot..")
        dialog.dismiss()
        setResult(Activity.RESULT_CANCELED)
        this@BridgeSetupActivity.finish()
    }

    private fun createDialog(): MaterialDialog {
        // Not cancelable, so a tap outside or Back cannot dismiss it. Yes ends the setup through
        // cleanUpAndFinish. No only closes the dialog and leaves the current step unchanged.
        return MaterialDialog.Builder(this@BridgeSetupActivity)
            .title(R.string.dialog_pls_confirm)
            .content(R.string.wifi_set_up_cancel_reminder)
            .cancelable(false)
            .positiveText(R.string.yes)
            .negativeText(R.string.no)
            .onPositive { _, _ ->
                cleanUpAndFinish()
            }
            .onNegative { materialDialog, _ ->
                materialDialog.cancel()
            }.build()
    }

    private fun showDeviceImage(deviceResource: BridgeSetupActivityViewModel.DeviceImageResource) {
        // Each image variant sets up the toolbar and exit dialog differently.
        when (deviceResource) {
            is BridgeSetupActivityViewModel.DeviceImageResource.VenusResource -> {
                // With the listener removed, destination changes no longer rewrite the title or
                // navigation icon, so the fixed heading set next stays in place.
                navController.removeOnDestinationChangedListener(destinationListener)
                binding.bridgeSetupToolbarToolbar.title = getString(R.string.select_lock_heading)
            }

            is BridgeSetupActivityViewModel.DeviceImageResource.RemoteResource -> {
                // Re-attaches the toolbar listener that a Venus result may have removed, then uses
                // the remote text for the exit prompt.
                navController.addOnDestinationChangedListener(destinationListener)
                dialog.setContent(deviceResource.exitMaterialDialogContent)
            }

            is BridgeSetupActivityViewModel.DeviceImageResource.LocalResource -> {
                // Only the dialog text changes; the listener stays as it was.
                dialog.setContent(deviceResource.exitMaterialDialogContent)
            }
        }
    }

    /**
     * Maps each step from the view model to one UI action. Most screen steps pop the current
     * destination before navigating, so the new fragment replaces it and the back stack does not
     * grow. Back is sent to the view model anyway rather than popped here.
     */
    private fun navigateToStep(bridgeSetupStep: BridgeSetupStep) {
        when (bridgeSetupStep) {
            is BridgeSetupStep.CheckPermission -> {
                // Permission is the only screen step that navigates without popping first. Its
                // args also carry the step's isEmbedded flag.
                navController.navigate(
                    R.id.bridgePermissionFragment,
                    BridgePermissionFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                        bridgeSetupStep.isEmbedded,
                    ).build().toBundle(),
                )
            }

            is BridgeSetupStep.BridgeSetupIntro -> {
                navController.popBackStack()
                navController.navigate(
                    R.id.bridgeSetupIntroFragment,
                    BridgeSetupIntroFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                    ).build().toBundle(),
                )
            }

            is BridgeSetupStep.BridgeSetupInstallInstruction -> {
                navController.popBackStack()
                navController.navigate(
                    R.id.bridgeSetupInstallInstructionFragment,
                    BridgeSetupInstallInstructionFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                    ).build().toBundle(),
                )
            }

            is BridgeSetupStep.BridgeSetupProvision -> {
                navController.popBackStack()
                navController.navigate(
                    R.id.bridgeSetupProvisioningFragment,
                    BridgeSetupProvisioningFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                    ).build().toBundle(),
                )
            }

            is BridgeSetupStep.BridgeSetupScanDevices -> {
                navController.popBackStack()

                navController.navigate(
                    R.id.bridgeSetupScanDevicesFragment,
                    BridgeSetupScanDevicesFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                    ).build().toBundle(),
                )
            }

            is BridgeSetupStep.BridgeSetupChooseLock -> {
                navController.popBackStack()

                navController.navigate(
                    R.id.bridgeSetupChooseLockFragment,
                    BridgeSetupChooseLockFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                    ).build().toBundle(),
                )
            }

            is BridgeSetupStep.BridgeSetupRegister -> {
                navController.popBackStack()
                navController.navigate(
                    R.id.bridgeSetupRegisterFragment,
                    BridgeSetupRegisterFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                    ).build().toBundle(),
                )
            }

            is BridgeSetupStep.BridgeBluetoothTestSignal -> {
                navController.popBackStack()
                navController.navigate(
                    R.id.bluetoothTestSignalFragment,
                    BluetoothTestSignalFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                    ).build().toBundle(),
                )
            }

            is BridgeSetupStep.ErrorState -> {
                // The error screen gets both the setup type and the error carried by the step.
                navController.popBackStack()
                navController.navigate(
                    R.id.bridgeErrorHandleFragment,
                    BridgeHandleErrorFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                        bridgeSetupStep.error,
                    ).build().toBundle(),
                )
            }

            is BridgeSetupStep.OpenLink -> {

                // Both branches open the same web view with the step's URL. They differ only in
                // the numeric argument, which is picked by whether the bridge type is Cancri.
                if (BridgeType.isCancri(bridgeSetupStep.bridgeSetupType.bridgeType)) {
                    startActivity(
                        DeviceInstallationWebviewActivity.createIntent(
                            this@BridgeSetupActivity,
                            bridgeSetupStep.url,
                            240,
                        ),
                    )
                } else {
                    startActivity(
                        DeviceInstallationWebviewActivity.createIntent(
                            this@BridgeSetupActivity,
                            bridgeSetupStep.url,
                            229,
                        ),
                    )
                }
            }

            is BridgeSetupStep.CancellationRequested -> {
                // Shows the confirmation dialog instead of leaving. The activity closes only if
                // the user taps Yes.
                dialog.show()
            }

            is BridgeSetupStep.Canceled -> {
                // Exits at once with RESULT_CANCELED and no confirmation.
                cleanUpAndFinish()
            }

            is BridgeSetupStep.Finish -> {
                // Only a new bridge gets a result and closes here. For SetupExistBridge this
                // branch does nothing.
                when (val bridgeSetupType = bridgeSetupStep.bridgeSetupType) {
                    is BridgeSetupType.SetupNewBridge -> {
                        // The result Intent carries the whole SetupNewBridge object under
                        // RESULT_BRIDGE_SETUP, together with the custom code 10001.
                        setResult(
                            BRIDGE_SETUP_RESULT_OK,
                            Intent().putExtra(
                                RESULT_BRIDGE_SETUP,
                                bridgeSetupType,
                            ),
                        )
                        finish()
                    }

                    is BridgeSetupType.SetupExistBridge -> {
                    }
                }
            }

            is BridgeSetupStep.NoDeviceMultiDeviceBridgeGetHelp -> {
                navController.popBackStack()
                navController.navigate(
                    R.id.bridgeSetupGetHelpFragment,
                    BridgeSetupGetHelpFragmentArgs.Builder(
                        bridgeSetupStep.bridgeSetupType,
                    ).build().toBundle(),
                )
            }

            // Cancel is the step this activity submits from Back and the toolbar icon. Receiving
            // it back from the view model causes no UI action here.
            BridgeSetupStep.Cancel -> {
            }
        }
    }

    /**
     * A resource ID takes precedence over an inflated graph. onCreate passes exactly one of them:
     * the resource for the normal start, or the graph with a changed start destination.
     */
    private fun setNavGraph(graphResId: Int?, navGraph: NavGraph?, bundle: Bundle?) {
        when {
            graphResId != null -> {
                navController.setGraph(graphResId, bundle)
            }

            navGraph != null -> {
                navController.setGraph(navGraph, bundle)
            }

            else -> {
                // The lambda is never invoked, so nothing is logged here.
                { logger.error("navGraph is null") }
            }
        }
    }

    /**
     * Every fragment callback below follows the same pattern. It forwards only the step types
     * valid for that fragment and silently ignores any other step. Here the choose-lock screen may
     * move to the choose-lock or install-instruction step.
     */
    override fun bridgeChooseLockReceived(currentStep: BridgeSetupStep) {
        when (currentStep) {
            is BridgeSetupStep.BridgeSetupChooseLock,
            is BridgeSetupStep.BridgeSetupInstallInstruction,
            -> {
                viewModel.submitStepResult(currentStep)
            }

            else -> {
            }
        }
    }

    /**
     * The error screen may retry by sending the error itself, or move on to provisioning or
     * install instructions.
     */
    override fun bridgeErrorHandleReceived(currentStep: BridgeSetupStep) {
        when (currentStep) {
            is BridgeSetupStep.ErrorState,
            is BridgeSetupStep.BridgeSetupProvision,
            is BridgeSetupStep.BridgeSetupInstallInstruction,
            -> {
                viewModel.submitStepResult(currentStep)
            }

            else -> {
            }
        }
    }

    /**
     * Unlike the Finish step, this finish goes straight to RESULT_OK without asking the view model
     * and returns no data.
     */
    override fun bridgeSetupFinishReceived() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The help screen may only move on to provisioning.
     */
    override fun bridgeSetupGetHelpReceived(currentStep: BridgeSetupStep) {
        when (currentStep) {
            is BridgeSetupStep.BridgeSetupProvision,
            -> {
                viewModel.submitStepResult(currentStep)
            }

            else -> {
            }
        }
    }

    /**
     * Accepts the install-instruction step itself or a move on to provisioning.
     */
    override fun bridgeSetupInstallInstructionReceived(currentStep: BridgeSetupStep) {
        when (currentStep) {
            is BridgeSetupStep.BridgeSetupInstallInstruction,
            is BridgeSetupStep.BridgeSetupProvision,
            -> {
                viewModel.submitStepResult(currentStep)
            }

            else -> {
            }
        }
    }

    /**
     * Only the intro step is forwarded.
     */
    override fun bridgeSetupIntroReceived(currentStep: BridgeSetupStep) {
        when (currentStep) {
            is BridgeSetupStep.BridgeSetupIntro,
            -> {
                viewModel.submitStepResult(currentStep)
            }

            else -> {
            }
        }
    }

    override fun bridgeSetupProvisioningReceived(currentStep: BridgeSetupStep) {
        when (currentStep) {
            is BridgeSetupStep.BridgeSetupProvision,
            -> {
                viewModel.submitStepResult(currentStep)
            }

            else -> {
            }
        }
    }

    override fun bridgeSetupRegisterReceived(currentStep: BridgeSetupStep) {
        when (currentStep) {
            is BridgeSetupStep.BridgeSetupRegister,
            -> {
                viewModel.submitStepResult(currentStep)
            }

            else -> {
            }
        }
    }

    override fun bridgeSetupScanDevicesReceived(currentStep: BridgeSetupStep) {
        when (currentStep) {
            is BridgeSetupStep.BridgeSetupScanDevices,
            -> {
                viewModel.submitStepResult(currentStep)
            }

            else -> {
            }
        }
    }

    /**
     * Setup order matters. The extras are checked first, then the view model is seeded, the graph
     * is set, the toolbar is wired and the observers are registered. The destination listener is
     * built last, and the observers' callbacks need it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBridgeSetUpBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val bundle = intent.extras
        // Without a setup type the flow cannot start. The activity finishes before the view model,
        // navigation or analytics are set up.
        if (bundle?.get("bridgeSetupType") == null) {
            finish()
            return
        }

        // The extra is stored by putExtra as a Serializable or Parcelable, and this cast fails if
        // another type sits under the key.
        val bridgeSetupType = bundle.get("bridgeSetupType")
            as BridgeSetupType
        // Defaults to false when the extra is absent, so the permission screen becomes the start.
        val startFromProvisioningStep = bundle.getBoolean("startFromProvisioning")

        // The setup type is stored in the view model before any step is submitted. The destination
        // listener later reads bridgeSetupType from there.
        viewModel.setInitializedData(bridgeSetupType)
        viewModel.loadImageResource()

        navController = Navigation.findNavController(this, R.id.rootNestedHostFragment)

        // Resuming at provisioning means inflating the graph and moving its start destination
        // there. The start args then have to be the provisioning fragment's args rather than the
        // permission args.
        if (startFromProvisioningStep) {
            navController.navInflater.inflate(R.navigation.bridge_register_nav_graph)
                .apply {
                    setStartDestination(R.id.bridgeSetupProvisioningFragment)
                }.also { mNavGraph ->
                    val args = BridgeSetupProvisioningFragmentArgs.Builder(
                        bridgeSetupType,
                    ).build()
                    setNavGraph(
                        graphResId = null,
                        navGraph = mNavGraph,
                        bundle = args.toBundle(),
                    )
                }
        } else {
            // The normal start uses the graph resource's own start destination. It passes
            // permission args with isEmbedded set to true.
            setNavGraph(
                R.navigation.bridge_register_nav_graph,
                null,
                BridgePermissionFragmentArgs.Builder(
                    bridgeSetupType,
                    true,
                ).build().toBundle(),
            )
        }
        setSupportActionBar(binding.bridgeSetupToolbarToolbar)
        // The toolbar's navigation icon and the system back both submit Cancel, so the view model
        // decides what a cancel leads to.
        binding.bridgeSetupToolbarToolbar.setNavigationOnClickListener {
            viewModel.submitStepResult(BridgeSetupStep.Cancel)
        }
        // Only a successful image result changes the UI. A failure is logged and leaves the dialog
        // text and the toolbar listener as they were.
        viewModel.imageResource.observe(this) {
            when (it) {
                is ViewModelResult.Success -> {
                    showDeviceImage(it.value)
                }

                is ViewModelResult.Failure -> {
                    logger.info("wifi set up intro get image resource fail: ${it.error.message}")
                }

                is ViewModelResult.Processing -> {
                }
            }
        }

        // Success is the only state that changes the screen. Processing and Failure are logged,
        // and the current step stays shown.
        viewModel.viewState.observe(this) {
            when (it) {
                is ViewModelResult.Processing -> {
                    logger.info("bridge set up processing")
                }

                is ViewModelResult.Success -> {
                    navigateToStep(it.value)
                }

                is ViewModelResult.Failure -> {
                    logger.error("bridge set up error ${it.error}")
                }
            }
        }

        // Sets the toolbar title from the destination's label. Every destination shows the X icon
        // except the error screen, which shows it only for bridge types that are neither Coronado
        // nor Cancri.
        destinationListener =
            NavController.OnDestinationChangedListener { _, destination, _ ->
                binding.bridgeSetupToolbarToolbar.title = destination.label
                if (destination.id == R.id.bridgeErrorHandleFragment) {
                    // A null setup type makes the comparison with true false, so the icon is
                    // removed. For example, a Cancri bridge on the error screen gives false and
                    // null, while any other known type gives true and the X.
                    if (viewModel.bridgeSetupType?.let {
                            !BridgeType.isCoronado(it.bridgeType) && !BridgeType.isCancri(it.bridgeType)
                        } == true
                    ) {
                        binding.bridgeSetupToolbarToolbar.navigationIcon = AppCompatResources.getDrawable(
                            this@BridgeSetupActivity,
                            R.drawable.ic_x_icon,
                        )
                    } else {
                        binding.bridgeSetupToolbarToolbar.navigationIcon = null
                    }
                } else {
                    binding.bridgeSetupToolbarToolbar.navigationIcon =
                        AppCompatResources.getDrawable(this@BridgeSetupActivity, R.drawable.ic_x_icon)
                }
            }

        // Reached only when the extras were valid, so an activity that exits early records no
        // setup-duration event.
        SetupDeviceFlowAnalytic.setEvent(SetupDeviceFlowEvent.SETUP_BRIDGE_DURATION)
    }

    override fun onDestroy() {
        // Dismissing here closes a dialog that is still open when the activity is destroyed.
        // Touching the lazy dialog also creates it if it never existed.
        dialog.dismiss()
        super.onDestroy()
    }

    /**
     * Overrides the base activity's back handling so Back acts like the toolbar cancel icon and
     * does not pop the navigation stack.
     */
    override fun onPerformBackPress() {
        viewModel.submitStepResult(BridgeSetupStep.Cancel)
    }

    /**
     * The permission screen may only forward the CheckPermission step.
     */
    override fun permissionAction(currentStep: BridgeSetupStep) {
        when (currentStep) {
            is BridgeSetupStep.CheckPermission -> {
                viewModel.submitStepResult(currentStep)
            }
            else -> {
            }
        }
    }
}
