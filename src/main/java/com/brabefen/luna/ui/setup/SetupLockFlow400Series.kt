/*
 * Runs the Wi-Fi setup for a lock with a 400-series module as a chain of screens started through
 * RxActivityResult, where each screen's result code and extras choose the next screen. The four
 * public entry points return a Maybe that emits a Pair of the activity that returned last and a
 * string, or completes empty when a code or extra does not match. That string is this flow's
 * lockId on every path except Wi-Fi provisioning, which emits a string returned by that screen.
 * When hasBridge is true, both start400Series entry points skip setup and only send a disconnect
 * command to the module. The companion handlers receive the flow instance to read lockId and start
 * the next step.
 */
package com.brabefen.luna.ui.setup

import android.app.Activity
import android.content.Context
import androidx.core.util.Pair
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity
import com.brabefen.luna.ui.setup.bridge.SetupCompleteActivity
import com.brabefen.luna.ui.setup.bridgeV2.BridgeSetupActivity
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.ui.setup.chooseWifi.version2.view.ChooseWifiOptionsActivityV2
import com.brabefen.luna.ui.setup.common.wifiProvision.view.WifiProvisionActivity
import com.brabefen.luna.ui.setup.lock.titan.TitanWiFiSetupActivity
import com.brabefen.luna.ui.setup.setupSteps.SetupStepIntroActivity
import com.brabefen.luna.ui.setup.setupSteps.SetupStepType
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx_activity_result2.Result
import rx_activity_result2.RxActivityResult

/**
 * moduleSerialNumber may be null; disconnectLock then emits the lock id without opening any
 * screen.
 */
class SetupLockFlow400Series(
    private val activity: Activity,
    private val lockId: String,
    private var moduleSerialNumber: String?,
    private val lockSerialNumber: String,
    private val hasBridge: Boolean
) {
    /**
     * With isFromExistingLockSetupFlow true, the setup-complete screen follows the connect screen;
     * with false, the flow ends with the lock id once the connect screen returns.
     */
    fun start400SeriesWifiSetup(isFromExistingLockSetupFlow: Boolean): Maybe<Pair<Activity, String>> {
        if (hasBridge) {
            return disconnectLock()
        }

        // firstElement turns the stream of activity results into a Maybe of the first one, so each
        // screen is handled once.
        return RxActivityResult.on(activity)
            .startIntent(moduleSerialNumber?.let { createTitanWifiIntent(activity, it, "CONNECT_COMMAND") })
            .firstElement()
            .flatMap { onConnectWifiResult(isFromExistingLockSetupFlow, this, it) }
    }

    /**
     * Opens the integrated-Wi-Fi step intro for the lock's serial number; onModuleFlowResult
     * branches on the code it returns.
     */
    fun start400SeriesModuleFlow(): Maybe<Pair<Activity, String>> {
        if (hasBridge) {
            return disconnectLock()
        }

        return RxActivityResult.on(activity)
            .startIntent(
                SetupStepIntroActivity.createInstance(
                    activity,
                    CapabilitiesInput(
                        deviceType = AAEDeviceType.LOCK.toQueryString(),
                        serialNumber = lockSerialNumber
                    ),
                    SetupStepType.IntegratedWifiSetupStepType,
                    lockId
                )
            )
            .firstElement()
            .flatMap { onModuleFlowResult(this, it) }
    }

    /**
     * Connect and disconnect both use this builder and differ only in the command string; the
     * remaining positional arguments are fixed to false and null.
     */
    private fun createTitanWifiIntent(
        activity: Activity,
        moduleSerialNumber: String,
        command: String
    ) = TitanWiFiSetupActivity.createIntent(
        activity,
        lockId,
        false,
        null,
        command,
        null,
        moduleSerialNumber
    )

    /**
     * The disconnect screen's result code is not checked: any return ends the flow with the lock
     * id.
     */
    private fun disconnectLock(): Maybe<Pair<Activity, String>> = moduleSerialNumber?.let {
        RxActivityResult.on(activity)
            .startIntent(createTitanWifiIntent(activity, it, "DISCONNECT_COMMAND"))
            .firstElement()
            .flatMap { result -> onDisconnectResult(this, result) }
    } ?: Maybe.just(Pair(activity, lockId))

    /**
     * The options screen chooses integrated Wi-Fi, a new bridge or an existing bridge;
     * onChooseWifiOptionsResult maps its code.
     */
    fun startChooseWifiOptionsVersion2Activity(): Maybe<Pair<Activity, String>> {
        return RxActivityResult.on(activity)
            .startIntent(ChooseWifiOptionsActivityV2.createInstance(activity, lockId))
            .firstElement()
            .flatMap { onChooseWifiOptionsResult(this, it) }
    }

    /**
     * The activity is a parameter so enrollment can start from whichever screen returned last; the
     * source is tagged SETTINGS.
     */
    fun startModuleEnrollment(activity: Activity): Maybe<Pair<Activity, String>> {
        return RxActivityResult.on(activity)
            .startIntent(
                ModuleEnrollmentActivity.newInstance(
                    activity,
                    ModuleEnrollmentActivity.Companion.Source.SETTINGS,
                    lockId
                )
            )
            .firstElement()
            .flatMap { onModuleEnrollmentResult(this, it) }
    }

    /**
     * onBridgeSetupResult may continue from here into Wi-Fi provisioning.
     */
    private fun startNewBridgeSetup(activity: Activity): Maybe<Pair<Activity, String>> {
        return RxActivityResult.on(activity)
            .startIntent(BridgeSetupActivity.newIntentForNewBridge(activity, null, lockId, null))
            .firstElement()
            .flatMap { onBridgeSetupResult(this, it) }
    }

    private fun startSetupComplete(activity: Activity): Maybe<Pair<Activity, String>> {
        return RxActivityResult.on(activity)
            .startIntent(SetupCompleteActivity.createIntent(activity))
            .firstElement()
            .flatMap { onSetupCompleteResult(this, it) }
    }

    /**
     * The lockId parameter shadows the property: it is the lock id reported by the bridge setup
     * result. bridgeIdentifier is passed as both deviceId and bridgeId.
     */
    private fun startWifiProvision(
        fromActivity: Activity,
        bridgeSerialNumber: String,
        bridgeIdentifier: String?,
        ssid: String,
        bssid: String,
        lockId: String
    ): Maybe<Pair<Activity, String>> {
        return RxActivityResult.on(fromActivity)
            .startIntent(
                WifiProvisionActivity.newIntent(
                    fromActivity,
                    serialNumber = bridgeSerialNumber,
                    deviceId = bridgeIdentifier,
                    device = ConnectedDeviceType.VENUS,
                    ssid = ssid,
                    bssid = bssid,
                    bridgeId = bridgeIdentifier,
                    associatedLockId = lockId
                )
            )
            .firstElement()
            .flatMap { onWifiProvisionResult(it) }
    }

    companion object {
        const val MODULE_SERIAL_NUMBER_IDENTIFIER = "SetupStepIntroActivity:ModuleSerialNumber"

        val LOG: Logger = LoggerFactory.getLogger(SetupLockFlow400Series::class.java)

        /**
         * The handler continues only when the result carries a SetupNewBridge parcelable under
         * "bridgeSetup:result"; a missing data intent or extra completes empty before any result
         * code is read.
         */
        private fun onBridgeSetupResult(
            setupLockFlow: SetupLockFlow400Series,
            result: Result<Activity>
        ): MaybeSource<Pair<Activity, String>> = result.data()
            ?.getParcelableExtra<BridgeSetupType.SetupNewBridge>("bridgeSetup:result")?.let {
                // BRIDGE_SETUP_RESULT_OK with serial number, ssid, bssid and lock id all non-null
                // goes on to provisioning from the screen that returned; bridgeId may still be
                // null.
                if (result.resultCode() == BridgeSetupActivity.BRIDGE_SETUP_RESULT_OK) {
                    if (it.serialNumber != null && it.ssid != null && it.bssid != null && it.lockId != null) {
                        return setupLockFlow
                            .startWifiProvision(
                                fromActivity = result.targetUI() as Activity,
                                bridgeSerialNumber = it.serialNumber,
                                bridgeIdentifier = it.bridgeId,
                                ssid = it.ssid,
                                bssid = it.bssid,
                                lockId = it.lockId
                            )
                    } else {
                        // If any of those four fields is null, for example a null bssid, the flow
                        // completes empty even though the code was OK.
                        return Maybe.empty()
                    }
                } else if (result.resultCode() == Activity.RESULT_OK) {
                    // A plain RESULT_OK ends the flow with this flow's lock id; any other code
                    // falls through to the empty Maybe below.
                    return Maybe.just(Pair(result.targetUI(), setupLockFlow.lockId))
                }
                Maybe.empty()
            }
            ?: Maybe.empty()

        private fun onChooseWifiOptionsResult(
            setupLockFlow: SetupLockFlow400Series,
            result: Result<Activity>
        ): MaybeSource<Pair<Activity, String>> {
            // SETUP_INTEGRATED_WIFI starts module enrollment, START_NEW_BRIDGE_SETUP starts a new bridge setup and START_EXISTING_BRIDGE_SETUP attaches an
            // existing bridge. Any other code completes empty.
            return when (result.resultCode()) {
                // Integrated Wi-Fi enrollment starts from the activity the flow was built with,
                // not from the options screen that returned.
                ChooseWifiOptionsActivityV2.SETUP_INTEGRATED_WIFI -> {
                    setupLockFlow.startModuleEnrollment(setupLockFlow.activity)
                }
                ChooseWifiOptionsActivityV2.START_NEW_BRIDGE_SETUP -> {
                    setupLockFlow.startNewBridgeSetup(result.targetUI() as Activity)
                }
                ChooseWifiOptionsActivityV2.START_EXISTING_BRIDGE_SETUP -> {
                    // For an existing bridge, the serial number and id come from the result extras
                    // and may be null. The bridge screen's outcome only supplies the activity for
                    // the emitted pair.
                    result.data().extras?.let {
                        val bridgeSerialNumber =
                            it.getString("ChooseWifiOptionActivity:bridgeSerialNumber")
                        val bridgeId = it.getString("ChooseWifiOptionActivity:bridgeID")
                        return RxActivityResult.on(result.targetUI() as Activity)
                            .startIntent(
                                BridgeSetupActivity.newIntentForExistBridge(
                                    result.targetUI() as Context,
                                    bridgeSerialNumber,
                                    setupLockFlow.lockId,
                                    bridgeId
                                )
                            ).firstElement().flatMap {
                                onExistingBridgeResult(setupLockFlow, it)
                            }
                    } ?: run {
                        // Missing extras are logged, but the flow still emits the lock id instead
                        // of completing empty.
                        LOG.error("Error: Extras are null for ChooseWifiOptionsActivity")
                        return Maybe.just(Pair(result.targetUI(), setupLockFlow.lockId))
                    }
                }
                else -> {
                    return Maybe.empty()
                }
            }
        }

        private fun onConnectWifiResult(
            isFromExistingLockSetupFlow: Boolean,
            setupLockFlow: SetupLockFlow400Series,
            activityResult: Result<Activity>
        ): MaybeSource<Pair<Activity, String>> {
            // Only the existing-lock path adds the setup-complete screen; the connect screen's
            // result code is not checked on either path.
            return if (isFromExistingLockSetupFlow) {
                setupLockFlow.startSetupComplete(activityResult.targetUI() as Activity)
            } else {
                Maybe.just(Pair(activityResult.targetUI(), setupLockFlow.lockId))
            }
        }

        private fun onDisconnectResult(
            setupLockFlow: SetupLockFlow400Series,
            result: Result<Activity>
        ): MaybeSource<Pair<Activity, String>> {
            // The pair comes from the disconnect screen that returned, whatever its code.
            return Maybe.just(Pair(result.targetUI(), setupLockFlow.lockId))
        }

        /**
         * This emits the lock id for any result, including a cancelled bridge screen.
         */
        private fun onExistingBridgeResult(
            setupLockFlow: SetupLockFlow400Series,
            activityResult: Result<Activity>
        ): MaybeSource<Pair<Activity, String>> = Maybe.just(Pair(activityResult.targetUI(), setupLockFlow.lockId))

        /**
         * Enrollment always ends the flow with the lock id, whatever code the screen set.
         */
        private fun onModuleEnrollmentResult(
            setupLockFlow: SetupLockFlow400Series,
            activityResult: Result<Activity>
        ): MaybeSource<Pair<Activity, String>> = Maybe.just(Pair(activityResult.targetUI(), setupLockFlow.lockId))

        private fun onModuleFlowResult(
            setupLockFlow: SetupLockFlow400Series,
            result: Result<Activity>
        ): MaybeSource<Pair<Activity, String>> =
            when (result.resultCode()) {
                // RESULT_CHOOSE_OPTIONS_FLOW opens the Wi-Fi options, RESULT_MATRIX_MODULE_FLOW starts module enrollment and RESULT_SKIPPED ends with the
                // lock id.
                SetupStepIntroActivity.RESULT_CHOOSE_OPTIONS_FLOW -> setupLockFlow.startChooseWifiOptionsVersion2Activity()
                // Matrix module enrollment starts from the intro screen that returned, unlike the
                // integrated-Wi-Fi branch, which uses the flow's own activity.
                SetupStepIntroActivity.RESULT_MATRIX_MODULE_FLOW -> setupLockFlow.startModuleEnrollment(result.targetUI() as Activity)
                // A skipped intro ends the flow with the lock id; any unmatched code completes
                // empty.
                SetupStepIntroActivity.RESULT_SKIPPED -> Maybe.just(Pair(result.targetUI(), setupLockFlow.lockId))
                else -> Maybe.empty()
            }

        private fun onSetupCompleteResult(
            setupLockFlow: SetupLockFlow400Series,
            it: Result<Activity>
        ): MaybeSource<Pair<Activity, String>> {
            // The setup-complete screen is the last step, so its result code is ignored.
            return Maybe.just(Pair(it.targetUI(), setupLockFlow.lockId))
        }

        private fun onWifiProvisionResult(result: Result<Activity>): MaybeSource<Pair<Activity, String>> {
            // The string extra is emitted in place of the lock id only when the code is RESULT_OK.
            // For example, RESULT_CANCELED with the extra present, or RESULT_OK without it, both
            // complete empty.
            result.data()?.getStringExtra("com.brabefen.lock_extras_key")?.takeIf {
                result.resultCode() == Activity.RESULT_OK
            }?.let {
                return Maybe.just(Pair(result.targetUI(), it))
            }
            return Maybe.empty()
        }
    }
}
