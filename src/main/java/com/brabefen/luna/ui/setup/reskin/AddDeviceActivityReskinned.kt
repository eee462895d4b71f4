/*
 * Drives the add-device flow for one scanned serial number. Each onResume calls handleFlowState,
 * which acts on flowState: it opens the barcode scanner, or it dispatches the collected serial by
 * device type, or it finishes. Two result launchers move the flow on. serialNumberLauncher stores
 * the scanner's serial and setup resources and sets the next flowState. deviceSetupLauncher
 * decides how the activity ends once a setup screen returns. Activity results arrive before
 * onResume, so each state a launcher sets is acted on at the next resume. onSaveInstanceState and
 * onRestoreInstanceState keep flowState, serialNumber and setupResources across recreation.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import com.brabefen.luna.R
import com.brabefen.luna.cameras.onboarding.CameraOnboardActivity
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.isEagle
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.NewHubSetupActivity
import com.brabefen.luna.ui.setup.SetupDeviceUtils
import com.brabefen.luna.ui.setup.deviceregistered.DeviceAlreadyRegisteredActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData
import com.brabefen.luna.ui.setup.issNewDeviceSetup.deviceFound.DeviceFoundActivity
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.viewmodel.BarcodeScanViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class AddDeviceActivityReskinned : AppCompatActivity() {
    /**
     * Starts at COLLECT_SERIAL_NUMBER, so the first resume opens the scanner.
     */
    private var flowState = FlowState.COLLECT_SERIAL_NUMBER
    private var setupResources: SetupResourcesResponse? = null
    private var serialNumber: String? = null
    /**
     * Set when a result carries an intent that is launched at once. The next COLLECT_SERIAL_NUMBER
     * resume then skips the scanner and clears the flag.
     */
    private var barcodeScanPending: Boolean = false
    /**
     * Stays AddNewDevice unless onCreate finds a "setupMode" extra in the launch intent.
     */
    private var setupMode: SetupMode = SetupMode.AddNewDevice()


    @Inject
    lateinit var mLockRepository: LockRepository

    enum class FlowState {
        COLLECT_SERIAL_NUMBER,
        SERIAL_NUMBER_COLLECTED,
        EXIT
    }

    private val serialNumberLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { activityResult ->
        logger.info("getSerialNumber - result($activityResult)")
        when (activityResult.resultCode) {
            SerialNumberCollectorUtil.ResultCode.SERIAL_NUMBER_VALIDATED.code -> {
                // The serial is read only when setup resources came back. If they are null,
                // flowState is left unchanged.
                val setupRes: SetupResourcesResponse? =
                    activityResult.data?.extras?.getParcelable(
                        "SetupResourceIdentifier")
                setupResources = setupRes
                if (setupRes != null) {
                    // A validated result that has no "serialNumber" extra throws here, and the
                    // activity crashes.
                    serialNumber = activityResult.data?.getStringExtra("serialNumber")
                        ?: throw IllegalStateException("DEV: Returned result data did not return a serial number: $activityResult")
                    flowState = FlowState.SERIAL_NUMBER_COLLECTED
                }
            }
            SerialNumberCollectorUtil.ResultCode.SERIAL_NUMBER_NOT_COLLECTED.code -> {
                // User was unable to provide a serial number, nothing to do but end the activity.
                logger.info("User came back, did not collect a serial number")
                flowState = FlowState.EXIT
            }
            SerialNumberCollectorUtil.ResultCode.SERIAL_NUMBER_COLLECTION_CANCELED.code -> {
                // User changed their mind entirely.
                logger.info("User decided to cancel the serial number collection entirely.  Finishing.")
                flowState = FlowState.EXIT
            }
            9 -> {
                // Launch the intent handed back with this result.
                val animation = ActivityOptionsCompat.makeCustomAnimation(
                    this@AddDeviceActivityReskinned,
                    R.anim.slide_in_up,
                    R.anim.do_nothing
                )
                // Skip relaunching the barcode scanner on the next resume.
                barcodeScanPending = true

                // A null intent only logs, and flowState is unchanged. barcodeScanPending is still
                // true, so the next resume will not open the scanner.
                val intent = activityResult.data
                if (intent != null) {
                    deviceSetupLauncher.launch(intent, animation)
                } else {
                    logger.warn("Intent is null, maybe we should add an intent!")
                }
            }
            else -> {
                logger.error("Error Fetching Serial Number invalid case")
            }
        }
    }

    /**
     * A result code other than RESULT_OK or RESULT_CANCELED does nothing here, so the following
     * resume runs handleFlowState again on the current flowState.
     */
    private val deviceSetupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
        val data =
            SetupDeviceUtils.extractISSNewDeviceSetupResultData(activityResult.data)

        when (activityResult.resultCode) {
            RESULT_OK -> {
                // When setup was started from a lock's settings, the caller only gets RESULT_OK,
                // and the result data is not used.
                if (setupMode is SetupMode.AddDeviceFromLockSetting) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    when (data) {
                        is ISSNewDeviceSetupResultData.LockSetupData -> {
                            // finish() only schedules the teardown, so this activity is still
                            // usable as the Context for setupComplete on the next line.
                            finish()
                            SetupDeviceUtils.setupComplete(this, data, mLockRepository)
                        }

                        is ISSNewDeviceSetupResultData.BridgeSetupData -> {
                            finish()
                            SetupDeviceUtils.setupComplete(this, data, mLockRepository)
                        }

                        is ISSNewDeviceSetupResultData.KeypadSetupData -> {
                                finish()
                                SetupDeviceUtils.setupComplete(this, data, mLockRepository)
                        }

                        is ISSNewDeviceSetupResultData.ExitDeviceSetup -> {
                            finish()
                            SetupDeviceUtils.goToKeyChain(this)
                        }

                        else -> finish()
                    }
                }

            }
            RESULT_CANCELED -> {
                finish()
            }
        }
    }

    private fun handleFlowState() {
        when (flowState) {
            FlowState.COLLECT_SERIAL_NUMBER -> {
                logger.info("resume barcode")
                // Only the launch is skipped when a setup screen was just opened. The flag is
                // reset in both cases, so a later resume opens the scanner again.
                if (!barcodeScanPending) {
                    serialNumberLauncher.launch(
                        BarcodeScannerActivity.createIntent(
                            this,
                            isFromOnboarding = true,
                            setupMode = setupMode
                        )
                    )
                }
                barcodeScanPending = false
            }

            FlowState.SERIAL_NUMBER_COLLECTED -> {
                serialNumber?.let { serialNumber ->
                    val newSerialNumber = serialNumber.uppercase(Locale.ROOT)
                    val deviceType = when (val t = SerialNumberCollectorUtil.getAugDeviceType(newSerialNumber)) {
                        is AuResult.Success -> {
                            t.value
                        }
                        is AuResult.Failure -> {
                        logger.warn("Unknown device type serial number. What to do?")
                        Toast.makeText(this, R.string.unknown_device_type_error, Toast.LENGTH_LONG).show()
                        // This returns from handleFlowState with flowState still
                        // SERIAL_NUMBER_COLLECTED. The toast is shown again on each resume until
                        // the activity leaves this state.
                        return
                        }
                    }
                    when (deviceType) {
                        AAEDeviceType.WINDOW_ACTUATOR_HUB,
                        AAEDeviceType.WINDOW_ACTUATOR_REMOTE,
                        AAEDeviceType.WINDOW_ACTUATOR_WA -> {
                            // The ISS screen is started without a result callback, and flowState
                            // is not changed here.
                            startIssSetup(newSerialNumber)
                        }
                        AAEDeviceType.KEYFOB -> {
                            if (setupMode is SetupMode.FromKeyFobSetup) {
                                // Hands the serial back to the caller inside this activity's own
                                // launch intent, under "SERIAL_NUMBER_KEY".
                                setResult(RESULT_OK, intent.putExtra("SERIAL_NUMBER_KEY", newSerialNumber))
                                finish()
                            } else {
                                startActivity(NewHubSetupActivity.createIntent(this, newSerialNumber))
                                // Resetting to COLLECT_SERIAL_NUMBER makes the scanner open again
                                // on the return from the hub setup screen.
                                flowState = FlowState.COLLECT_SERIAL_NUMBER
                            }
                        }
                        AAEDeviceType.DOORBELL -> {
                            // Only doorbells whose camera type reports isEagle are onboarded. If
                            // setupResources is null, nothing is launched.
                            if (Doorbell.CameraType.fromSerialNumber(newSerialNumber).isEagle) {
                                setupResources?.let { setupRes ->
                                    val intent = CameraOnboardActivity.createIntent(this, newSerialNumber, setupRes)
                                    val animation = ActivityOptionsCompat.makeCustomAnimation(
                                        this,
                                        R.anim.slide_in_up,
                                        R.anim.do_nothing
                                    )
                                    deviceSetupLauncher.launch(intent, animation)
                                }
                            } else {
                                logger.warn("Hydra and other legacy doorbell setups have been removed")
                                Toast.makeText(this, R.string.unknown_device_type_error, Toast.LENGTH_LONG).show()
                            }

                        }
                        AAEDeviceType.KEYPAD -> {
                            if (hasKeypadWithSerial(newSerialNumber)) {
                                // The keypad is already on one of the user's locks.
                                flowState = FlowState.COLLECT_SERIAL_NUMBER
                                // This screen is started with startActivity, not a launcher, so
                                // its result is ignored. The reset state sends the user back to
                                // the scanner on return.
                                openDeviceAlreadyRegistered(newSerialNumber)
                            } else {
                                // Not found on the account: proceed with discovery and pairing.
                                openDeviceFound(newSerialNumber)
                            }
                        }
                        else -> {
                            // Serials that BarcodeScanViewModel accepts for alarm devices go to
                            // hub setup like keyfobs. Every other type goes to discovery.
                            if (BarcodeScanViewModel.isEntryFromAlarmDevicesSetup(newSerialNumber)) {
                                startActivity(NewHubSetupActivity.createIntent(this, newSerialNumber))
                                flowState = FlowState.COLLECT_SERIAL_NUMBER
                            } else {
                                openDeviceFound(newSerialNumber)
                            }
                        }
                    }
                }
            }
            FlowState.EXIT -> finish()
        }
    }

    /**
     * Passes setupResources, which may be null, along with the serial.
     */
    private fun openDeviceAlreadyRegistered(serialNumber: String) {
        val intent = DeviceAlreadyRegisteredActivity.createIntent(
            this,
            setupResources,
            serialNumber
        )
        val animation = ActivityOptionsCompat.makeCustomAnimation(
            this,
            R.anim.slide_in_up,
            R.anim.do_nothing
        )

        ContextCompat.startActivity(
            this,
            intent,
            animation.toBundle()
        )
    }

    private fun openDeviceFound(serialNumber: String) {
        // A lock id is sent only in AddDeviceFromLockSetting mode. In every other mode it is null.
        val lockId = (setupMode as? SetupMode.AddDeviceFromLockSetting)?.lockId
        val intent = DeviceFoundActivity.createIntent(
            context = this,
            setupResources = setupResources,
            serialNumber = serialNumber,
            requestCode = ISS_REQUEST_CODE,
            lockID = lockId,
            setupMode = setupMode
        )

        val animation = ActivityOptionsCompat.makeCustomAnimation(
            this@AddDeviceActivityReskinned,
            R.anim.slide_in_up,
            R.anim.do_nothing
        )

        // DeviceFoundActivity reports back through deviceSetupLauncher, which decides whether this
        // activity finishes.
        deviceSetupLauncher.launch(intent, animation)
    }

    /**
     * Returns false when there is no current user or no lock list. Lock serials are matched
     * exactly, with case sensitivity, against the uppercased serial.
     */
    private fun hasKeypadWithSerial(serialNumber: String): Boolean {
        return User.currentUser()
            ?.locks()
            ?.filter { it.hasKeypad() }
            ?.map { it.keypad.serial }
            ?.contains(serialNumber) ?: false
    }

    private fun startIssSetup(issSerialNumber: String) {
        startActivity(
            ISSNewDeviceSetupActivity.createIntent(
                context = this,
                capabilitiesInput = CapabilitiesInput(
                    serialNumber = issSerialNumber
                )
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupMode is read from the launch intent, not from saved state. A recreated activity
        // gets it again because the intent is kept.
        intent.getParcelableExtra<SetupMode>("setupMode")?.let {
            setupMode = it
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The keys must match the ones written in onSaveInstanceState. The cast fails if
        // "flowState" is missing from the bundle.
        flowState = savedInstanceState.getSerializable("flowState") as FlowState
        serialNumber = savedInstanceState.getString("serialNumber")
        setupResources = savedInstanceState.getParcelable(
            "SetupResourceIdentifier",
            SetupResourcesResponse::class.java)
        logger.info("state restored")
    }

    override fun onResume() {
        super.onResume()
        // The single entry point for the flow. Every resume re-evaluates flowState, including
        // resumes that follow an activity result.
        handleFlowState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("flowState", flowState)
        outState.putString("serialNumber", serialNumber)
        outState.putParcelable("SetupResourceIdentifier", setupResources)
        logger.info("state saved")
    }

    companion object {
        /**
         * Passed to DeviceFoundActivity.createIntent as its requestCode.
         */
        const val ISS_REQUEST_CODE = 7
        private val logger: Logger = LoggerFactory.getLogger(AddDeviceActivityReskinned::class.java.simpleName)

        fun createIntent(context: Context, setupMode: SetupMode): Intent {
            val intent = Intent(context, AddDeviceActivityReskinned::class.java)
            intent.putExtra("setupMode", setupMode)
            return intent
        }

        /**
         * Without a setupMode extra, the activity keeps its default AddNewDevice mode.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, AddDeviceActivityReskinned::class.java)
        }
    }
}
