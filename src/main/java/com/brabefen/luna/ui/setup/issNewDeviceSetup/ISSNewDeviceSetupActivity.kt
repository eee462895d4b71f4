/*
 * Routes one device setup request to the matching setup screen or Rx-driven flow. onCreate reads
 * the capabilities input, onboarding type, lock id and ISS code from the intent extras. It then
 * asks the view model for a SetupFlowType and, on each emission, hands off to one launcher method.
 * Screens started for a result report back through onActivityResult to
 * SetupDeviceActivityResultHandler, while the keypad, bridge v2 and compatible-lock Rx chains
 * finish the activity themselves. Those Rx subscriptions are collected in one CompositeDisposable
 * that is disposed in onDestroy, and lock results go back to the caller as a bundle holding
 * ISSNewDeviceSetupResultData plus the ISS code.
 */
package com.brabefen.luna.ui.setup.issNewDeviceSetup

import androidx.appcompat.app.AppCompatActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.analytics.setupDeviceFlow.SetupDeviceFlowAnalytic
import com.brabefen.luna.analytics.setupDeviceFlow.model.SetupDeviceFlowEvent
import com.brabefen.luna.cameras.onboarding.CameraOnboardActivity
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.databinding.ActivitySetupBinding
import com.brabefen.luna.doorpositionsensors.qrentry.SmartOpenerQREntryActivity
import com.brabefen.luna.doorpositionsensors.utils.availableSmartOpeners
import com.brabefen.luna.keypads.setupFlows.KeypadSetupActivity
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.ui.firstRun.onboarding.launchDeviceSetupHelpPage
import com.brabefen.luna.ui.setup.NewHubSetupActivity
import com.brabefen.luna.ui.setup.SetupDeviceUtils
import com.brabefen.luna.ui.setup.SetupLockFlows
import com.brabefen.luna.ui.setup.SetupStep
import com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks.ModuleCompatibleLockActivity
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.BridgeSetupReskinnedActivity
import com.brabefen.luna.ui.setup.lock.SetupDeviceFlows
import com.brabefen.luna.ui.setup.partner.PartnerIntegrationSetupStepActivity
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupHubActivity
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupMultiDeviceActivity
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupSingleDeviceActivity
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import org.slf4j.LoggerFactory
import rx_activity_result2.RxActivityResult

@AndroidEntryPoint
class ISSNewDeviceSetupActivity : AppCompatActivity() {

    private val viewModel: ISSNewDeviceSetupViewModel by viewModels()
    private val resourcesViewModel: SetupResourcesViewModel by viewModels()

    @Inject
    lateinit var doorbellRepository: DoorbellRepository
    @Inject
    lateinit var lockCapabilitiesRepository: LockCapabilitiesRepository

    @Inject
    lateinit var setupStep: SetupStep

    @Inject
    lateinit var lockRepository: LockRepository

    /**
     * Assigned in onCreate before the flow observer is registered, so the keypad and bridge Rx
     * flows can rely on it being initialised.
     */
    private lateinit var setupDeviceFlow: SetupDeviceFlows

    private val maxWaitMillis = 500
    private val retryWaitMillis = 500
    /**
     * Keeps -1 until onCreate overwrites it from the extras; setLockSetupResult echoes it back to
     * the caller under ISS_EXTRA_CODE.
     */
    private var extraCode = -1

    /**
     * Shared by every launcher method; the lock branch mutates it in place, so later reads see
     * those changes.
     */
    lateinit var capabilitiesInput: CapabilitiesInput

    /**
     * Holds every Rx subscription started here so onDestroy can cancel any chain that is still
     * running.
     */
    private val disposables = CompositeDisposable()

    /**
     * Points to the latest keypad or bridge chain built before subscription; it stays an
     * already-completed Completable if neither flow ran.
     */
    var completable: Completable = Completable.complete()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySetupBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // No extras at all throws IllegalStateException, so the activity must be started through
        // one of the companion createIntent overloads.
        val extras = intent.extras ?: error("Activity not called without createIntent(...)")
        // The capabilities input is a hard precondition: if it is absent, or null was passed
        // through the three-argument overload, this throws NullPointerException.
        capabilitiesInput = extras.getParcelable(EXTRA_CAPABILITIES_INPUT)!!
        // Bundle.getInt returns 0 when the key is missing, so the first two createIntent overloads
        // yield onboarding type 0.
        val onboardingType = extras.getInt(ONBOARDINGTYPE)
        val lockId = extras.getString("com.brabefen.lock_extras_key")
        // None of the companion overloads puts ISS_EXTRA_CODE, so for intents built by them this
        // reads 0 and replaces the initial -1.
        extraCode = extras.getInt(ISS_EXTRA_CODE)

        // Built with a fixed onboarding type and no lock or doorbell id, independent of the extras
        // just read; the keypad and bridge v2 Rx flows use it.
        setupDeviceFlow = SetupDeviceFlows(
            onboardingType = 200,
            lockId = null,
            doorbellID = null
        )

        // The LiveData is observed with this activity as lifecycle owner, so dispatch happens only
        // while the activity is at least started, and a re-emission would launch the flow again.
        viewModel.deviceSetupFlowDeterminator(capabilitiesInput,onboardingType, lockId)
            .observe(this) {
               when(it) {
                   SetupFlowType.LOCK_SETUP_FLOW -> {
                       when(capabilitiesInput.universalDeviceID) {
                           // A module id is routed to the module-compatible lock screen instead of
                           // the regular lock setup, and this activity then finishes.
                           UniversalDeviceId.M5MODULE.value -> {
                               startModuleCompatibleLockSetup(capabilitiesInput.universalDeviceID!!)
                               finish()
                           }
                           else -> {
                               // Forces the device type to "lock" on the shared input before it is
                               // passed to SetupLockActivity.
                               capabilitiesInput.apply {
                                   deviceType = DEVICE_TYPE_LOCK
                               }
                               startLockSetupWithAnalytics(capabilitiesInput)
                           }
                       }
                   }
                   SetupFlowType.BRIDGE_V2_SETUP_FLOW -> {
                       startBridgeSetup(capabilitiesInput.serialNumber, capabilitiesInput.universalDeviceID, lockId)
                   }
                   SetupFlowType.KEYPAD_SETUP_FLOW -> {
                       // A feature flag selects between the activity-based keypad setup and the
                       // older Rx keypad flow.
                       if (AppFeaturesModel.isEnableKeypadSetupFlow()) {
                           startKeypadSetupActivity()
                       }else{
                           startKeypadSetupFlow()
                       }
                   }
                   SetupFlowType.PANDORA_KEYPAD_SETUP_FLOW -> {
                       startKeypadSetupActivity()
                   }
                   SetupFlowType.DOOR_POSITION_SENSOR_FLOW -> {
                       startLockOrSmartOpenerSetup()
                   }
                   SetupFlowType.WINDOW_ACTUATOR_HUB_SETUP_FLOW -> {
                       startWindowActuatorHubSetup(capabilitiesInput, existingLockId = lockId)
                   }
                   SetupFlowType.WINDOW_ACTUATOR_MULTIPLE_DEVICE_SETUP_FLOW -> startWindowActuatorMultiDeviceSetup()
                   SetupFlowType.WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FLOW -> startWindowActuatorSingleDeviceSetup(input = capabilitiesInput)
                   SetupFlowType.ALARM_SETUP_FLOW -> {
                       val serialNumber = capabilitiesInput.serialNumber
                       startActivity(
                           if (serialNumber.isNullOrEmpty()) {
                               NewHubSetupActivity.createIntent(this, UniversalDeviceId.ALARM.value, true)
                           } else {
                               NewHubSetupActivity.createIntent(this, serialNumber, false)
                           }
                       )
                       finish()
                    }
                    SetupFlowType.ALARM_CONTACT_INDOOR_SETUP_FLOW -> {
                        // Each alarm peripheral flow passes its own type, which
                        // launchForNonHubSetup maps to a universal device id only when the serial
                        // is empty.
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_CONTACT_OUTDOOR_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_SIREN_OUTDOOR_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_SIREN_INDOOR_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_SMOKE_SENSOR_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_RF_BUTTON_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_KEYPAD_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_PIR_INDOOR_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_PIR_OUTDOOR_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_SHOCK_SENSOR_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.ALARM_KEYFOB_SETUP_FLOW -> {
                        launchForNonHubSetup(it)
                    }
                    SetupFlowType.EAGLE_INDOOR_SETUP_FLOW,
                    SetupFlowType.EAGLE_OUTDOOR_SETUP_FLOW,
                    SetupFlowType.EAGLE_DOORBELL_SETUP_FLOW -> {
                        val serialNumber = capabilitiesInput.serialNumber
                        // Without a serial there is nothing to onboard, so the help page for this
                        // onboarding type is shown instead.
                        if (serialNumber.isNullOrEmpty()) {
                            launchDeviceSetupHelpPage(this, onboardingType)
                            finish()
                        } else {
                            // Runs on the IO dispatcher: aborted onboarding is cleaned up first,
                            // then setup resources are fetched for the serial. Only a successful
                            // result starts the camera onboarding and finishes; otherwise the
                            // activity stays open.
                            lifecycleScope.launch(Dispatchers.IO) {
                                doorbellRepository.cleanUpAbortedOnboarding(this@ISSNewDeviceSetupActivity)
                                resourcesViewModel.getSetupResources(serialNumber, true).successOrNull()
                                    ?.let { setupResources ->
                                        val intent = CameraOnboardActivity.createIntent(
                                            this@ISSNewDeviceSetupActivity,
                                            serialNumber,
                                            setupResources
                                        )
                                        startActivity(intent)
                                        finish()
                                    }
                            }
                        }
                    }
                   SetupFlowType.COMPATIBLE_LOCK_FLOW -> {
                       // fetchDeviceCapabilities only continues when a lock id came in the extras.
                       fetchDeviceCapabilities(capabilitiesInput, lockId)
                   }
                   else -> {
                       // Unhandled flow types are only logged, with the serial hashed, and the
                       // activity stays on screen.
                       logger.error("This device is unsupported at the moment ${BrabeFenUtils.idLogHash(capabilitiesInput.serialNumber)}")
                   }
               }
            }
    }

    /**
     * An empty or null serial finishes this activity and opens the product selector content for
     * the alarm device id derived from the flow type. With a serial, the hub setup screen is
     * started and this activity is left running.
     */
    private fun launchForNonHubSetup(setupFlowType: SetupFlowType?) {
        capabilitiesInput.serialNumber.let { serialNumber ->
            if (serialNumber.isNullOrEmpty()) {
                finish()
                AlarmCmsLauncher.launchCmsContent(
                    this,
                    getAlarmUniversalDeviceId(setupFlowType),
                    CmsType.PRODUCT_SELECTOR
                )
            } else {
                startActivity(NewHubSetupActivity.createIntent(this, serialNumber))
            }
        }
    }

    /**
     * The flow emits a pair; its second value is passed to setKeypadComplete. Success and error
     * both finish the activity, and the error is logged first.
     */
    private fun startKeypadSetupFlow() {
        setupDeviceFlow.keypadSetupFlow(this@ISSNewDeviceSetupActivity, capabilitiesInput.serialNumber)
            .flatMapCompletable {
                SetupDeviceUtils.setKeypadComplete(this, it.second)
                Completable.complete()
            }.also { completable = it }
            .subscribe({
                finish()
            },{
                logger.error("Setup Keypad failed", it)
                finish()
            }).also { disposables.add(it) }
    }

    /**
     * Like the other window actuator launches, the result is delivered to onActivityResult with
     * this request code and handled there.
     */
    private fun startWindowActuatorHubSetup(input: CapabilitiesInput, existingLockId: String? = null) {
        startActivityForResult(
            WindowActuatorSetupHubActivity.createIntent(
                context = this,
                serialNumber = input.serialNumber,
                udId = input.universalDeviceID,
                lockId = existingLockId
            ),
            1101
        )
    }

    private fun startWindowActuatorMultiDeviceSetup() {
        startActivityForResult(
            WindowActuatorSetupMultiDeviceActivity.createIntent(this),
            1102
        )
    }

    /**
     * Serial and universal id are logged unhashed here, unlike the hashed serial in the
     * unsupported-device log.
     */
    private fun startWindowActuatorSingleDeviceSetup(input: CapabilitiesInput) {
        logger.debug("setupWindowActuatorSingleDevice sn: ${input.serialNumber} udid: ${input.universalDeviceID}")
        startActivityForResult(
            WindowActuatorSetupSingleDeviceActivity.createIntent(
                context = this,
                serialNumber = input.serialNumber,
                universalDeviceId = input.universalDeviceID
            ),
            1103
        )
    }

    /**
     * Maps each alarm setup flow type to its universal device id. Null or any other type is logged
     * and falls back to an empty id.
     */
    private fun getAlarmUniversalDeviceId(setupFlowType: SetupFlowType?): String? {
        return when (setupFlowType) {
            SetupFlowType.ALARM_SETUP_FLOW -> UniversalDeviceId.ALARM.value
            SetupFlowType.ALARM_CONTACT_INDOOR_SETUP_FLOW -> UniversalDeviceId.ALARM_CONTACT_INDOOR.value
            SetupFlowType.ALARM_CONTACT_OUTDOOR_SETUP_FLOW -> UniversalDeviceId.ALARM_CONTACT_OUTDOOR.value
            SetupFlowType.ALARM_SIREN_OUTDOOR_SETUP_FLOW -> UniversalDeviceId.ALARM_SIREN_OUTDOOR.value
            SetupFlowType.ALARM_SIREN_INDOOR_SETUP_FLOW -> UniversalDeviceId.ALARM_SIREN_INDOOR.value
            SetupFlowType.ALARM_SMOKE_SENSOR_SETUP_FLOW -> UniversalDeviceId.ALARM_SMOKE_SENSOR.value
            SetupFlowType.ALARM_RF_BUTTON_SETUP_FLOW -> UniversalDeviceId.ALARM_RF_BUTTON.value
            SetupFlowType.ALARM_KEYPAD_SETUP_FLOW -> UniversalDeviceId.ALARM_KEYPAD.value
            SetupFlowType.ALARM_PIR_INDOOR_SETUP_FLOW -> UniversalDeviceId.ALARM_PIR_INDOOR.value
            SetupFlowType.ALARM_PIR_OUTDOOR_SETUP_FLOW -> UniversalDeviceId.ALARM_PIR_OUTDOOR.value
            SetupFlowType.ALARM_SHOCK_SENSOR_SETUP_FLOW -> UniversalDeviceId.ALARM_SHOCK_SENSOR.value
            SetupFlowType.ALARM_KEYFOB_SETUP_FLOW -> UniversalDeviceId.ALARM_KEYFOB.value
            else -> {
                logger.error("Couldn't return universalDeviceId, unknown type"); ""
            }
        }
    }

    /**
     * Builds a lock flow for an existing lock from the injected step, repository and fetched
     * capabilities. The chain's pair carries either the EXIT_SETUP sentinel or a lock id in its
     * second value.
     */
    private fun startCompatibleLockSetup(capabilitiesInput: CapabilitiesInput, lockId: String, lockCapabilities: LockCapabilities) {
        val setupLockFlow = SetupLockFlows(
            setupStep,
            lockCapabilities,
            lockRepository,
            capabilitiesInput.universalDeviceID,
            230,
            capabilitiesInput.serialNumber
        )
        setupLockFlow.compatibleLockExistingLockSetupFlow(this, lockId)
            .flatMapCompletable {
                // The sentinel routes to exitDeviceSetup with the pair's first value; any other
                // string is treated as the new lock id and set as this activity's result before
                // finish.
                if (it.second == EXIT_SETUP) {
                    SetupDeviceUtils.exitDeviceSetup(it.first)
                    Completable.complete()
                } else {
                    setLockSetupResult(it.second)
                    Completable.complete()
                }
            }.subscribe({
                finish()
            }, {
                logger.error("Get Device Resources failed", it)
                finish()
            }).also { disposables.add(it) }
    }

    /**
     * Starts module-compatible lock setup with an empty module serial, so only the universal
     * device id identifies the module.
     */
    private fun startModuleCompatibleLockSetup(universalDeviceId: String) {
        startActivityForResult(
            ModuleCompatibleLockActivity.createIntent(
                context = this,
                moduleSerialNumber = "",
                universalDeviceId = universalDeviceId
            ),
            7
        )
    }

    /**
     * Example: lockId "L1" yields a result bundle with resultData = LockSetupData("L1") and
     * issExtraCode = extraCode. The capacity of 2 matches these two entries.
     */
    private fun setLockSetupResult(lockId: String) {
        val intent = Intent()
        val bundle = Bundle(2)
        ISSNewDeviceSetupResultData.LockSetupData(lockId = lockId).addToBundle(bundle)
        bundle.putInt(ISS_EXTRA_CODE, extraCode)
        setResult(Activity.RESULT_OK, intent.putExtras(bundle))
    }

    /**
     * When the flag is on, the reskinned bridge screen handles setup and reports through
     * onActivityResult. Otherwise the Rx bridge v2 flow runs, optionally starting from the
     * provision step.
     */
    private fun startBridgeSetup(serialNumber: String?, udid: String?, existingLockId: String?, startFromProvisionStep : Boolean = false) {
        if (AppFeaturesModel.isBridgeSetupEnabled()) {
            startActivityForResult(
                BridgeSetupReskinnedActivity.newIntent(this,
                    serialNumber, udid, lockId = existingLockId
                ),
                200
            )
        } else {
            setupDeviceFlow.bridgeV2SetupFlow(this, null, serialNumber, udid, startFromProvisionStep)
                .flatMapCompletable { pair ->
                    if (BridgeType.isCancri(BridgeType.fromSerialNumber(serialNumber))) {
                        return@flatMapCompletable RxActivityResult.on(this)
                            .startIntent(PartnerIntegrationSetupStepActivity.newIntent(this, pair.second,capabilitiesInput))
                            .firstElement()
                            .flatMapCompletable {
                                SetupDeviceUtils.setBridgeComplete(this, pair.second)
                                Completable.complete()
                            }
                    } else {
                        // The flow signals a provision restart through this sentinel string in
                        // place of a bridge id. It is turned into an error so the subscribe error
                        // handler can restart the flow.
                        if (pair.second == "START_FROM_PROVISION_ACTION") {
                            // Restart the bridge flow from the provision step
                            return@flatMapCompletable Completable.error(
                                RetryBridgeSetupException("Retry Bridge Setup Flow with Provision step")
                            )
                        } else {
                            SetupDeviceUtils.setBridgeComplete(this, pair.second)
                            return@flatMapCompletable Completable.complete()
                        }
                    }
                }.also { completable = it }
                .subscribe({
                    finish()
                }, {
                    // The retry calls startBridgeSetup again with startFromProvisionStep true,
                    // adding a new subscription each time; any other error is logged and finishes.
                    if (it is RetryBridgeSetupException) {
                        startBridgeSetup(serialNumber, udid, existingLockId,true)
                    } else {
                        logger.error("Setup bridge v2 failed", it)
                        finish()
                    }
                }).also {
                    disposables.add(it)
                }
        }
    }

    /**
     * Every request code launched here, including 7, 200, 1000 and 1100 to 1103, is handed to the
     * shared result handler, which decides what to do with it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SetupDeviceActivityResultHandler.handleISSDeviceSetupActivity(this, requestCode, resultCode, data)
    }

    /**
     * Disposing the CompositeDisposable cancels pending keypad, bridge and compatible-lock chains,
     * and any disposable added later is disposed immediately.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    /**
     * A success with a null lock id does nothing. A success value that is not LockCapabilities
     * throws ClassCastException at the cast. A failure is only logged, and the activity stays
     * open.
     */
    private fun fetchDeviceCapabilities(capabilitiesInput: CapabilitiesInput, lockId: String?) {
        viewModel.getDeviceCapabilities(capabilitiesInput).observe(this) {
            when (it) {
                is AuResult.Success -> {
                    if (lockId != null)
                        startCompatibleLockSetup(capabilitiesInput, lockId, it.value as LockCapabilities)
                }
                is AuResult.Failure -> {
                    logger.error("Error fetching Device Capabilities for Compatible Locks")
                }
            }
        }
    }

    /**
     * When smart openers are available, the regular lock setup screen gets the input; otherwise
     * the QR entry screen opens. Both use request code 1100, the same as lock setup.
     */
    private fun startLockOrSmartOpenerSetup() {
        if (availableSmartOpeners.isNotEmpty()) {
            startActivityForResult(
                SetupLockActivity.createIntent(this, capabilitiesInput),
                1100
            )
        } else {
            logger.warn("NoAvailableDevices")
            startActivityForResult(
                SmartOpenerQREntryActivity.createIntent(this),
                1100
            )
        }
    }

    /**
     * Only device type, serial and universal id are copied into the new input; any other field of
     * the shared input is not passed to the keypad screen.
     */
    private fun startKeypadSetupActivity() {
        val keypadInput = CapabilitiesInput(
            deviceType = AAEDeviceType.KEYPAD.toString(),
            serialNumber= capabilitiesInput.serialNumber,
            universalDeviceID= capabilitiesInput.universalDeviceID
        )
        startActivityForResult(
            KeypadSetupActivity.createIntent(this, keypadInput),
            1000
        )
    }

    private fun startLockSetupWithAnalytics(input: CapabilitiesInput) {
        // Records the lock setup duration event before the lock setup screen is launched.
        SetupDeviceFlowAnalytic.setEvent(SetupDeviceFlowEvent.SETUP_LOCK_DURATION)
        startActivityForResult(
            SetupLockActivity.createIntent(this, input),
            1100
        )
    }


    /**
     * Keys and factories shared with callers and with the result handler. The lock id travels
     * under a literal key that onCreate reads directly.
     */
    companion object {
        const val EXTRA_RESULT_DATA = "resultData"
        const val EXTRA_CAPABILITIES_INPUT = "CAPABILITIES_INPUT"
        const val ISS_EXTRA_CODE = "issExtraCode"
        const val EXIT_SETUP = "exitDeviceSetup"
        const val ONBOARDINGTYPE = "ONBOARDINGTYPE"
        private val logger = LoggerFactory.getLogger(ISSNewDeviceSetupActivity::class.java)
        /**
         * The lock result bundle in setLockSetupResult is sized with its own literal 2 and does
         * not use this constant.
         */
        const val BUNDLE_CAPACITY = 1
        const val DEVICE_TYPE_LOCK = "lock"

        /**
         * Carries only the capabilities input, so onCreate reads a null lock id and onboarding
         * type 0.
         */
        @JvmStatic
        fun createIntent(context: Context?, capabilitiesInput: CapabilitiesInput): Intent =
            Intent(context, ISSNewDeviceSetupActivity::class.java)
                .putExtra(EXTRA_CAPABILITIES_INPUT, capabilitiesInput)

        /**
         * Nullable input is accepted here, but onCreate fails with NullPointerException if it is
         * null.
         */
        @JvmStatic
        fun createIntent(context: Context?, capabilitiesInput: CapabilitiesInput?, lockId: String?): Intent =
            Intent(context, ISSNewDeviceSetupActivity::class.java)
                .putExtra(EXTRA_CAPABILITIES_INPUT, capabilitiesInput)
                .putExtra("com.brabefen.lock_extras_key", lockId)

        /**
         * Sets the onboarding type the view model uses to pick a flow and the help page to show;
         * no lock id is added.
         */
        @JvmStatic
        fun createIntent(activity: Context, onboardingType: Int, capabilitiesInput: CapabilitiesInput): Intent =
            Intent(activity, ISSNewDeviceSetupActivity::class.java)
                .putExtra(ONBOARDINGTYPE, onboardingType)
                .putExtra(EXTRA_CAPABILITIES_INPUT, capabilitiesInput)

    }

    /**
     * Result payloads are parcelled into a bundle under EXTRA_RESULT_DATA, so a caller reads back
     * one variant per result.
     */
    sealed class ISSNewDeviceSetupResultData : Parcelable {

        @Parcelize
        data class LockSetupData(val lockId: String) : ISSNewDeviceSetupResultData()

        @Parcelize
        object ExitDeviceSetup : ISSNewDeviceSetupResultData()

        @Parcelize
        data class BridgeSetupData(val lockId: String) : ISSNewDeviceSetupResultData()

        @Parcelize
        data class GetDeviceCapabilitiesFailure(val serialId: String?) : ISSNewDeviceSetupResultData()

        @Parcelize
        data class KeypadSetupData(val lockId: String) : ISSNewDeviceSetupResultData()

        fun addToBundle(bundle: Bundle) = Tools.addToBundle(this,bundle)

        object Tools {
            /**
             * The reified type fixes which variant is requested. It returns null when no value is
             * stored under EXTRA_RESULT_DATA.
             */
            inline fun <reified T : ISSNewDeviceSetupResultData> getFromBundle(bundle: Bundle) =
                bundle.getParcelable<T>(EXTRA_RESULT_DATA)

            /**
             * Mutates the given bundle and returns that same instance, overwriting any earlier
             * value under EXTRA_RESULT_DATA.
             */
            fun addToBundle(data: ISSNewDeviceSetupResultData, bundle: Bundle) =
                bundle.apply {
                    putParcelable(EXTRA_RESULT_DATA, data)
                }
        }

    }

}
