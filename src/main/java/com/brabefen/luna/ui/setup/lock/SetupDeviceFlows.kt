/*
 * Opens setup screens from an activity and turns each screen's result into an RxJava Maybe,
 * chaining further screens when a result allows it. Each flow takes only the first result from
 * RxActivityResult and emits the result's target activity, sometimes paired with a lock id. Most
 * non-success results complete empty. The QR scanner picks a follow-up flow from the constructor's
 * onboardingType. Bridge setup can go on into wifi provisioning. The constructor's lockId is
 * passed into the bridge flow from the scanner and is the fallback lock id for the keypad flow.
 */
package com.brabefen.luna.ui.setup.lock

import android.app.Activity
import com.brabefen.luna.keypads.setupFlows.KeypadSetupActivity
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.ui.settings.MercurySetupActivity
import com.brabefen.luna.ui.setup.barcode.ScanBarcodeActivity
import com.brabefen.luna.ui.setup.bridgeV2.BridgeSetupActivity
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.ui.setup.common.wifiProvision.view.WifiProvisionActivity
import com.brabefen.luna.ui.setup.setupWifi.StartWifiSetupActivity
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import io.reactivex.Maybe
import rx_activity_result2.Result
import rx_activity_result2.RxActivityResult

/**
 * Utility class that has the methods for starting the Rx calls to start various
 * screens and get the result.
 */
class SetupDeviceFlows(
    private val onboardingType: Int,
    private val lockId: String?,
    private val doorbellID: String?
) {

    /**
     * Opens the barcode scanner with an optional preselected serial number. On RESULT_OK it reads
     * the scanned serial and routes by onboardingType to the bridge, keypad or pandora flow. Any
     * other onboarding type, and any other result code except RESULT_BACK, emits the scanner's
     * target activity.
     */
    fun startQRCodeScanner(activity: Activity, preSelectedSerialNumber: String?): Maybe<Activity> {
        return RxActivityResult
            .on(activity)
            .startIntent(
                ScanBarcodeActivity.createIntent(activity, preSelectedSerialNumber, true)
            )
            .firstElement()
            .flatMap {
                when (it.resultCode()) {
                    Activity.RESULT_OK -> {
                        // The serial is null when the extra is missing; it is passed on as it is,
                        // since every follow-up flow accepts a nullable serial number.
                        val serialNumber = it.data()?.extras?.getString("com.brabefen.luna.ui.setup.barcode::result.serial")
                        when (onboardingType) {
                            // bridge onboarding
                            229, 232 -> {
                                // Uses the constructor's lockId with no universal device id, and
                                // starts at the first step because startFromProvisionStep defaults
                                // to false. When the bridge flow completes empty, the whole
                                // scanner Maybe completes empty instead of emitting the activity.
                                bridgeV2SetupFlow(
                                    activity = it.targetUI() as Activity,
                                    serialNumber = serialNumber,
                                    universalDeviceID = null,
                                    lockId = lockId
                                ).flatMap {
                                    // Keeps only the activity from the emitted pair and drops the
                                    // lock id, so every branch has the same Maybe<Activity> type.
                                    Maybe.just(it.first)
                                }
                            }
                            // keypad onboarding
                            227 -> {
                                keypadSetupFlow(it.targetUI() as Activity, serialNumber).flatMap {
                                    Maybe.just(it.first)
                                }
                            }
                            // pandora onboarding
                            238, 239 -> {
                                // pandoraSetupFlow completes empty, so this mapping is not reached
                                // for these onboarding types and the scanner Maybe completes
                                // empty.
                                pandoraSetupFlow(it.targetUI() as Activity, serialNumber).flatMap {
                                    Maybe.just(it.first)
                                }
                            }
                            else -> Maybe.just(it.targetUI())
                        }
                    }
                    // The scanner's RESULT_BACK turns into an error carrying the
                    // activity, so callers can tell going back apart from other non-OK results,
                    // which still emit the activity.
                    ScanBarcodeActivity.RESULT_BACK -> Maybe.error(ScanQRCodeBackError(it.targetUI() as Activity))
                    else -> Maybe.just(it.targetUI())
                }
            }
    }

    /**
     * Opens the keypad setup screen for the serial number. RESULT_OK emits the target activity
     * paired with a lock id, while any other result completes empty.
     */
    fun keypadSetupFlow(activity: Activity, serialNumber: String?): Maybe<Pair<Activity, String>> {
        return RxActivityResult
            .on(activity)
            .startIntent(
                MercurySetupActivity.createIntent(activity, serialNumber)
            )
            .firstElement()
            .flatMap {
                when (it.resultCode()) {
                    Activity.RESULT_OK -> {
                        // This local shadows the constructor's lockId and falls back to it. For
                        // example, an OK result without the extra, with a constructor lockId of
                        // "A", emits "A".
                        val lockId = it.data()?.getStringExtra("com.brabefen.lock_extras_key") ?: lockId

                        // A missing lock id ends the Maybe with an error, not empty, so it reaches
                        // the subscriber's error path rather than its completion path.
                        if (lockId == null)
                            Maybe.error(IllegalStateException("The expected lock id is null"))
                        else
                            Maybe.just(it.targetUI() to lockId)
                    }
                    else -> Maybe.empty()
                }
            }
    }

    fun pandoraSetupFlow(activity: Activity, serialNumber: String?): Maybe<Pair<Activity, String>> {
        return RxActivityResult
            .on(activity)
            .startIntent(
                KeypadSetupActivity.createIntent(activity, CapabilitiesInput(serialNumber = serialNumber))
            )
            .firstElement()
            .flatMap {
                // The pandora setup result is not used; the flow always completes empty
                Maybe.empty()
            }
    }

    /**
     * Opens bridge setup for a new bridge and reads its SetupNewBridge result. When the parcelable
     * is missing, the flow completes empty whatever the result code is. RESULT_OK emits the lock
     * id passed in, not the one in the result. BRIDGE_SETUP_RESULT_OK hands over to wifi
     * provisioning, whose emission becomes this flow's.
     */
    fun bridgeV2SetupFlow(
        activity: Activity,
        lockId: String?,
        serialNumber: String?,
        universalDeviceID: String?,
        startFromProvisionStep: Boolean = false
    ): Maybe<Pair<Activity, String>> {
        return RxActivityResult
            .on(activity)
            .startIntent(
                BridgeSetupActivity.newIntentForNewBridge(activity, serialNumber, lockId, universalDeviceID, startFromProvisionStep)
            )
            .firstElement()
            .flatMap {
                // get the bridge setup screen result
                val setupResult = it.data()?.getParcelableExtra<BridgeSetupType.SetupNewBridge?>("bridgeSetup:result")

                if (setupResult != null) {
                    when (it.resultCode()) {
                        Activity.RESULT_OK -> {
                            // Emit the lock id the flow was started with
                            if (lockId != null)
                                Maybe.just(it.targetUI() to lockId)
                            else
                                Maybe.empty()
                        }
                        // bridgeId is not checked here because startWifiProvision accepts a null
                        // bridge id. The other four fields must be non-null, or the flow completes
                        // empty.
                        BridgeSetupActivity.BRIDGE_SETUP_RESULT_OK -> {
                            // Can start wifi provisioning
                            if (setupResult.serialNumber != null && setupResult.ssid != null
                                && setupResult.bssid != null && setupResult.lockId != null) {
                                startWifiProvision(
                                        activity = it.targetUI() as Activity,
                                        serialNumber = setupResult.serialNumber,
                                        ssid = setupResult.ssid,
                                        bridgeId = setupResult.bridgeId,
                                        bssid = setupResult.bssid,
                                        lockId = setupResult.lockId
                                )
                            } else {
                                Maybe.empty()
                            }
                        }
                        else -> Maybe.empty()
                    }
                } else {
                    Maybe.empty()
                }
            }
    }

    /**
     * Opens wifi provisioning for a VENUS connected device with the retry flag set, and turns its
     * result into a pair of the target activity and a lock id string.
     */
    private fun startWifiProvision(
        activity: Activity,
        serialNumber: String,
        ssid: String,
        bssid: String,
        bridgeId: String?,
        lockId: String
    ): Maybe<Pair<Activity, String>> {
        // The bridge id is sent as both deviceId and bridgeId.
        return RxActivityResult
            .on(activity)
            .startIntent(
                WifiProvisionActivity.newIntent(
                        context = activity,
                        serialNumber = serialNumber,
                        deviceId = bridgeId,
                        device = ConnectedDeviceType.VENUS,
                        ssid = ssid,
                        bssid = bssid,
                        bridgeId = bridgeId,
                        associatedLockId = lockId,
                        isRetrySetupWifiVenusBridge = true
                )
            )
            .firstElement()
            .flatMap {
                // The lock id is read under the same extra key as in the keypad flow.
                val resultLockId = it.data()?.getStringExtra("com.brabefen.lock_extras_key")

                when {
                    // RESULT_OK without the lock id extra falls through to the else branch and
                    // completes empty.
                    it.resultCode() == Activity.RESULT_OK && resultLockId != null -> Maybe.just(it.targetUI() to resultLockId)
                    // Result code START_FROM_PROVISION emits a marker string in place of a lock id, so callers
                    // must check for it before using the value as a lock id.
                    it.resultCode() == StartWifiSetupActivity.START_FROM_PROVISION ->
                        Maybe.just(it.targetUI() to "START_FROM_PROVISION_ACTION")
                    else -> Maybe.empty()
                }
            }
    }

    // The Throwable signalling that the user went back from the QR code scanner
    data class ScanQRCodeBackError(val targetUI: Activity) : Throwable()
}
