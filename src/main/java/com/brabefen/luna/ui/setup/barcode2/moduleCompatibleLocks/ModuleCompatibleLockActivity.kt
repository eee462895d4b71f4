/*
 * Runs the screen where a module, identified by the serial number in the launch intent, is paired
 * with a lock. The user either picks an existing lock or sets up a new one. onCreate copies the
 * intent extras into fields, and the view model is built from the same extras. A Compose NavHost
 * then moves between four routes, starting at ScreenHandler. Continuing from a route either runs a
 * SetupLockFlow400Series Rx chain, whose subscription lives in composite until onDestroy, or
 * launches ISSNewDeviceSetupActivity through registerResult. In the second case, onSetupResult
 * passes the new lock id back to the caller and closes the screen.
 */
package com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.util.Pair
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.ui.setup.SetupLockFlow400Series
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.brabefen.luna.utils.InstallInstructionsType
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class ModuleCompatibleLockActivity : ComponentActivity() {
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(ModuleCompatibleLockActivity::class.java.simpleName)
        /**
         * When universalDeviceId is left null, a null string extra is stored, so onCreate reads
         * null and onContinueButtonClicked takes the ISSNewDeviceSetupActivity path instead of
         * SetupLockFlow400Series.
         */
        fun createIntent(context: Context, moduleSerialNumber: String, universalDeviceId: String? = null): Intent {
            return Intent(context, ModuleCompatibleLockActivity::class.java)
                .putExtra(ARG_MODULE_SERIAL_NUMBER, moduleSerialNumber)
                .putExtra(ARG_UNIVERSAL_DEVICE_ID, universalDeviceId)
        }

        /**
         * Sets no universal device id extra, so universalDeviceId stays null and both the continue
         * button and the new-lock button launch ISS setup.
         */
        fun createIntent(context: Context, moduleSerialNumber: String, issExtraCode: Int): Intent {
            return Intent(context, ModuleCompatibleLockActivity::class.java)
                .putExtra(ARG_MODULE_SERIAL_NUMBER, moduleSerialNumber)
                .putExtra(ARG_ISS_EXTRA_CODE, issExtraCode)
        }

        /**
         * Reads the extras straight from the intent rather than from the activity fields. It is
         * called lazily on the first access to viewModel, which happens inside setContent after
         * those fields are set.
         */
        private fun createViewModelFactory(activity: ModuleCompatibleLockActivity): ModuleCompatibleLocksViewModelFactory {
            return ModuleCompatibleLocksViewModelFactory(
                activity.intent.extras?.getString(ARG_MODULE_SERIAL_NUMBER),
                activity.intent.extras?.getString(ARG_UNIVERSAL_DEVICE_ID)
            )
        }

        /**
         * Success and error both just finish without setting a result, so the caller receives the
         * default result either way.
         */
        private fun onConnectWifiSuccess(activity: ModuleCompatibleLockActivity) {
            LOG.info("connect wifi successful")
            activity.finish()
        }

        private fun onConnectWifiError(activity: ModuleCompatibleLockActivity, throwable: Throwable) {
            LOG.error("connect wifi fail $throwable")
            activity.finish()
        }

        /**
         * Ignores the pair and completes at once, so the chain finishes as soon as the flow emits.
         */
        private fun complete400SeriesFlow(pair: Pair<Activity, String>): Completable {
            return Completable.complete()
        }

        private fun completeModuleEnrollment(
            pair: Pair<Activity, String>,
        ): Completable {
            return Completable.complete()
        }

        /**
         * Extras are present only when the setup screen returned data. The result is rebuilt with
         * just the lock id and sent back as RESULT_OK. With no extras (for example, when the user
         * backs out), the activity finishes without calling setResult.
         */
        private fun onSetupResult(activity: ModuleCompatibleLockActivity, activityResult: ActivityResult) {
            val resultExtras = activityResult.data?.extras
            if (resultExtras != null) {
                val data = ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData.Tools.getFromBundle(resultExtras)
                    as ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData.LockSetupData
                // The capacity of 1 matches the single lock-setup entry written below.
                val extras = Bundle(1)
                ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData.LockSetupData(data.lockId).addToBundle(extras)
                activity.setResult(Activity.RESULT_OK, Intent().putExtras(extras))
            }
            activity.finish()
        }

        private const val ARG_MODULE_SERIAL_NUMBER = "moduleSerialNumberIdentifier"
        private const val ARG_ISS_EXTRA_CODE = "issExtraCode"
        private const val ARG_UNIVERSAL_DEVICE_ID = "universalDeviceId"
        /**
         * Passed both to the Assure ISS setup intent and to the install-instructions screen.
         */
        private const val SETUP_ASSURE_EXTRA_CODE = 230
    }

    @Inject
    lateinit var lockRepository: LockRepository

    var moduleSerialNumber: String? = null
    /**
     * getInt returns 0 for a missing key whenever the bundle exists. So -1 remains only when the
     * intent carries no extras at all. For example, the first createIntent overload always stores
     * a serial, so this field becomes 0.
     */
    private var issExtraCode: Int = -1
    var universalDeviceId: String? = null
    private var pendingLockId: String? = null

    private val composite = CompositeDisposable()
    /**
     * Built lazily by the factory above; every composable route shares this single instance.
     */
    val viewModel by viewModels<ModuleCompatibleLocksViewModel> {
        createViewModelFactory(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        moduleSerialNumber = intent.extras?.getString(ARG_MODULE_SERIAL_NUMBER)
        issExtraCode = intent.extras?.getInt(ARG_ISS_EXTRA_CODE) ?: -1
        universalDeviceId = intent.extras?.getString(ARG_UNIVERSAL_DEVICE_ID)
        setContent {
            val navController = rememberNavController()
            NavHost(
                navController = navController,
                startDestination = "ScreenHandler"
            ) {
                composable(
                    route = "ScreenHandler"
                ) {
                    ModuleCompatibleLockHandler(viewModel, navController)
                }
                composable(
                    route = "ExistingLocksRoute"
                ) {
                    ModuleCompatibleSelectLockScreen(
                        this@ModuleCompatibleLockActivity::finish,
                        this@ModuleCompatibleLockActivity::onContinueButtonClicked,
                        viewModel,
                        navController,
                        viewModel.compatibleLockList
                    )
                }
                composable(
                    route = "NewLockRoute"
                ) {
                    ModuleSelectAssureLockScreen(
                        {
                            // When a universal id was supplied, the first action runs Assure
                            // setup; otherwise it runs the generic new-lock setup, which carries
                            // the module serial.
                            if (!universalDeviceId.isNullOrEmpty()) {
                                launchAssureDeviceSetup(UniversalDeviceId.ASSURE.value)
                            } else {
                                launchNewDeviceSetup()
                            }
                        },
                        {
                            // Reaching this screen directly from ScreenHandler would make popping
                            // return to the handler, so the activity finishes instead.
                            val route = navController.previousBackStackEntry?.destination?.route
                            // Go back to the lock list only when it was the previous screen
                            if (route == "ExistingLocksRoute") {
                                navController.popBackStack()
                            } else {
                                finish()
                            }
                        },
                        navController,
                        {
                            // With no universal id, the second Assure option opens a screen inside
                            // this activity rather than a setup activity.
                            if (!universalDeviceId.isNullOrEmpty()) {
                                launchAssureDeviceSetup(UniversalDeviceId.ASSURE2.value)
                            } else {
                                navController.navigate("AssureLock2Route")
                            }
                        }
                    )
                }
                composable(
                    route = "AssureLock2Route"
                ) {
                    // When no module serial was supplied, this route renders nothing.
                    moduleSerialNumber?.let {
                        ModuleAssure2LockScreen(
                            it,
                            { navController.popBackStack() },
                            {
                                // finishAffinity closes this task's activities first. The
                                // add-device screen is then started in a fresh, cleared task, so
                                // back navigation cannot return into this setup.
                                if (AppFeaturesModel.isPandoraSetupEnabled()) {
                                    finishAffinity()
                                    val intent = Intent(this@ModuleCompatibleLockActivity, AddDeviceActivityReskinned::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    startActivity(intent)
                                } else {
                                    finish()
                                }
                            },
                            { openInstallInstructions() }
                        )
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        composite.dispose()
        super.onDestroy()
    }


    /**
     * As a property initializer, this runs during construction, which satisfies the rule that
     * launchers must be registered before the activity is started.
     */
    val registerResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onSetupResult(this, it)
        }


    /**
     * Two paths depend on whether a universal id was supplied. With one, the selected lock is
     * looked up in the database, and the native flow starts only when both the lock and its serial
     * exist; otherwise the click does nothing. Without one, ISS setup is launched for the selected
     * lock, and its result returns through onSetupResult.
     */
    internal fun onContinueButtonClicked() {
        if (!universalDeviceId.isNullOrEmpty()) {
            viewModel.selectedLockModel?.lockID?.let { lockID ->
                val lock = lockRepository.lockFromDB(lockID)
                lock?.serial?.let { lockSerial ->
                    startModuleSetupFlow(lockID,
                        lockSerial,
                        false,
                        universalDeviceId)
                }
            }
        } else {
            viewModel.selectedLockModel?.let { selectedLockModel ->
                val input = CapabilitiesInput(
                    deviceType = AAEDeviceType.LOCK.toQueryString(),
                    moduleSerial = moduleSerialNumber
                )
                pendingLockId = selectedLockModel.lockID
                val intent = ISSNewDeviceSetupActivity.createIntent(this, input, selectedLockModel.lockID)
                intent.putExtra(ARG_ISS_EXTRA_CODE, issExtraCode)
                registerResult.launch(intent)
            }
        }
    }

    /**
     * Picks the flow by universal id: M5MODULE runs module enrollment, and any other value runs
     * the 400-series module flow. Either chain ends with finish() through the success or error
     * handler.
     */
    private fun startModuleSetupFlow(
        lockId: String,
        lockSerialNumber: String,
        hasBridge: Boolean,
        universalDeviceId: String?,
    ) {
        val flowInstance = SetupLockFlow400Series(
            this,
            lockId,
            null,
            lockSerialNumber,
            hasBridge
        )
        val completable = if (universalDeviceId == UniversalDeviceId.M5MODULE.value) {
            flowInstance.startModuleEnrollment(this).flatMapCompletable { completeModuleEnrollment(it) }
        } else {
            flowInstance.start400SeriesModuleFlow().flatMapCompletable { complete400SeriesFlow(it) }
        }
        // The subscription is added to composite so that onDestroy disposes it and neither handler
        // runs after the activity is destroyed.
        val disposable = completable.subscribe({
            onConnectWifiSuccess(this)
        }, {
            onConnectWifiError(this, it)
        })
        composite.add(disposable)
    }

    /**
     * Same as the existing-lock path but without a lock id, so ISS setup creates a new lock for
     * this module serial.
     */
    internal fun launchNewDeviceSetup() {
        val input = CapabilitiesInput(
            deviceType = AAEDeviceType.LOCK.toQueryString(),
            moduleSerial = moduleSerialNumber
        )
        val intent = ISSNewDeviceSetupActivity.createIntent(this, input)
        intent.putExtra(ARG_ISS_EXTRA_CODE, issExtraCode)
        registerResult.launch(intent)
    }

    /**
     * The module serial is deliberately sent as null here, and the device is identified by its
     * universal id together with SETUP_ASSURE_EXTRA_CODE.
     */
    internal fun launchAssureDeviceSetup(universalDeviceID: String) {
        val input = CapabilitiesInput(
            deviceType = AAEDeviceType.LOCK.toQueryString(),
            moduleSerial = null,
            universalDeviceID = universalDeviceID
        )
        val intent = ISSNewDeviceSetupActivity.createIntent(this, SETUP_ASSURE_EXTRA_CODE, input)
        intent.putExtra(ARG_ISS_EXTRA_CODE, issExtraCode)
        registerResult.launch(intent)
    }

    /**
     * Started with plain startActivity, so this activity stays underneath and no result is
     * expected.
     */
    internal fun openInstallInstructions() {
        startActivity(
            DeviceInstallationWebviewActivity.createIntent(
                this,
                null,
                moduleSerialNumber,
                null,
                SETUP_ASSURE_EXTRA_CODE,
                InstallInstructionsType.UnityModuleInstallInstructions
            )
        )
    }
}
