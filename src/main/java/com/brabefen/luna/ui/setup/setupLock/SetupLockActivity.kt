package com.brabefen.luna.ui.setup.setupLock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.setup.DoorPositionSensorSetupActivity
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.ui.setup.InstallationInstructionActivity
import com.brabefen.luna.ui.setup.SetupDeviceUtils
import com.brabefen.luna.ui.setup.bridgeV2.BridgeSetupActivity
import com.brabefen.luna.ui.setup.common.wifiProvision.view.WifiProvisionActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity.ISSNewDeviceSetupResultData
import com.brabefen.luna.ui.setup.lock.SmartLockSetupActivity
import com.brabefen.luna.ui.setup.lock.completed.SetupCompletedActivity
import com.brabefen.luna.ui.setup.lock.masterCodeManager.MasterCodeSetupActivity
import com.brabefen.luna.ui.setup.lock.ota.LockSetupUpdateActivity
import com.brabefen.luna.ui.setup.lock.register.RegisterLockActivity
import com.brabefen.luna.ui.setup.lock.wifiSetup.LockSelectWifiOptionActivity
import com.brabefen.luna.ui.setup.lock.wifiSetup.LockSetupWifiExistingRemoteDeviceActivity
import com.brabefen.luna.ui.setup.lock.wifiSetup.LockSetupWifiIntroActivity
import com.brabefen.luna.ui.setup.reskin.lock.LockSetupReskinnedActivity
import com.brabefen.luna.ui.setup.setupSteps.SetupStepType
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * Runs the setup of the lock named by a [CapabilitiesInput]: the lock's install guide comes first (its link opens
 * the web guide, which goes on to the lock setup when closed), then the lock setup screen pairs the lock
 * and registers it to a house (with the entire lock setup flow enabled: the reskinned lock setup finds the lock,
 * the registration registers it and the lock's firmware is brought up to date); a lock whose capabilities support it then has its master code set up. This screen
 * hands the lock's id back to its caller as a
 * [ISSNewDeviceSetupResultData.LockSetupData] once its Wi-Fi step is done: the Wi-Fi introduction, then the
 * way the lock gets on Wi-Fi (its own Wi-Fi, a new bridge, or one of the user's bridges or hubs); a skip ends
 * the step. The setup completed screen comes last. A door position sensor's input runs the sensor's setup
 * instead (tilt mode; the flow picks the user's smart opener), whose result is handed on.
 */
@AndroidEntryPoint
class SetupLockActivity : AppCompatActivity() {

    @Inject
    lateinit var lockCapabilitiesRepository: LockCapabilitiesRepository

    private lateinit var capabilitiesInput: CapabilitiesInput

    private val installationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onInstallationResult)
    private val webGuideLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { startLockSetup() }
    private val lockSetupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onLockSetupResult)
    private val reskinnedLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onReskinnedResult)
    private val registerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onRegisterResult)
    private val updateLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onLockSetupResult)
    private val masterCodeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { startWifiIntro() }
    private val wifiIntroLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onWifiIntroResult)
    private val wifiOptionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onWifiOptionResult)
    private val wifiStepLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onWifiStepResult)
    private val completedLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { handBackLock() }

    /** The set-up lock's id, once the lock setup has handed it back. */
    private var lockId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        capabilitiesInput = intent.getParcelableExtra(EXTRA_CAPABILITIES_INPUT)
            ?: error("Activity not called without createIntent(...)")
        lockId = savedInstanceState?.getString(LunaIntents.LOCK_EXTRAS_KEY)
        if (savedInstanceState == null && capabilitiesInput.deviceType == DOOR_POSITION_SENSOR) {
            lockSetupLauncher.launch(
                DoorPositionSensorSetupActivity.createIntent(
                    this, null, capabilitiesInput.serialNumber, DoorPositionSensorMode.TILT
                )
            )
        } else if (savedInstanceState == null) {
            installationLauncher.launch(
                InstallationInstructionsGroup(this, capabilitiesInput)
                    .getIntent(SetupLockSteps.LockInstallationSteps(capabilitiesInput))
            )
        }
    }

    /** The install guide's continue goes on to the lock setup, its link to the web guide first; back leaves. */
    private fun onInstallationResult(result: ActivityResult) {
        when (result.resultCode) {
            InstallationInstructionActivity.RESULT_SKIP -> startLockSetup()
            InstallationInstructionActivity.RESULT_OPEN_LINK -> webGuideLauncher.launch(
                InstallationInstructionsGroup(this, capabilitiesInput)
                    .getIntent(SetupLockSteps.LockInstallInstructionsWebView(capabilitiesInput))
            )
            else -> {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    private fun startLockSetup() {
        if (AppFeaturesModel.isLockSetupEntireFlowEnabled()) {
            reskinnedLauncher.launch(
                LockSetupReskinnedActivity.createIntent(
                    this, capabilitiesInput.universalDeviceID, capabilitiesInput.hostHardwareID, capabilitiesInput.serialNumber
                )
            )
            return
        }
        lockSetupLauncher.launch(
            SmartLockSetupActivity.createIntent(
                this,
                capabilitiesInput.universalDeviceID,
                capabilitiesInput.hostHardwareID,
                capabilitiesInput.serialNumber,
            )
        )
    }

    /** The lock found goes on to its registration; other outcomes end the lock setup as the lock setup's do. */
    private fun onReskinnedResult(result: ActivityResult) {
        val found = result.data
        if (result.resultCode == RESULT_OK && found != null) {
            registerLauncher.launch(RegisterLockActivity.createIntent(this, found))
        } else {
            onLockSetupResult(result)
        }
    }

    /** The registered lock's firmware is updated next; a restart begins the lock setup again. */
    private fun onRegisterResult(result: ActivityResult) {
        val lockId = result.data?.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)
        when {
            result.resultCode == RESULT_OK && lockId != null ->
                updateLauncher.launch(LockSetupUpdateActivity.createIntent(this, lockId))
            result.resultCode == RegisterLockActivity.RESULT_RESTART -> startLockSetup()
            else -> onLockSetupResult(result)
        }
    }

    private fun onLockSetupResult(result: ActivityResult) {
        val lockId = result.data?.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)
        logger.info("lock setup result ${result.resultCode}")
        when {
            result.resultCode == RESULT_OK && lockId != null && capabilitiesInput.deviceType == DOOR_POSITION_SENSOR ->
                SetupDeviceUtils.finishWithResult(this, ISSNewDeviceSetupResultData.LockSetupData(lockId))
            result.resultCode == RESULT_OK && lockId != null -> {
                this.lockId = lockId
                if (lockCapabilitiesRepository.getLocal().getDeviceCapabilities(lockId)?.supportsMasterCodeSetup == true) {
                    masterCodeLauncher.launch(MasterCodeSetupActivity.createIntent(this, lockId))
                } else {
                    startWifiIntro()
                }
            }
            result.resultCode == SmartLockSetupActivity.RESULT_QUIT || result.resultCode == RESULT_QUIT_SETUP ->
                SetupDeviceUtils.exitDeviceSetup(this)
            else -> {
                setResult(result.resultCode, result.data)
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(LunaIntents.LOCK_EXTRAS_KEY, lockId)
    }

    private fun startWifiIntro() {
        wifiIntroLauncher.launch(
            LockSetupWifiIntroActivity.createIntent(this, capabilitiesInput, SetupStepType.BridgeSetupStepType, null)
        )
    }

    /** Begin goes on to the ways to get on Wi-Fi; a skip (or back) ends the setup with the lock. */
    private fun onWifiIntroResult(result: ActivityResult) {
        when (result.resultCode) {
            RESULT_OK -> wifiOptionLauncher.launch(LockSelectWifiOptionActivity.createIntent(this, lockId.orEmpty()))
            RESULT_QUIT_SETUP -> SetupDeviceUtils.exitDeviceSetup(this)
            else -> finishWithLock()
        }
    }

    /** Each way opens its own setup; back returns to the introduction. */
    private fun onWifiOptionResult(result: ActivityResult) {
        when (result.resultCode) {
            LockSelectWifiOptionActivity.START_EXISTING_REMOTE_DEVICE_SETUP ->
                wifiStepLauncher.launch(LockSetupWifiExistingRemoteDeviceActivity.createIntent(this, lockId))
            LockSelectWifiOptionActivity.START_NEW_BRIDGE_SETUP ->
                wifiStepLauncher.launch(BridgeSetupActivity.newIntentForNewBridge(this, null, lockId, null))
            LockSelectWifiOptionActivity.SETUP_INTEGRATED_WIFI -> wifiStepLauncher.launch(
                WifiProvisionActivity.newIntent(this, capabilitiesInput.serialNumber.orEmpty(), lockId, null, ConnectedDeviceType.LOCK)
            )
            RESULT_QUIT_SETUP -> SetupDeviceUtils.exitDeviceSetup(this)
            else -> startWifiIntro()
        }
    }

    private fun onWifiStepResult(result: ActivityResult) {
        if (result.resultCode == RESULT_QUIT_SETUP) SetupDeviceUtils.exitDeviceSetup(this) else finishWithLock()
    }

    /** A set-up lock's setup ends on the completed screen; the lock is handed back when it closes. */
    private fun finishWithLock() {
        if (lockId != null) completedLauncher.launch(SetupCompletedActivity.createIntent(this, null)) else finish()
    }

    private fun handBackLock() {
        lockId?.let { SetupDeviceUtils.finishWithResult(this, ISSNewDeviceSetupResultData.LockSetupData(it)) } ?: finish()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(SetupLockActivity::class.java)

        const val EXTRA_CAPABILITIES_INPUT = "CAPABILITIES_INPUT"

        private const val DOOR_POSITION_SENSOR = "DOOR_POSITION_SENSOR"

        /** The code a step of the lock setup ends with when the user quits the whole setup. */
        const val RESULT_QUIT_SETUP = -10

        @JvmStatic
        fun createIntent(context: Context, capabilitiesInput: CapabilitiesInput): Intent =
            Intent(context, SetupLockActivity::class.java).putExtra(EXTRA_CAPABILITIES_INPUT, capabilitiesInput)

        /** Ends a step of the lock setup with [resultCode] for the screen that started it. */
        @JvmStatic
        fun sendResultCodeAndFinish(activity: Activity, resultCode: Int) {
            activity.setResult(resultCode)
            activity.finish()
        }
    }
}
